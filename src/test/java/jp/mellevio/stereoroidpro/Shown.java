package jp.mellevio.stereoroidpro;

import android.graphics.Bitmap;
import java.lang.invoke.MethodHandles;

/**
 * What the viewer last handed its SurfaceView3D (lockCanvas draws nothing under Robolectric).
 * Read through a lookup of the one field, as listing all fields would load the vendor classes.
 */
final class Shown {
	static Bitmap left() {
		return get(SurfaceView3D.class, "mImage3Dl", Bitmap.class);
	}

	static Bitmap right() {
		return get(SurfaceView3D.class, "mImage3Dr", Bitmap.class);
	}

	static <T> T get(Class<?> c, String name, Class<T> type) {
		try {
			Class<?> field = type == Integer.class ? int.class : type == Float.class ? float.class : type;
			return type.cast(MethodHandles.privateLookupIn(c, MethodHandles.lookup())
					.findStaticGetter(c, name, field).invoke());
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
	}
}
