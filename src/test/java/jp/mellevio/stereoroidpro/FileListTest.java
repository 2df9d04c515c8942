/*
 * Robolectric tests of the file list that the viewer's menu item 1 starts. Before each test, a
 * folder gets solid red, green and blue JPEGs named p0 to p2 and a grey one in subfolder sub. The
 * viewer opens on p0.jpg, picks item 1 and is stopped, and FileList is built from the intent it
 * started. The tests cover row order, returning a checked pair, previews, long presses, deleting
 * and thumbnails. Results reach the viewer only through returnToTheViewer, which hands FileList's
 * result back and restarts the viewer.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import java.io.File;
import java.io.FileWriter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Menu Open on a folder of three JPEGs and a subfolder of images. */
@RunWith(RobolectricTestRunner.class)
public class FileListTest {
	/**
	 * Set afresh by openTheFolder before every test, so each test starts from the same folder and
	 * a new FileList.
	 */
	File dir;
	ActivityController<StereoRoidPro> controller;
	StereoRoidPro viewer;
	Intent open;
	FileList list;
	ListView rows;

	@Before
	public void openTheFolder() throws Exception {
		dir = Viewer.dir("list");
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		for (int i = 0; i < 3; i++) {
			// Background and mark share one colour, so p0 is solid red, p1 green and p2 blue.
			Pictures.save(Pictures.marked(60, 40, colours[i], colours[i], 0, 0, 1), new File(dir, "p" + i + ".jpg"));
		}
		// Pictures.save makes the missing sub folder through mkdirs.
		Pictures.save(Pictures.marked(60, 40, Color.GRAY, Color.GRAY, 0, 0, 1), new File(dir, "sub/s.jpg"));
		controller = Viewer.start(new File(dir, "p0.jpg"), null);
		viewer = controller.get();
		viewer.onOptionsItemSelected(new RoboMenuItem(1));
		// The viewer is paused and stopped as if FileList covered it, so returnToTheViewer can
		// restart and resume it.
		controller.pause().stop();
		// The same intent builds FileList and later identifies the result handed back to the
		// viewer.
		open = shadowOf(viewer).getNextStartedActivity();
		list = Robolectric.buildActivity(FileList.class, open).setup().get();
		rows = (ListView) list.findViewById(R.id.filelist_id);
		// Without a layout the ListView has no child rows and getChildAt returns null; 2000 pixels
		// is tall enough for all four rows.
		rows.layout(0, 0, 400, 2000);
	}

	/**
	 * Rows are counted with the folder first: 0 is sub, 1 is p0.jpg, 2 is p1.jpg and 3 is p2.jpg.
	 */
	CheckBox box(int row) {
		return (CheckBox) rows.getChildAt(row).findViewById(R.id.selected_chbox_id);
	}

	void returnToTheViewer() {
		// Delivers whatever code and intent FileList set, then restarts and resumes the viewer so
		// it acts on that result.
		shadowOf(viewer).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		controller.restart().resume();
	}

	@Test
	public void listsFoldersFirstAndReturnsTheCheckedPair() {
		// Four rows: the folder sub and the three JPEGs.
		assertEquals(4, rows.getCount());
		assertEquals("sub", ((android.widget.TextView) rows.getChildAt(0).findViewById(R.id.file_name_id)).getText());
		// Rows 2 and 3 are p1.jpg (green) and p2.jpg (blue); the earlier checked row is expected
		// on the left.
		box(2).setChecked(true);
		box(3).setChecked(true);
		list.findViewById(R.id.filelist_ok_btn).performClick();
		assertTrue(list.isFinishing());
		returnToTheViewer();
		assertEquals("p1.jpg", new File(StereoRoidPro.uril.getPath()).getName());
		assertEquals("p2.jpg", new File(StereoRoidPro.urir.getPath()).getName());
		assertTrue(Pictures.near(Shown.left().getPixel(30, 20), Color.GREEN));
		assertTrue(Pictures.near(Shown.right().getPixel(30, 20), Color.BLUE));
	}

	@Test
	public void okWithNothingCheckedSaysNoImage() {
		// No box is checked, so OK must toast and keep the list open.
		list.findViewById(R.id.filelist_ok_btn).performClick();
		assertEquals(list.getString(R.string.noimage), ShadowToast.getTextOfLatestToast());
		assertFalse(list.isFinishing());
	}

	@Test
	public void aLongPressOnAFolderOfImagesReturnsIt() {
		// A plain click on row 1 fills the info line with p0.jpg's 60 by 40 size.
		rows.performItemClick(rows.getChildAt(1), 1, 1); // preview of p0.jpg with its size
		assertEquals("60X40", ((android.widget.TextView) list.findViewById(R.id.curr_fileinfo_id)).getText());
		// Row 0 is sub; the long press sets its path as the result under PROP_FILE_PATH, with
		// RESULT_OK.
		rows.getOnItemLongClickListener().onItemLongClick(rows, rows.getChildAt(0), 0, 0);
		assertEquals(new File(dir, "sub").getPath(), shadowOf(list).getResultIntent().getStringExtra(FileList.PROP_FILE_PATH));
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
	}

