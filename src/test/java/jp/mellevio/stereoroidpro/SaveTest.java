/*
 * Tests saving, sending and batch MPO conversion. pairOf opens a 200 by 150 pair with a horizontal
 * offset of 10 in side-by-side type. Saving is menu item 3, a size list; sending is menu item 5;
 * converting is menu item 2, a dialog with a folder, a width and an overwrite box. Saves are
 * checked through the single file each leaves in a folder under Viewer.dir("3DSteroidPro").
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Save, Send and the MPO batch conversion. */
@RunWith(RobolectricTestRunner.class)
public class SaveTest {
	static StereoRoidPro pairOf(String ext) throws Exception {
		File d = Viewer.dir("save");
		// Left is orange with a 20-pixel green square at (0, 0); right is azure with a white
		// square at (10, 0), so an offset of 10 lines the squares up.
		File l = Pictures.save(Pictures.marked(200, 150, DisplayTest.ORANGE, Color.GREEN, 0, 0, 20), new File(d, "p_L." + ext));
		File r = Pictures.save(Pictures.marked(200, 150, DisplayTest.AZURE, Color.WHITE, 10, 0, 20), new File(d, "p_R." + ext));
		StereoRoidPro viewer = Viewer.open(l, r);
		// Set after opening, so the type change below redraws with the offset.
		StereoRoidPro.nDltx = 10;
		Viewer.type(viewer, "sbs");
		return viewer;
	}

	static ListView sizes(StereoRoidPro viewer) {
		viewer.onOptionsItemSelected(new RoboMenuItem(3));
		return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
	}

	/**
	 * Fails unless the folder holds exactly one file, so each test must save exactly once.
	 */
	static File only(String folder) {
		File[] files = new File(Viewer.dir("3DSteroidPro"), folder).listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	/**
	 * Waits at most 500 rounds of 10 ms, about 5 s, while the progress bar is shown.
	 */
	static void waitFor(View progress) throws InterruptedException {
		for (int i = 0; i < 500 && progress.getVisibility() == View.VISIBLE; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void saveAtTheDefaultSizeWritesTheShownComposite() throws Exception {
		StereoRoidPro viewer = pairOf("jpg");
		ListView items = sizes(viewer);
		assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString().matches("Save size \\(\\d+MB\\)"));
		assertTrue(items.getAdapter().getItem(0).toString().matches("Default size \\(\\d+x\\d+\\)"));
		// The file is read right after the click, so this size must be written before the click
		// returns.
		items.performItemClick(null, 0, 0);
		Bitmap saved = BitmapFactory.decodeFile(only("Camera_saved").getPath());
		int w = Shown.left().getWidth();
		// Left and right halves at the shown width make twice that width.
		assertEquals(2 * w, saved.getWidth());
		for (int x : new int[] { 5, 100 }) {
			assertTrue(Pictures.near(saved.getPixel(x, 10), Shown.left().getPixel(x, 10)));
			assertTrue(Pictures.near(saved.getPixel(w + x, 10), Shown.right().getPixel(x, 10)));
		}
	}

	@Test
	public void saveAtHalfTheOriginalRendersTheFilesWithTheOffset() throws Exception {
		StereoRoidPro viewer = pairOf("jpg");
		ListView items = sizes(viewer);
		assertTrue(items.getAdapter().getItem(2).toString().contains("1/2"));
		// Item 2 is the half size; it is written in the background behind the progress bar.
		items.performItemClick(null, 2, 2);
		waitFor(viewer.findViewById(R.id.progressbar));
		Bitmap saved = BitmapFactory.decodeFile(only("Camera_saved").getPath());
		// Consistent with each half being (200 - 10) / 2 = 95 wide; the height is 150 / 2 = 75.
		assertEquals(190, saved.getWidth());
		assertEquals(75, saved.getHeight());
		assertTrue(Pictures.near(saved.getPixel(2, 2), Color.GREEN));
		assertTrue(Pictures.near(saved.getPixel(95 + 2, 2), Color.WHITE)); // the right from column 10 on
		assertTrue(Pictures.near(saved.getPixel(95 + 40, 40), DisplayTest.AZURE));
	}

	@Test
	public void pngSourcesOfferOnlyTheDefaultSize() throws Exception {
		// PNG sources leave only the default size and toast that the pair isn't JPEG.
		assertEquals(1, sizes(pairOf("png")).getCount());
		assertTrue(ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(R.string.lrnotjpeg)));
	}

	@Test
	public void sendSharesTheFileWrittenUnderSendImage() throws Exception {
		StereoRoidPro viewer = pairOf("jpg");
		viewer.onOptionsItemSelected(new RoboMenuItem(5));
		Intent chooser = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The share intent is wrapped in a chooser; its stream points at the file written under
		// Send_image.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals(only("Send_image").getPath(), stream.getPath());
	}

	static void convert(StereoRoidPro viewer, String folder, boolean overwrite) throws InterruptedException {
		viewer.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dest_folder)).setText(folder);
		((CheckBox) dialog.findViewById(R.id.overwrite)).setChecked(overwrite);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// Conversion runs off the main thread; this waits up to 5 s while nThread2 is not zero.
		for (int i = 0; i < 500 && StereoRoidPro.nThread2 != 0; i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
	}

	@Test
	public void batchConversionWritesEachMpoOnceUnlessOverwrite() throws Exception {
		File d = Viewer.dir("batch");
		// Each MPO holds two 64 by 48 JPEGs, so a converted pair is 128 wide.
		Pictures.mpo(new File(d, "a.MPO"), Color.RED, Color.BLUE);
		Pictures.mpo(new File(d, "b.MPO"), Color.GREEN, Color.BLUE);
		StereoRoidPro viewer = Viewer.open(new File(d, "a.MPO"), null);
		convert(viewer, "out", false);
		File out = new File(Viewer.dir("3DSteroidPro"), "out");
		Bitmap a = BitmapFactory.decodeFile(new File(out, "a.jpg").getPath());
		assertEquals(128, a.getWidth());
		assertTrue(Pictures.near(a.getPixel(10, 10), Color.RED));
		assertTrue(Pictures.near(a.getPixel(64 + 10, 10), Color.BLUE));
		assertTrue(new File(out, "b.jpg").exists());
		Cursor row = viewer.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "_data=?",
				new String[] { new File(out, "a.jpg").getPath() }, null);
		row.moveToFirst();
		// DATE_ADDED is in seconds, so the clock is divided by 1000 before comparing.
		assertTrue(row.getLong(row.getColumnIndex(MediaStore.Images.Media.DATE_ADDED)) <= System.currentTimeMillis() / 1000); // seconds

		long written = new File(out, "a.jpg").lastModified();
		// Moves the file's time back 10 s, so a rewrite shows as a later time.
		new File(out, "a.jpg").setLastModified(written - 10000);
		convert(viewer, "out", false);
		// Without overwrite, the existing a.jpg is left untouched.
		assertEquals(written - 10000, new File(out, "a.jpg").lastModified());
		convert(viewer, "out", true);
		assertTrue(new File(out, "a.jpg").lastModified() > written - 10000);

		viewer.onOptionsItemSelected(new RoboMenuItem(2));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.dest_folder)).setText("");
		((EditText) dialog.findViewById(R.id.id_width)).setText(""); // keeps the width before
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(viewer.getString(R.string.nodistdir), ShadowToast.getTextOfLatestToast());
	}
}
