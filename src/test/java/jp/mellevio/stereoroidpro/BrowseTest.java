/*
 * Robolectric tests of stepping through the pairs of one folder, opening an MPO file and the timed
 * slideshow. Pairs are saved as name_L.png and name_R.png, and the pair on screen is told by the
 * file name in StereoRoidPro.uril.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Next and previous over a folder, MPO files and the slideshow. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * Both halves get the same colour; only the left file is returned, since the viewer is opened
	 * with the left.
	 */
	static File pair(File d, String name, int colour) throws Exception {
		Pictures.save(Pictures.marked(60, 40, colour, Color.BLACK, 0, 0, 1), new File(d, name + "_R.png"));
		return Pictures.save(Pictures.marked(60, 40, colour, Color.BLACK, 0, 0, 1), new File(d, name + "_L.png"));
	}

	static String shownName() {
		return new File(StereoRoidPro.uril.getPath()).getName();
	}

	@Test
	public void nextAndPreviousWalkTheFolderAndWrap() throws Exception {
		File d = Viewer.dir("browse");
		File a = pair(d, "a", Color.RED);
		pair(d, "b", Color.BLUE);
		StereoRoidPro viewer = Viewer.open(a, new File(d, "a_R.png"));
		Viewer.click(viewer, R.id.slideshow_forward_btn_id);
		Viewer.settle();
		assertEquals("b_L.png", shownName());
		assertTrue(Pictures.near(Shown.left().getPixel(30, 20), Color.BLUE));
		// With two pairs, a second forward step wraps round from b to a.
		Viewer.click(viewer, R.id.slideshow_forward_btn_id);
		Viewer.settle();
		assertEquals("a_L.png", shownName());
		Viewer.click(viewer, R.id.slideshow_back_btn_id);
		Viewer.settle();
		assertEquals("b_L.png", shownName());
	}

	@Test
	public void anMpoShowsItsTwoImages() throws Exception {
		Viewer.open(Pictures.mpo(new File(Viewer.dir("mpo"), "pair.MPO"), Color.RED, Color.BLUE), null);
		assertTrue(Pictures.near(Shown.left().getPixel(30, 20), Color.RED));
		assertTrue(Pictures.near(Shown.right().getPixel(30, 20), Color.BLUE));
	}

	@Test
	public void theSlideshowAdvancesOncePerInterval() throws Exception {
		File d = Viewer.dir("slides");
		File a = pair(d, "a", Color.RED);
		pair(d, "b", Color.BLUE);
		pair(d, "c", Color.GREEN);
		// ssint 2 is a two-second interval: b shows within half a second of hiding the menu, is
		// still shown at 1.5 seconds, and c shows by 3 seconds.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("ssint", "2").commit();
		StereoRoidPro viewer = Viewer.open(a, new File(d, "a_R.png"));
		Viewer.click(viewer, R.id.menu_hide_btn_id);
		Thread.sleep(500);
		Viewer.settle();
		assertEquals("b_L.png", shownName());
		Thread.sleep(1000);
		Viewer.settle();
		assertEquals("b_L.png", shownName());
		Thread.sleep(1500);
		Viewer.settle();
		assertEquals("c_L.png", shownName());
		// Stops the slideshow so its timer stops changing the shown pair.
		viewer.ssoff();
	}

	@Test
	public void aFileNamedWithFramesAndCycleIsShownAsThoseFrames() throws Exception {
		Bitmap strip = Pictures.sideBySide(Pictures.sideBySide(Pictures.marked(40, 30, Color.RED, Color.RED, 0, 0, 1),
				Pictures.marked(40, 30, Color.GREEN, Color.GREEN, 0, 0, 1)), Pictures.marked(80, 30, Color.BLUE, Color.BLUE, 0, 0, 1));
		// The name gives 3 frames and a cycle of 200, on a strip 40 + 40 + 80 = 160 wide.
		StereoRoidPro viewer = Viewer.open(Pictures.save(strip, new File(Viewer.dir("frames"), "walk[3_200].png")), null);
		Viewer.type(viewer, "anim");
		assertEquals(160, Shown.left().getWidth()); // the whole strip
		// 160 / 3 gives 53 in integer division.
		assertEquals(160 / 3, Shown.right().getWidth()); // its first frame
		assertEquals(200, (int) Shown.get(StereoRoidPro.class, "nWGInt", Integer.class)); // the cycle in the name
	}
}
