/*
 * Tests the crash reporter, web help and DBAdapter's gallery records. Starting the activity
 * installs the reporter as the default uncaught-exception handler. A crash leaves a BUG file, and
 * the next start offers to act on it. Web help is menu item 7. DBAdapter is exercised by
 * inserting, updating, fetching and deleting one gallery and its paths.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The error reporter, web help and the gallery database. */
@RunWith(RobolectricTestRunner.class)
public class ReportTest {
	static void crash(Throwable t) {
		try {
			// Calls the installed handler directly on the test thread instead of throwing for
			// real, so the test goes on after the crash.
			Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
		} catch (RuntimeException handedOn) {
			// the reporter hands the crash on to the handler before it, as the platform's would
		}
	}

	@Test
	public void aCrashIsReportedByMailOnTheNextStart() {
		StereoRoidPro first = Robolectric.buildActivity(StereoRoidPro.class).setup().get();
		crash(new IllegalStateException("boom"));
		// The reporter writes the crash into the app's private file BUG.
		File bug = first.getFileStreamPath("BUG");
		assertTrue(bug.exists());
		// The second start finds BUG and asks; the positive button starts a mail intent carrying
		// the crash text.
		StereoRoidPro next = Robolectric.buildActivity(StereoRoidPro.class).setup().get();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent mail = shadowOf(next).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:reports@app.example", mail.getDataString());
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("[BUG][jp.mellevio.stereoroidpro]"));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
		// Once the report is handed to mail, the file is gone, so the question isn't asked again.
		assertFalse(bug.exists());
	}

	@Test
	public void anOutOfMemoryCrashInHighResolutionOffersToTurnItOff() {
		// Only the started activity has installed the reporter, so this start must come before the
		// crash.
		Robolectric.buildActivity(StereoRoidPro.class).setup();
		crash(new OutOfMemoryError());
		Robolectric.buildActivity(StereoRoidPro.class).setup();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// The default true means false proves the answer actually wrote the preference.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getBoolean("doublereso", true));
	}

	@Test
	public void webHelpOpensTheHelpPage() {
		StereoRoidPro viewer = Robolectric.buildActivity(StereoRoidPro.class).setup().get();
		viewer.onOptionsItemSelected(new RoboMenuItem(7));
		Intent web = shadowOf(viewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(viewer.getString(R.string.webpage), web.getDataString());
	}

	@Test
	public void galleryAndPathRecords() {
		DBAdapter db = DBAdapter.getDBAdapter(RuntimeEnvironment.getApplication());
		// insertGallery returns the new row's id, which every later call uses.
		int g = db.insertGallery("trip", DBAdapter.GALLERY_TYPE_GALLERY, "summer");
		// insertPaths returns how many paths it stored, here both.
		assertEquals(2, db.insertPaths(g, new String[] { "/a_L.jpg", "/a_R.jpg" }, "pair"));
		assertTrue(db.updateGallery(g, "trip 2"));
		Cursor c = db.fetchGallery(g);
		assertEquals("trip 2", c.getString(c.getColumnIndex(DBAdapter.KEY_NAME)));
		assertEquals("summer", c.getString(c.getColumnIndex(DBAdapter.KEY_DESC)));
		c = db.fetchGalleryPaths(g);
		assertEquals(2, c.getCount());
		// Column 1 of the path cursor holds the path, and the first row is the first path
		// inserted.
		assertEquals("/a_L.jpg", c.getString(1));
		assertEquals(1, db.deletePaths(g, new String[] { "/a_L.jpg" }));
		assertEquals(1, db.fetchGalleryPaths(g).getCount());
		assertTrue(db.deleteGallery(g));
		assertEquals(0, db.fetchAllGallery().getCount());
		// Closes the adapter obtained through the static getDBAdapter.
		DBAdapter.close();
	}
}
