// The host that starts the app: Robolectric runs StereoRoidPro as a device would, opening the
// image file named by -Dimage=PATH (a VIEW intent) or, without one, the last or start-up pair.
// Run by `mvn -q test-compile surefire:test -Dtest=Launch [-Dimage=PATH]`; not part of the test run.
package jp.mellevio.stereoroidpro.host;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;
import jp.mellevio.stereoroidpro.R;
import jp.mellevio.stereoroidpro.StereoRoidPro;
import jp.mellevio.stereoroidpro.SurfaceView3D;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Throwable {
		String image = System.getProperty("image", "");
		Intent intent = image.isEmpty() ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(image).getAbsoluteFile()));
		StereoRoidPro viewer = Robolectric.buildActivity(StereoRoidPro.class, intent).setup().get();
		System.out.println("message: " + ((TextView) viewer.findViewById(R.id.message2)).getText());
		for (String side : new String[] { "l", "r" }) {
			Bitmap b = (Bitmap) MethodHandles.privateLookupIn(SurfaceView3D.class, MethodHandles.lookup())
					.findStaticGetter(SurfaceView3D.class, "mImage3D" + side, Bitmap.class).invoke();
			if (b == null) continue;
			File out = new File("target/shown-" + side + ".png");
			FileOutputStream os = new FileOutputStream(out);
			b.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			System.out.println("shown " + side + ": " + b.getWidth() + "x" + b.getHeight() + " -> " + out);
		}
	}
}
