// Stand-in for the device's camera (Robolectric's own hands takePicture an empty picture): it
// hands the picture callback the JPEG it was given last, focuses at once, offers the flash
// modes set here and zooms in steps 0 to 10. robolectric.properties puts it in place of
// Robolectric's camera shadow.
package jp.mellevio.stereoroidpro.host;

import android.hardware.Camera;
import java.util.ArrayDeque;
import java.util.Deque;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
	private static final Deque<byte[]> pictures = new ArrayDeque<byte[]>();
	private static String[] flashModes = { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON,
			Camera.Parameters.FLASH_MODE_AUTO };

	@RealObject
	private Camera camera;

	/** The picture the next shutter takes. */
	public static void give(byte[] jpeg) {
		pictures.add(jpeg);
	}

	/** The flash modes the camera offers. */
	public static void setFlashModes(String... modes) {
		flashModes = modes;
	}

	@Implementation
	protected Camera.Parameters getParameters() {
		Camera.Parameters p = super.getParameters();
		Shadows.shadowOf(p).setSupportedFlashModes(flashModes);
		if (p.get("zoom") == null) {
			p.set("zoom-supported", "true");
			p.set("max-zoom", 10);
			p.set("zoom", 0);
		}
		return p;
	}

	@Implementation
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		byte[] picture = pictures.isEmpty() ? new byte[0] : pictures.poll();
		if (shutter != null) shutter.onShutter();
		if (jpeg != null) jpeg.onPictureTaken(picture, camera);
	}

	@Implementation
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		callback.onAutoFocus(true, camera);
	}
}
