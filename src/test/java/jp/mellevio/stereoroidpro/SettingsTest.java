/*
 * Checks that settings changed in MenuList, opened by menu item 6, act on the viewer as soon as it
 * gets the result back. They also take effect at the next start. Paging, zoom and the stereo type
 * are changed, and the viewer reacts even though the result is RESULT_CANCELED.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.View;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	@Test
	public void settingsChosenInMenuListApplyOnReturnAndAtTheNextStart() throws Exception {
		File d = Viewer.dir("settings");
		File a = BrowseTest.pair(d, "a", Color.RED);
		BrowseTest.pair(d, "b", Color.BLUE);
		StereoRoidPro viewer = Viewer.open(a, new File(d, "a_R.png"));
		viewer.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_I));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.slideshow_forward_btn_id).getVisibility());

		viewer.onOptionsItemSelected(new RoboMenuItem(6));
		Intent open = shadowOf(viewer).getNextStartedActivity();
		assertEquals(MenuList.class.getName(), open.getComponent().getClassName());
		MenuList settings = Robolectric.buildActivity(MenuList.class, open).setup().get();
		((CheckBoxPreference) settings.findPreference("paging")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("mzoom")).setChecked(false);
		((ListPreference) settings.findPreference("list_stereo")).setValue("anacol");
		// The result is cancelled, so the viewer must reread the preferences instead of relying on
		// the result.
		shadowOf(viewer).receiveResult(open, Activity.RESULT_CANCELED, null);

		assertEquals(View.GONE, viewer.findViewById(R.id.slideshow_forward_btn_id).getVisibility());
		assertEquals(View.GONE, viewer.findViewById(R.id.main_zoom_id).getVisibility());
		// With zoom turned off, its control is hidden and the zoom is back at 100.
		assertEquals(100, (int) DisplayTest.zoom());
		// A fresh start loads the saved list_stereo value into the static Stype.
		Robolectric.buildActivity(StereoRoidPro.class).setup();
		assertEquals("anacol", StereoRoidPro.Stype);
	}
}
