package jp.mellevio.stereoroidpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Pictures the tests make: solid halves and marked squares they can tell apart. */
final class Pictures {
	/** A w x h picture of colour bg with a square of colour mark, size s, at (x, y). */
	static Bitmap marked(int w, int h, int bg, int mark, int x, int y, int s) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(bg);
		Paint p = new Paint();
		p.setColor(mark);
		c.drawRect(x, y, x + s, y + s, p);
		return b;
	}

	/** Left and right side by side in one picture. */
	static Bitmap sideBySide(Bitmap l, Bitmap r) {
		Bitmap b = Bitmap.createBitmap(l.getWidth() * 2, l.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawBitmap(l, 0, 0, null);
		c.drawBitmap(r, l.getWidth(), 0, null);
		return b;
	}

	static File save(Bitmap b, File f) throws IOException {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		b.compress(f.getName().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, out);
		out.close();
		return f;
	}

	/** A 64x48 JPEG all of one colour. */
	static byte[] jpeg(int colour) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		marked(64, 48, colour, colour, 0, 0, 1).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** An MPO of two such JPEGs, the second as a camera writes it: SOI, then an Exif APP1 segment. */
	static File mpo(File f, int left, int right) throws IOException {
		FileOutputStream out = new FileOutputStream(f);
		out.write(jpeg(left));
		byte[] second = jpeg(right);
		out.write(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe1, 0, 8, 'E', 'x', 'i', 'f', 0, 0 });
		out.write(second, 2, second.length - 2);
		out.close();
		return f;
	}

	/** True when the pixel is within 40 of colour c in each channel. */
	static boolean near(int pixel, int c) {
		return Math.abs(Color.red(pixel) - Color.red(c)) < 40 && Math.abs(Color.green(pixel) - Color.green(c)) < 40
				&& Math.abs(Color.blue(pixel) - Color.blue(c)) < 40;
	}
}
