/*
 * Static helpers read the pointer count and the first and second pointers' coordinates from a
 * MotionEvent.
 */
package jp.mellevio.stereoroidpro;

import android.view.MotionEvent;

//-------------------------------------------------------------- マルチタッチ対応ラッパー＜新型用＞
	// マルチタッチ対応
	class WrapNew
	{
		static int getPointerCount(MotionEvent me)
		{
			return(me.getPointerCount());
		}
		static float getX0(MotionEvent me)
		{
			return(me.getX(0));
		}
		static float getX1(MotionEvent me)
		{
			float re = 0;
			// Any exception from reading index 1, such as when only one pointer is down, leaves
			// the result at 0.
			try {
				re = me.getX(1);
			} catch (Exception ex) {}
			return(re);
		}
		static float getY0(MotionEvent me)
		{
			return(me.getY(0));
		}
		static float getY1(MotionEvent me)
		{
			float re = 0;
			// Same fallback to 0 as getX1.
			try {
				re = me.getY(1);
			} catch (Exception ex) {}
			return(re);
		}
	}
