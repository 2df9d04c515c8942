package jp.mellevio.stereoroidpro;

import android.graphics.Bitmap;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes every frame of a GIF through Glide's gifdecoder, for gif2bmp: read, then the frames
 * and their delays by index.
 */
public class GifDecoder {
	private final StandardGifDecoder decoder = new StandardGifDecoder(new BitmapProvider());
	private final List<Bitmap> frames = new ArrayList<Bitmap>();

	/** Returns the decoder's status, StandardGifDecoder.STATUS_OK (0) when the GIF was read. */
	public int read(InputStream in) {
		int status = decoder.read(in, 0);
		frames.clear();
		for (int i = 0; i < decoder.getFrameCount(); i++) {
			decoder.advance();
			// the decoder draws every frame into a bitmap it keeps, so each one is copied out
			frames.add(decoder.getNextFrame().copy(Bitmap.Config.ARGB_8888, false));
		}
		return status;
	}

	public int getFrameCount() {
		return frames.size();
	}

	public Bitmap getFrame(int n) {
		return frames.get(n);
	}

	/** The delay of frame n in milliseconds. */
	public int getDelay(int n) {
		return decoder.getDelay(n);
	}

	private static class BitmapProvider implements com.bumptech.glide.gifdecoder.GifDecoder.BitmapProvider {
		public Bitmap obtain(int width, int height, Bitmap.Config config) {
			return Bitmap.createBitmap(width, height, config);
		}
		public void release(Bitmap bitmap) {
		}
		public byte[] obtainByteArray(int size) {
			return new byte[size];
		}
		public void release(byte[] bytes) {
		}
		public int[] obtainIntArray(int size) {
			return new int[size];
		}
		public void release(int[] array) {
		}
	}
}
