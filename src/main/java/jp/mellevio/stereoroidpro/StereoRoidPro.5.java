package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import java.io.File;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity showing a left/right stereo pair. The pair, its adjustments and the slideshow state
 * live in static fields, so they outlive a recreated instance and are shared by all instances.
 */
public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener
{
	private static SurfaceView3D mSurfaceView3D = null;
	private static int nImagecount = 0;
	private static Button menu_hideBtn;
	private static Button swapBtn;
	public static int nDltx;
	public static int nDlty;
	private static Bitmap bl = null; 
	private static Bitmap br = null;
	private static Bitmap bltmp = null;
	private static Bitmap brtmp = null;
	private static int nSwap = 0;
	public static Uri uril = null;
	public static Uri urir = null;
	public static int nSSMode = 0;
	public static int nSSInterval = 0;
	public static int nSSCur = 0;
	public static int nSSProg = 0;
	public static int nThread = 0;
	private static Timer timer = null;
	private static int nAdjust = 0;
	private static float fRotate = 0.0f;
	private static int nRotb = 0;
	private static boolean bRotCamera = false;
	private static String mestext = "";
	private static boolean bPhant = false;
	private static float fTTop = 0.0f;
	private static float fTLeft = 0.0f;
	private static float fTRight = 0.0f;
	private static float fTBottom = 0.0f;
	/**
	 * Original image width divided by decoded width. It stays 1.0 until an image has been loaded.
	 */
	private static float fDratio = 1.0f;
	private int nFrame = 2;

//	メッセージ表示設定
	public Boolean getmessagemode(){
		// Reading with a default of true and writing it back guarantees the "message" key exists
		// after the first call.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean bMes = pref.getBoolean("message", true);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("message",bMes);
		ed.commit();
		return bMes;
	}

//	問い合わせ先の取得
	public String getmailto(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String stMailto = preferences.getString("mail_to", "");
	    return stMailto;
	}

//	メール送信モード
	public Boolean getmailmode(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean blnMail = preferences.getBoolean("mail_mode",false); 
		return blnMail;
	}

//	外部ストレージパスの取得
	public String getstoragepath(){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	String stStoragepath = preferences.getString("storagepath", "");
	    return stStoragepath;
	}

//	外部ストレージパスの設定
	public void Setstoragepath(String stStpath){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor ed = preferences.edit();
    	ed.putString("storagepath",stStpath);
    	ed.commit();	
	}

//	外部ストレージの使用/未使用
	public Boolean getstoragesw(){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	Boolean blnSdcardsw = preferences.getBoolean("storagesw",false);
	    return blnSdcardsw;
	}

//	外部ストレージの使用/未使用
	public void setstoragesw(boolean bstsw){
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor ed = preferences.edit();
    	ed.putBoolean("storagesw",bstsw);
    	ed.commit();
	}

	public static String Stype;			//ファイルタイプ

//	スライドショーモードON
	public void sson(){
		if(nSSMode != 1){
	    	menu_hideBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ss_on,0,0);
        	// Advance to the next file on the first tick.
        	nSSCur = 0;
    		// Daemon timer, so it never keeps the process alive. The Handler is created here on
    		// the calling thread, and ticks are posted to it so the view work runs there rather
    		// than on the timer thread.
    		timer = new Timer(true);
    		final Handler handler = new Handler();
    		timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				handler.post( new Runnable(){
    					public void run(){
							if(nSSMode != 0){
								nSSCur--;
								// nSSProg is set to 1 before nextimage, so ticks arriving while a
								// load is in progress skip advancing until it is cleared again.
								if(nSSCur <= 0 && nSSProg == 0){
									nSSProg = 1;
		    	            	   	nextimage(1.0f);
		    	            	   	nSSCur = nSSInterval;
						    	}
							}
    					}
    				});
    			}
    		},10,1000L);
    		// Set only after scheduling; the guard above prevents a second timer while one is
    		// running.
    		nSSMode = 1;
		}
	}

//	スライドショーモードOFF
	public void ssoff(){
		if(nSSMode != 0){
	    	menu_hideBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ss_off,0,0);
			if(timer != null){
				// A cancelled Timer cannot be reused, which is why sson always creates a new one.
				timer.cancel();
			}
			nSSMode = 0;
		}
	}

//	左右入替OFF
	public void swapoff(){
		nSwap = 0;
		swapBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.swap_off,0,0);
		if(nAdjust == 1){
		    adjustimage(fRotate,1);
		}else{
        	showimage(2);
		}
	}

