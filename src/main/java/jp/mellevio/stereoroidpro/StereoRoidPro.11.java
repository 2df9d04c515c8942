package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.os.Build;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.nio.IntBuffer;

/**
 * Most state is static, so it is shared by every instance of this activity and outlives a single
 * instance.
 */
public class StereoRoidPro extends Activity implements View.OnClickListener,SensorEventListener{
	private static SurfaceView3D mSurfaceView3D = null;

	private static int nSwap=0;
	public static int nScstart=0;
	public static int nScx=0;
	public static int nScy=0;
	public static int nCount=0;
	public static int nThread=0;
	private static float fZoomprv;
	private static TextView messageview = null;
	private static View imageControls;
	private static int nAdjust = 0;
	private static int nMenu = 0;
	private static int nSubMenu = 0;
	private static int nPinch = 0;
	private static int nWGInt = 100;
	private static int nWGx = 0;
	private static int nZoom = 100;

	public static int nScrolx=0;
	public static int nScroly=0;
	public static float fratio=(float) 1.0;
	public static int nScrolintx=0;
	public static int nScrolinty=0;
	private static int nZoomprv = 100;
	private static boolean binzoom = false;
	public static int 	nTrim=0;
	public static int 	nDltx;
	public static int   nDlty;
	public static String Stype;
	
	/**
	 * GestureDetector
	 */
	private static GestureDetector gestureDetector;
	
	/**
	 * Trim edges are fractions of the image, from 0 to 1; ACTION_MOVE keeps opposite edges at
	 * least 0.1 apart.
	 */
	private static float fTTop=(float)0.0;
	private static float fTLeft=(float)0.0;
	private static float fTRight=(float)0.0;
	private static float fTBottom=(float)0.0;

	
	/**
	 * Pinch state is used while _nTouchMode is 2 and is cleared when a pointer lifts.
	 */
	private static float _fPinchScale = (float) 1.0;
	private static PointF _ptPinchStart = new PointF();
	private static float _fPinchStartDistance = (float) 0.0;
	private static float _fPinchMoveX = (float) 0.0;
	private static float _fPinchMoveY = (float) 0.0;
	private static int _nTouchMode = 0;

	// drag direction of the wiggle/anim adjustment: 0 none, 1 horizontal, 2 vertical
	private int nWig;

	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		int height=mSurfaceView3D.getCanvasheight();
		int width=mSurfaceView3D.getCanvaswidth();
		
		// The gesture detector sees every event first, and its result is what this method returns,
		// whatever the switch does.
		boolean bRet = (gestureDetector.onTouchEvent(event));


        // API level 5 is the first level with multi-touch pointer data.
        boolean hasMultiTouch= Integer.parseInt(Build.VERSION.SDK) >= 5 ? true : false;
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN :
			nScstart=1;
			nScx=(int) x;
			nScy=(int) y;
			fZoomprv= (float) 0.0;
			
			// A press in the bottom 100px, within 100px of the left or right edge, with no menu,
			// thread or adjust mode active, changes image. The argument x-110 is negative in the
			// left strip and positive in the right strip.
			if (y>(height-100))
			if ((x<100) || (x>(width-100)))
			if (nMenu==0)
			if (nSubMenu==0)
			if (nThread==0)
			if (nAdjust==0){
				ssoff();
				if (nCount>0) nextimage(x-110);
				break;
			}
			// In wiggle or anim adjust mode, a press starts the adjustment and ACTION_UP ends it.
			// nMenu 2 marks controls shown here, so the release hides only those.
			if (mSurfaceView3D.CheckAdjustMode() && ( Stype.equalsIgnoreCase("wiggle") || Stype.equalsIgnoreCase("anim")))
			if (nSubMenu==0){
				if (Stype.equalsIgnoreCase("wiggle")) mSurfaceView3D.wigglechange(nWGx,nWGInt, 1);
				else{
					sensoroff();
					mSurfaceView3D.animchange(nWGx,nWGInt);
				}
				if (nMenu==0){
					imageControls.setVisibility(View.VISIBLE);
					nMenu=2;
				}
				messageview.setText("Adjust Focus point = "+nWGx+" Cycle time = "+nWGInt+"mS ");
				break;
			}

