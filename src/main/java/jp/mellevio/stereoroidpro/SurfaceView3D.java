/*
 * Draws a pair of stereo bitmaps onto a SurfaceView in several layouts: one image, above/below
 * ("ab"), side by side, mirrored ("mrr"), panorama ("pano") and frame blending ("anim"/"wiggle").
 * It also switches the display's 3D mode through whichever of four back ends the constructor
 * detects. Images, zoom, scroll, alignment offsets and the animation angle live in static fields
 * shared by all instances. Public setters update them and call reDraw, which locks the canvas and
 * runs stereoDraw. A timer started by wiggleon moves fanggif back and forth and redraws on every
 * tick. Scroll values clamped while drawing are written back into the StereoRoidPro activity.
 */
package jp.mellevio.stereoroidpro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lge.real3d.Real3D;
import com.lge.real3d.Real3DInfo;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.sharp.android.stereo3dlcd.SurfaceController;

//surfaceview を拡張したAndroid3Dクラス

public class SurfaceView3D extends SurfaceView implements SurfaceHolder.Callback {

	public static int mPosX = 0, mPosY = 0;
	public static int mVectorX = 10, mVectorY = 10;
	/**
	 * Surface size from surfaceChanged; drawing routines return early while either value is below
	 * 10.
	 */
	public static int mWidth = 0;
	public static int mHeight = 0;
	private Context mContext;
	private SurfaceHolder mHolder;
	/**
	 * Left and right source images. A null right image selects the single-image path in
	 * stereoDraw. In anim/wiggle mode with nFrame above 2, the left image holds nFrame frames
	 * placed side by side.
	 */
	private static Bitmap mImage3Dl = null;
	private static Bitmap mImage3Dr = null;
	/**
	 * Cached downscaled copies. They are reused while nscrole is 1, so scroll moves and timer
	 * ticks skip rescaling. They are recycled whenever a path that does not use them runs.
	 */
	private static Bitmap scaledBitmap = null;
	private static Bitmap scaledBitmapr = null;
	
	/**
	 * 1 after adjustImageBitmap, which makes stereoDraw draw the translucent alignment overlay;
	 * drawImageBitmap sets it back to 0.
	 */
	private static int nAdjustmode = 0;
	private int S3D_Type;
 
	/**
	 * Offset of the overlaid image in adjust mode. It is stored negated when nSwap is nonzero, so
	 * the on-screen shift is the same whichever image is the base.
	 */
	private static int nDltx=0;
	private static int nDlty=0;
	private static int nSwap=0;
	private static float fRot=0.0f;
	/**
	 * 1 while the wiggle timer is scheduled, 0 otherwise; wiggleon and wiggleoff test it so
	 * neither acts twice.
	 */
	private static int nWGMode = 0;
	private static Timer timer = null;
	/**
	 * Zoom in percent of the fitted size: 100 fits the screen and 200 doubles it.
	 */
	private static int nzoom = 100;
	private static int nscrolx = 0;
	private static int nscroly = 0;
	/**
	 * Current animation position, kept between 0 and fangmax; stereoDraw turns it into a pair of
	 * adjacent frames and a blend alpha.
	 */
	private static float fanggif = 0.0f;
	private static float fangmax = 30.0f;
	/**
	 * nWGI is the time in milliseconds for one sweep of fanggif from 0 to fangmax. nWGX is a
	 * per-frame horizontal source shift in pixels.
	 */
	private static int nWGI=0;
	private static int nWGX=0;
	private static boolean banggif = true;
	/**
	 * Previous angle reading seen by scrolechange2; 0.0 means there is no previous reading.
	 */
	private static float fangprv = 0.0f;
	private static float fang = 0.0f;
	private static float fvang = 0.0f;
	/**
	 * Number of frames in the left image strip; 2 means separate left and right bitmaps.
	 */
	private static int nFrame = 2;
	/**
	 * Set to 1 by scroll and timer calls so the next draw may reuse the cached scaled bitmaps;
	 * stereoDraw resets it to 0 at its end.
	 */
	private static int nscrole = 0;
	/**
	 * Trim rectangle as fractions of the image size, drawn only in adjust mode.
	 */
	private static float fTTop = 0.0f;
	private static float fTLeft = 0.0f;
	private static float fTRight = 0.0f;
	private static float fTBottom = 0.0f;
	/**
	 * Pixel placement of the image on screen, set by the adjust-mode draw and by GetImageRect; the
	 * trim fractions are scaled by these values.
	 */
	private static int   nTTop = 0;
	private static int   nTLeft = 0;
	private static int   nTWidth = 0;
	private static int   nTHeight = 0;
	/**
	 * Highlight selector taken from trimImageBitmap: 1 to 4 mark one edge and 5 marks the whole
	 * rectangle.
	 */
	private static int   nTrim = 0;
	private static String stMode;
	private SurfaceController mSurfaceController=null;
	private Object mReal3D;
	private static long Time01,Time02;
	
	//Boolean version のFlag 
	private static boolean bHTC = false;
	/**
	 * True when the current mode is "sbs50", which turns the detected back end's 3D display on;
	 * adjust mode forces it to false.
	 */
	private static boolean bHtcmode=false;
	private final Handler mHandler = new Handler();
	public boolean bLG = false;
	public boolean bSharp = false;
	public boolean bGadmei = false;
	public boolean bFreevi = false;
	public boolean bOri = false;
	private static boolean bReDraw = true;
	//paintの設定
	public Paint getPaint(int nAlpha) {
		// ペイントオブジェクトを作成
		Paint paint = new Paint();
		// アルファ値(透明度)をセット
		paint.setAlpha(nAlpha);
		return paint;
	}
	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */

	public SurfaceView3D(Context context) {
		// The context is cast to StereoRoidPro throughout, so the view can only be created by that
		// activity.
		super(context);
		mContext = context;
		// The cached scaled bitmaps are static, so they are cleared here and a new instance never
		// draws another instance's scale.
		scaledBitmap = null;
		scaledBitmapr = null;
		mHolder = getHolder();
		
		bGadmei = false;
		bFreevi=false;
		bOri=false;
		// bLG and bSharp are still false here, but bHTC is static; a true value left by an earlier
		// instance skips these file checks.
		if(bHTC==false && bLG==false && bSharp==false){
			File dd = new File("/sys/class/enable3d/");
		    if (dd.exists()) {
		    	bGadmei = true;
		    	bFreevi=false;
		    	}
		    dd = new File("/dev/mi3d_tn_ctrl");
		    // The device node overrides the sysfs check and sets bFreevi, which makes setbGadmei
		    // write to that node instead of the sysfs file.
		    if (dd.exists()) {
		    	bGadmei = true;
		    	bFreevi=true;
		    }
		}
		
		//まず LGをチェックする
		bLG = false;
		// Back ends are tried in order: device files, the Real3D class, SurfaceController, then
		// DisplaySetting. Each check runs only if no earlier one matched, so the first match wins.
		if(bGadmei==false){
			try {
				 // クラスをロード
				 Class<?> dynaclass1 = Class.forName("com.lge.real3d.Real3D");
				 if(dynaclass1!=null){
					 bLG = true;
					 // Real3D is bound to this view's holder, and surfaceChanged and
					 // drawImageBitmap later set its mode through setReal3DInfo.
					 mReal3D = new Real3D(mHolder);
				 }else{
					 bLG = false;
				 }
			 } catch (ClassNotFoundException e) {
				 bLG=false;
			 }
		}
		//次にSharpをチェックする
		bSharp = false;
		if(bGadmei==false && bLG==false){
			 try {
				 // クラスをロード
				 Class<?> dynaclass2 = Class.forName("jp.co.sharp.android.stereo3dlcd.SurfaceController");
				 if(dynaclass2!=null){
					 bSharp = true;
					 // The SurfaceController wraps this view; drawImageBitmap and
					 // adjustImageBitmap toggle its stereo view.
					 mSurfaceController = new SurfaceController(this);
				 }else{
					 bSharp = false;
				 }
			 } catch (ClassNotFoundException e) {
				 bLG=false;
			 }
		}
		
		//次にHTC
		 bHTC=false;
		 
		 if(bGadmei==false && bLG==false && bSharp==false){
			 String className = "com.htc.view.DisplaySetting";
			 try {
				 // クラスをロード
				 Class<?> dynaclass = Class.forName(className);
				 if(dynaclass!=null){
					 // When the DisplaySetting class exists, the surface is switched to 32-bit
					 // RGBA before any drawing.
					 mHolder.setFormat(PixelFormat.RGBA_8888);
					 bHTC = true;
				 }
			 } catch (ClassNotFoundException e) {
				 bHTC=false;
			 }
		 }
		//どれにも該当しなければgadmeiとする
		 if(bHTC==false && bLG==false && bSharp==false){
			 // If nothing else matched, the sysfs path is used as the fallback back end; bFreevi
			 // can only be true from the node check above.
			 bGadmei = true;
		 }
		 ((StereoRoidPro) mContext).sethtcflag(bHTC ,bLG,bSharp,bGadmei);
		//flagを保存
		setHTC();
		// The flags are saved in default shared preferences under the keys "bHTC" and "bLG". The
		// holder callback is added only after detection, so surfaceChanged sees the final flags.
		setLG();
		
		
		// SurfaceHolderのコールバックにセット
		mHolder.addCallback(this);
	}

