// The host's side of the app's process under Robolectric: what the device itself provides, the
// media store and the memory it reports free (Robolectric's reports none), set before the app
// starts (robolectric.properties names this class).
package jp.mellevio.stereoroidpro.host;

import android.app.ActivityManager;
import android.app.Application;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = Runtime.getRuntime().maxMemory();
		memory.totalMem = memory.availMem;
		Shadows.shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
	}
}