			if ((nTrim>0) && (nAdjust==1)){
				int[] nin=mSurfaceView3D.GetImageRect();
				// nin is used as left, top, width, height: fractions are scaled by index 2 or 3
				// and offset by index 0 or 1.
				int x0=Math.round(fTLeft*nin[2]);
				int x1=Math.round(fTRight*nin[2]);
				int y0=Math.round(fTTop*nin[3]);
				int y1=Math.round(fTBottom*nin[3]);
				x0=x0+nin[0];
				x1=x1+nin[0];
				y0=y0+nin[1];
				y1=y1+nin[1];
				int x2=x1-x0;
				int y2=y1-y0;
				int x3=(int) x-x0;
				int y3=(int) y-y0;
				// The point is tested against both diagonals of the trim box, which picks the top,
				// left, right or bottom edge by triangle. A press in the middle third of both axes
				// then overrides this to 5, which moves the whole box.
				if (((y2*x3/x2)-y3)<0)
					if (((y2-y3)-((y2*x3)/x2))<0) nTrim=4;//bottom
					else nTrim=2;//left
				else
					if (((y2-y3)-((y2*x3)/x2))<0) nTrim=3;//right
					else nTrim=1;//top
				x2=(x1-x0)/3;
				y2=(y1-y0)/3;
				if (x0+x2<x)
					if (x0+x2*2>x)
						if (y0+y2<y)
							if (y0+y2*2>y) nTrim=5;//center
				if (mSurfaceView3D.trimImageBitmap(fTLeft,fTTop,fTRight,fTBottom, nTrim+1)) showimage(30);
			}
			
			break;
		// There is no break after the trim call, so the final release also runs the pinch reset
		// below.
		case MotionEvent.ACTION_UP :
			if (mSurfaceView3D.CheckAdjustMode() && ( Stype.equalsIgnoreCase("wiggle") || Stype.equalsIgnoreCase("anim")))
			if (nSubMenu==0){
				if (Stype.equalsIgnoreCase("wiggle")) mSurfaceView3D.wigglechange(nWGx,nWGInt, 0);
			    else sensoron();
				if (nMenu==2){
					imageControls.setVisibility(View.GONE);
					nMenu=0;
				}
				break;
			}

			
				if ((nTrim>0) && (nAdjust==1)){
					mSurfaceView3D.trimImageBitmap(fTLeft,fTTop,fTRight,fTBottom, 1);
				}


		case MotionEvent.ACTION_POINTER_UP :
			if (_nTouchMode == 2) {
				binzoom = false;
				_nTouchMode = 0;
				_fPinchMoveX = (float) 0.0;
				_fPinchMoveY = (float) 0.0;
				_fPinchScale = (float) 1.0;
				_ptPinchStart.x = (float) 0.0;
				_ptPinchStart.y = (float) 0.0;
				break;
			}
			else fZoomprv= (float) 0.0;
		
			break;
		case MotionEvent.ACTION_MOVE:
			if ((nTrim>0) && (nAdjust==1)){
				int nDX=nScx-((int) x);
				int nDY=nScy-((int) y);
				float fDX=((float) nDX)/((float) mSurfaceView3D.getImagewidth());
				float fDY=((float) nDY)/((float) mSurfaceView3D.getImageheight());
				float fLB=fTLeft;
				float fRB=fTRight;
				float fTB=fTTop;
				float fBB=fTBottom;
				int nMdf=0;
				// nDX and nDY are start minus current. For example, a 50px move left on a
				// 1000px-wide image gives fDX 0.05, and a left edge at 0.2 moves to 0.15.
				if ((nTrim==1) || (nTrim==5)){
					//calc top
					fTTop=fTTop-fDY;
					if (fTTop<0.0){
						fTTop=(float) 0.0;
						nMdf=1;
					}
					if ((fTTop)>(fTBottom-0.1)){
						fTTop=fTBottom-(float) 0.1;
						nMdf=1;
					}
				}
				if ((nTrim==4) || (nTrim==5)){
					//calc bottom
					fTBottom=fTBottom-fDY;
					if (fTBottom>1.0){
						fTBottom=(float) 1.0;
						nMdf=1;
					}
					if ((fTBottom)<(fTTop+(float) 0.1)){
						fTBottom=fTTop+(float) 0.1;
						nMdf=1;
					}
				}
				if ((nTrim==2) || (nTrim==5)){
					//calc left startx-moves
					fTLeft=fTLeft-fDX;
					if (fTLeft<0.0){
						fTLeft=(float) 0.0;
						nMdf=1;
					}
					if (fTLeft>(fTRight-0.1)){
						fTLeft=fTRight-(float) 0.1;
						nMdf=1;
					}
				}
				if ((nTrim==3) || (nTrim==5)){
					//calc right
					fTRight=fTRight-fDX;
					if (fTRight>1.0){
						fTRight=(float) 1.0;
						nMdf=1;
					}
					if (fTRight<(fTLeft+(float) 0.1)){
						fTRight=fTLeft+(float) 0.1;
						nMdf=1;
					}
				}
				// When the whole box is moved and any edge hits a limit, all four edges are
				// restored so the box keeps its size.
				if ((nTrim==5) && (nMdf==1)){
					fTLeft=fLB;
					fTRight=fRB;
					fTTop=fTB;
					fTBottom=fBB;
				}
				nScx=(int) x;
				nScy=(int) y;
				if (mSurfaceView3D.trimImageBitmap(fTLeft,fTTop,fTRight,fTBottom, nTrim+1)) showimage(30);
				break;
			}
			