	/**
	 * SurfaceView生成
	 */

	public void surfaceCreated(SurfaceHolder holder) {
        // Locks and posts the canvas without drawing into it; any exception raised here is caught
        // and printed.
        Canvas mcanvas = mHolder.lockCanvas();
        try {
            mHolder.unlockCanvasAndPost(mcanvas);
        } catch (Exception e) {
            // エラー処理
            e.printStackTrace();
        }
	}
	/**
	 * Returns the inverse of the "gadmeiview" preference, which defaults to true. stereoDraw uses
	 * it to put the single image on an even (true) or odd (false) pixel column.
	 */
	public Boolean getGadmeiview() {
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((StereoRoidPro) mContext);
		  Boolean bGad = preferences.getBoolean("gadmeiview", false);
		  return !bGad;
	  }
	  
	/**
	 * When the "orientation" preference is true, drawImageBitmap always requests landscape.
	 */
	public Boolean getorientation() {
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((StereoRoidPro) mContext);
		  Boolean borien = preferences.getBoolean("orientation", false);
		  return borien;
	  }
	  
	/**
	 * commit writes synchronously, so the value is stored before the constructor continues.
	 */
	public void setHTC() {
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((StereoRoidPro) mContext);
		   SharedPreferences.Editor ed = preferences.edit();
		   ed.putBoolean("bHTC", bHTC);
		   ed.commit();
	  }
	  
	public void setLG() {
		  SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences((StereoRoidPro) mContext);
		   SharedPreferences.Editor ed = preferences.edit();
		   ed.putBoolean("bLG", bLG);
		   ed.commit();
	  }
	
