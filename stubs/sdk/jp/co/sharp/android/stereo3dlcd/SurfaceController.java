// Stand-in for Sharp's 3D LCD SDK class (no registry serves it): it keeps the stereo view flag.
// Compiled against by the app and never packaged; the vendor test run puts it on the class path.
package jp.co.sharp.android.stereo3dlcd;

import android.view.SurfaceView;

public class SurfaceController {
	private boolean stereo = false;

	public SurfaceController(SurfaceView view) {
	}

	public void setStereoView(boolean stereo) {
		this.stereo = stereo;
	}
}
