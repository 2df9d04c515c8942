// Stand-in for LG's Real3D SDK class (no registry serves it): it keeps the Real3DInfo the display
// is set to. Compiled against by the app and never packaged, so a plain run finds no LG display;
// the vendor test run puts it on the class path.
package com.lge.real3d;

import android.view.SurfaceHolder;

public class Real3D {
	private Real3DInfo info;

	public Real3D(SurfaceHolder holder) {
	}

	public boolean setReal3DInfo(Real3DInfo info) {
		this.info = info;
		return true;
	}
}