	@Test
	public void deleteRemovesTheCheckedFileAndItsAlignment() throws Exception {
		// A text file named after the picture plus ".txt" sits beside it, and deleting the picture
		// must delete it too.
		new FileWriter(new File(dir, "p2.jpg.txt")).append("null,1,2,0.0,0,,,").close();
		box(3).setChecked(true);
		list.findViewById(R.id.filelist_delete_btn).performClick();
		// Confirms the delete dialog, then idling the main looper runs the work it posted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(new File(dir, "p2.jpg").exists());
		assertFalse(new File(dir, "p2.jpg.txt").exists());
		assertEquals(3, rows.getCount());
	}

	@Test
	public void withNoStoragePathAFolderIsNotDeleted() {
		// commit writes the empty storage path at once, before the delete button reads it.
		PreferenceManager.getDefaultSharedPreferences(list).edit().putString("storagepath", "").commit();
		box(0).setChecked(true); // sub
		list.findViewById(R.id.filelist_delete_btn).performClick();
		assertEquals(list.getString(R.string.intfolder), ShadowToast.getTextOfLatestToast());
		assertTrue(new File(dir, "sub/s.jpg").exists());
	}

	@Test
	public void aLargeSquarePictureIsPreviewedShrunk() throws Exception {
		// Its own folder holds only q.jpg, so the list has that file at row 0.
		File square = Pictures.save(Pictures.marked(400, 400, Color.RED, Color.RED, 0, 0, 1), new File(Viewer.dir("square"), "q.jpg"));
		FileList in = Robolectric.buildActivity(FileList.class, new Intent().putExtra(FileList.PROP_FILE_PATH, square.getParent())).setup().get();
		ListView one = (ListView) in.findViewById(R.id.filelist_id);
		one.layout(0, 0, 400, 2000);
		one.performItemClick(one.getChildAt(0), 0, 0);
		ImageView preview = (ImageView) in.findViewById(R.id.file_preview_id);
		assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth() < 400);
	}

	@Test
	public void okInTheVolumeDialogWithNoVolumeFoundKeepsTheList() {
		// With no volume found, OK in this dialog leaves the four rows as they were.
		list.findViewById(R.id.sdcard_dir_id).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(4, rows.getCount());
	}

	/** The icon of file row's picture, once its loader has cached it and the row shows it. */
	Bitmap icon(int row, File picture) throws InterruptedException {
		// Polls up to 200 times, sleeping 10 ms and idling the main looper each time. It stops
		// once the row shows a BitmapDrawable whose bitmap is the same object ImageCache holds for
		// the path.
		ImageView icon = (ImageView) rows.getChildAt(row).findViewById(R.id.file_icon_id);
		for (int i = 0; i < 200 && !(icon.getDrawable() instanceof BitmapDrawable && ImageCache.getImage(picture.getPath()) != null
				&& ((BitmapDrawable) icon.getDrawable()).getBitmap() == ImageCache.getImage(picture.getPath())); i++) {
			Thread.sleep(10);
			ShadowLooper.idleMainLooper();
		}
		assertNotNull(ImageCache.getImage(picture.getPath()));
		return ((BitmapDrawable) icon.getDrawable()).getBitmap();
	}

	@Test
	public void thumbnailsAppearInThumbnailMode() throws Exception {
		// Row 2 is p1.jpg, so its icon is green.
		assertTrue(Pictures.near(icon(2, new File(dir, "p1.jpg")).getPixel(10, 10), Color.GREEN));
	}

	@Test
	public void theMediaStoresThumbnailStandsForAPictureItKnows() throws Exception {
		File picture = new File(dir, "sub/s.jpg");
		// Per the comment, a path without "sdcard" counts as the internal volume, so both rows go
		// to the INTERNAL content URIs.
		assertFalse(picture.getPath().contains("sdcard")); // so the internal volume
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, picture.getPath());
		Uri image = list.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, row);
		ContentValues thumb = new ContentValues();
		thumb.put(MediaStore.Images.Thumbnails.DATA, Pictures.save(Pictures.marked(60, 40, Color.MAGENTA, Color.MAGENTA, 0, 0, 1),
				new File(Viewer.dir("thumbs"), "t.jpg")).getPath());
		// The thumbnail row points at the image row through its id; the magenta thumbnail differs
		// from the grey picture, so a magenta icon proves the store's thumbnail was used.
		thumb.put(MediaStore.Images.Thumbnails.IMAGE_ID, ContentUris.parseId(image));
		thumb.put(MediaStore.Images.Thumbnails.KIND, MediaStore.Images.Thumbnails.MICRO_KIND);
		list.getContentResolver().insert(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, thumb);
		// Enters sub; the list is measured and laid out again so the new row exists as a child.
		rows.performItemClick(rows.getChildAt(0), 0, 0); // into sub
		rows.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 400, 2000);
		// Inside sub, row 0 is s.jpg.
		assertTrue(Pictures.near(icon(0, picture).getPixel(10, 10), Color.MAGENTA));
	}
}
