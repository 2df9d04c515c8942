// The host's side of the app's process under Robolectric: what the device itself provides, the
// media store, registered before the app starts (robolectric.properties names this class).
package jp.mellevio.stereoroidpro.host;

import android.app.Application;
import org.robolectric.Robolectric;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
	}
}
