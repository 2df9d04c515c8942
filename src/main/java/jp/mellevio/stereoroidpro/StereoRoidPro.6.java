package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;
import java.io.File;

public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener
{
	private static Handler mHandler;
	private static View progressBar;
	private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();//メモリ残量チェック用
	private static Context sContext = null;
	private static Bitmap bl=null;
	private static Bitmap br=null;
	private static int nSwap=0;
	public static Uri uril=null;
	public static Uri urir=null;
	public static int nJpegquality=0;
	public static String strgdir=null;
	public static int nSSMode=0;
	public static int nSSCur=0;
	public static int nSSProg=0;
	public static int nDltx=0;
	public static int nDlty=0;
	public static String Stype;
	public static int ibwidth	=0;	//image【幅
	public static int ibheight	=0;	//image[高さ
	private static float fRotate=0.0f;//レンダリング回転
	private static int nRotb=0;
	private static int nWGx=0;
	private static boolean bPhant=false;
	private static int[] nOut=new int[20];
	private static int[] nOut2=new int[20];
	private static float fTTop=0.0f;
	private static float fTLeft=0.0f;
	private static float fTRight=0.0f;
	private static float fTBottom=0.0f;
	private static float fDratio=1.0f;
	private static String savename=null;
	private static int nViewHTC=View.GONE;//8
	private int nTmp=0;
	private int nTmpSwap=0;
	private Uri UriTmp=null;

	private Point calculateFitImage(Bitmap bitmapsrc,int w,int h){

	    Point ptOut=new Point();
	    ptOut.x=0;
	    ptOut.y=0;

	    int width = bitmapsrc.getWidth();
	    int height = bitmapsrc.getHeight();

	    // Aspect ratios are compared as integer percentages. A wider source fits the width:
	    // 4000x3000 into 800x800 gives 800x600. A zero height or h throws.
	    if(width*100/height > w*100/h){
	        ptOut.x=w;
	        ptOut.y=w * height / width;
	    }else{
	        ptOut.y=h;
	        ptOut.x=h * width / height;
	    }

	    return ptOut;
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
	    super.onCreateOptionsMenu(menu);

	    boolean birda=false;
		try {
			//IrDAクラスの有無を確認
			Class clazz = Class.forName("jp.co.sharp.android.io.obex.server.PushServer");
			if (clazz != null){
				birda=true;}
			} catch (ClassNotFoundException e) {
			e.printStackTrace();
			}

	    // Item ids, not insertion order, identify the selection. Items appear in the order they
	    // are added.
	    menu.add(0,1,0,getString(R.string.open));
	    menu.add(0,3,0,getString(R.string.save));
	    menu.add(0,2,0,getString(R.string.mpoconv));
	    menu.add(0,5,0,getString(R.string.menu_send));
	    menu.add(0,6,0,getString(R.string.settings));
	    menu.add(0,4,0,getString(R.string.webgallerie));

	    menu.add(0, 7, 0, getString(R.string.webhelp));

	    // The IrDA item is added only when the Class.forName lookup above succeeds.
	    if (birda==true){
	    	menu.add(0,8,0,getString(R.string.sample_irda_name));}

	    return true;
	}


	public boolean onPrepareOptionsMenu (Menu menu){
	    super.onPrepareOptionsMenu(menu);
	    boolean bRet=true;
	    // While slideshow mode is on, the menu key stops it, and returning false keeps the menu
	    // closed.
	    if (nSSMode==1){
	    	ssoff();
			nSSCur=1;
			nSSProg=0;
			Toast.makeText(getApplicationContext(), getString(R.string.stopss), 1000).show();
	    	bRet=false;
	    }
	    return bRet;
	}

	private boolean checkSD()
	{
		// Returns true when the 3DSteroidPro directory does not exist.
		boolean bRet=false;
		File fl=new File(strgdir+"/3DSteroidPro");
		bRet=!fl.exists();
		return bRet;
	}

	private void saveuri(String st1,String st2)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString("uril",st1);
		ed.putString("urir", st2);
		// Saving a new pair also resets nWGx.
		ed.commit();nWGx=0;
	}

	private void savegallerielist(String st)
	{
		// null is ignored. An empty list also deletes the temporary image and text files.
		if (st!=null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("list_gallerie",st);
			ed.commit();
			if (st.equalsIgnoreCase("")){
				File filel=new File(strgdir+"/3DSteroidPro/3DSteroidProl.tmp");if (filel.exists()){filel.delete();}
				File filel2=new File(strgdir+"/3DSteroidPro/3DSteroidProl.tmp"+".txt");if (filel2.exists()){filel2.delete();}
				File filer=new File(strgdir+"/3DSteroidPro/3DSteroidPror.tmp");if (filer.exists()){filer.delete();}
				File filet=new File(strgdir+"/3DSteroidPro/3DSteroidProt.tmp");if (filet.exists()){filet.delete();}
			}
		}
	}

	private String getgallerielist()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String stMailto = preferences.getString("list_gallerie", "");
		return stMailto;

	}

	private void savestereomode()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putString("list_stereo",Stype);
		ed.commit();
	}

	private void callimagegallery(int nFlag){
		/* ギャラリーを開く */
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/jpeg");
		startActivityForResult(intent, nFlag);
	}

	private void Sendemail(Uri uri)
	{
		final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String stMailto=getmailto();
		mailIntent.putExtra (Intent.EXTRA_EMAIL,new String[]{stMailto});
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.mailattach));

		mailIntent.setType("image/jpeg");

		// The attachment path is taken from the second column of the first row.
		Cursor c = managedQuery(uri,null,null,null,null);
		c.moveToFirst();
		Uri attachments =Uri.parse("file://"+c.getString(1));

		mailIntent.putExtra(Intent.EXTRA_STREAM,attachments);
		startActivity(Intent.createChooser(mailIntent,getString(R.string.mailTitle)));
	}

	private void Sendemail2(Uri uri)
	{
		final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.sendattach));

		mailIntent.setType("image/jpeg");

		Cursor c = managedQuery(uri,null,null,null,null);
		c.moveToFirst();
		Uri attachments =Uri.parse("file://"+c.getString(1));

		mailIntent.putExtra(Intent.EXTRA_STREAM,attachments);
		startActivity(Intent.createChooser(mailIntent,getString(R.string.mailTitle)));
	}


	/**
	 * Returns 0 for side-by-side and any other unlisted type. Stype must not be null.
	 */
	private int GetStereoType()
	{
		int nST=0;
		if (Stype.equalsIgnoreCase("mrr")){
			nST=1;
		}else if (Stype.equalsIgnoreCase("ab")){
			nST=2;
		}else if (Stype.equalsIgnoreCase("sgl")){
			nST=3;
		}else if (Stype.equalsIgnoreCase(("anamono"))){
			nST=4;
		}else if (Stype.equalsIgnoreCase(("anacol"))){
			nST=5;
		}else if (Stype.equalsIgnoreCase(("anabymono"))){
			nST=6;
		}else if (Stype.equalsIgnoreCase(("anabycol"))){
			nST=7;
		}else if (Stype.equalsIgnoreCase(("anadubois"))){
			nST=8;
		}
		return nST;
	}

	private void Saveimage()
	{
		Uri uri=null;
		nTmpSwap=nSwap;
		int nST=0;
		getjpegquality();
		ContentResolver cont_reslv = getContentResolver();

		if (Stype.equalsIgnoreCase("sbs50")){
			showimage(334);
		}

		if ((Stype.equalsIgnoreCase("harf"))||(Stype.equalsIgnoreCase("pano"))||(Stype.equalsIgnoreCase("anim"))||
			(Stype.equalsIgnoreCase("sbs"))||(Stype.equalsIgnoreCase("sbsc"))||(Stype.equalsIgnoreCase("mrr"))||
			(Stype.equalsIgnoreCase("wiggle"))||(Stype.equalsIgnoreCase("sbs50"))){
			//左右に並べて保存
			if (Stype.equalsIgnoreCase("sbsc")){nTmpSwap=(nTmpSwap+1)%2;}
			nST=0;if (Stype.equalsIgnoreCase("mrr")){nST=1;}

			// The overlap shrinks each half by the absolute offset. For example, ibwidth 1000 and
			// nDltx -40 give a 1920-wide canvas with the second image drawn at x=960.
			Bitmap newBitmap = Bitmap.createBitmap(2*(ibwidth-Math.abs(nDltx)), ibheight-Math.abs(nDlty), Bitmap.Config.RGB_565);
			Canvas offScreen = new Canvas(newBitmap);
			if (nTmpSwap==0){
				offScreen.drawBitmap(bl, 0, 0, null);
				offScreen.drawBitmap(br, ibwidth-Math.abs(nDltx), 0, null);
			}else{
				offScreen.drawBitmap(br, 0, 0, null);
				offScreen.drawBitmap(bl, ibwidth-Math.abs(nDltx), 0, null);
			}
			uri=addImageAsCamera(cont_reslv, newBitmap, nJpegquality);
			newBitmap.recycle();
		}
		else{
			if (Stype.equalsIgnoreCase("ab")){
				nST=2;
				Bitmap newBitmap = Bitmap.createBitmap(ibwidth-Math.abs(nDltx), 2*(ibheight-Math.abs(nDlty)), Bitmap.Config.RGB_565);
				Canvas offScreen = new Canvas(newBitmap);
				if (nSwap==0){
					offScreen.drawBitmap(bl, 0, 0, null);
					offScreen.drawBitmap(br, 0, ibheight-Math.abs(nDlty), null);
				}else {
					offScreen.drawBitmap(br, 0, 0, null);
					offScreen.drawBitmap(bl, 0, ibheight-Math.abs(nDlty), null);
				}
				uri=addImageAsCamera(cont_reslv, newBitmap, nJpegquality);
				newBitmap.recycle();
			}else if (Stype.equalsIgnoreCase("sgl")){
				nST=3;
				if (nSwap==0){
					uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
				}else {
					uri=addImageAsCamera(cont_reslv, br, nJpegquality);
				}
			}else if (Stype.equalsIgnoreCase(("anamono"))){
				nST=4;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else if (Stype.equalsIgnoreCase(("anacol"))){
				nST=5;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else if (Stype.equalsIgnoreCase(("anabymono"))){
				nST=6;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else if (Stype.equalsIgnoreCase(("anabycol"))){
				nST=7;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else{
				nST=8;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}
		}
		// These are kept in fields because the background render in Saveimagefile reads them after
		// this method returns.
		UriTmp=uri;nTmp=nST;
	}


	public void Saveimagefile(int nwich)
	{
		Saveimage();
		if (UriTmp== null){
			Toast.makeText(getApplicationContext(), getString(R.string.noimagesave), 3000).show();
		}else{
			// A value of 0 keeps the in-memory composite saved by Saveimage. Any other value
			// re-renders from the source files on a worker thread, with that value as the divisor.
			if (nwich==0){
				Toast.makeText(getApplicationContext(), getString(R.string.imagesave), 1000).show();
				if (Stype.equalsIgnoreCase("sbs50")){
					showimage(14);
				}
				if (getmailmode()==true){
					Sendemail(UriTmp);
				}
			}else{
				final int nResio=nwich;
				//非同期処理で進捗表示
				final Handler mHandler=new Handler();progressBar.setVisibility(View.VISIBLE);
				new Thread(new Runnable(){
					@Override
					public void run(){
						int nPh=0;
						final String outfile=strgdir+"/3DSteroidPro"+"/"+"Camera_saved"+"/"+savename;
						if (bPhant==true){nPh=1;}
						int nRet=0;

						// With no right image, only the left path names a real file.
						if (urir!=null){
						nRet=RenderBitmap(uril.getPath(),urir.getPath(),outfile,nDltx*fDratio,nDlty*fDratio,nTmpSwap,fRotate,nRotb,nTmp,nJpegquality,nResio,fTLeft,fTTop,fTRight,fTBottom,nPh,nOut,nOut2);
						}else{
						nRet=RenderBitmap(uril.getPath(),"123",outfile,nDltx*fDratio,nDlty*fDratio,nTmpSwap,fRotate,nRotb,nTmp,nJpegquality,nResio,fTLeft,fTTop,fTRight,fTBottom,nPh,nOut,nOut2);}

						final int i=nRet;
						// Toasts, visibility changes and the mail intent must run on the UI
						// thread, so they are posted through the Handler created before the thread
						// started.
						mHandler.post(new Runnable(){
							@Override
							public void run(){
								progressBar.setVisibility(nViewHTC);
								// Only a return of 1 counts as success. Any other result deletes
								// whatever was written to outfile.
								if (i==1){
									Toast.makeText(getApplicationContext(), getString(R.string.imagesave), 1000).show();
								}else{
									File file=new File(outfile);if(file.exists()){file.delete();}
									Toast.makeText(getApplicationContext(), getString(R.string.jpgerr), 1000).show();
								}
								if (Stype.equalsIgnoreCase("sbs50")){
									showimage(14);
								}
								if (getmailmode()==true){
									Sendemail(UriTmp);
								}

							}
						});
					}
				}).start();
			}
		}
	}

	public void setsavemode()
	{
		int nsame=1;
		int nST=GetStereoType();
		int nW=0;
		int nH=0;int nWS=0;int nHS=0;
		int[] outsize=new int[2];
		int[] outsizel=getimagesize(uril);nWS=outsizel[0];nHS=outsizel[1];
		if (urir!=null){
			int[] outsizer=getimagesize(urir);
			if (outsizel[0]!=outsizer[0]||outsizel[1]!=outsizer[1]){nsame=0;Toast.makeText(getApplicationContext(), getString(R.string.lrnotsame), 1000).show();}
		}
		if (urir!=null){
		nsame=RenderBitmapSize(uril.getPath(),urir.getPath(),outsize,
				nDltx*fDratio,nDlty*fDratio,nSwap,fRotate,nRotb,nST,fTLeft,fTTop,fTRight,fTBottom);}
		else if (uril!=null){
		nsame=RenderBitmapSize(uril.getPath(),"123",outsize,
				nDltx*fDratio,nDlty*fDratio,nSwap,fRotate,nRotb,nST,fTLeft,fTTop,fTRight,fTBottom);}
		// This runs after RenderBitmapSize, so a missing left Uri or a PNG/GIF source always
		// limits the dialog to the default size.
		if (uril==null){nsame=0;}else{String stext=Getextfromuri(uril);if ((stext.equalsIgnoreCase("png"))||(stext.equalsIgnoreCase("gif"))){nsame=0;Toast.makeText(getApplicationContext(), getString(R.string.lrnotjpeg), 1000).show();}}

		((ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(sMemoryInfo);
		long navailMem=sMemoryInfo.availMem;int nsw=3;
		nW=outsize[0];nH=outsize[1];
		// When there is no right Uri, one file holds both images, so each eye is half the file
		// width.
		if (urir==null){nWS=nWS/2;}//1ファイルに左右画像

		int nWD=ibwidth-Math.abs(nDltx);int nHD=ibheight-Math.abs(nDlty);
		// Types 0 and 1 place the images side by side, so the width doubles; type 2 stacks them,
		// so the height doubles.
		if (nST<2){nWD=nWD*2;}
		if (nST==2){nHD=nHD*2;}//AB

		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);//nWD,nHDは表示額の幅と高さでnW,nHはファイルのサイズ
		//サイズ100%が表示サイズのデフォルト。原寸から1/5までのメモリサイズが確保可能ならメニューに出す。
		String[] entries=new String[nsw+3];int nwich=0;final int[] values=new int[nsw+3];
		entries[nwich]=getString(R.string.savedef)+nWD+"x"+nHD+")";nwich++;
		// Each option needs more free memory than 12 bytes per source pixel. For example, a
		// 4000x3000 source needs over 144,000,000 bytes for 1/1 and over 36,000,000 for 1/2. When
		// nsame is 0, only the default entry is offered.
		if (navailMem>nWS*nHS*12&&(nsame!=0)){entries[nwich]=getString(R.string.saveorg)+ " * 1/1"+" ("+ nW +"x"+nH+" )";values[nwich]=1;nwich++;}
		if (navailMem>nWS/2*(nHS/2)*12&&(nsame!=0)){entries[nwich]=getString(R.string.saveorg)+ " * 1/2"+" ("+ nW/2 +"x"+nH/2+" )";values[nwich]=2;nwich++;}
		if (navailMem>nWS/3*(nHS/3)*12&&(nsame!=0)){entries[nwich]=getString(R.string.saveorg)+ " * 1/3"+" ("+ nW/3 +"x"+nH/3+" )";values[nwich]=3;nwich++;}
		if (navailMem>nWS/4*(nHS/4)*12&&(nsame!=0)){entries[nwich]=getString(R.string.saveorg)+ " * 1/4"+" ("+ nW/4 +"x"+nH/4+" )";values[nwich]=4;nwich++;}
		if (navailMem>nWS/5*(nHS/5)*12&&(nsame!=0)){entries[nwich]=getString(R.string.saveorg)+ " * 1/5"+" ("+ nW/5 +"x"+nH/5+" )";values[nwich]=5;nwich++;}
		CharSequence[] modesave=new CharSequence[nwich];
		for (int i=0;i<nwich;i++){modesave[i]=(CharSequence)entries[i];}
		alertDialogBuilder.setTitle(getString(R.string.saveres)+(navailMem/(1024*1024))+"MB)");
		alertDialogBuilder.setItems(modesave,new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which)
			{
				Saveimagefile(values[which]);
			}
		});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();

	}

}
