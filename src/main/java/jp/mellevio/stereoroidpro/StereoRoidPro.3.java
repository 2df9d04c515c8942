package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.nio.IntBuffer;

public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener {

	private static Bitmap bl=null,br=null;
	private static Bitmap bltmp=null,brtmp=null;
	public static Uri uril = null,urir=null;
	public static int nCount=0,nCurrent=0;
	public static String[] files=null;
	public static String Stype=null;
	public static String strgdir=null;
	public static boolean bModel=false;
	public static boolean bPopup=false;
	public static int nPopupx=210;
	public static int nPopupy=297;
	public static int ibwidth=0, ibheight=0;
	public static IntBuffer ibl=null, ibr=null;
	private static TextView messageview=null;
	private static float fRotate=0f;
	private static int nMenu=0;
	private static boolean bPhant=false;
	private static int[] nOut=new int[20];
	private static int[] nOut2=new int[20];
	private static ZoomControls mMainZoomControls =null;
	private static ImageButton zoom100_btn = null;	
	public static int nDltx=0,nDlty=0;
	public static int nTrim=0;
	private static View progressBar = null;
	private static View seekControle=null;
	private static View trimControle=null;
	private static int nViewHTC=View.GONE;
	private static Handler mHandler =null;
	private static int nJps=0;
	private static int nPathno=0;
	private int nalign01,nalign02,nnearfar;
	
	/**
	 * Index 0 is empty, and index 1 is used as the fallback type after alignment.
	 */
	private String[] stStid={"","sbs50","sbs","sbsc","anamono","anacol","anadubois","anabymono","anabycol","mrr","sgl","wiggle","ab","pano","anim","harf"};	

	private void changestorage()
	{
		final String[] rmpath=getRemovableStoragePaths(getApplicationContext());
		new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(getString(R.string.selpath))
	        .setSingleChoiceItems(rmpath, nPathno, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                // nPathno changes on every tap, even if the dialog is then cancelled, and it
	                // preselects the next dialog.
	                nPathno=which;
	            }
	        })
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	strgdir=rmpath[nPathno];
	            	changestoragedo();
	            }
	        })
	        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            }
	        })
	        .show();

	}
	
	private void changestoragedo()
	{
		
        // 3DSteroidPro directory
        File fl = new File(strgdir+"/3DSteroidPro");
        if (!fl.exists()) {
            fl.mkdirs();
        }
        // The base directory is always created, but the subfolders only when checkSD() returns
        // false.
        if(!checkSD())
        {
        	// Camera_org
            File fl1 = new File(strgdir+"/3DSteroidPro/Camera_org");
            if (!fl1.exists()) {
                fl1.mkdirs();
            }
	        // Camera_saved
        	File fl2 = new File(strgdir+"/3DSteroidPro/Camera_saved");
            if (!fl2.exists()) {
                fl2.mkdirs();
            }
            // Send_image
            File fl3 = new File(strgdir+"/3DSteroidPro/Send_image");
            if (!fl3.exists()) {
                fl3.mkdirs();
            }
		}
        else
        {
        	Toast.makeText(getApplicationContext(), getString(R.string.needsdcard),
					2000).show();
        }

	}
		
	private void autoalign()
	{
		// Multi-frame types are not aligned.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") ||Stype.equalsIgnoreCase("wiggle"))
		return;
		
		// This handler is created on the calling UI thread, so posted work runs there. Views may
		// only be touched from that thread.
		final Handler mHandler=new Handler();
		progressBar.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(), getString(R.string.mesauto),
				3000).show();
		
    	new Thread(new Runnable() {
            public void run() {
                  // Do something heavy
            	setautoadjmode(false);
            	int[] nOut=new int[10];           	
            	opencvtestfunc(ibl, ibr, nOut, ibwidth, ibheight,nalign01,nalign02);
            				
            	nDltx=nOut[0];
            	// The vertical offset from the result is stored with the opposite sign.
            	nDlty=-nOut[1];
                // The result arrives as an integer in tenths. Example: 15 becomes 1.5f.
                fRotate=(float)nOut[2]/10f;
                nnearfar=nOut[3];
                // UI thread
                mHandler.post(new Runnable() {
                    public void run() {
                    	// set result
                    	autoInvisible();
                    	// Stereo mode falls back to the sbs50 type and persists that choice.
                    	if(getstereomode())
                    	{
                    		setstereomode(false);
                    		Stype=stStid[1];
                    		savestereomode();
                    	}
                    	
                		// repaint
                    	repaintimage(20);
                		
                		// message adjustment
                		int nx=bl.getWidth();
                		// In sbs50 the shown bitmap is half width, so the width is doubled before
                		// the ratio is taken.
                		if(Stype.equalsIgnoreCase("sbs50"))
                			nx=nx*2;
                		// Per-mille deviation, shown as a percentage with one decimal. Example:
                		// nnearfar=25, nx=1000 gives 25, which prints as "2.5% (25/1000)".
                		int nsisa=nnearfar*1000/nx;
                		String mes=getString(R.string.deviation)+nsisa/10+"."+(nsisa%10)+"% ("+nnearfar+
                				"/"+nx+")";
                		Toast.makeText(
            					getApplicationContext(),
            					mes,
            					3000).show();
                		messageview.setText(mes);
                		progressBar.setVisibility(nViewHTC);
                		alignwrite(uril,urir);
                		                    }
                });
            }
          }).start();
    
	}
	
	
	private void makephant()
	{
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") ||Stype.equalsIgnoreCase("wiggle"))
		return;
		
		int[] pixelsl=new int[ibwidth*ibheight];
		opencvaffine(ibl,pixelsl, nOut, ibwidth, ibheight);
		// The affine output size comes from nOut[16] and nOut[17]. It has to fit into the
		// ibwidth*ibheight pixel buffer.
		bl = Bitmap.createBitmap(nOut[16], nOut[17], Bitmap.Config.RGB_565);
		bl.setPixels(pixelsl, 0,   nOut[16], 0, 0, nOut[16], nOut[17]);
		
		// Reusing pixelsl is fine because setPixels has already copied the left pixels into bl.
		opencvaffine(ibr,pixelsl, nOut2, ibwidth, ibheight);
		br = Bitmap.createBitmap(nOut2[16], nOut2[17], Bitmap.Config.RGB_565);
		br.setPixels(pixelsl, 0,   nOut2[16], 0, 0, nOut2[16], nOut2[17]);
		if(bl!=null && br!=null)
			makeintbuf();
	}
	
	private void dophant()
	{
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") ||Stype.equalsIgnoreCase("wiggle"))
			return;
			
		final Handler mHandler=new Handler();
		progressBar.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(), getString(R.string.mesphant),
				3000).show();
		
    	new Thread(new Runnable() {
            public void run() {
                  // Do something heavy
            	setautoadjmode(false);
            	opencvdetectrc(ibl, nOut, ibwidth, ibheight);
				// The right image is only searched when the left search found something
				// (nOut[0]>0).
				if(nOut[0]>0)
					opencvdetectrc(ibr, nOut2, ibwidth, ibheight);
				if(nOut[0]>0 && nOut2[0]>0)
				{
					nOut[8]=nOut2[8]=nOut[0];
					nOut[9]=nOut2[9]=nOut[1];
					nOut[10]=nOut2[10]=nOut[2];
					nOut[11]=nOut2[11]=nOut[1];
					nOut[12]=nOut2[12]=nOut[2];
					// Both arrays get the same values, so both images receive the same transform.
					// The height is scaled by the popup ratio nPopupy/nPopupx and corrected by the
					// image aspect. Example: span 420 on a square image with 210x297 gives
					// 420*297/210=594. The multiplications come before the division so the integer
					// result keeps its precision.
					nOut[13]=nOut2[13]=nOut[1]-(nOut[2]-nOut[0])*nPopupy*ibwidth/(nPopupx*ibheight);
					nOut[14]=nOut2[14]=nOut[0];
					nOut[15]=nOut2[15]=nOut[1]-(nOut[2]-nOut[0])*nPopupy*ibwidth/(nPopupx*ibheight);
					// bPhant is set only on success and is read back on the UI thread to decide
					// whether to show the error toast.
					bPhant=true;						
					int[] pixelsl=new int[ibwidth*ibheight];
					opencvaffine(ibl,pixelsl, nOut, ibwidth, ibheight);
					// Results go into bltmp/brtmp, not bl/br.
					bltmp = Bitmap.createBitmap(nOut[16], nOut[17], Bitmap.Config.RGB_565);
					bltmp.setPixels(pixelsl, 0,   nOut[16], 0, 0, nOut[16], nOut[17]);
					
					opencvaffine(ibr,pixelsl, nOut2, ibwidth, ibheight);
					brtmp = Bitmap.createBitmap(nOut2[16], nOut2[17], Bitmap.Config.RGB_565);
					brtmp.setPixels(pixelsl, 0,   nOut2[16], 0, 0, nOut2[16], nOut2[17]);
					// The transform already contains the alignment, so the manual offsets and
					// rotation are cleared.
					nDltx=0;
					nDlty=0;
					fRotate=0f;
					nnearfar=0;
				}
				
				// UI thread
                mHandler.post(new Runnable() {
                    public void run() {
                    	// set result
                    	autoInvisible();
                    	if(getstereomode())
                    	{
                    		setstereomode(false);
                    		Stype=stStid[1];
                    		savestereomode();
                    	}
                    	
                		// repaint
                    	repaintimage(20);
                		
                    	if(!bPhant)
                    	{
                    	Toast.makeText(getApplicationContext(), getString(R.string.mesphanterror),
           					 3000).show();
                    	}
                		progressBar.setVisibility(nViewHTC);
                		alignwrite(uril,urir);
                }
                });
            }
          }).start();
    
	}
	
	/**
	 * Returns the second comma field of line number which (0-based), or "" when the file has fewer
	 * lines. Each line read up to that point must contain a comma.
	 */
	private String getfileurl(File infile,int which) throws Exception
	{
		String str,stTmp[],out="";
		int i=0;
		
		
		BufferedReader br = new BufferedReader(new FileReader(infile));
		for (str = br.readLine(); str != null; str = br.readLine()) {
			stTmp=str.split(",");
			if(i==which)
			{
				out=new String(stTmp[1]);
				break;
			}	
			i++;
		}
		br.close();
		return out;
	}
	
	public void setgallerie(final File inf)
	{
		AlertDialog.Builder gallerieDialogBuilder = new AlertDialog.Builder(this);
		File infile=inf;
		CharSequence[] moderotate;

		try {
			String str,stTmp[];
				int i=0;
				
				
				BufferedReader br = new BufferedReader(new FileReader(infile));
				for (str = br.readLine(); str != null; str = br.readLine()) {
					i++;
				}
				br.close();
				// An empty list file shows no dialog.
				if(i==0)
					return;
				String[] entries;
				// With bModel an extra sample entry comes first, so click indexes are shifted by
				// one before the file lookup.
				if(bModel)
				entries=new String[i+1];
				else
				entries=new String[i];
				br = new BufferedReader(new FileReader(infile));
				i=0;
				if(bModel)
				{
					entries[i]=getString(R.string.samplepictures);
					i++;
				}
				for (str = br.readLine(); str != null; str = br.readLine()) {
					stTmp=str.split(",");
					entries[i]=new String(stTmp[0]);
					i++;
				}
				br.close();
				moderotate=entries;
		} catch (FileNotFoundException e) {
			System.out.println(e);	
			return;
		} catch (Exception e) {
			System.out.println(e);	
			return;
		}

		gallerieDialogBuilder.setTitle(R.string.webgalleriemes);
		gallerieDialogBuilder.setItems(moderotate, new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if(bModel)
				{
					// first entry is the built-in sample picture
					if(which==0)
					{
						File file = new File("/system/media/picture/sharp_pictures/sample.mpo");
						uril = Uri.fromFile(file);
						urir=null;
						imagelist();
						// nCurrent is moved back one before nextimage(1f) moves it on.
						nCurrent--;
						savegallerielist("");
						slidebutton();
    					nextimage(1f);	
						return;
					}
					else
					which--;
				}
				
				
				String out=null;
				try {
					out = getfileurl(infile, which);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				File inf = null;
				// The chosen list is saved before the download and reset to "" if the download or
				// parsing throws.
				savegallerielist(out);
				try {
					inf=readfromhttp(out,strgdir+ "/3DSteroidPro/3DSteroidProt.tmp");
					nCurrent=0;
                	imagelistfromurl(inf);
                	slidebutton();
                	getimagefromgallerie();
				} catch (Exception e) {
					savegallerielist("");
				}
			}
		});
		gallerieDialogBuilder.setCancelable(true);
		gallerieDialogBuilder.create().show();
	}
	
	
	
	public void getimagefromgallerie()
	{
		AlertDialog.Builder gallerieDialogBuilder = new AlertDialog.Builder(this);
		CharSequence[] moderotate;
		if(nCount>=2){
			// One list entry per left/right pair, named after the even-index file.
			String[] entries=new String[nCount/2];
			for (int i = 0; i < nCount / 2; i++) {
				entries[i]=new String(Getfilename(files[i*2]));
			}
			moderotate = entries;
			gallerieDialogBuilder.setTitle(R.string.selectimage);
			gallerieDialogBuilder.setItems(moderotate, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// files holds two entries per picture, so the chosen pair starts at which*2.
					// nCurrent is set one pair before it, and nextimage(1f) then runs from there.
					nCurrent=(which-1)*2;
					nextimage(1f);
				}
			});
			gallerieDialogBuilder.setCancelable(true);
			gallerieDialogBuilder.create().show();
		}
	}
	
	public void imagelistfromurl(File infile) throws Exception
	{
		nCount=0;
		String str,stTmp[];
		int i=0;
		BufferedReader br = new BufferedReader(new FileReader(infile));
		for (str = br.readLine(); str != null; str = br.readLine()) {
			i++;
		}
		br.close();
		if(i==0)
			return;
		
		// Sized for every line, but lines with fewer than 7 fields are skipped, so nCount can be
		// less than files.length.
		files=new String[i*2];
		br = new BufferedReader(new FileReader(infile));
		i=0;
		for (str = br.readLine(); str != null; str = br.readLine()) {
			stTmp=str.split(",");
			if(stTmp.length>6)
			{
			files[i++]=new String(stTmp[5]);
			files[i++]=new String(stTmp[6]);
			}
		}
		br.close();
		nCount=i;
		// A value below 1 starts at nCount.
		if(nCurrent<1)
			nCurrent=nCount;
	}
	
	private void adjustmodebutton(int nF)
	{
		if(nF==1)
		{
			mMainZoomControls.setVisibility(View.GONE);
			zoom100_btn.setVisibility(View.GONE);
			messageview.setVisibility(View.GONE);
			seekControle.setVisibility(View.VISIBLE);
			nMenu=1;
			seekControle.bringToFront();
		}
		else
		{
			mzoombutton();
			messagemode();
			nTrim=0;
			SetTrimMode();
			// This has to come after SetTrimMode, because with nTrim=0 that call makes
			// seekControle visible again.
			seekControle.setVisibility(View.GONE);
			nMenu=0;
		}
	}

	private void SetTrimMode()
	{
		if(nTrim==0)
		{
			trimControle.setVisibility(View.GONE);
			seekControle.setVisibility(View.VISIBLE);
		}
		else
		{
			trimControle.setVisibility(View.VISIBLE);
			seekControle.setVisibility(View.GONE);
		}
	}
	public void getPopup()
	{
		String sztmp=getmailto();
		if(sztmp!=null)
		{
		String[] words=sztmp.split(":");
		// An "x:y" value is stored only when both parts parse to positive numbers. A parse failure
		// forces nx to 0.
		if(words.length==2)
		{
			int nx=0,ny=0;
			try {
				nx=Integer.parseInt(words[0]);
				ny=Integer.parseInt(words[1]);
				} catch (NumberFormatException e) {
					nx=0;
				}
			if(nx>0 &&ny>0)
			{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor ed = preferences.edit();
			ed.putBoolean("popup", true);
			ed.putInt("popupx", nx);
			ed.putInt("popupy", ny);
			ed.commit();
			}
		}
		else if(sztmp.equalsIgnoreCase("jps") || sztmp.equalsIgnoreCase("jpg"))
		{
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor ed = preferences.edit();
			if(sztmp.equalsIgnoreCase("jps"))
				ed.putInt("jps", 1);
			else
				ed.putInt("jps", 0);
			ed.commit();
		}
		}
		
		// Settings are read back whether or not anything was written. Popup sizes load only when
		// popup is enabled, otherwise the current static values stay.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		bPopup=preferences.getBoolean("popup", false);
		if(bPopup==true)
		{
			nPopupx=preferences.getInt("popupx", 210);
			nPopupy=preferences.getInt("popupy", 297);
		}
		nJps=preferences.getInt("jps", 0);
	}
	
	public boolean getcameraidsw()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("cameraidsw",false);
	}
	
	public void setcameraidgadmei()
	{
				// This writes the stored id back, or 1 if none was stored. After that, getcameraid
				// no longer falls back to its own default of 0.
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				int nId=preferences.getInt("cameraid",1);
				Editor ed = preferences.edit();
				ed.putInt("cameraid", nId);
				ed.commit();
	}

	public int getcameraid()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("cameraid",0);
	}
	
	public void setcameraid(int cid)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Editor ed = preferences.edit();
		ed.putInt("cameraid", cid);
		ed.commit();	
	}	
}