//	左右入替ON
	public void swapon(){
		nSwap = 1;
		swapBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.swap_on,0,0);
		if(nAdjust == 1){
		    adjustimage(fRotate,1);
		}else{
    		showimage(2);
		}
	}

//  イメージロード
    private Uri loadimage(Uri uri) {
    	ContentResolver cont_reslv = getContentResolver();
		Bitmap bmtmp = null;
    	try{
			bmtmp = uri2bmp(cont_reslv, uri, 2,true);
    	    if (bmtmp == null){
	        	return null;
    	    }
    	} catch(Exception e){
            return null;
    	}
    	Uri uris = addImageTmp(cont_reslv, bmtmp, 85);
    	if (uris == null) {
    		return null;
    	}
    	bmtmp.recycle();
    	File f = new File(UritoFilename(uris));
    	if(f == null){
    		return null;
    	}
    	return Uri.fromFile(f);
    }

//	横並び画像生成・表示
	private void repaintimage(int nNo){
		// 334 forces a repaint even when nThread is 1.
		if(nNo == 334 || nThread != 1){
		    freeintbuf();
        	if(uril == null){
        		showdefaultImage(nNo);
		        return;
        	}

//	フレーム数の取得
    	    nFrame = Getintfromstr(mestext);

    		String stext = null;
    		ContentResolver cont_reslv;

        	String stl = null;
        	String str = null;

//	MPOは左右に分割
        	stext = Getextfromuri(uril);
        	// For MPO the second image is split out to its own file. If splitting fails, urir is
        	// null and the single-image branch below is used.
        	if(stext.equalsIgnoreCase("Mpo")){
        		File fmpo = splitmpo(uril);
        		if (fmpo != null){
        			urir = Uri.fromFile(fmpo);
        		}else{
        			urir = null;
        		}
        	}

//	ファイル名
        	if(uril != null){
        		stl = uril.getPath(); 
        	}
        	if(urir != null){
        		str = urir.getPath();
        	}

//	一時画像からコピー
        	if(bPhant == true){
       	    	int np = bltmp.getWidth();
    			int nq = bltmp.getHeight();
    		    bl = Bitmap.createBitmap(bltmp, 0, 0, np, nq, null, true);
    		    br = Bitmap.createBitmap(brtmp, 0, 0, np, nq, null, true);

//	MPOまたは左右一枚構成でない場合は個別にロード
        	}else if(urir != null && (stl.equalsIgnoreCase(str) == false || nFrame <= 2)){
   	        	cont_reslv = getContentResolver();
        	    try{
        	    	bl = uri2bmp(cont_reslv, uril,1,true);
        	    	int np = bl.getWidth();
        	    	int nq = bl.getHeight();
    				int[] nsize = getimagesize(uril);
    				// Records how much the decode shrank the image: a 4000 px original decoded to
    				// 1000 px gives 4.0. If getimagesize fails it yields 0.
    				fDratio = (float)nsize[0] / (float)np;
        	    } catch(Exception e){
        	    	showdefaultImage(nNo);
        	    	return;
        	    }
    			if (bl == null){
    				showdefaultImage(nNo);
    		        return;
    			}

    			// The rotated copy is made before the source is recycled; the order matters.
    			if(nRotb != 0){
    				int np = bl.getWidth();
    				int nq = bl.getHeight();
					Matrix m = new Matrix();
					m.postRotate(nRotb);
					Bitmap bmtmp = Bitmap.createBitmap(bl, 0, 0, np, nq, m, true);
				    bitmapfree(bl);
    				bl = bmtmp;
    			}

        	   	try{
        	   		br = uri2bmp(cont_reslv, urir,1,true);
        	    } catch(Exception e){
        	    	showdefaultImage(nNo);
        	    	return;
     	    	}
        	    if (br == null){
        			showdefaultImage(nNo);
        	        return;
        	    }

        	    if(nRotb != 0){
    				int np = br.getWidth();
    				int nq = br.getHeight();
					Matrix m = new Matrix();
					m.postRotate(nRotb);
					Bitmap bmtmp = Bitmap.createBitmap(br, 0, 0, np, nq, m, true);
				    bitmapfree(br);
    				br = bmtmp;
        	    }

//	一枚構成の画像を左右に分離
        	}else{
	    		cont_reslv = getContentResolver();
				Bitmap bmtmp = null;
   	        	try{
    				stext = Getextfromuri(uril);
    				if(stext.equalsIgnoreCase("Gif")){
    					bmtmp = gif2bmp(cont_reslv, uril,2,true);
    				}else{
    					bmtmp = uri2bmp(cont_reslv, uril,2,true);
    				}
        		} catch(Exception e){
        			showdefaultImage(nNo);
        	    	return;
        		}
    			if (bmtmp == null){
    				showdefaultImage(nNo);
    		        return;
    			}
        		int np = bmtmp.getWidth();
    	    	int nq = bmtmp.getHeight();
    			int[] nsize = getimagesize(uril);
    			fDratio = (float)nsize[0] / (float)np;

//	Wiggle・Animation構造分離処理
//	フレーム数が2以外の場合は左画像を全体から抽出
    			if((Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")) && nFrame > 2){   
            	    bl = Bitmap.createBitmap(bmtmp, 0, 0, np, nq - 1, null, true);
            	    br = Bitmap.createBitmap(bmtmp, 0, 0, (np / nFrame), nq, null, true);
        		}else{
        			if(nRotb == 0){
        			   	// Side-by-side split. With width 2000 and nFrame 2, the halves start at
        			   	// x=0 and x=1000, each 1000 wide. nFrame must not be 0.
        			   	bl = Bitmap.createBitmap(bmtmp, 0, 0, (np / nFrame), nq, null, true);
        			    br = Bitmap.createBitmap(bmtmp, (np / nFrame), 0, (np / nFrame), nq, null, true);
        		    }else{
						Matrix m = new Matrix();
						m.postRotate(nRotb);
        		    	bl = Bitmap.createBitmap(bmtmp, 0, 0, (np / nFrame), nq, m,true);
        			    br = Bitmap.createBitmap(bmtmp, (np / nFrame), 0, (np / nFrame), nq, m,true);
        		    }
        		}
    	       	bitmapfree(bmtmp);
  			}

	    	// Trimming runs only when a rotation or a manual trim is set. 333 also skips showimage
	    	// below.
	    	if((fRotate != 0.0f || fTRight > 0.0f) && nNo != 333){
	    		Bitmap bmtmp = bl;
	    		int np = bmtmp.getWidth();
	    		int nq = bmtmp.getHeight();
				int[] nout = new int[2];
				int nx,ny,sx,sy;

//	人差し指調整分を含めて隙間なくトリミングする
				int dx1,dx2,dy1,dy2;
				// Splits the signed offset so the crop widens on one side only. nDltx=-12 gives
				// dx1=12 and dx2=0.
				if (nDltx < 0){
					dx1 = -nDltx;
					dx2 = 0;
				}else{
					dx1 = 0;
					dx2 = nDltx;
				}
				if (nDlty < 0){
					dy1 = -nDlty;
					dy2 = 0;
				}else{
					dy1 = 0;
					dy2 = nDlty;
				}
				
				// fTRight 0 means no manual trim, so a centred rectangle from naisetsu for the
				// current angle is used.
				if(fTRight == 0.0f){
		    		nout = naisetsu(np,nq,fRotate);
					nx = nout[0];
					ny = nout[1];
		    		sx = (np - nx)/2;
		    		sy = (nq - ny)/2;
				}else{
					// Trim edges are fractions of the size. With width 1000, left 0.1, right 0.9
					// and dx1 12, the crop is sx=88, nx=812, clamped to the bitmap.
					sx = Math.round(fTLeft * np) - dx1;
					if(sx < 0)sx = 0;
					nx = Math.round((fTRight * np) - (fTLeft * np)) + dx1 + dx2;
					if(sx + nx > np)	nx = np - sx;				
					sy = Math.round(fTTop * nq) - dy1;
					if(sy < 0)sy = 0;
					ny = Math.round((fTBottom * nq) - (fTTop * nq)) + dy1 + dy2;
					if(sy + ny > nq)	ny = nq - sy;
				}

	            bl = Bitmap.createBitmap(bmtmp, sx, sy, nx, ny,null,true);

	    		np = br.getWidth();
	    		nq = br.getHeight();

				// Only the right image is rotated here; the left is cropped unrotated.
				if (fRotate != 0){
					Matrix m = new Matrix();
					m.postRotate(fRotate);
					bmtmp = Bitmap.createBitmap(br, 0, 0, np, nq, m, true);
				    bitmapfree(br);
				}else{
					bmtmp = br;
				}

				nx = bl.getWidth();
				ny = bl.getHeight();
				int ng = bmtmp.getWidth();
				int nh = bmtmp.getHeight();
				if(fTRight == 0.0f){
					// The right crop takes the left crop's final size so both eyes match,
					// shrinking only if the rotated bitmap is smaller.
					if((ng - nx) < 0)	nx = ng;
					if((nh - ny) < 0)	ny = nh;
					sx = (ng - nx)/2;
					sy = (nh - ny)/2;
				}else{		// 回転で拡大した分を考慮してトリミング位置を補正
					// Rotation enlarges the bitmap, so trim positions shift by half the growth:
					// 1000 rotated to 1100 wide adds 50.
					sx = Math.round(fTLeft * np) - dx1 + (ng - np)/ 2;
					if(sx < 0)sx = 0;
					sy = Math.round(fTTop * nq) - dy1 + (nh - nq)/ 2;
					if(sy < 0)sy = 0;
				}
				try{
					br = Bitmap.createBitmap(bmtmp, sx, sy, nx, ny,null,true);
				} catch(Exception e){
					// If the crop falls outside the rotated bitmap, the whole rotated bitmap is
					// used instead, and its size may then differ from the left's.
					br = Bitmap.createBitmap(bmtmp, 0, 0, ng, nh,null,true);    	       	 
				}
				bitmapfree(bmtmp);
	    	}
			
        	nImagecount = 0;
            
//	テクスチャイメージセット
        	if (bl != null && br != null){
    			makeintbuf();
        	}

	    	if (nNo != 333){    		
	        	showimage(5);
	    	}
		}
	}
    
//	画像ファイルのサイズ取得
    private int[] getimagesize( Uri uri){
    	int[] outsize = new int[2];
    	ContentResolver cont_reslv;

		cont_reslv = getContentResolver();
		
		// Zeros are returned when uri is null or decoding fails.
		outsize[0] = 0;
		outsize[1] = 0;
		if(uri != null){
		    try{
			    BitmapFactory.Options option=new BitmapFactory.Options();
			    // Reads only the header, so no pixel memory is allocated.
			    option.inJustDecodeBounds=true;
			    InputStream in = null;
			    in = cont_reslv.openInputStream(uri);
                BitmapFactory.decodeStream(in, null, option);
                in.close();
    			outsize[0] = option.outWidth;
	    		outsize[1] = option.outHeight;
		    }catch(Exception e){
		    }
		}
		return outsize;
    }
    
//	イメージBitmapの解放
    private void bitmapfree(Bitmap bmp){
		// Accepts null; recycle errors are printed, not thrown.
		if (bmp != null){
			try{
				bmp.recycle();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
    }

//	カメラ回転クリア
    private void resetrot(){
		if(bRotCamera == true){
			bRotCamera = false;
			nRotb = 0;
	    	setRotBtn();
	    	setrotation(0,false);
		}
	}
    	
	private void initadjust(){
		nDltx = 0;
		nDlty = 0;
		fRotate = 0.0f;	
		fTRight = 0.0f;
		fTBottom = 0.0f;
		fTLeft = 0.0f;
		fTTop = 0.0f;
		// Cleared before recycling, so repaintimage stops copying from bltmp and brtmp once they
		// are freed.
		bPhant = false;
    	bitmapfree(bltmp);
    	bitmapfree(brtmp);
		//	テクスチャー領域のリセット
	    mSurfaceView3D.trimImageBitmap(fTLeft, fTTop, fTRight, fTBottom, 0);
	}

//  ディスプレイの寸法取得
    private int[] getdisplaysize( int nsbs){
        int[] outsize = new int[2];
    	WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
		int view_width = display.getWidth();
		int view_height = display.getHeight();
		
		if (nsbs == 0){
			outsize[0] = view_width;
			outsize[1] = view_height;
		}else{
			// nsbs multiplies the width: 1080 with nsbs 2 gives 2160. 0 and 1 give the same
			// result.
			view_width = nsbs * view_width;
			outsize[0] = view_width;
			outsize[1] = view_height;
		}
		return outsize;
    }

//  ディスプレイの長辺/短辺長さ取得
    private int getdisplaysizels(boolean bLS){
     	WindowManager wm = getWindowManager();
    	Display display = wm.getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);
		int view_width = display.getWidth();
		int view_height = display.getHeight();
		
		if (bLS == true){
			return Math.max(view_width, view_height);	
		}else{
			return Math.min(view_width, view_height);
		}
    }

//	起動イメージの表示
    private void showdefaultImage(int nNo){
//	ディスプレイの大きさ取得
		int[] ns = getdisplaysize(1);
		Bitmap bmtmp;
	    freeintbuf();
		int nr;
		int ns1;
		// At 90 or 270 degrees the width and height passed to getFitScale swap, so the rotated
		// picture fits.
		if (nRotb == 90 || nRotb == 270){
			nr = ns[0];
			ns1 = ns[1];
		}else{
			nr = ns[1];
			ns1 = ns[0];
		}
		bmtmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.g1);	
		int np = bmtmp.getWidth();
		int nq = bmtmp.getHeight();
		float fRatio = getFitScale(ns1,nr,np,nq);
		float fRatew = fRatio;
		float fRateh = fRatio;
		Matrix m = new Matrix();
        m.postScale(fRatew, fRateh);
	    bl = Bitmap.createBitmap(bmtmp, 0, 0, np, nq, m, true);
		bmtmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.g2);
		// Uses g1's size and scale, so g2 must be at least as large as g1.
		br = Bitmap.createBitmap(bmtmp, 0, 0, np, nq, m, true);
		if(nRotb != 0){
			int w = bl.getWidth();
			int h = bl.getHeight();
			Matrix mm = new Matrix();
			mm.postRotate(nRotb);
			bmtmp = Bitmap.createBitmap(bl, 0, 0, w, h, mm, true);
		    bitmapfree(bl);
			bl = bmtmp;
			bmtmp = Bitmap.createBitmap(br, 0, 0, w, h, mm, true);
		    bitmapfree(br);
			br = bmtmp;
    	}else{
	        bitmapfree(bmtmp);
    	}
		
        if((fRotate != 0.0f || fTRight > 0.0f) && nNo != 333){
        	bmtmp = bl;
    		int np1 = bmtmp.getWidth();
    		int nq1 = bmtmp.getHeight();
    		naisetsu(np1,nq1,fRotate);
			int[] nout = new int[2];
			int nx,ny,sx,sy;

//			人差し指調整分を含めて隙間なくトリミングする
			int dx1,dx2,dy1,dy2;
			if (nDltx < 0){
				dx1 = -nDltx;
				dx2 = 0;
			}else{
				dx1 = 0;
				dx2 = nDltx;
			}
			if (nDlty < 0){
				dy1 = -nDlty;
				dy2 = 0;
			}else{
				dy1 = 0;
				dy2 = nDlty;
			}

			if(fTRight == 0.0f){
	    		nout = naisetsu(np1,nq1,fRotate);
	    		nx = nout[0];
	    		ny = nout[1];
	    		sx = (np1 - nx)/2;
	    		sy = (nq1 - ny)/2;
			}else{
				sx = Math.round(fTLeft * np1) - dx1;
				if(sx < 0)sx = 0;
				nx = Math.round((fTRight * np1) - (fTLeft * np1)) + dx1 + dx2;
				if(sx + nx > np1)	nx = np1 - sx;				
				sy = Math.round(fTTop * nq1) - dy1;
				if(sy < 0)sy = 0;
				ny = Math.round((fTBottom * nq1) - (fTTop * nq1)) + dy1 + dy2;
				if(sy + ny > nq1)	ny = nq1 - sy;
			}

            bl = Bitmap.createBitmap(bmtmp, sx, sy, nx, ny,null,true);

        	int np2 = br.getWidth();
       		int nq2 = br.getHeight();
        	
    		if (fRotate != 0){
    			Matrix m1 = new Matrix();
    			m1.postRotate(fRotate);
    			bmtmp = Bitmap.createBitmap(br, 0, 0, np2, nq2, m1, true);
        	    bitmapfree(br);
    		}else{
    			bmtmp = br;
    		}

    		nx = bl.getWidth();
    		ny = bl.getHeight();
			int ng = bmtmp.getWidth();
			int nh = bmtmp.getHeight();
			if(fTRight == 0.0f){
				if((ng - nx) < 0)	nx = ng;
				if((nh - ny) < 0)	ny = nh;
				sx = (ng - nx)/2;
				sy = (nh - ny)/2;
			}else{
				sx = Math.round(fTLeft * np2) - dx1 + (ng - np2)/ 2;
				if(sx < 0)sx = 0;
				sy = Math.round(fTTop * nq2) - dy1 + (nh - nq2)/ 2;
				if(sy < 0)sy = 0;
			}
            br = Bitmap.createBitmap(bmtmp, sx, sy, nx, ny,null,true);	       	 
			bitmapfree(bmtmp);
      	}

		if (bl != null && br != null){
            makeintbuf();
		}
        // Clears the text that repaintimage parses for the frame count.
        mestext = "";
        showimage(10);
	}
	
}
