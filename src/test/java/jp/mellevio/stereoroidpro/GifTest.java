/*
 * Builds a small three-frame GIF89a in memory and checks that the viewer, in both "anim" and
 * "wiggle" types, shows its frames side by side. Each frame is one palette colour, red, green and
 * blue in turn. The LZW data is packed by hand, three bits per code.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GifTest {
	static final int[] COLOURS = { Color.RED, Color.GREEN, Color.BLUE };

	/** A GIF of 8x6 frames, frame i all of palette colour i, shown delays[i] hundredths. */
	static byte[] gif(int[] delays) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("GIF89a".getBytes());
		o.writeBytes(new byte[] { 8, 0, 6, 0, (byte) 0xf1, 0, 0 }); // 4-colour global palette
		for (int i = 0; i < 4; i++) {
			// The fourth palette entry is unused and left black.
			int c = i < 3 ? COLOURS[i] : 0;
			o.writeBytes(new byte[] { (byte) Color.red(c), (byte) Color.green(c), (byte) Color.blue(c) });
		}
		for (int f = 0; f < delays.length; f++) {
			// The delay is written as one byte, so only delays up to 255 fit; the test uses 10, 20
			// and 30.
			o.writeBytes(new byte[] { 0x21, (byte) 0xf9, 4, 4, (byte) delays[f], 0, 0, 0 });
			o.writeBytes(new byte[] { 0x2c, 0, 0, 0, 0, 8, 0, 6, 0, 0, 2 });
			// LZW, 3-bit codes: a clear code before every two pixels keeps the table from growing
			long bits = 0;
			int n = 0;
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (int p = 0; p <= 48; p++) {
				// Each pair of the 48 pixels (8x6) gets clear code 4 and then the colour index f
				// twice; the extra pass p == 48 writes only code 5, which ends the data. That
				// makes 73 codes, or 219 bits.
				int[] codes = p == 48 ? new int[] { 5 } : p % 2 == 0 ? new int[] { 4, f } : new int[] { f };
				for (int c : codes) {
					// Codes are packed from the least significant bit up, and whole bytes are
					// moved out as soon as eight bits are waiting.
					bits |= (long) c << n;
					n += 3;
					while (n >= 8) {
						data.write((int) (bits & 0xff));
						bits >>= 8;
						n -= 8;
					}
				}
			}
			// Flushes the last 3 bits, so the data is 28 bytes.
			if (n > 0) data.write((int) bits);
			// A single sub-block length byte is enough because 28 is below 256.
			o.write(data.size());
			o.writeBytes(data.toByteArray());
			// A zero-length block ends the frame's image data.
			o.write(0);
		}
		o.write(0x3b);
		return o.toByteArray();
	}

	@Test
	public void aGifIsShownAsItsFramesSideBySide() throws Exception {
		File f = new File(Viewer.dir("gif"), "three.gif");
		FileOutputStream out = new FileOutputStream(f);
		out.write(gif(new int[] { 10, 20, 30 }));
		out.close();
		for (String type : new String[] { "anim", "wiggle" }) {
			StereoRoidPro viewer = Viewer.open(f, null);
			Viewer.type(viewer, type);
			Bitmap frames = Shown.left();
			// Three 8-pixel frames side by side make 24 columns.
			assertEquals(3 * 8, frames.getWidth());
			for (int i = 0; i < 3; i++) {
				int x = 8 * i + 4;
				assertTrue(type + " frame " + i, Pictures.near(frames.getPixel(x, 2), COLOURS[i]));
			}
			// Both types must leave the same value in nWGInt for these delays.
			assertEquals(300, (int) Shown.get(StereoRoidPro.class, "nWGInt", Integer.class));
		}
	}
}
