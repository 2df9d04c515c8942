// Stand-in for Sharp's 3D LCD SDK class (no registry serves it), for compiling only.
package jp.co.sharp.android.stereo3dlcd;

import android.view.SurfaceView;

public class SurfaceController {
	public SurfaceController(SurfaceView view) {
	}

	public void setStereoView(boolean stereo) {
	}
}
