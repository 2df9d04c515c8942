package jp.mellevio.stereoroidpro;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: every preference the viewer and the camera read, from R.xml.preferences.
 * The viewer applies them when this activity returns.
 */
public class MenuList extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
