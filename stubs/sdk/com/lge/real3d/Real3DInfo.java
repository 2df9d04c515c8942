// Stand-in for LG's Real3D SDK class (no registry serves it): whether the display shows 3D, its
// type (1 side by side, 0 off) and the eyes' order.
package com.lge.real3d;

public class Real3DInfo {
	public final boolean isReal3D;
	public final int type;
	public final int order;

	public Real3DInfo(boolean isReal3D, int type, int order) {
		this.isReal3D = isReal3D;
		this.type = type;
		this.order = order;
	}
}
