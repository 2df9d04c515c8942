// The host's side of the app's process under Robolectric: what the device itself provides, the
// media store, a back camera, rotation and orientation sensors and the memory it reports free
// (Robolectric's reports none), set before the app starts (robolectric.properties names it).
package jp.mellevio.stereoroidpro.host;

import android.app.ActivityManager;
import android.app.Application;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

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
		ShadowSensorManager sensors = Shadows.shadowOf((SensorManager) getSystemService(SENSOR_SERVICE));
		for (int type : new int[] { Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ORIENTATION }) {
			sensors.addSensor(ShadowSensor.newInstance(type));
		}
	}
}
