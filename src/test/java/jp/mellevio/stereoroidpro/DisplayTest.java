/*
 * Robolectric tests of how each display type turns one fixed pair into the bitmaps SurfaceView3D
 * shows, read through Shown.left and Shown.right, where a null right means one combined image.
 * Before each test the pair is opened and the static offsets are set to 10 and 0; the tests then
 * switch the type with Viewer.type or press buttons and sample pixels with a tolerance.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;

/**
 * The display types on a pair the test makes: the left is orange with a green 5-pixel square at
 * its top left, the right azure with a white one at columns 10..14, so with an offset of 10 both
 * squares start each eye's part.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayTest {
	static final int ORANGE = Color.rgb(255, 200, 0), AZURE = Color.rgb(0, 60, 255);
	StereoRoidPro viewer;

	@Before
	public void open() throws Exception {
		File d = Viewer.dir("display");
		File l = Pictures.save(Pictures.marked(100, 80, ORANGE, Color.GREEN, 0, 0, 5), new File(d, "p_L.png"));
		File r = Pictures.save(Pictures.marked(100, 80, AZURE, Color.WHITE, 10, 0, 5), new File(d, "p_R.png"));
		viewer = Viewer.open(l, r);
		// With an x offset of 10, each eye's part is 100 - 10 = 90 pixels wide.
		StereoRoidPro.nDltx = 10;
		StereoRoidPro.nDlty = 0;
	}

	static void assertPixel(Bitmap b, int x, int y, int r, int g, int bl) {
		int p = b.getPixel(x, y);
		String got = Color.red(p) + "," + Color.green(p) + "," + Color.blue(p);
		// Each channel must be within 11 of the expected value.
		assertTrue("(" + x + "," + y + ") is " + got, Math.abs(Color.red(p) - r) < 12
				&& Math.abs(Color.green(p) - g) < 12 && Math.abs(Color.blue(p) - bl) < 12);
	}

	@Test
	public void sideBySideTypesShowEachEyesPartAtTheOffset() {
		for (String type : new String[] { "sbs", "ab" }) {
			Viewer.type(viewer, type);
			assertEquals(90, Shown.left().getWidth());
			assertPixel(Shown.left(), 2, 2, 0, 255, 0);
			assertPixel(Shown.right(), 2, 2, 255, 255, 255);
			// The middle of the right part is plain azure.
			assertPixel(Shown.right(), 50, 40, 0, 60, 255);
		}
		// sbsc exchanges the two parts.
		Viewer.type(viewer, "sbsc");
		assertPixel(Shown.left(), 2, 2, 255, 255, 255);
		assertPixel(Shown.right(), 2, 2, 0, 255, 0);
		Viewer.type(viewer, "sgl");
		assertPixel(Shown.left(), 2, 2, 0, 255, 0);
		// sgl shows the left alone.
		assertNull(Shown.right());
	}

	@Test
	public void swapExchangesTheEyes() {
		Viewer.type(viewer, "sbs");
		Viewer.click(viewer, R.id.swap_btn_id);
		assertPixel(Shown.left(), 2, 2, 255, 255, 255);
		assertPixel(Shown.right(), 2, 2, 0, 255, 0);
		Viewer.type(viewer, "anacol");
		// After one swap anacol takes red from the azure right (0) and green and blue from the
		// orange left (200, 0); the second swap restores (255, 60, 255).
		assertPixel(Shown.left(), 50, 40, 0, 200, 0);
		Viewer.click(viewer, R.id.swap_btn_id);
		assertPixel(Shown.left(), 50, 40, 255, 60, 255);
	}

	@Test
	public void mirrorTurnsTheRightPart() {
		Viewer.type(viewer, "mrr");
		assertPixel(Shown.left(), 2, 2, 0, 255, 0);
		// The right's white square, at 0 to 4 after the offset, is mirrored across the 90 width to
		// 85 to 89.
		assertPixel(Shown.right(), 87, 2, 255, 255, 255);
		assertPixel(Shown.right(), 2, 2, 0, 60, 255);
	}

	@Test
	public void halfTypesSqueezeEachPart() {
		for (String type : new String[] { "harf", "sbs50" }) {
			Viewer.type(viewer, type);
			Bitmap l = Shown.left();
			Bitmap r = Shown.right();
			if (r == null) { // one image for a 3D display: both halves side by side
				assertEquals(90, l.getWidth());
				// The right half starts at 45, so its white square covers about 45 to 47.
				assertPixel(l, 46, 2, 255, 255, 255);
			} else {
				// 90 squeezed to half gives 45.
				assertEquals(45, l.getWidth());
				assertPixel(r, 1, 2, 255, 255, 255);
			}
			assertPixel(l, 1, 2, 0, 255, 0);
		}
	}

	@Test
	public void anaglyphsMixTheEyes() {
		String[] types = { "anamono", "anacol", "anadubois", "anabymono", "anabycol" };
		// anacol takes red from the left and green and blue from the right, (255, 60, 255);
		// anabycol takes red and green from the left and blue from the right, (255, 200, 255).
		int[][] rgb = { { 193, 64, 64 }, { 255, 60, 255 }, { 198, 20, 255 }, { 193, 193, 64 }, { 255, 200, 255 } };
		for (int i = 0; i < types.length; i++) {
			Viewer.type(viewer, types[i]);
			assertNull(Shown.right());
			assertEquals(90, Shown.left().getWidth());
			assertPixel(Shown.left(), 50, 40, rgb[i][0], rgb[i][1], rgb[i][2]);
		}
	}

	@Test
	public void moveTypesGetBothWholePictures() {
		for (String type : new String[] { "wiggle", "anim", "pano" }) {
			Viewer.type(viewer, type);
			// These types keep both whole 100-wide pictures, with no offset cut away.
			assertEquals(type, StereoRoidPro.Stype);
			assertEquals(100, Shown.left().getWidth());
			assertPixel(Shown.left(), 50, 40, 255, 200, 0);
			assertPixel(Shown.right(), 50, 40, 0, 60, 255);
		}
	}

	@Test
	public void rotation90TurnsThePair() {
		StereoRoidPro.nDltx = 0;
		Viewer.click(viewer, R.id.rot_btn_id);
		// The rotate button opens the choice, and rot_btn_02 picks 90 degrees.
		Viewer.click(viewer, R.id.rot_btn_02_id);
		// The 100x80 pair turned a quarter becomes 80 wide and 100 high.
		assertEquals(80, Shown.left().getWidth());
		assertEquals(100, Shown.left().getHeight());
		// the green square, top left before, is top right now
		assertPixel(Shown.left(), 77, 2, 0, 255, 0);
	}

	static int zoom() {
		return Shown.get(SurfaceView3D.class, "nzoom", Integer.class);
	}

	@Test
	public void zoomFollowsTheControlsTheKeysAndThe100Button() {
		ViewGroup controls = (ViewGroup) viewer.findViewById(R.id.main_zoom_id);
		controls.getChildAt(1).performClick(); // zoom in
		// Each zoom step changes nzoom by 10 from 100.
		assertEquals(110, zoom());
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		assertEquals(120, zoom());
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_O));
		assertEquals(110, zoom());
		Viewer.click(viewer, R.id.zoom_100_btn_id);
		assertEquals(100, zoom());
		Viewer.type(viewer, "pano");
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F));
		// F in panorama mode sets the zoom to 200.
		assertEquals(200, zoom());
	}

	@Test
	public void panoramaFollowsTheRotationSensor() throws Exception {
		Viewer.type(viewer, "pano");
		SensorManager sensors = (SensorManager) viewer.getSystemService(Context.SENSOR_SERVICE);
		Sensor rotation = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		float[] azimuths = new float[2];
		// Two rotation vectors with the x and z parts exchanged; the test only needs their
		// azimuths to differ.
		float[][] turns = { { 0.5f, 0, 0.3f, 0.812f }, { 0.3f, 0, 0.5f, 0.812f } }; // two attitudes
		for (int i = 0; i < 2; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, turns[i]).build());
			final int n = i;
			// Waits until fang moves from its last value, 0 before the first event.
			Viewer.until(() -> Shown.get(SurfaceView3D.class, "fang", Float.class) != (n == 0 ? 0f : azimuths[0]));
			azimuths[i] = Shown.get(SurfaceView3D.class, "fang", Float.class);
		}
		assertTrue(azimuths[0] != azimuths[1]);
	}

	@Test
	public void aColumnBarrierDisplayGetsTheHalvesInterleaved() {
		Bitmap sbs = Pictures.sideBySide(Pictures.marked(40, 20, Color.RED, Color.RED, 0, 0, 1),
				Pictures.marked(40, 20, Color.BLUE, Color.BLUE, 0, 0, 1));
		// ConvSbstoHint interleaves columns, even ones from the left half and odd ones from the
		// right, keeping the width of 80.
		Bitmap barrier = viewer.ConvSbstoHint(sbs);
		assertEquals(80, barrier.getWidth());
		for (int x : new int[] { 0, 2, 40, 78 }) {
			assertTrue(Pictures.near(barrier.getPixel(x, 10), Color.RED));
			assertTrue(Pictures.near(barrier.getPixel(x + 1, 10), Color.BLUE));
		}
	}
}
