package jp.mellevio.stereoroidpro;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import java.io.File;
import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the viewer on files the tests make, and works its controls. */
final class Viewer {
	static final List<String> TYPES = Arrays.asList("", "sbs50", "sbs", "sbsc", "anamono", "anacol",
			"anadubois", "anabymono", "anabycol", "mrr", "sgl", "wiggle", "ab", "pano", "anim", "harf");
	static final int[] STEREO = { R.id.stereo_btn_00_id, R.id.stereo_btn_01_id, R.id.stereo_btn_02_id,
			R.id.stereo_btn_03_id, R.id.stereo_btn_04_id, R.id.stereo_btn_05_id, R.id.stereo_btn_06_id,
			R.id.stereo_btn_07_id, R.id.stereo_btn_08_id, R.id.stereo_btn_09_id, R.id.stereo_btn_10_id,
			R.id.stereo_btn_11_id, R.id.stereo_btn_12_id, R.id.stereo_btn_13_id, R.id.stereo_btn_14_id,
			R.id.stereo_btn_15_id };

	static File dir(String name) {
		File d = new File(Environment.getExternalStorageDirectory(), name);
		d.mkdirs();
		return d;
	}

	/** The viewer started on the pair l, r (r may be null), as the last pair it showed. */
	static StereoRoidPro open(File l, File r) {
		return start(l, r).get();
	}

	static ActivityController<StereoRoidPro> start(File l, File r) {
		fresh();
		Context c = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(c).edit()
				.putString("uril", l == null ? null : Uri.fromFile(l).toString())
				.putString("urir", r == null ? null : Uri.fromFile(r).toString()).commit();
		return Robolectric.buildActivity(StereoRoidPro.class).setup();
	}

	/** The viewer's state as a new process has it (one process runs all the tests). */
	static void fresh() {
		try {
			MethodHandles.Lookup in = MethodHandles.privateLookupIn(StereoRoidPro.class, MethodHandles.lookup());
			in.findStaticSetter(StereoRoidPro.class, "bPhant", boolean.class).invoke(false);
			in.findStaticSetter(StereoRoidPro.class, "fRotate", float.class).invoke(0f);
			in.findStaticSetter(StereoRoidPro.class, "nSwap", int.class).invoke(0);
			in.findStaticSetter(StereoRoidPro.class, "nZoom", int.class).invoke(100);
			in.findStaticSetter(StereoRoidPro.class, "binzoom", boolean.class).invoke(false);
			in.findStaticSetter(StereoRoidPro.class, "_nTouchMode", int.class).invoke(0);
		} catch (Throwable e) {
			throw new AssertionError(e);
		}
		StereoRoidPro.nDltx = 0;
		StereoRoidPro.nDlty = 0;
	}

	static void click(StereoRoidPro a, int id) {
		a.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	/** Chooses a type in the stereo menu. */
	static void type(StereoRoidPro a, String type) {
		click(a, R.id.mode_stereo_btn_id);
		click(a, STEREO[TYPES.indexOf(type)]);
	}

	/** Waits for the loader thread that next/previous starts. */
	static void settle() throws InterruptedException {
		until(() -> StereoRoidPro.nThread == 0);
	}

	/** Runs the main looper until done holds (a worker thread has posted its result). */
	static void until(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			ShadowLooper.idleMainLooper();
			if (done.getAsBoolean()) return;
			Thread.sleep(10);
		}
		throw new AssertionError("the viewer is still working");
	}
}
