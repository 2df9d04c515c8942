/*
 * Scroll view that, after its normal drawing, adds a gray line along the top and bottom edges, and
 * a left or right arrow bitmap when more than 40 pixels of content remain hidden on that side.
 */
package jp.mellevio.stereoroidpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class MyHorizontalScrollView extends HorizontalScrollView{
	protected final int borderWidth = 4;
	public MyHorizontalScrollView(Context context) {
		super(context);
	}
	public MyHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public MyHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onDraw(Canvas canvas){
		super.onDraw(canvas);
		int offset = this.computeHorizontalScrollOffset();	//左移動量 最小値0
		int scrollRange = this.computeHorizontalScrollRange();
		int width = this.getWidth();
		int height = this.getHeight();
		// Example: range 1000, width 300 and offset 200 give toend 500; with offset also above 40,
		// both arrows show.
		int toend = scrollRange - (width + offset);	//右端までの距離
		
		{
			Paint paint = new Paint();
			paint.setColor(Color.argb(255, 192, 192, 192));
			paint.setStrokeWidth((float)borderWidth);
			// The canvas is in content coordinates, so lines span offset to offset + width to stay
			// on screen; y at half the border width keeps the 4-pixel stroke inside the view.
			canvas.drawLine(offset, borderWidth/2, offset + width, borderWidth/2,paint);
			canvas.drawLine(offset, height - borderWidth/2, offset + width, height - borderWidth/2,paint);
		}
		Bitmap arrowBitmap;
		if(40 < offset){
			arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.left_arrow);
			int pos = offset;
			canvas.drawBitmap(arrowBitmap, pos, 0, null);
		}
		if(40 < toend){
			arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.right_arrow);
			int pos = (offset + width) - arrowBitmap.getWidth();
			canvas.drawBitmap(arrowBitmap, pos, 0, null);
		}
	}
}
