/*
 * Overlay drawn above a CameraPreview. It reads that activity's fields on every draw. drawnewimage
 * stores a possibly mirrored or flipped copy of a bitmap and invalidates the view. onDraw
 * stretches that image across the view at partial opacity, then adds a focus box, a grid and level
 * gauges when the preview's flags and modes call for them. Sizes come from onSizeChanged, so
 * nothing lines up before the first layout.
 */
package jp.mellevio.stereoroidpro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

class OverLayView extends View{
	
	/**
	 * Set only in onSizeChanged; both are 0 until the first layout, so earlier draws collapse to
	 * the origin.
	 */
	int width,height;
	private BitmapDrawable icon;
	CameraPreview app;
	
	public OverLayView(CameraPreview context){
		super(context);
		
		app = context;
		
		setDrawingCacheEnabled(true);
		icon = null;
		
		setFocusable(true);
	}
	public void drawnewimage(Bitmap bmpimage){
		// A null bitmap keeps the previous image but still forces a redraw, so the guides refresh.
		if(bmpimage != null){
			if (app.bSDK)
			{
				if(app.bFace){
					Matrix mtx = new Matrix();
					mtx.setScale(-1f, 1f);
					Bitmap bmp = Bitmap.createBitmap(bmpimage, 0, 0,bmpimage.getWidth(), bmpimage.getHeight(), mtx, true);
					icon = new BitmapDrawable(bmp);
				}
				else
					icon = new BitmapDrawable(bmpimage);
			}
			else
			{
				if(app.bFace){
					Matrix mtx = new Matrix();
					if (app.nFace == 0)
					{
						// Rotating 180 and then scaling (-1,1) flips the image vertically; for
						// nFace 180 the rotation is 360, which changes nothing, and (1,-1) flips
						// vertically too. Any other nFace leaves the matrix identity and copies
						// the image unchanged.
						mtx.postRotate(app.nFace+180);
						mtx.postScale(-1f, 1f);
					}
					else
					if (app.nFace == 180)
					{
						mtx.postRotate(app.nFace+180);
						mtx.postScale(1f, -1f);
					}
					Bitmap bmp = Bitmap.createBitmap(bmpimage, 0, 0,bmpimage.getWidth(), bmpimage.getHeight(), mtx, true);
					icon = new BitmapDrawable(bmp);
				}
				else
					icon = new BitmapDrawable(bmpimage);
				
			}
		}
		invalidate();
	}
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		width = w; height = h;
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(icon != null){
			// A transparent fill, then the image is stretched over the whole view at alpha 150 of
			// 255, so the camera view shows through.
			canvas.drawColor(0x00000000);
			icon.setBounds(0, 0, width, height);
			icon.setAlpha(150);
			icon.draw(canvas);
			
		}
		//ここに描写する
		if(app.bfc && app.bafmode){
			// Maps fcx and fcy from -1000..1000 onto the view, with the box spanning ±50 of those
			// units; for example width 1000 and fcx 200 give x0 575 and x1 625.
			int nFCx0 = width/2+(app.fcx-50)*width/2000;
			int nFCx1 = width/2+(app.fcx+50)*width/2000;
			int nFCy0 = height/2+(app.fcy-50)*height/2000;
			int nFCy1 = height/2+(app.fcy+50)*height/2000;
			
			Paint RectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			RectPaint.setColor(0xFF0000FF);
			RectPaint.setStrokeWidth(5f);
			canvas.drawLine(nFCx0, nFCy0, nFCx1, nFCy0, RectPaint);
			canvas.drawLine(nFCx1, nFCy0, nFCx1, nFCy1, RectPaint);
			canvas.drawLine(nFCx0, nFCy1, nFCx1, nFCy1, RectPaint);
			canvas.drawLine(nFCx0, nFCy0, nFCx0, nFCy1, RectPaint);
		}
		if(app.getcameragridmode())
		{
			Paint LinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			LinePaint.setColor(0xFF00FF00);
			// Five horizontal and eight vertical lines, inset 5 pixels, divide the view into 4
			// rows and 7 columns, both borders included.
			for (int i=0;i<5;i++)
			{
				canvas.drawLine(5, 5+(height-10)*i/4, width-5, 5+((height-10)*i/4), LinePaint);
			}
			for (int i=0;i<8;i++)
			{
				canvas.drawLine(5+(width-10)*i/7, 5, 5+(width-10)*i/7, height-5, LinePaint);
			}
		}
		if(app.getlevelmode())
		{
			Paint LinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			LinePaint.setColor(0xFFFFFFFF);
			LinePaint.setStrokeWidth(3f);
			if(app.bSDK)
			{
				// The reference line sits at 37/40 of the inset height, and the tilt line below is
				// centred on it.
				int i = 37;
				canvas.drawLine(5, 5+(height-10)*i/40, width-5, 5+((height-10)*i/40), LinePaint);
				if(Math.abs(app.fLandrot)<1f)
				{
					LinePaint.setColor(0xFF00FF00);
				}
				else
				{
					LinePaint.setColor(0xFFFF0000);    
				}
				// The tilt line has half-length (width-10)/2, or (height-10)/2 when nRot is
				// neither 0 nor 180, and is rotated by the angle in degrees; at 0 degrees with
				// width 1010, newx is 500 and newy is 0, so it runs flat from x 5 to 1005.
				float newx,newy;
				if((app.nRot == 0) || (app.nRot == 180))
				{
					newx = (float) (((width-10)/2)*Math.cos(Math.PI*app.fLandrot/180));
					newy = (float) (((width-10)/2)*Math.sin(Math.PI*app.fLandrot/180));
				}
				else
				{
					newx = (float) (((height-10)/2)*Math.cos(Math.PI*app.fPortrot/180));
					newy = (float) (((height-10)/2)*Math.sin(Math.PI*app.fPortrot/180));
				}
				canvas.drawLine((width-2*newx)/2, 5-newy+(height-10)*i/40, width-((width-2*newx)/2), 5+newy+(height-10)*i/40, LinePaint);
			}
			else
			{
				// The axis with the smaller absolute tilt picks the gauge: a horizontal one at
				// 37/40 of the height (3/40 when nRot is 180) driven by fLandrot, otherwise a
				// vertical one at 67/70 of the width (3/70 when nRot is 270) driven by fPortrot.
				if(Math.abs(app.fLandrot)<Math.abs(app.fPortrot))
				{
					int i = 37;
					if(app.nRot == 180)
					{
						i = 3;
					}
					canvas.drawLine(5, 5+(height-10)*i/40, width-5, 5+((height-10)*i/40), LinePaint);
					if(Math.abs(app.fLandrot)<1f)
					{
						LinePaint.setColor(0xFF00FF00);
					}
					else
					{
						LinePaint.setColor(0xFFFF0000);
					}
					float newx = (float) (((width-10)/2)*Math.cos(Math.PI*app.fLandrot/180));
					float newy = (float) (((width-10)/2)*Math.sin(Math.PI*app.fLandrot/180));
					canvas.drawLine((width-2*newx)/2, 5-newy+(height-10)*i/40, width-((width-2*newx)/2), 5+newy+(height-10)*i/40, LinePaint);
				}
				else
				{
					int i = 67;
					if(app.nRot == 270)
					{
						i = 3;
					}
					canvas.drawLine(5+(width-10)*i/70, 5, 5+(width-10)*i/70, height-5, LinePaint);
					// 角度表示
					//色
					if(Math.abs(app.fPortrot)<1f)
					{
						LinePaint.setColor(0xFF00FF00);
					}
					else
					{
						LinePaint.setColor(0xFFFF0000);    
					}
					//線
					float newx = (float) (((height-10)/2)*Math.cos(Math.PI*app.fPortrot/180));
					float newy = (float) (((height-10)/2)*Math.sin(Math.PI*app.fPortrot/180));
					// newy moves the two ends sideways in opposite directions, so the line leans
					// by fPortrot around its column.
					canvas.drawLine(5+newy+(width-10)*i/70,(height-2*newx)/2,5-newy+(width-10)*i/70, height-((height-2*newx)/2), LinePaint);					
				}
			}
			// Only a non-negative nAngle is printed, at 2% of the width and 30% of the height.
			if(app.nAngle >= 0)
			{
				Paint TxtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				TxtPaint.setColor(0xFFFFFFFF);
				TxtPaint.setTextSize(50f);
				canvas.drawText(String.valueOf(app.nAngle), (width*2)/100, (height*30)/100, TxtPaint);
			}
		}
	}
	
}