			if (nAdjust==1){								// adjust mode
				if (nScstart==1) {
					nScx = (int) event.getX();
					nScy = (int) event.getY();
					nScrolintx = nDltx;
					nScrolinty = nDlty;
					nScstart = 0;
				}
				// The pan moves half the finger distance, so a 40px drag shifts by 20.
				nDltx = nScrolintx + (nScx-(int)event.getX())/2;
				nDlty = nScrolinty + (nScy-(int)event.getY())/2;
				if (mSurfaceView3D.moveImageBitmap(nDltx,nDlty, nSwap)) showimage(30);

				break;
			}
			
			if (nAdjust==0)
			if (nSubMenu==0)
			if ( Stype.equalsIgnoreCase("wiggle") || Stype.equalsIgnoreCase("anim")){
				int nSx=nScx-((int) x);
				int nSy=nScy-((int) y);
				int nModf=0;
				int nC=1;
				// The first move must pass 20px to choose an axis. Horizontal then steps the focus
				// point and vertical steps the cycle time.
				if (nScstart==1){
					if ((Math.abs(nSx)>20) || (Math.abs(nSy)>20)){
						if (Math.abs(nSx)>Math.abs(nSy)) nWig=1;
						else nWig=2;
					}
					else break;
				}
				// Once vertical is chosen (nWig 2), horizontal steps are blocked, while vertical
				// steps are still accepted at nWig 0 or 2.
				if ((nSx>nC) && (nWig<2)){
					nWGx=nWGx-1;
					nModf=1;
					nWig=1;
				}
				else if ((nSx<-nC) && (nWig<2)){
					nWGx=nWGx+1;
					nModf=1;
					nWig=1;
				}
				else if ((nSy>nC) && ((nWig==0) || (nWig==2))){
					nWGInt=nWGInt+10;
					nModf=2;
					nWig=2;
				}
				else if ((nSy<-nC) && ((nWig==0) || (nWig==2))){
					nWGInt=nWGInt-10;
					nModf=2;
					nWig=2;
				}	
				if (nModf>0){
 					// The anchor is reset after each step, so every move of more than 1px is one
 					// step: 1 for the focus point, 10ms for the cycle time.
 					nScx=(int) x;
					nScy=(int) y;
					// The focus point stays within -100..100 and the cycle time within 40..1000ms.
					if (nWGx>100) nWGx=100;
					if (nWGx<-100) nWGx=-100;
					if (nWGInt<40) nWGInt=40;
					if (nWGInt>1000) nWGInt=1000;
					if (nModf==1) {
						if (Stype.equalsIgnoreCase("wiggle")) mSurfaceView3D.wigglechange(nWGx,nWGInt, 1);
						else mSurfaceView3D.animchange(nWGx,nWGInt);
					}
					if (nScstart==1) {
						nScstart=0;
					}
					if (nMenu==0){
						imageControls.setVisibility(View.VISIBLE);
						nMenu=2;
					}
				}
				messageview.setText(" Focus point = "+nWGx+" Cycle time = "+nWGInt+"mS ");
				setnWGInt(nWGInt);
				setnWGx(nWGx);

				break;
			}

			//-----------------------------------------------------


			// テクスチャの移動
			if (_nTouchMode == 2 && _fPinchStartDistance > 0) {
				PointF pt = new PointF();
				GetCenterPoint(event, pt);
				_fPinchMoveX = pt.x - _ptPinchStart.x;
				_fPinchMoveY = pt.y - _ptPinchStart.y;

				// テクスチャの拡縮
				_fPinchScale = ((float) ((GetDistance(event)))) / _fPinchStartDistance;
				_fPinchScale = FloatMath.sqrt(_fPinchScale);

				nZoom=(int) (nZoomprv*_fPinchScale);
				nZoom = nZoom-10;
				mainzoom(true);
				nPinch=1;

				break;

			}
			else
			//------------------------------------------------------

