// Stand-in for LG's Real3D SDK class (no registry serves it), for compiling only.
package com.lge.real3d;

public class Real3DInfo {
	public Real3DInfo(boolean isReal3D, int type, int order) {
	}
}
