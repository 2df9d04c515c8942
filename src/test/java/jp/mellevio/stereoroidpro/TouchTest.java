/*
 * Drives the viewer with synthetic touch events and checks what they change by reading its private
 * fields: zoom, the shown file, the trim box edges and the wiggle focus and cycle. open() writes
 * two pairs and opens the first on a 480x320 surface. touch() stamps each event from the shared
 * clock and drains the main looper, so work the viewer posts has run before the next event or
 * assertion.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Touch: double tap, pinch, fling, bottom-corner taps, the trim box and wiggle adjustment. */
@RunWith(RobolectricTestRunner.class)
public class TouchTest {
	StereoRoidPro viewer;
	/**
	 * Event clock shared by all events of a test: each event lands 40 ms after the last, so a
	 * down, up, down make taps 40 ms apart.
	 */
	long time = 1000;

	@Before
	public void open() throws Exception {
		File d = Viewer.dir("touch");
		for (String name : new String[] { "a", "b" }) {
			for (String side : new String[] { "_L.png", "_R.png" }) {
				// Pairs a and b, each side a 300x200 marked picture, so the page can turn from a
				// to b.
				Pictures.save(Pictures.marked(300, 200, Color.GRAY, Color.WHITE, 100, 50, 40), new File(d, name + side));
			}
		}
		viewer = Viewer.open(new File(d, "a_L.png"), new File(d, "a_R.png"));
		// the window system sizes the surface, as a device's does
		SurfaceView3D view = Shown.get(StereoRoidPro.class, "mSurfaceView3D", SurfaceView3D.class);
		// The coordinates below are in this 480x320 surface: 240,160 is its middle, and 470,310 is
		// ten pixels in from the bottom right corner.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, 480, 320);
	}

	void touch(int action, float x, float y) {
		time += 40;
		viewer.onTouchEvent(MotionEvent.obtain(1000, time, action, x, y, 0));
		ShadowLooper.idleMainLooper();
	}

	void drag(float x0, float y0, float x1, float y1) {
		touch(MotionEvent.ACTION_DOWN, x0, y0);
		// Four evenly spaced moves between down and up: drag(400, 100, 100, 100) passes x 325,
		// 250, 175 and 100.
		for (int i = 1; i <= 4; i++) touch(MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		touch(MotionEvent.ACTION_UP, x1, y1);
	}

	@Test
	public void doubleTapAndPinchZoom() {
		Viewer.type(viewer, "pano");
		touch(MotionEvent.ACTION_DOWN, 200, 100);
		touch(MotionEvent.ACTION_UP, 200, 100);
		touch(MotionEvent.ACTION_DOWN, 200, 100);
		// The second down completes a double tap, which takes zoom from the 100 fresh() sets to
		// 200.
		assertEquals(200, (int) DisplayTest.zoom());

		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[1].id = 1;
		// Two fingers on y 100 start 100 px apart and end 200 apart; the doubled spread is
		// expected to raise zoom by the square root of two, from 200 to 282.
		float[][] spread = { { 150, 250 }, { 100, 300 } };
		for (int step = 0; step < 2; step++) {
			MotionEvent.PointerCoords[] at = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
			at[0].x = spread[step][0];
			at[1].x = spread[step][1];
			at[0].y = at[1].y = 100;
			// The first event puts the second finger down, with its pointer index 1 shifted into
			// the action's index bits; the next event moves both.
			int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			viewer.onTouchEvent(MotionEvent.obtain(1000, time += 40, action, 2, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
		}
		assertEquals((int) (200 * Math.sqrt(2)), (int) DisplayTest.zoom());
	}

	@Test
	public void aFlingAndABottomCornerTapTurnThePage() throws Exception {
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_M)); // controls away
		// A 300 px drag from right to left turns to pair b.
		drag(400, 100, 100, 100);
		Viewer.settle();
		assertEquals("b_L.png", BrowseTest.shownName());
		touch(MotionEvent.ACTION_DOWN, 470, 310);
		Viewer.settle();
		assertEquals("a_L.png", BrowseTest.shownName());
	}

	@Test
	public void theTrimBoxIsDraggedAndTyped() {
		Viewer.click(viewer, R.id.adjust_btn_id);
		Viewer.click(viewer, R.id.adj_trim_btn_id);
		assertEquals(0.2f, Shown.get(StereoRoidPro.class, "fTLeft", Float.class), 0); // the default box
		int[] rect = ((SurfaceView3D) Shown.get(StereoRoidPro.class, "mSurfaceView3D", SurfaceView3D.class)).GetImageRect();
		// rect is read as the shown image's x, y, width and height; the default left edge sits 0.2
		// of the width in, and the drag starts a pixel inside it.
		float leftEdge = rect[0] + 0.2f * rect[2], middle = rect[1] + 0.5f * rect[3];
		drag(leftEdge + 1, middle, leftEdge - rect[2] * 0.1f + 1, middle); // the left edge, a tenth outwards
		assertEquals(0.1f, Shown.get(StereoRoidPro.class, "fTLeft", Float.class), 0.02f);

		Viewer.click(viewer, R.id.trimmodeinput);
		Dialog input = ShadowDialog.getLatestDialog();
		EditText width = (EditText) input.findViewById(R.id.textDialog03);
		// the dialog shows the box in pixels of the picture: half of that picture's width
		float picture = Integer.parseInt(width.getText().toString())
				/ (Shown.get(StereoRoidPro.class, "fTRight", Float.class) - Shown.get(StereoRoidPro.class, "fTLeft", Float.class));
		((EditText) input.findViewById(R.id.textDialog01)).setText("0");
		// The width field divided by the box's share of the picture gives the picture's width,
		// e.g. 210 over 0.7 is 300; left 0 and half that width should give edges 0 and 0.5.
		width.setText(String.valueOf(Math.round(picture / 2)));
		input.findViewById(R.id.buttonOk).performClick();
		assertEquals(0f, Shown.get(StereoRoidPro.class, "fTLeft", Float.class), 0.01f);
		assertEquals(0.5f, Shown.get(StereoRoidPro.class, "fTRight", Float.class), 0.02f);
	}

	@Test
	public void aPressOnATrimBoxTheBatchClearedIsIgnored() throws Exception {
		Viewer.click(viewer, R.id.adjust_btn_id);
		Viewer.click(viewer, R.id.adj_trim_btn_id);
		SaveTest.convert(viewer, "trimmed", false);
		// A press at the surface's middle after the conversion finds no box, so fTRight stays 0.
		touch(MotionEvent.ACTION_DOWN, 240, 160);
		assertEquals(0f, Shown.get(StereoRoidPro.class, "fTRight", Float.class), 0); // no box, no edge picked
	}

	@Test
	public void draggingAWiggleMovesItsFocusPointAndCycle() {
		Viewer.type(viewer, "wiggle");
		Viewer.click(viewer, R.id.stereo_btn_00_id); // the stereo menu closed
		int x = viewer.getnWGx(), cycle = viewer.getnWGInt();
		drag(300, 150, 260, 150); // leftwards
		assertTrue(viewer.getnWGx() < x);
		drag(300, 150, 300, 110); // upwards
		assertTrue(viewer.getnWGInt() > cycle);
		assertTrue(((TextView) viewer.findViewById(R.id.message2)).getText().toString().contains("Focus point"));
	}
}