			if (((event.getSize()>0.1) && (getmzoommode())) && (nPinch==0) && (!hasMultiTouch)) {
				float fZoom = event.getSize();
					if (fZoom!=0) {
						if (fZoomprv==0) {
							fZoomprv=fZoom;
							break;
						}
						float fZoom1 = fZoom-fZoomprv;
						if (fZoom1<-0.02) {
							fZoomprv= (float) 0.0;
							mainzoom(false);

						}
						else if (fZoom1>0.02){
							fZoomprv= (float) 0.0;
							mainzoom(true);

						}
						break;
					}
					else {
						fZoomprv= (float) 0.0;
						break;
					}
				}
				else{


					//-----------------------------------------------------
					
					if (mSurfaceView3D.CheckAdjustMode()){
						int nDlt=100;
						// For these layouts the drag is divided by fratio. With fratio 0.5, nDlt
						// is 50 and a 10px drag scrolls 20.
						if (Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("sbs50")|| Stype.equalsIgnoreCase("ab")|| Stype.equalsIgnoreCase("mrr")) nDlt=(int) (fratio*100);
						if (nScstart==1) {
							nScx = (int) event.getX();
							nScy = (int) event.getY();
							nScrolintx = nScrolx;
							nScrolinty = nScroly;
							nScstart = 0;
						}
						nScrolx = nScrolintx + (nScx-(int)event.getX())*100/nDlt;
						nScroly = nScrolinty + (nScy-(int)event.getY())*100/nDlt;
						mSurfaceView3D.scrolechange(nScrolx, nScroly);
					}
					//-----------------------------------------------------
				break;
			}
		case MotionEvent.ACTION_POINTER_DOWN:

			int nPoint = hasMultiTouch?WrapNew.getPointerCount(event):1;
			if (nPoint >= 2 && getmzoommode()) {
					_fPinchStartDistance = GetDistance(event);
					// The pinch starts only if the fingers are over 50px apart, which keeps the
					// later division by the start distance away from tiny values.
					if (_fPinchStartDistance > 50.0) {
						binzoom = true;
						// 二点の中心点を取得する
						GetCenterPoint(event, _ptPinchStart);
						_nTouchMode = 2;
						nZoomprv=nZoom;
					}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}

		return bRet;
	}

   public native void opencvaffine(IntBuffer imgbuf, int[] matrix, int[] retbuf, int nleft, int ntop);

    public native void opencvdetectrc(IntBuffer imgbuf, int[] retbuf, int nleft, int ntop);
	
    public native void opencvtestfunc(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf,int nleft, int ntop, int nc, int npl);


    //calculation picture to bitmap
	
	public native int getPictureLeft2(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);

	public native int getPictureRight2(IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb);

	public native int getPictureLeftMirror(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);

	public native int getPictureRightMirror(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);

    public native int getPictureColor(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureHint(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureDubois(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureColorBY(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureMonoBY(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureMono(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureVint(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	
	public native int getPictureLeft(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);
	public native int getPictureRight(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);

	public native int getPictureSbs(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	
	public native int getPictureSbs50(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int xa, int ya, int xb, int yb, int ngain);

	public native int getPictureLeft50(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);
	public native int getPictureRight50(IntBuffer lbuf, int[] retbuf, int xa, int ya, int xb, int yb);

	public native int getPictureSbstoHint(int[] bufs, int[] bufs2, int n1, int n2);


    public native int LoadBitmapBySize(String fileName,int[] imageOut,int n,int n1);
    public native int RotateBitmap(String fileName,int mMax,int mirror);
    public native int RenderBitmap(String str1, String str2, String str3, float pval, float x1,int mode,float x2,int x3,int x4,int x5,int x6,float x7,float x8,float x9,float x10,int npixels,int [] retbuf,int[] retbuf1);
    public native int RenderBitmap2(String str1, String str2, String str3, float pval, float x1,int mode,float x2,int x3,int x4,int x5,int x6, int x7,float x8,float x9,float x10,float x11,int npixels,int [] retbuf,int[] retbuf1, boolean autosize);
    public native int RenderBitmapSize(String str1, String str2, int [] retbuf, float pval, float x1, int mode, float x2,int x3,int x4,float x5,float x6,float x7,float x8);
}
