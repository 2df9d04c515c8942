/*
 * Robolectric tests of the viewer's adjust buttons, automatic alignment and phantogram, each on
 * pictures the test draws, saves with Pictures and opens through Viewer. Results are read from
 * StereoRoidPro's static offsets nDltx and nDlty, from the saved adjustment file, and from private
 * fields and shown bitmaps through Shown.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.widget.TextView;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Random;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

/** Adjust mode, auto alignment and the phantogram. */
@RunWith(RobolectricTestRunner.class)
public class AdjustTest {
	/** A 320x240 scene of many coloured shapes, for features to be found in. */
	static Bitmap scene() {
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.DKGRAY);
		// The fixed seed 7 makes every call draw the same scene, so a left and a right made by two
		// calls are identical.
		Random random = new Random(7);
		Paint p = new Paint();
		for (int i = 0; i < 150; i++) {
			p.setColor(Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256)));
			int x = random.nextInt(320), y = random.nextInt(240), s = 4 + random.nextInt(18);
			// Even shapes are rectangles and odd ones circles, each 4 to 21 pixels across.
			if (i % 2 == 0) c.drawRect(x, y, x + s, y + s / 2 + 2, p);
			else c.drawCircle(x, y, s / 2, p);
		}
		return b;
	}

	@Test
	public void adjustModeMovesAndTurnsTheRightAndKeepsItBesideTheLeft() throws Exception {
		File d = Viewer.dir("adjust");
		File l = Pictures.save(scene(), new File(d, "s_L.png"));
		File r = Pictures.save(scene(), new File(d, "s_R.png"));
		StereoRoidPro viewer = Viewer.open(l, r);
		Viewer.click(viewer, R.id.adjust_btn_id);
		// Going by the saved values, each step is 2 pixels: two lefts give nDltx 4, one up gives
		// nDlty 2, and one right turn gives 0.5.
		Viewer.click(viewer, R.id.adj_l_btn_id);
		Viewer.click(viewer, R.id.adj_l_btn_id);
		Viewer.click(viewer, R.id.adj_u_btn_id);
		Viewer.click(viewer, R.id.adj_rt_btn_id);
		assertEquals(4, StereoRoidPro.nDltx);
		Viewer.click(viewer, R.id.adj_end_btn_id);
		// Ending adjust mode writes a line next to the left picture, in its path plus .txt: right
		// path, x offset, y offset and rotation, separated by commas.
		String[] saved = new BufferedReader(new FileReader(l.getPath() + ".txt")).readLine().split(",");
		assertEquals(r.getPath(), saved[0]);
		assertEquals("4", saved[1]);
		assertEquals("2", saved[2]);
		assertEquals(0.5f, Float.parseFloat(saved[3]), 0);

		// Clearing the offset shows that reopening through the menu reads the 4 and 2 back from
		// the .txt file.
		StereoRoidPro.nDltx = 0;
		viewer.onOptionsItemSelected(new RoboMenuItem(1));
		Intent open = shadowOf(viewer).getNextStartedActivity();
		// The result carries the folder and the two file names in the extras FileList uses.
		shadowOf(viewer).receiveResult(open, Activity.RESULT_OK, new Intent()
				.putExtra(FileList.PROP_FILE_PATH, d.getPath()).putExtra(FileList.PROP_FILE_NAME_ARRAY, new String[] { "s_L.png", "s_R.png" }));
		assertEquals(4, StereoRoidPro.nDltx);
		assertEquals(2, StereoRoidPro.nDlty);
	}

	@Test
	public void autoAlignmentFindsTheShiftAndTurnOfTheRight() throws Exception {
		File d = Viewer.dir("auto");
		Bitmap left = scene();
		Bitmap right = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(right);
		c.drawColor(Color.DKGRAY);
		// The right is the left drawn shifted by (12, -6) and turned 2 degrees about the centre
		// (160, 120).
		c.rotate(2, 160, 120);
		c.translate(12, -6);
		c.drawBitmap(left, 0, 0, null);
		StereoRoidPro viewer = Viewer.open(Pictures.save(left, new File(d, "a_L.png")), Pictures.save(right, new File(d, "a_R.png")));
		Viewer.click(viewer, R.id.adj_auto_btn_id);
		TextView message = (TextView) viewer.findViewById(R.id.message2);
		// Alignment runs off the main thread, so the test waits until the message starts with the
		// deviation text.
		Viewer.until(() -> message.getText().toString().startsWith(viewer.getString(R.string.deviation)));
		// "Deviation", a percentage with one decimal, then two counts in brackets.
		assertTrue(message.getText().toString().matches("Deviation \\d+\\.\\d% \\(\\d+/\\d+\\)"));
		assertEquals(12, StereoRoidPro.nDltx, 1);
		assertEquals(-6, StereoRoidPro.nDlty, 1);
		// The turn found is read from the private fRotate field and must be -2 degrees within half
		// a degree.
		assertEquals(-2f, Shown.get(StereoRoidPro.class, "fRotate", Float.class), 0.5f);
	}

	/** A dark picture with a white sheet seen from above: bottom edge y, top edge 70 higher. */
	static Bitmap sheet(int x, int y) {
		// A trapezoid: the bottom edge runs from x to x + 120 at y, the top edge from x + 20 to x
		// + 100 at y - 70.
		Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		c.drawColor(Color.BLACK);
		Path p = new Path();
		p.moveTo(x, y);
		p.lineTo(x + 120, y);
		p.lineTo(x + 100, y - 70);
		p.lineTo(x + 20, y - 70);
		p.close();
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		c.drawPath(p, white);
		return b;
	}

	@Test
	public void thePhantogramStandsTheSheetAtTheSamePlaceInBoth() throws Exception {
		// mail_to holds the sheet's sides as 210:297, from which the true height 120 * 297 / 210,
		// about 170 pixels, follows.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("mail_to", "210:297").commit();
		File d = Viewer.dir("phant");
		StereoRoidPro viewer = Viewer.open(Pictures.save(sheet(100, 220), new File(d, "f_L.png")),
				Pictures.save(sheet(108, 224), new File(d, "f_R.png")));
		Bitmap shown = Shown.left();
		Viewer.click(viewer, R.id.adj_phant_btn_id);
		// The phantogram replaces the shown left bitmap, so the test waits for a new one.
		Viewer.until(() -> Shown.left() != shown);
		// the left's bottom edge, 100..220 at y 220, and the sheet's true height 120 * 297 / 210
		for (Bitmap b : new Bitmap[] { Shown.left(), Shown.right() }) {
			assertTrue(Pictures.near(b.getPixel(104, 216), Color.WHITE));
			assertTrue(Pictures.near(b.getPixel(216, 216), Color.WHITE));
			// 166 above the bottom edge lies just inside the expected height of about 170.
			assertTrue(Pictures.near(b.getPixel(104, 220 - 166), Color.WHITE));
			assertTrue(Pictures.near(b.getPixel(216, 220 - 166), Color.WHITE));
			// Just outside both sides at x 95 and 225, and below the bottom edge at y 226, must
			// stay black.
			assertTrue(Pictures.near(b.getPixel(95, 150), Color.BLACK));
			assertTrue(Pictures.near(b.getPixel(225, 150), Color.BLACK));
			assertTrue(Pictures.near(b.getPixel(160, 226), Color.BLACK));
		}
	}
}