	/**
	 * Writes one character to the display control file. Any failure is only logged under the tag
	 * "debug", and the display mode stays unchanged.
	 */
	public void setbGadmei(boolean bActivate) {
	  
	   try {
		   
		   if(bFreevi){
			   FileWriter fstream = new FileWriter("/dev/mi3d_tn_ctrl");
			   // On the device-node path, the value written depends on both bActivate and the
			   // current orientation; bOri records whether portrait was used.
			   if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				   fstream.write((bActivate ? 0x40:0x10));
				   bOri=true;
			   }else{
				   fstream.write((bActivate ? 0x20:0x10));
				   bOri=false;
			   }
			   fstream.close();
		   }else{
			   FileWriter fstream = new FileWriter("/sys/class/enable3d/enable-3d");
			   fstream.write((bActivate ? '1' : '0'));
			   fstream.close();
		   }
	   } catch (Exception e) {
	         Log.d("debug","setbGadmei_error");
	         e.printStackTrace();
	      }
	      
	}

	/**
	 * Finds every declared method named setStereoscopic3DFormat on DisplaySetting by reflection
	 * and invokes it on a new instance with (surface, format). Callers pass 1 for 3D and 0 for 2D.
	 * It is only called when bHTC is true, which requires the class to have loaded.
	 */
	private void setHTCStereoMode(Surface surface, int format) {
		
				Class dynaclass = null;

				try {
					dynaclass = Class.forName("com.htc.view.DisplaySetting");
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}

				Object[] arguments = new Object[2];
				arguments[0] = surface;
				arguments[1] = format;

				Method[] methods = dynaclass.getDeclaredMethods();

				for (Method method : methods) {
					if (method.getName().equals("setStereoscopic3DFormat")) {
						try {
							method.invoke(dynaclass.newInstance(), arguments);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();

						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (InvocationTargetException e) {
							e.printStackTrace();
						} catch (InstantiationException e) {
							e.printStackTrace();
						}
					}
				}
	}

	// サーフェイスが変化したときに呼ばれる
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {

		// Stores the new size first because stereoDraw reads it. The 3D mode for the current
		// bHtcmode is applied again because the surface is new, and then the surface is drawn.
		mWidth = width;
		mHeight = height;
		
		try {

			Canvas canvas=mHolder.lockCanvas();		
			if (bHTC) {					// HTC
				if(bHtcmode){
				    setHTCStereoMode(mHolder.getSurface(),1);
				}else{
					setHTCStereoMode(mHolder.getSurface(),0);
				}

			}else if(bLG){
				if(bHtcmode){
					((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true, 1, 0));
				}else{
					((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true, 0, 0));									
				}
			}else if(bGadmei){
				setbGadmei(bHtcmode);				
			}
			 
			stereoDraw(canvas);
			mHolder.unlockCanvasAndPost(canvas);
		} catch (Exception e) {
			// エラー処理
			e.printStackTrace();
		}
	}

	public int getCanvasheight() {

		return mHeight;
	}

	public int getCanvaswidth() {

		return mWidth;
	}

	/**
	 * Requires a left image to have been set; there is no null check.
	 */
	public int getImagewidth() {
		return mImage3Dl.getWidth();
	}

	public int getImageheight() {
		return mImage3Dl.getHeight();
	}

	/**
	 * 画像をセットして表示モードに応じて描画する
	 */
	public void drawImageBitmap(Bitmap bl,Bitmap br,String mode,int nWGx,int nWGInt,int nF) {
		// The timer is stopped first so no tick draws while the image fields change; wiggle mode
		// restarts it at the end.
		wiggleoff();
		nFrame = nF;
		nWGI = nWGInt;
		nWGX = nWGx;
		stMode=mode;
		mImage3Dl = bl;
		mImage3Dr = br;
		// "sbs50" turns on 3D for each back end. Only the bHTC and bLG branches also force
		// landscape for it; "pano" and the orientation preference force landscape too.
		Boolean bLand = false;           
		if (bHTC) {					// HTC
			if(mode.equalsIgnoreCase("sbs50")){
				bLand = true;
				bHtcmode=true;				
			}else{
				bHtcmode=false;	
			}
			
			if(bHtcmode){
			    setHTCStereoMode(mHolder.getSurface(),1);
			}else{
				setHTCStereoMode(mHolder.getSurface(),0);
			}

		}else if(bLG){
			if(mode.equalsIgnoreCase("sbs50")){
				bLand = true;
				bHtcmode=true;
			}else{
				bHtcmode=false;	
			}

			if(bHtcmode){
				((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true, 1, 0));
			}else{
				((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true, 0, 0));									
			}
		}else if(bSharp){
			if(mode.equalsIgnoreCase("sbs50")){
				bHtcmode=true;
			}else{
				bHtcmode=false;	
			}
			if(bHtcmode){
				mSurfaceController.setStereoView(true);
			}else{
				mSurfaceController.setStereoView(false);									
			}

		}else if(bGadmei){
			if(mode.equalsIgnoreCase("sbs50")){
				bHtcmode=true;
			}else{
				bHtcmode=false;	
			}
			setbGadmei(bHtcmode);	
		}
		
		if(mode.equalsIgnoreCase("pano")){
			bLand = true;
		}
		
		if(getorientation()){
			bLand=true;
		}
		
		if(bLand){
			((StereoRoidPro) mContext).setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			((StereoRoidPro) mContext).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		// Loading images always leaves alignment mode, so stereoDraw uses the normal layouts.
		nAdjustmode=0;
		if(mode.equalsIgnoreCase("wiggle")){
			wiggleon();		
		}else{
			reDraw();
		}

	}
	
	public void zoomchange(int nZ) {
		// stereoDraw may lower this to 200 in the single-image 3D case and report it back to the
		// activity.
		nzoom = nZ;
		reDraw();
	}
	
	public void scrolechange(int nX,int nY) {
		nscrolx = nX;
		nscroly = nY;
		// Setting nscrole lets stereoDraw reuse the cached scaled bitmaps. The offsets are clamped
		// there and written back to the activity.
		nscrole = 1;
		reDraw();
	}
	
	/**
	 * Accumulates changes in the angle fX into fanggif, clamped to 0..fangmax, and stores fX and
	 * fY for the pano layout. It does nothing in 3D on the sysfs/device-node back end, or when
	 * either image is missing.
	 */
	public void scrolechange2(float fX,float fY,int nF,int nS) {
		//立体視の時はスクロールしない
		if(bGadmei && bHtcmode){
			return;
		}
		//画像が空の時も何もしない
		if(mImage3Dl == null || mImage3Dr == null){
			return;
		}
		
		// A reading of exactly 0.0 is also treated as having no previous value, so it only records
		// fX.
		if (fangprv == 0.0f){
			fangprv =fX;
		}else{
			// Handles the 0/360 wrap. From 10 to 350 the change is 350-360-10 = -20, not +340;
			// from 350 to 10 it is 10-350+360 = +20.
			if(fangprv<100.0f && fX>260.0f){
				fanggif = fanggif+ fX-360.0f - fangprv;
			}else
				if(fangprv>260.0f && fX<100.0f){
					fanggif = fanggif+ fX-fangprv+360.0f;
				}else{
					fanggif = fanggif+ fX-fangprv;
				}
			
			fangprv =fX;
			if(fanggif<0.0f){
				fanggif=0.0f;
			}
			if(fanggif > fangmax){
				fanggif=fangmax;
			}
		}
		nFrame = nF;
		nSwap  = nS;
		fang = fX;
		fvang = fY;
		nscrole = 1;
		reDraw();
	}	
	
	/**
	 * Restarts the timer with the new shift and period when nStop is 0; otherwise it draws one
	 * still two-frame overlay through DrawWiggleAdj.
	 */
	public void wigglechange(int nWGx,int nWGInt,int nStop) {
		wiggleoff();
		nWGI = nWGInt;
		nWGX = nWGx;
		if(nStop==0){
			wiggleon();		
		}else{
			DrawWiggleAdj();
		}
	}
	
	/**
	 * Updates shift and period and draws the overlay; it leaves the timer's state as it is.
	 */
	public void animchange(int nWGx,int nWGInt) {
		nWGI = nWGInt;
		nWGX = nWGx;
		DrawWiggleAdj();
	}

	/**
	 * Enters alignment mode: the base image is drawn opaque and the other is drawn rotated by fR
	 * and shifted, at half alpha. With nDx 5 the overlay is drawn 5 px left of centre for either
	 * nswap, because the swapped branch adds the negated offset.
	 */
	public void adjustImageBitmap(Bitmap bl,Bitmap br,int nDx,int nDy,int nswap,float fR) {
		wiggleoff();
		mImage3Dl = bl;
		mImage3Dr = br;
		nSwap = nswap;
		fRot=fR;
		if(nswap==0){
			nDltx = nDx;
			nDlty = nDy;
		}else{
			nDltx = -nDx;
			nDlty = -nDy;
		}
		// Every back end is switched to 2D so the translucent overlay is seen flat.
		if (bHTC) {			
			setHTCStereoMode(mHolder.getSurface(),0);
		}else if(bLG){
			((Real3D) mReal3D).setReal3DInfo(new Real3DInfo(true, 0, 0));									
		}else if(bSharp){
			mSurfaceController.setStereoView(false);
		}else if(bGadmei){
			setbGadmei(false);				
		}
		// The display stays 2D, also on a new surface, until drawImageBitmap sets the mode again.
		bHtcmode=false;
		nAdjustmode=1;
		reDraw();
	}
	
	/**
	 * True when not in alignment mode.
	 */
	public boolean CheckAdjustMode() {
		if(nAdjustmode==0){
			return true;
		}else{
			return false;
		}
		
	}
	/**
	 * Applies the move only in alignment mode with the timer stopped, and then returns false; it
	 * returns true when the move was ignored.
	 */
	public boolean moveImageBitmap(int nDx,int nDy,int nswap) {
		boolean bret = true;
		if(nAdjustmode!=0 && nWGMode!=1){
			nSwap = nswap;
			if(nswap==0){
				nDltx = nDx;
				nDlty = nDy;
			}else{
				nDltx = -nDx;
				nDlty = -nDy;
			}
			reDraw();
			bret = false;
		}
		return bret;
	}
	
	
	/**
	 * Always stores the fractions, and nTrim becomes nRedraw-1 (nRedraw 2 marks the top edge). It
	 * redraws and returns false only when nRedraw is nonzero and alignment mode is on; otherwise
	 * it returns true.
	 */
	public boolean trimImageBitmap(float fTl,float fTt,float fTr,float fTb,int nRedraw){
		boolean bret = true;
		fTLeft=fTl;
		fTTop=fTt;
		fTRight=fTr;
		fTBottom=fTb;
		nTrim = nRedraw-1;
		if(nRedraw == 0 || nAdjustmode ==0){
			
		}else{
			reDraw();
			bret=false;
		}
		return bret;
	}
	
	/**
	 * Centre placement of the unscaled left image, as {left, top, width, height}; it also updates
	 * the nT fields used for the trim rectangle. With a screen 800 wide and an image 600 wide,
	 * left is 100; it is negative when the image is wider than the screen.
	 */
	public int[] GetImageRect() {
		int[] nout = new int[4];
        int w = mImage3Dl.getWidth();
        int h = mImage3Dl.getHeight();
        int wd = (mWidth - w) / 2;
        int hd = (mHeight - h) / 2;
        nout[0] = wd;
        nTLeft = wd;
        nout[1] = hd;
        nTTop  = hd;
        nout[2] = w;
        nTWidth = w;
        nout[3] = h;
        nTHeight = h;
        return nout;
	}	
	
	/**
	 * Stops the timer so no tick locks a canvas on a destroyed surface.
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {

	  wiggleoff();
	  mHandler.removeCallbacks(drawThread);
	}

	private void stereoWiggleAdj(Canvas canvas) {
	
		if (nWGX > 0) {
		} else {
			Math.abs(nWGX);
		}	
		
		// Draws the first two frames over each other: the first opaque, the second at alpha 128,
		// each shifted by nWGX and fitted and zoomed like stereoDraw.
		canvas.drawColor(Color.BLACK);

		if(mImage3Dl!= null){
			if (mWidth < 10 || mHeight < 10 || mImage3Dl.isRecycled()) {
				return;
			}
	
				Bitmap bl;
				Bitmap br;
				int w,h,wd,hd,wv,hv,ws,hs,sx0=0,sy0=0,dx0=0,dy0=0,sx,sy,dx,dy;
				Rect dstRect;
				Rect srcRectl;
				Rect srcRectr;
				

				// With nFrame 2 or less, copies of the left and right images are used; otherwise
				// frames 0 and 1 are cut from the strip. A strip 1200 wide with nFrame 4 gives x
				// 0..300 and 300..600.
				if(nFrame<=2){
					bl = mImage3Dl.copy(Bitmap.Config.RGB_565, true);
					br = mImage3Dr.copy(Bitmap.Config.RGB_565, true);
				}else{
					w = mImage3Dl.getWidth();
					h = mImage3Dl.getHeight();
					bl = Bitmap.createBitmap(mImage3Dl,0,0,w/nFrame,h,null,true);
					br = Bitmap.createBitmap(mImage3Dl,w/nFrame,0,w/nFrame,h,null,true);
				}
				w = bl.getWidth();
				h = bl.getHeight();
				// The image is wider in aspect than the screen, so it is fitted to the width. A
				// 400x300 image on an 800x480 screen takes the else branch: hd 480, wd 640.
				if (mHeight * w > mWidth * h) {
					wd = mWidth;
					hd = mWidth * h / w;
					hs = (mHeight - hd) / 2;
				} else {
					hd = mHeight;
					wd = mHeight * w / h;
					ws = (mWidth - wd) / 2;
				}
				// Applies zoom to the fitted size; with nzoom 150 and wd 640, wv is 960.
				wv = nzoom * wd / 100;
				hv = nzoom * hd / 100;
			
				// If the zoomed width fits, the full source is centred; otherwise a centred source
				// slice is cropped. With mWidth 800, w 400 and wv 960: sx = 333 (a width here),
				// sx0 = 33.
				if (wv < mWidth) {
					sx0 = 0;
					sx = w;
					dx0 = (mWidth - wv) / 2;
					dx = dx0 + wv;
				}else{
					dx0 = 0;
					dx = mWidth;
					sx = mWidth * w / wv;
					sx0 = (w - sx) / 2;	
				}
				if (hv < mHeight) {
					sy0 = 0;
					sy = h;
					dy0 = (mHeight - hv) / 2;
					dy = dy0 + hv;
				}else{
					dy0 = 0;
					dy = mHeight;
					sy = mHeight * h / hv;
					sy0 = (h - sy) / 2;	
					// Vertically, sy becomes an end coordinate, while sx stays a width; the rects
					// below use sx0+sx and sy to match.
					sy = sy + sy0;
				}
				dstRect = new Rect(dx0, dy0, dx,dy);
				int nSftl=0,nSftr=0;
				// A positive nWGX shifts the second frame's source right by nWGX. Zero or negative
				// shifts the first frame's source right by |nWGX|.
				if (nWGX > 0) {
					nSftl=0;
					nSftr=0;					
				}else{
					nSftl = Math.abs(nWGX);
					nSftr = 0;
				}
				if (nWGX > 0) {
					nSftr = nWGX;										
				}						
				srcRectl = new Rect(sx0 + nSftl, sy0, sx0 + sx + nSftl, sy);
				srcRectr = new Rect(sx0 + nSftr, sy0, sx0 + sx + nSftr, sy);

				canvas.drawBitmap(bl, srcRectl, dstRect, null);

				if(br!=null){
					if (mWidth < 10 || mHeight < 10 || br.isRecycled()) {
						return;
					}

					canvas.drawBitmap(br, srcRectr, dstRect,getPaint(128));
				}
		}
		
	}

	/**
	 * Main renderer, chosen by state: alignment overlay in adjust mode, single image when the
	 * right image is null, then by stMode: "ab", anim/wiggle, "pano", and side by side (including
	 * "mrr"). stMode must be set whenever a right image exists. Clamped scroll values are pushed
	 * to the activity.
	 */
	private void stereoDraw(Canvas canvas) {
		if(mImage3Dl== null)return;
		if (mWidth < 10 || mHeight < 10 || mImage3Dl.isRecycled()) {
			return;
		}

		Matrix matrix = new Matrix();
		canvas.drawColor(Color.BLACK);

		Paint mPaint = new Paint();
		mPaint.setAntiAlias(true);

		// scaledBitmap is reused to hold the rotated overlay, so both caches are freed first.
		if (nAdjustmode == 1) {
            int w = mImage3Dl.getWidth();
            int h = mImage3Dl.getHeight();
            if (scaledBitmap != null) {
                scaledBitmap.recycle();
                scaledBitmap = null;
            }
			if (scaledBitmapr != null) {
			    scaledBitmapr.recycle();
				scaledBitmapr = null;
			}
			// Centring without scaling; the offsets go negative when the image is larger than the
			// screen.
			int wd = (mWidth - w) / 2;
			int hd = (mHeight - h) / 2;
			nTTop = hd;
			nTLeft = wd;
			nTWidth = w;
			nTHeight = h;
			Rect dstRect;
			Rect srcRect;
			if (nSwap == 0) {
				dstRect = new Rect(wd, hd, wd + w, hd + h);
				srcRect = new Rect(0, 0, w, h);
                canvas.drawBitmap(mImage3Dl, srcRect, dstRect, null);

				Matrix matrix1 = new Matrix();
				matrix1.postRotate(fRot);
				// Rotation makes createBitmap return the bounding box of the turned image, which
				// can be larger, so width and height are read again and the image is centred
				// again.
				scaledBitmap = Bitmap.createBitmap(mImage3Dr, 0, 0, w, h, matrix1, true);
				w = scaledBitmap.getWidth();
				h = scaledBitmap.getHeight();
				wd = (mWidth - w) / 2;
				hd = (mHeight - h) / 2;
				Rect srcRect1 = new Rect(0, 0, w, h);
				Rect dstRect1 = new Rect(wd - nDltx, hd - nDlty, wd - nDltx + w,
						hd - nDlty + h);

				canvas.drawBitmap(scaledBitmap, srcRect1, dstRect1,getPaint(128));
			} else {
				dstRect = new Rect(wd, hd, wd + w, hd + h);
				srcRect = new Rect(0, 0, w, h);
				canvas.drawBitmap(mImage3Dr, srcRect, dstRect, null);

				Matrix matrix1 = new Matrix();
				matrix1.postRotate(fRot);
				scaledBitmap = Bitmap.createBitmap(mImage3Dl, 0, 0, w, h, matrix1, true);
				w = scaledBitmap.getWidth();
				h = scaledBitmap.getHeight();
				wd = (mWidth - w) / 2;
				hd = (mHeight - h) / 2;
				Rect srcRect1 = new Rect(0, 0, w, h);
				// nDltx was negated in this case, so adding it moves the overlay the same way as
				// subtracting it does in the branch above.
				Rect dstRect1 = new Rect(nDltx + wd, nDlty + hd, nDltx + wd + w,
						nDlty + hd + h);

				canvas.drawBitmap(scaledBitmap, srcRect1, dstRect1,getPaint(128));

			}
			// Grid of 8 by 5 lines in landscape and 5 by 8 in portrait, inset 5 px. With mHeight
			// 480 and ny 5, the rows fall at 5, 122, 240, 357 and 475.
			if (((StereoRoidPro) mContext).getgridmode()) {
				// new Paint インスタンスを生成
				Paint LinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

				// ペイントの色をセット
				LinePaint.setColor(Color.BLUE);

				// 直線を描画
				int nx,ny;
				if(mWidth>mHeight){
					nx = 8;
					ny = 5;			
				}else{
					nx = 5;
					ny = 8;								
				}
				for (int y = 0; y <ny; y++) {
					canvas.drawLine(5, 5+(mHeight-10)*y/(ny-1), mWidth-5, 5+(mHeight-10)*y/(ny-1), LinePaint);
				}
				for (int x = 0; x <nx; x++) {
					canvas.drawLine(5+(mWidth-10)*x/(nx-1), 5, 5+(mWidth-10)*x/(nx-1), mHeight-5, LinePaint);
				}
			}
			// Drawn only for a non-empty rectangle. fTLeft 0.1 with nTWidth 600 and nTLeft 100
			// gives x0 = 160.
			if (fTRight > fTLeft && fTBottom > fTTop ) {
				Paint paint = new Paint();
				paint.setStrokeWidth(3f);
				paint.setAntiAlias(true);
				paint.setColor(Color.BLACK);
				// The outline colour follows the activity's nTrim (green when positive, grey
				// otherwise); this view's nTrim picks the red highlight below.
				if (((StereoRoidPro) mContext).nTrim > 0) {
					paint.setColor(Color.argb(0xff, 50, 200, 50));
				} else {
					paint.setColor(Color.argb(0xff, 128, 128, 128));
				}
				int x0 = (int) (fTLeft * nTWidth);
				int x1 = (int) (fTRight * nTWidth);
				int y0 = (int) (fTTop * nTHeight);
				int y1 = (int) (fTBottom * nTHeight);

				x0 += nTLeft;
				x1 += nTLeft;
				y0 += nTTop;
				y1 += nTTop;
				paint.setStyle(Style.STROKE);
				canvas.drawRect(new Rect(x0, y0, x1, y1), paint);
				// 5 outlines the whole rectangle in red. 1, 2, 3 and 4 draw the top, left, right
				// or bottom edge with a filled handle at its midpoint, 40 px long and 20 px
				// across.
				if (nTrim == 5) {
					paint.setColor(Color.argb(0xff, 200, 50, 50));
					canvas.drawRect(new Rect(x0, y0, x1, y1), paint);

				} else if (nTrim > 0) {
					paint.setStyle(Style.FILL);
					paint.setColor(Color.argb(0xff, 200, 50, 50));
					if (nTrim == 1) {
						canvas.drawLine(x0, y0, x1, y0, paint);
						canvas.drawRect(new Rect((x1 + x0) / 2 - 20, y0 - 10,
								(x1 + x0) / 2 + 20, y0 + 10), paint);
					} else if (nTrim == 3) {
						canvas.drawLine(x1, y0, x1, y1, paint);
						canvas.drawRect(new Rect(x1 - 10, (y0 + y1) / 2 - 20,
								x1 + 10, (y0 + y1) / 2 + 20), paint);
					} else if (nTrim == 2) {
						canvas.drawLine(x0, y0, x0, y1, paint);
						canvas.drawRect(new Rect(x0 - 10, (y0 + y1) / 2 - 20,
								x0 + 10, (y0 + y1) / 2 + 20), paint);
					} else if (nTrim == 4) {
						canvas.drawLine(x0, y1, x1, y1, paint);
						canvas.drawRect(new Rect((x1 + x0) / 2 - 20, y1 - 10,
								(x1 + x0) / 2 + 20, y1 + 10), paint);
					}
				}
			}
		} else {
			if(mImage3Dr== null){
			
				int w = mImage3Dl.getWidth();
            	int h = mImage3Dl.getHeight();
            	float ratio;
            	int wd,hd;
            	int ws,hs;
            	if (mHeight * w > mWidth * h) {
            		ratio = (float) mWidth / w;
            		wd = mWidth;
            		hd = mWidth * h / w;
            		hs = (mHeight - hd) / 2;
            	} else {
            		ratio = (float) mHeight / h;
            		hd = mHeight;
            		wd = mHeight * w / h;
            		ws = (mWidth - wd) / 2;
            	}
            	// In 3D on the sysfs/device-node back end, zoom is capped at 200 and the capped
            	// value is sent back to the activity.
            	if(bGadmei && bHtcmode && nzoom > 200){
            		nzoom = 200;
            		((StereoRoidPro) mContext).setZoom(nzoom);
            	}
            	int wv = nzoom * wd / 100;
            	int hv = nzoom * hd / 100;
            	
            	// ratio is the final scale after zoom, from original pixels to screen; the
            	// activity reads it through fratio.
            	ratio = (float)wv/w;
            	StereoRoidPro.fratio=ratio;
            	// When shrinking, or in 3D on that back end, the image is scaled into scaledBitmap
            	// and drawn 1:1. In 3D it is also passed through the activity's ConvSbstoHint.
            	// Otherwise the original is stretched by the destination rect.
            	if(ratio<1.0 || (bGadmei && bHtcmode )){			
	            	if (scaledBitmapr != null) {
	                    scaledBitmapr.recycle();
	                    
	                    scaledBitmapr = null;
	                }
	            	hs = (mHeight - hv) / 2;
                	ws = (mWidth - wv) / 2;
	            	matrix.postScale(ratio, ratio);
	            	// Rebuilt unless this is a scroll or timer draw with a cache present.
	            	if(nscrole==0 || scaledBitmap==null){
	            		scaledBitmap = Bitmap.createBitmap(mImage3Dl, 0, 0, mImage3Dl.getWidth(), mImage3Dl.getHeight(),matrix, true);
	            		if(bGadmei && bHtcmode){
	            			scaledBitmap = ((StereoRoidPro) mContext).ConvSbstoHint(scaledBitmap);
	            		}
	            	}
	            	
	            	w = scaledBitmap.getWidth();
                	h = scaledBitmap.getHeight();
	            	
	            	// An axis that fits on screen cannot scroll. Otherwise the scroll keeps its
	            	// sign and is limited to the overhang. With mWidth 800 and w 1000, ws is -100,
	            	// so 150 becomes 100 and -150 becomes -100.
	            	if (ws >= 0) {
						nscrolx = 0;
					}
					if (hs >= 0) {
						nscroly = 0;
					}
					if(ws<0 && Math.abs(ws)<Math.abs(nscrolx)){
						if(nscrolx<0){
							nscrolx = -Math.abs(ws);
						}else{
							nscrolx = Math.abs(ws);
						}
					}
					if(hs<0 && Math.abs(hs)<Math.abs(nscroly)){
						if(nscroly<0){
							nscroly = -Math.abs(hs);
						}else{
							nscroly = Math.abs(hs);
						}
					}
					((StereoRoidPro) mContext).nScrolx = nscrolx;
					((StereoRoidPro) mContext).nScroly = nscroly;

					Rect dstRect;

					// 左端の位置を偶数/奇数列にそろえる
                    if(getGadmeiview()){
                    	// Integer division truncates toward zero. For ws-nscrolx = -7, the even
                    	// branch gives -6 and the odd branch gives -5.
                    	ws = (ws-nscrolx)/2*2;	
                    }else{
                    	ws = (ws-nscrolx)/2*2+1;
                    }
		            dstRect = new Rect(ws, hs - nscroly,
		            		ws + w,
		            		hs + h - nscroly);
	
					Rect srcRect = new Rect(0, 0, w, h);
					
					
	            	canvas.drawBitmap(scaledBitmap, srcRect, dstRect, mPaint);	            		            
            	}else{
            		// Enlarging in 2D: the caches are freed and the original is drawn into a wv by
            		// hv rect moved by the scroll.
            		if (scaledBitmap != null) {
		            	scaledBitmap.recycle();			                    
		                scaledBitmap = null;
                	}
            		if (scaledBitmapr != null) {
            			scaledBitmapr.recycle();
            			scaledBitmapr = null;
            		}
	            	hs = (mHeight - hv) / 2;
                	ws = (mWidth - wv) / 2;
		            Rect dstRect;
		            Rect srcRect;
                	if (ws >= 0) {
						nscrolx = 0;
					}
					if (hs >= 0) {
						nscroly = 0;
					}
					if(ws<0 && Math.abs(ws)<Math.abs(nscrolx)){
						if(nscrolx<0){
							nscrolx = -Math.abs(ws);
						}else{
							nscrolx = Math.abs(ws);
						}
					}
					if(hs<0 && Math.abs(hs)<Math.abs(nscroly)){
						if(nscroly<0){
							nscroly = -Math.abs(hs);
						}else{
							nscroly = Math.abs(hs);
						}
					}
					((StereoRoidPro) mContext).nScrolx = nscrolx;
					((StereoRoidPro) mContext).nScroly = nscroly;
					
		            dstRect = new Rect(ws - nscrolx, hs - nscroly,
		            		ws - nscrolx + wv,
		            		hs - nscroly + hv);
		        	srcRect = new Rect(0, 0, w, h);
		            
	                canvas.drawBitmap(mImage3Dl, srcRect, dstRect, mPaint);
            	}
			}else{
				// Each image is fitted into half the screen height. On a 480x800 screen a 400x300
				// image is fitted to the width: wd 480, hd 360.
				if (stMode.equalsIgnoreCase("ab")) {
	            	
	            	int w = mImage3Dl.getWidth();
	            	int h = mImage3Dl.getHeight();
	            	float ratio;
	            	int wd,hd;
	            	if (mHeight/2 * w < mWidth * h) {				
	            		ratio = (float) mHeight / (h*2);
	            		hd = mHeight/2;
	            		wd = mHeight/2 * w / h;
	            	} else {
	            		ratio = (float) mWidth / w;
	            		wd = mWidth;
	            		hd = mWidth * h / w;
	            	}

	            	int wv = nzoom * wd / 100;
	            	int hv = nzoom * hd / 100;
	            	ratio = (float)wv/w;
	            	StereoRoidPro.fratio=ratio;
	            	// Shrinking: both images are scaled once into the caches and drawn 1:1, with
	            	// one source rect so both halves show the same region.
	            	if(ratio<1.0){
		            	int hs = (mHeight/2 - hv) / 2;
	                	int ws = (mWidth - wv) / 2;
		            	matrix.postScale(ratio, ratio);
		            	if(nscrole==0 || scaledBitmap==null || scaledBitmapr==null){
		            		scaledBitmap = Bitmap.createBitmap(mImage3Dl, 0, 0, mImage3Dl.getWidth(), mImage3Dl.getHeight(),matrix, true);
		            		scaledBitmapr = Bitmap.createBitmap(mImage3Dr, 0, 0, mImage3Dr.getWidth(), mImage3Dr.getHeight(),matrix, true);
		            	}
		            	w = scaledBitmap.getWidth();
	                	h = scaledBitmap.getHeight();
	                	Rect srcRect,dstRect;
	                	// When the scaled image is smaller than the fitted height, both halves
	                	// show it whole and centred, with scrolling reset.
	                	if(h<hd){
		                	nscrolx = 0;
		                	nscroly = 0;
							
							((StereoRoidPro) mContext).nScrolx = nscrolx;
							((StereoRoidPro) mContext).nScroly = nscroly;
							
				            dstRect = new Rect(ws, hs,ws + w,hs + h);
							srcRect = new Rect(0, 0, w, h);
	                	}else{
	             			// Otherwise the visible window is the smaller of image and half-screen
	             			// on each axis. It is cropped from the centre, and the scroll is
	             			// limited to the crop margins ws0 and hs0.
	             			int ws0,hs0;
	             			if(w<mWidth){
	             				wd = w;
	                			ws0=0;
	                			ws = (mWidth - w) / 2;
	             			}else{
	             				wd = mWidth;
	                			ws0=(w - mWidth)/2;                				
	                			ws = 0;
	             			}
	             			if(h<mHeight/2){
	             				hd = h;
	                			hs0=0;
	                			hs = (mHeight/2 - h) / 2;
	             			}else{
	             				hd = mHeight/2;
	                			hs0=(h - mHeight/2)/2;
	                			hs = 0;
	             			}
		                	if (ws0 == 0) {
								nscrolx = 0;
							}
							if (hs0 == 0) {
								nscroly = 0;
							}
							if(ws0>0 && Math.abs(ws0)<Math.abs(nscrolx)){
								if(nscrolx<0){
									nscrolx = -Math.abs(ws0);
								}else{
									nscrolx = Math.abs(ws0);
								}
							}
							if(hs0>0 && Math.abs(hs0)<Math.abs(nscroly)){
								if(nscroly<0){
									nscroly = -Math.abs(hs0);
								}else{
									nscroly = Math.abs(hs0);
								}
							}
							((StereoRoidPro) mContext).nScrolx = nscrolx;
							((StereoRoidPro) mContext).nScroly = nscroly;
							
				            dstRect = new Rect(ws, hs,ws + wd,hs + hd);
							srcRect = new Rect(nscrolx+ws0, nscroly+hs0, ws0+wd+nscrolx, hs0+hd+nscroly);
	                	}
		                canvas.drawBitmap(scaledBitmap, srcRect, dstRect, mPaint);
		                // The right image uses the same source window, moved down by half the
		                // screen.
		                if(h<hd){
		                	dstRect = new Rect(ws, mHeight/2+hs,ws + w,mHeight/2 + hs + h);
		                }else{
		                	dstRect = new Rect(ws, mHeight/2+hs,ws + wd,mHeight/2 + hs + hd);
		                }
		                canvas.drawBitmap(scaledBitmapr, srcRect, dstRect, mPaint);
	            	}else{
	            		// Enlarging: the caches are freed and the originals are cropped directly.
	            		// Here sx and sy become end coordinates (sx0 plus the visible width or
	            		// height).
	            		if (scaledBitmap != null) {
		                    scaledBitmap.recycle();		                   
		                    scaledBitmap = null;
		                }
		        		if (scaledBitmapr != null) {
		        			scaledBitmapr.recycle();
		                    
		        			scaledBitmapr = null;
		                }
	                	int sx0,sy0,sx,sy,dx0,dy0,dx,dy;
	                	if (wv < mWidth) {
	            			sx0 = 0;
	            			sx = w;
	            			dx0 = (mWidth - wv) / 2;
	            			dx = dx0 + wv;
	            		}else{
	            			dx0 = 0;
	            			dx = mWidth;
	            			sx = mWidth * w / wv;
	            			sx0 = (w - sx) / 2;
	            			sx = sx+sx0;
	            		}
	            		if (hv < mHeight/2) {
	    	    	        sy0 = 0;
	    	    	        sy = h;
	    	    	        dy0 = (mHeight/2 - hv) / 2;
	    	    	        dy = dy0 + hv;
	    	    	     }else{
	    	    	         dy0 = 0;
	    	    	         dy = mHeight/2;
	    	    	         sy = mHeight/2 * h / hv;
	    	    	         sy0 = (h - sy) / 2;
	    	    	         sy = sy+sy0;
	    	    	     }
	            		if(sx0==0){
		                 	nscrolx = 0;
		            	}
						if(sy0==0){
		                 	nscroly = 0;
		            	}
	            		if(sx0>0 && Math.abs(sx0)<Math.abs(nscrolx)){
							if(nscrolx<0){
								nscrolx = -Math.abs(sx0);
							}else{
								nscrolx = Math.abs(sx0);
							}
						}
						if(sy0>0 && Math.abs(sy0)<Math.abs(nscroly)){
							if(nscroly<0){
								nscroly = -Math.abs(sy0);
							}else{
								nscroly = Math.abs(sy0);
							}
						}
	        			((StereoRoidPro) mContext).nScrolx = nscrolx;
						((StereoRoidPro) mContext).nScroly = nscroly;
		                Rect dstRect = new Rect(dx0, dy0,
		                		dx,
		                		dy);
		    		
		    		    // 左画像を上半分に表示
		    		    Rect srcRect = new Rect(nscrolx+sx0, nscroly+sy0, nscrolx+sx, nscroly+sy);
		                canvas.drawBitmap(mImage3Dl, srcRect, dstRect, mPaint);
		                // 右画像を下半分に表示
		                dstRect = new Rect(dx0, mHeight/2+dy0,
		                		dx,
		                		mHeight/2+dy);
		    		
		                canvas.drawBitmap(mImage3Dr, srcRect, dstRect, mPaint);
	                	
	            	}
	            }else{
		            int w,h,wv,hv;
		            int ws = 0,hs = 0;
		            int ws0 = 0,hs0 = 0;
		            int sx0=0,sy0=0,dx0=0,dy0=0,sx,sy,dx,dy;
		    
		            // Caches are freed before every draw in these layouts, so the shrink branch
		            // below always builds new ones.
		            if (scaledBitmap != null) {
	                    scaledBitmap.recycle();		                   
	                    scaledBitmap = null;
	                }
	        		if (scaledBitmapr != null) {
	        			scaledBitmapr.recycle();
	                    
	        			scaledBitmapr = null;
	                }
		            Rect dstRect,srcRect;
		            
		            
	            	w = mImage3Dl.getWidth();
	            	h = mImage3Dl.getHeight();
	            	float ratio;
	            	int wd,hd;
	            	// Each eye gets half the width. A 400x300 image on an 800x480 screen is fitted
	            	// to the half width: wd 400, hd 300, hs 90.
	            	if (mHeight * w > mWidth/2 * h) {
	            		ratio = (float) mWidth / (w*2);
	            		wd = mWidth/2;
	            		hd = mWidth/2 * h / w;
	            		hs = (mHeight - hd) / 2;
	            	} else {
	            		ratio = (float) mHeight / h;
	            		hd = mHeight;
	            		wd = mHeight * w / h;
	            		ws = (mWidth/2 - wd) / 2;
	            	}
	            	wv = nzoom * wd / 100;
	            	hv = nzoom * hd / 100;
	            	ratio = (float)wv/w;
	            	// pano sets fratio later from its own height-based fit.
	            	if(!stMode.equalsIgnoreCase("pano")){
	            		StereoRoidPro.fratio=ratio;
	            	}	            		            		            		        		    
	            	if(stMode.equalsIgnoreCase("anim") || stMode.equalsIgnoreCase("wiggle")){
	            		// Frame width in the strip; with nFrame 2 the two separate bitmaps each
	            		// use their full width. These modes fit one frame to the whole screen, not
	            		// half.
	            		int singlew=w/nFrame;
	            		if(nFrame==2){
	            			singlew = w;
	            		}
		            	if (mHeight * singlew > mWidth * h) {
		            		wd = mWidth;
		            		hd = mWidth * h / singlew;
		            		hs = (mHeight - hd) / 2;
		            	} else {
		            		hd = mHeight;
		            		wd = mHeight * singlew / h;
		            		ws = (mWidth - wd) / 2;
		            	}
		            	wv = nzoom * wd / 100;
		            	hv = nzoom * hd / 100;
		            	ratio = (float)wv/w;
		            	StereoRoidPro.fratio=ratio;
		            	
		            	int sx2;
                        // sx2 is the visible width of one frame, used to size each frame's source
                        // rect.
                        if (wv < mWidth) {
               			 	sx0 = 0;
               			 	sx = singlew;
               			 	sx2 = singlew;
	            			dx0 = (mWidth - wv) / 2;
	            			dx = dx0 + wv;
                        }else{
                        	dx0 = 0;
                        	dx = mWidth;
                        	sx = mWidth * singlew / wv;
                        	sx0 = (singlew - sx) / 2;	
                        	sx2 = sx;
                        }
                        if (hv < mHeight) {
    	    	            	sy0 = 0;
    	    	            	sy = h;
    	    	            	dy0 = (mHeight - hv) / 2;
    	    	            	dy = dy0 + hv;
                        }else{
                        	dy0 = 0;
                        	dy = mHeight;
                        	sy = mHeight * h / hv;
                        	sy0 = (h - sy) / 2;	
                        	sy = sy+sy0;
                        }
	            	
		            	dstRect = new Rect(dx0, dy0, dx,dy);
		            	
		            	int nSftl=0,nSftr=0;
		        		int nang;
			        	float fa;
			        	
			        	// A nonzero nSwap runs the animation in reverse.
			        	float fangdisp = fanggif;
			        	if(nSwap!=0){
			        		fangdisp = fangmax - fanggif;
			        	}
			        	// 隣り合う2フレームの番号と、後のフレームの混合度
			        	nang = (int) (fangdisp/(fangmax/(nFrame-1)));
		        		// With fangmax 30 and nFrame 4 the step is 10. fangdisp 17 gives nang 1
		        		// and fa 255*(17-10)/10 = 178, so frame 1 is drawn opaque and frame 2 over
		        		// it at alpha 178.
		        		fa = 255.0f*(fangdisp-(fangmax / (nFrame-1)*nang))/(fangmax / (nFrame-1));
				        if (nWGX > 0) {
							nSftl=0;
							nSftr=0;					
						}else{
							nSftl = Math.abs(nWGX);
							nSftr = 0;
						}
						if (nWGX > 0) {
							nSftr = nWGX;										
						}
						if(nFrame>2){
							 Rect srcRect2;
		                     // Frame k's source starts at singlew*k + sx0 + nWGX*k, so each later
		                     // frame is shifted by another nWGX. With singlew 300, nWGX 4 and nang
		                     // 2, it starts at 608+sx0.
		                     srcRect = new Rect(singlew*nang+sx0+nWGX*nang, sy0,
		                    		 singlew*nang+sx0+sx2+nWGX*nang, sy);
		                     
		                     
		                     srcRect2=new Rect(singlew*(nang+1)+sx0+nWGX*(nang+1), sy0,
		                    		 singlew*(nang+1)+sx0+sx2+nWGX*(nang+1), sy);
		                     mPaint.setAlpha(0xff);
		        			 if(!mImage3Dl.isRecycled()){canvas.drawBitmap(mImage3Dl, srcRect,dstRect, mPaint);}
		        			 mPaint.setAlpha((int)fa);
		        			 if(!mImage3Dl.isRecycled()){canvas.drawBitmap(mImage3Dl, srcRect2, dstRect, mPaint);}
						}else{
							// With two frames the step equals fangmax, so nang is 1 only at the
							// end, where fa comes out 0; 255 shows the right image fully there.
							if(nang==1){
								fa=255.0f;
							}
							Rect srcRectl = new Rect(sx0 + nSftl, sy0, sx0 + sx + nSftl, sy);
							Rect srcRectr = new Rect(sx0 + nSftr, sy0, sx0 + sx + nSftr, sy);
		                    mPaint.setAlpha(0xff);
		                    if(!mImage3Dl.isRecycled()){canvas.drawBitmap(mImage3Dl, srcRectl,dstRect, mPaint);}
		                    mPaint.setAlpha((int)fa);
		        			if(!mImage3Dr.isRecycled()){canvas.drawBitmap(mImage3Dr, srcRectr,dstRect, mPaint);}
						}
	            	}else{
		                // Each half shows a height-fitted window into the panorama. The horizontal
		                // scroll follows fang over 0..360 across the whole width. The vertical
		                // scroll uses mHeight/120 px per degree, with fvang 90 as centre.
		                if (stMode.equalsIgnoreCase("pano")){
		                	ratio = (float) mHeight / h;
		    				hd = mHeight;
		    				wd = mHeight * w / h;
		    				ws = (mWidth/2 - wd) / 2;
	        		
			            	wv = nzoom * wd / 100;
			            	hv = nzoom * hd / 100;
			            	ratio = (float)wv/w;
			            	StereoRoidPro.fratio=ratio;	            	    
			            	
			            	if (wv < mWidth/2) {
	            			 	sx0 = 0;
	            			 	sx = w;
	            			 	dx0 = (mWidth/2 - wv) / 2;
	            			 	dx = dx0 + wv;	
	            			 }else{
	            			 	dx0 = 0;
	            			 	dx = mWidth/2;
	            			 	sx = mWidth/2 * w / wv;
	            			 	sx0 = (w - sx) / 2;	
	            			 	sx = sx+sx0;
	            			 }
	            			 if (hv < mHeight) {
	    	    	            	sy0 = 0;
	    	    	            	sy = h;
	    	    	            	dy0 = (mHeight - hv) / 2;
	    	    	            	dy = dy0 + hv;
	    	    	             }else{
	    	    	            	 dy0 = 0;
	    	    	            	 dy = mHeight;
	    	    	            	 sy = mHeight * h / hv;
	    	    	            	 sy0 = (h - sy) / 2;	
	    	    	            	 sy = sy+sy0;
	    	    	             }
	    				 
	            			 if(sx0==0){
			                 	nscrolx = 0;
			            	}
							if(sy0==0){
			                 	nscroly = 0;
			            	}
	            			if(sx0>0 && Math.abs(sx0)<Math.abs(nscrolx)){
								if(nscrolx<0){
									nscrolx = -Math.abs(sx0);
								}else{
									nscrolx = Math.abs(sx0);
								}
							}
							if(sy0>0 && Math.abs(sy0)<Math.abs(nscroly)){
								if(nscroly<0){
									nscroly = -Math.abs(sy0);
								}else{
									nscroly = Math.abs(sy0);
								}
							}
		            		// These lines replace the clamped horizontal scroll: with w 3600 and
		            		// fang 90, nscrolx is 900-sx0. Only the vertical value is clamped
		            		// again.
		            		nscrolx=(int)(w/360.0f*fang);
		            		nscrolx=nscrolx-sx0;
		            		nscroly=(int)(mHeight/120.0f*(fvang-90.0f));
		            		if(sy0>0 && Math.abs(sy0)<Math.abs(nscroly)){
								if(nscroly<0){
									nscroly = -Math.abs(sy0);
								}else{
									nscroly = Math.abs(sy0);
								}
							}
		            		if(sy0==0){
			                 	nscroly = 0;
			            	}
		            		
							((StereoRoidPro) mContext).nScrolx = nscrolx;
							((StereoRoidPro) mContext).nScroly = nscroly;
		        			
		            		// w - sx equals sx0 up to rounding, so nscrolx above sx0 means the
		            		// window runs past the right edge. The overflow is then drawn again
		            		// from column 0 into the matching right part of the half.
		            		if(nscrolx>sx0){
			            		dstRect = new Rect(dx0, dy0,
			            				dx, dy);
								srcRect = new Rect(nscrolx+sx0, nscroly+sy0, nscrolx+sx, nscroly+sy);
								//画像を表示
								if(!mImage3Dl.isRecycled()){canvas.drawBitmap(mImage3Dl, srcRect, dstRect, mPaint);}
								dstRect = new Rect(mWidth/2 + dx0, dy0,
								            			mWidth/2 + dx, dy);
								if(!mImage3Dr.isRecycled()){canvas.drawBitmap(mImage3Dr, srcRect, dstRect, mPaint);}
								
								// 右端からはみ出した分を画像の先頭から続けて表示
								dstRect = new Rect(
		            		            dx-(nscrolx+sx-w)*(dx-dx0)/(sx-sx0)-1, dy0, 
		            		            dx, dy);
		            		    // With dx0 0, dx 400, a visible source width of 1600 and an
		            		    // overflow of 500, the wrapped part covers x 274..400, taken from
		            		    // source 0..500.
		            		    srcRect = new Rect(0, nscroly+sy0, nscrolx+sx-w, nscroly+sy);
		            		    if(!mImage3Dl.isRecycled()){canvas.drawBitmap(mImage3Dl,srcRect, dstRect, mPaint);}
								dstRect = new Rect(
		            		            mWidth/2 + dx-(nscrolx+sx-w)*(dx-dx0)/(sx-sx0)-1, dy0, 
		            		            mWidth/2 + dx, dy);
								if(!mImage3Dr.isRecycled()){canvas.drawBitmap(mImage3Dr,srcRect, dstRect, mPaint);}
		            		}else{
			            		dstRect = new Rect(dx0, dy0,
			            				dx, dy);
								srcRect = new Rect(nscrolx+sx0, nscroly+sy0, nscrolx+sx, nscroly+sy);
								//画像を表示								
								if(!mImage3Dl.isRecycled()){canvas.drawBitmap(mImage3Dl, srcRect, dstRect, mPaint);}
								dstRect = new Rect(mWidth/2 + dx0, dy0,
								            			mWidth/2 + dx, dy);
								if(!mImage3Dr.isRecycled()){canvas.drawBitmap(mImage3Dr, srcRect, dstRect, mPaint);}
		            		}
	            		}else{
	            			// Shrinking side by side: pre-scaled copies are drawn 1:1 into each
	            			// half, using the same crop and scroll rules as "ab" but with
	            			// half-width limits.
	            			if(ratio<1.0){
	            				hs = (mHeight - hv) / 2;
	                        	ws = (mWidth/2 - wv) / 2;
		    	            	matrix.postScale(ratio, ratio);
		    	            	if(nscrole==0 || scaledBitmap==null || scaledBitmapr==null){
		    	            		scaledBitmap = Bitmap.createBitmap(mImage3Dl, 0, 0, mImage3Dl.getWidth(), mImage3Dl.getHeight(),matrix, true);
		    	            		scaledBitmapr = Bitmap.createBitmap(mImage3Dr, 0, 0, mImage3Dr.getWidth(), mImage3Dr.getHeight(),matrix, true);
		    	            	}
		    	            	w = scaledBitmap.getWidth();
		                    	h = scaledBitmap.getHeight();
		                    	Rect srcRect1,dstRect1;
		                    	
		                    	if(w<wd){
			                		nscrolx = 0;
				                	nscroly = 0;
				                	
				                	((StereoRoidPro) mContext).nScrolx = nscrolx;
				                	((StereoRoidPro) mContext).nScroly = nscroly;
				                	
				    		        dstRect1 = new Rect(ws, hs,ws + w, hs + h);
							        srcRect1 = new Rect(0, 0, w, h);
			                	}else{
			                 		if(w<mWidth/2){
			               				wd = w;
			                   			ws0=0;
			                   			ws = (mWidth/2 - w) / 2;
			               			}else{
			               				wd = mWidth/2;
			                   			ws0=(w - mWidth/2)/2;                				
			                   			ws = 0;
			               			}
			                 		if(h<mHeight){
			                   			hd = h;
			                   			hs0=0;
			                   			hs = (mHeight - h) / 2;
			                   		}else{
			                   			hd = mHeight;
			                   			hs0=(h - mHeight)/2;
			                   			hs = 0;
			                   		}
			    	                if (ws0 == 0) {
										nscrolx = 0;
									}
									if (hs0 == 0) {
										nscroly = 0;
									}
									if(ws0>0 && Math.abs(ws0)<Math.abs(nscrolx)){
										if(nscrolx<0){
											nscrolx = -Math.abs(ws0);
										}else{
											nscrolx = Math.abs(ws0);
										}
									}
									if(hs0>0 && Math.abs(hs0)<Math.abs(nscroly)){
										if(nscroly<0){
											nscroly = -Math.abs(hs0);
										}else{
											nscroly = Math.abs(hs0);
										}
									}
									((StereoRoidPro) mContext).nScrolx = nscrolx;
									((StereoRoidPro) mContext).nScroly = nscroly;
								            
									dstRect1 = new Rect(ws, hs,ws + wd, hs + hd);
							        srcRect1 = new Rect(nscrolx+ws0, nscroly+hs0, ws0+wd+nscrolx, hs0+hd+nscroly);
			                	}
			    	            canvas.drawBitmap(scaledBitmap, srcRect1, dstRect1, mPaint);
			    	            if(w<wd){
			    	                dstRect1 = new Rect(mWidth/2 + ws, hs,mWidth/2 + ws + w, hs + h);
			    	            }else{
			    	                dstRect1 = new Rect(mWidth/2 + ws, hs,mWidth/2 + ws + wd, hs + hd);
			    	            }
		                		// In "mrr" the right image's window moves against the scroll, so
		                		// the two halves pan in opposite directions.
		                		if(stMode.equalsIgnoreCase("mrr")){
		                			srcRect1 = new Rect(ws0-nscrolx, nscroly+hs0, ws0+wd-nscrolx, hs0+hd+nscroly);
		                		}
			    	            canvas.drawBitmap(scaledBitmapr, srcRect1, dstRect1, mPaint);	            		            
		            		}else{
		            			// Enlarging side by side: the originals are cropped, with sx and
		            			// sy as end coordinates, and stretched into each half.
		            			if (wv < mWidth/2) {
		            			 	sx0 = 0;
		            			 	sx = w;
		            			 	dx0 = (mWidth/2 - wv) / 2;
		            			 	dx = dx0 + wv;
		            			}else{
		            			 	dx0 = 0;
		            			 	dx = mWidth/2;
		            			 	sx = mWidth/2 * w / wv;
		            			 	sx0 = (w - sx) / 2;
		            			 	sx = sx+sx0;
		            			}
		            			if (hv < mHeight) {
		            				sy0 = 0;
		            				sy = h;
		            				dy0 = (mHeight - hv) / 2;
		            				dy = dy0 + hv;
		            			}else{
		            				dy0 = 0;
		            				dy = mHeight;
		            				sy = mHeight * h / hv;
		            				sy0 = (h - sy) / 2;
		            				sy = sy+sy0;
		            			}
		            			if(sx0==0){
		            				nscrolx = 0;
		            			}
		            			if(sy0==0){
		            				nscroly = 0;
		            			}
		            			if(sx0>0 && Math.abs(sx0)<Math.abs(nscrolx)){
		            				if(nscrolx<0){
		            					nscrolx = -Math.abs(sx0);
		            				}else{
		            					nscrolx = Math.abs(sx0);
		            				}
		            			}
		            			if(sy0>0 && Math.abs(sy0)<Math.abs(nscroly)){
		            				if(nscroly<0){
		            					nscroly = -Math.abs(sy0);
		            				}else{
		            					nscroly = Math.abs(sy0);
		            				}
		            			}
		            			((StereoRoidPro) mContext).nScrolx = nscrolx;
		            			((StereoRoidPro) mContext).nScroly = nscroly;

			            		dstRect = new Rect(dx0, dy0, dx, dy);
			                    srcRect = new Rect(nscrolx+sx0, nscroly+sy0, nscrolx+sx, nscroly+sy);
		                        canvas.drawBitmap(mImage3Dl, srcRect, dstRect, mPaint);// 画像を左目に表示
			            		dstRect = new Rect(mWidth/2 + dx0, dy0, mWidth/2 + dx, dy);
			            		if(stMode.equalsIgnoreCase("mrr")){
			            			srcRect = new Rect(sx0-nscrolx, nscroly+sy0, sx-nscrolx, nscroly+sy);
			            		}
		                        canvas.drawBitmap(mImage3Dr, srcRect, dstRect, mPaint);// 画像を右目に表示	            		            
		            		}

	            		}
	            	}
	            }
			}
		}
		// Cleared after every draw so a later call that is not a scroll rebuilds the caches.
		nscrole=0;
	}
	
	
    public void onPause() {
    }

    /**
     * 実行再開時に呼び出し
     */
    public void onResume() {
    }
    
    /**
     * lockCanvas returns null while no surface is ready, and the draw is skipped. It is called
     * from the UI thread and from the timer thread.
     */
    public void reDraw() {
        Canvas canvas=mHolder.lockCanvas();
        if(canvas != null) {
            stereoDraw(canvas);
            mHolder.unlockCanvasAndPost(canvas);
        }
    }
    public void DrawWiggleAdj() {
        Canvas canvas=mHolder.lockCanvas();
        if(canvas != null) {
        	stereoWiggleAdj(canvas);
        	mHolder.unlockCanvasAndPost(canvas);
        }
    }
    /**
     * Does nothing while a timer runs. The daemon timer first fires after 100 ms and then about
     * every 40 ms. Each tick moves fanggif up to fangmax and back down, by a step proportional to
     * the elapsed time.
     */
    public void wiggleon() {
    	if(nWGMode!=1){
	    	bReDraw=true;
	    	Time02 = System.currentTimeMillis();
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// wiggleoff waits for a running tick, so no tick draws while the images change.
					synchronized (SurfaceView3D.class) {
					if(nWGMode!=0){
						Time01 = System.currentTimeMillis();
						int nTint = (int)(Time01 -Time02);
						// The step is fangmax*nTint/nWGI. With nWGI 600 a 40 ms tick adds 2.0, so
						// a sweep takes about 600 ms. The 20 ms floor limits the step for ticks
						// that come early. With nWGI 0 the step is infinite and fanggif jumps
						// between its ends.
						if(nTint < 20){
							nTint=20;
						}
						Time02 = Time01;
						if (banggif== true) {
							fanggif = fanggif
									+ fangmax/((float) nWGI / nTint);
							if (fanggif >= fangmax) {
								fanggif = fangmax;
								banggif = false;
							}
						} else {
							fanggif = fanggif
									- fangmax/((float) nWGI / nTint);
							if (fanggif <= 0) {
								fanggif = 0;
								banggif = true;
							}
						}
						// Marks the tick's draw as a scroll so stereoDraw can reuse the cached
						// scaled bitmaps.
						nscrole=1;
				        if(bReDraw==true){
				        	bReDraw=false;
				        	reDraw();
				        	bReDraw=true;
				        }
					}
					}
				}
			}, 100, 40);
			// Set after scheduling; wiggleoff clears it under the class lock.
			nWGMode = 1;
    	}
	}
	/* drawThreadの宣言 */
	private final Runnable drawThread = new Runnable() {
		// Redraws when posted to mHandler; surfaceDestroyed removes any pending run.
		public void run() {
			reDraw();
		}
	};
	/**
	 * Cancels the timer and clears nWGMode, after a tick already running has ended; does nothing
	 * when the timer is already off.
	 */
	public void wiggleoff() {
		synchronized (SurfaceView3D.class) {
		if(nWGMode!=0){
		    if (timer != null) {
			timer.cancel();
		    }
		    nWGMode = 0;
		}
		}
	}
}
