/*
 * Tests how the viewer starts: with no intent it shows the start-up pair in sbs type. A VIEW
 * intent for a side-by-side JPEG splits it into left and right. A SEND of a MediaStore picture
 * resolves to its file. Under Robolectric the menu has item 7 and no item 8.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsInSbsWithTheStartUpPair() {
		// With no intent, the start-up pair must still be drawn, so both shown bitmaps exist.
		StereoRoidPro a = Robolectric.buildActivity(StereoRoidPro.class).setup().get();
		assertEquals("sbs", StereoRoidPro.Stype);
		View swap = a.findViewById(R.id.swap_btn_id);
		assertNotNull(swap);
		assertTrue(swap.hasOnClickListeners());
		assertNotNull(Shown.left());
		assertNotNull(Shown.right());
	}

	@Test
	public void opensASideBySideJpegHandedOverByView() throws Exception {
		Bitmap l = Pictures.marked(200, 150, Color.RED, Color.WHITE, 20, 20, 40);
		Bitmap r = Pictures.marked(200, 150, Color.BLUE, Color.WHITE, 20, 20, 40);
		// The 400 by 150 side-by-side JPEG is split at its middle into two 200 by 150 halves.
		File f = Pictures.save(Pictures.sideBySide(l, r), new File(Environment.getExternalStorageDirectory(), "sbs/pair.jpg"));
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		Robolectric.buildActivity(StereoRoidPro.class, view).setup();
		// (150, 100) lies outside the white square at 20 to 60, so it shows each half's
		// background.
		assertTrue(Pictures.near(Shown.left().getPixel(150, 100), Color.RED));
		assertTrue(Pictures.near(Shown.right().getPixel(150, 100), Color.BLUE));
	}

	@Test
	public void theMenuOffersNoIrdaWithoutTheDevice() {
		StereoRoidPro a = Robolectric.buildActivity(StereoRoidPro.class).setup().get();
		RoboMenu menu = new RoboMenu();
		a.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(7));
		// Item 8 is added only with the device, and Robolectric has none.
		assertNull(menu.findItem(8));
	}

	@Test
	public void opensAMediaStorePictureHandedOverBySend() throws Exception {
		File f = Pictures.save(Pictures.sideBySide(Pictures.marked(100, 80, Color.GREEN, Color.GREEN, 0, 0, 1),
				Pictures.marked(100, 80, Color.BLUE, Color.BLUE, 0, 0, 1)), new File(Viewer.dir("shared"), "sent.jpg"));
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, f.getPath());
		// The MediaStore row maps the content URI back to the file path.
		Uri media = RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, media);
		Robolectric.buildActivity(StereoRoidPro.class, send).setup();
		// The viewer stores the resolved file URI, not the content URI it was handed.
		assertEquals(Uri.fromFile(f), StereoRoidPro.uril);
		assertTrue(Pictures.near(Shown.left().getPixel(50, 40), Color.GREEN));
		assertTrue(Pictures.near(Shown.right().getPixel(50, 40), Color.BLUE));
	}
}
