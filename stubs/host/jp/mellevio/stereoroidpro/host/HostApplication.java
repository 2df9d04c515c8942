// The host's side of the app's process under Robolectric: what the device itself provides, the
// media store, a back camera and the memory it reports free (Robolectric's reports none), set
// before the app starts (robolectric.properties names this class).
package jp.mellevio.stereoroidpro.host;

import android.app.ActivityManager;
import android.app.Application;
import android.hardware.Camera;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;

public class HostApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Robolectric.setupContentProvider(MediaStandIn.class, "media");
		ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
		memory.availMem = Runtime.getRuntime().maxMemory();
		memory.totalMem = memory.availMem;
		Shadows.shadowOf((ActivityManager) getSystemService(ACTIVITY_SERVICE)).setMemoryInfo(memory);
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		back.orientation = 90;
		ShadowCamera.addCameraInfo(0, back);
	}
}
