// Stand-in for LG's Real3D SDK class (no registry serves it), for compiling only: a plain run
// must not find it, so that SurfaceView3D sees no LG display.
package com.lge.real3d;

import android.view.SurfaceHolder;

public class Real3D {
	public Real3D(SurfaceHolder holder) {
	}

	public boolean setReal3DInfo(Real3DInfo info) {
		return true;
	}
}
