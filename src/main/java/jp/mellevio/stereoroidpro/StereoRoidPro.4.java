package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener
{
	/**
	 * Holds one of the stStid names. onClick calls equalsIgnoreCase on it, so it must be set
	 * before any button is handled.
	 */
	public static String Stype; // stereo type
	public static int ibwidth;
	private static View imageControls;
	public static int nDltx;
	public static int nDlty;
	private static SurfaceView3D mSurfaceView3D = null;
	public static int nSSCur = 0; // current 0-stop:1-next
	public static int nSSProg = 0; // if next, 0-wait 1-processed
	private static Bitmap bl = null, br = null, bltmp = null, brtmp = null;
	private static int nSwap = 0;
	public static Uri uril = null, urir = null;
	public static int nCount = 0; // bitmap file number
	public static int nSSMode = 0; // slideshow mode
	public static int nSSInterval = 0; // slideshow iterval
	public static int nMenuInterval = 0; // menu disapper interval
	public static int nThread = 0; // create thread
	private static int nAdjust = 0;
								   /*
									* 1-adjust
									*/
	private static float fRotate = 0;
	/**
	 * Holds the angle in degrees (0, 90, 180 or 270), not the index named in this comment.
	 */
	private static int nRotb = 0; // rotation angle 0-0,90-1,180-2,270-3
	private static boolean bRotCamera = false; // rotation camera true or false
	private static int nMenu = 0; // menu depth 0-v1,1-v2,2-h,3-setup,4-adjust
	private static int nSubMenu = 0;
	private static int nPinch = 0;
	private static int nZoom = 100; // stereoimage zoom
	private static boolean bPhant = false; // is it phant?
	public static int nTrim = 0;
	private static float fTTop = 0, fTLeft = 0, fTRight = 0, fTBottom = 0;
	private static View rotControle, stereoControle;
	private static TextView selstereo = null, selrot = null;
	private int nalign01, nalign02;
	private boolean bHTC = false;
	/**
	 * Index 0 is empty and never matched; the loops over this array start at 1. Positions must
	 * line up with the button and label arrays that share the index.
	 */
	private String[] stStid = { "", "sbs50", "sbs", "sbsc", "anamono", "anacol", "anadubois", "anabymono", "anabycol",
			"mrr", "sgl", "wiggle", "ab", "pano", "anim", "harf" };

	String str_items2[] =
	{ "Camera 1", "Camera 2" };
	String str_items3[] =
	{ "Camera 1", "Camera 2", "Camera 3" };
	String str_items4[] =
	{ "Camera 1", "Camera 2", "Camera 3", "Camera 4" };
	String str_items[];

	private int[] nRotid =
	{ R.id.rot_btn_00_id, R.id.rot_btn_01_id, R.id.rot_btn_02_id, R.id.rot_btn_03_id, R.id.rot_btn_04_id };
	/**
	 * Index 0 is never read as a string, since the rotation label index is always 1 or more.
	 */
	private int[] nRotstr =
	{ R.id.rot_btn_00_id, R.string.rot_0, R.string.rot_90, R.string.rot_180, R.string.rot_270 };

	public void onClick(View v)
	{

		// While a slideshow runs, any button but menu-hide only stops the show, and its own action
		// is dropped. When nThread is 1, every button but menu-hide does nothing.
		if (v.getId() != R.id.menu_hide_btn_id && nSSMode == 1)
		{ // stop S.S.
			ssoff();
			nSSCur = 1;
			nSSProg = 0;
			Toast.makeText(getApplicationContext(), getString(R.string.stopss), 1000).show();
		}
		else if (v.getId() != R.id.menu_hide_btn_id && nThread == 1)
		{
		}
		else
		{ // normal
			if (nAdjust == 0)
			{
				autoInvisible();
			}
			switch(v.getId()){
				case R.id.swap_btn_id:
	
					if (bl != null)
					{
						if (nSwap == 1)
							swapoff();
						else
							swapon();
					}
	
					break;
	
				case R.id.zoom_100_btn_id:
	
					// In pano mode at 100 the zoom goes to 190. Every other case sets 90.
					if (Stype.equalsIgnoreCase("pano") && nZoom == 100)
						nZoom = 190;
					else
						nZoom = 90;
	
					mainzoom(true);
					showzoom(false);
					nPinch = 0;
	
					break;
	
	
				case R.id.slideshow_back_btn_id:
	
					if (nCount > 0)
						nextimage(-1);
	
					break;
	
				case R.id.slideshow_forward_btn_id:
	
					if (nCount > 0)
						nextimage(1);
	
					break;
	
				case R.id.menu_btn_id:
	
					openOptionsMenu();
	
					break;
	
				case R.id.adj_auto_btn_id:
	
					nAdjust = 0;
					adjustmodebutton(nAdjust);
					// The auto-align step scales with image width; for example, ibwidth 2000 gives
					// 8.
					nalign01 = ibwidth / 250;
					nalign02 = 500;
					autoalign();
	
					break;
	
				case R.id.adjust_btn_id:
				case R.id.adj_end_btn_id:
	
					if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
							|| Stype.equalsIgnoreCase("wiggle"))
					{
						Toast.makeText(getApplicationContext(), getString(R.string.panomode), 1000).show();
					}
					else
					{
	
						// Toggles nAdjust between 0 and 1.
						nAdjust = (nAdjust + 1) % 2;
	
						if (nAdjust == 1)
						{
							imageControls.setVisibility(View.GONE);
							nMenu = 0;
							repaintimage(333);
							adjustimage(fRotate, 1);
							adjustmodebutton(nAdjust);
	
						}
						else
						{
							autoInvisible();
							adjustmodebutton(nAdjust);
							repaintimage(0);
	
						}
					}
	
					break;
	
				case R.id.trimmodeon:
				case R.id.trimmodecancel:
				case R.id.adj_trim_btn_id:
	
					if (nAdjust == 0)
					{
						nTrim = 0;
						SetTrimMode();
						autoInvisible();
						adjustmodebutton(nAdjust);
						repaintimage(0);
	
					}
					else
					{
	
						if (v.getId() == R.id.adj_trim_btn_id)
						{
							nTrim = 1;
						}
						else
							nTrim = 0;
	
						SetTrimMode();
	
						// Cancel zeroes all four edges. That makes left equal right, so the next
						// trim entry reseeds the default box.
						if (v.getId() == R.id.trimmodecancel)
						{
							fTRight = 0;
							fTBottom = 0;
							fTLeft = 0;
							fTTop = 0;
						}
						else if (fTLeft == fTRight || fTTop == fTBottom)
						{
							getdisplaysize(1);
							fTRight = .8f;
							fTBottom = .8f;
							fTLeft = .2f;
							fTTop = .2f;
						}
	
						// The view is redrawn only when the trim call reports true.
						if (mSurfaceView3D.trimImageBitmap(fTLeft, fTTop, fTRight, fTBottom, 1))
							showimage(30);
	
					}
	
					break;
	
				case R.id.trimmodeinput:
	
					if (nAdjust != 0 && nTrim != 0)
					{
						InputTrimArea();
					}
					else
					{
						nTrim = 0;
						SetTrimMode();
						autoInvisible();
						adjustmodebutton(nAdjust);
						repaintimage(0);
	
					}
	
					break;
	
				case R.id.camera_btn_id:
	
					if (checkSD())
					{
						Toast.makeText(getApplicationContext(), getString(R.string.sdnotexist), 1000).show();
						return;
					}
					else
					{
						setstereomode(false);
	
						// Before the camera opens, sbs50 is replaced by stStid[10] ("sgl"). The
						// stored stereomode flag is true only when that swap happened.
						if (Stype.equalsIgnoreCase("sbs50"))
						{
							setstereomode(true);
							Stype = stStid[10];
							savestereomode();
							repaintimage(9);
						}
	
						ssoff();
						bitmapfree(bl);
						bitmapfree(br);
						System.gc();
	
						// Build.VERSION.SDK is a string holding the API level. Above 8 means API 9
						// or later, where Camera.getNumberOfCameras is available.
						if (Integer.parseInt(Build.VERSION.SDK) > 8 && getcameraidsw())
						{ //Build.VERSION_CODES.Froyo
							int nCid = Camera.getNumberOfCameras();
	
							// The chooser appears only when more than one camera exists. With five
							// or more cameras, still only four entries are listed.
							if (nCid > 1)
							{
								if (nCid == 2)
									str_items = str_items2;
								else if (nCid == 3)
									str_items = str_items3;
								else
									str_items = str_items4;
	
								int def_index = getcameraid();
								new AlertDialog.Builder(this).setIcon(R.drawable.icon).setTitle(getString(R.string.selcamera))
										.setSingleChoiceItems(str_items, def_index, new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int which)
											{
												setcameraid(which);
											}
										}).setPositiveButton("OK", new DialogInterface.OnClickListener()
										{
											public void onClick(DialogInterface dialog, int whichButton)
											{
												Intent intcamera = new Intent(StereoRoidPro.this, CameraPreview.class);
												startActivityForResult(intcamera, 126);
											}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
										{
					
											public void onClick(DialogInterface dialog, int whichButton)
											{
											}
										}).show();
								// This break leaves the switch so the direct launch below does not
								// run. The dialog's OK button starts the camera with the same
								// request code, 126.
								break;
					
							}
						}
						Intent intcamera = new Intent(this, CameraPreview.class);
						startActivityForResult(intcamera, 126);
	
					}
	
					break;
	
				case R.id.menu_hide_btn_id:
	
					if (bHTC)
					{
						imageControls.setVisibility(View.GONE);
						imageControls.setVisibility(View.VISIBLE);
					}
	
					if (uril != null)
					{
						nSSInterval = getslideshowinterval();
	
						if (nSSMode == 1)
							ssoff();
						else
							sson();
	
						nSSCur = 1;
						nSSProg = 0;
					}
	
					break;
	
				case R.id.adj_zt_btn_id:
	
					if (nAdjust != 0)
					{
						nDltx = 0;
						nDlty = 0;
						fRotate = 0;
						bPhant = false;
						bitmapfree(bltmp);
						bitmapfree(brtmp);
						// Resetting clears the offsets, the rotation, the phant flag and the
						// temporary bitmaps, then deletes the saved alignment for this pair.
						aligndelete(uril, urir);
						repaintimage(333);
						adjustimage(fRotate, 1);
					}
	
					break;
	
	
	
				case R.id.rot_btn_id:
	
					nAdjust = 0;
					adjustmodebutton(nAdjust);
					nSubMenu = 2;
					imageControls.setVisibility(View.GONE);
					rotControle.setVisibility(View.VISIBLE);
	
					// Maps nRotb to an nRotstr index: 0→1, 90→2, 180→3, 270→4. nRotb must be one
					// of those four values, because index 0 holds a view id, not a string.
					int ii = nRotb / 90 + 1;
					String strot1 = getString(R.string.menu_rot) + " (" + getString(nRotstr[ii]) + ")";
					selrot.setText(strot1);
					break;
	
				case R.id.rot_btn_00_id:
	
					nSubMenu = 0;
					rotControle.setVisibility(View.GONE);
					autoInvisible();
	
					break;
	
				case R.id.rot_btn_01_id:
				case R.id.rot_btn_02_id:
				case R.id.rot_btn_03_id:
				case R.id.rot_btn_04_id:
	
					bRotCamera = false;
	
					for (int i = 1; i < 5; i++)
					{
	
						if (v.getId() == nRotid[i])
						{
							// Button index i (1..4) gives nRotb = (i - 1) * 90; for example, i = 3
							// gives 180. Setting i to 5 ends the loop after the first match.
							nRotb = (i - 1) * 90;
							String strot = getString(R.string.menu_rot) + " (" + getString(nRotstr[i]) + ")";
							selrot.setText(strot);
							setRotBtn();
							setrotation(nRotb, bRotCamera);
							repaintimage(9);
							i = 5;
						}
					}
	
					break;
	
				case R.id.mode_stereo_btn_id:
	
					nAdjust = 0;
					adjustmodebutton(nAdjust);
					nSubMenu = 1;
					imageControls.setVisibility(View.GONE);
					stereoControle.setVisibility(View.VISIBLE);
	
					for (int i = 1; i < 16; i++)
					{
	
						if (Stype.equalsIgnoreCase(stStid[i]))
						{
							selstereo.setText(getString(nStstr[i]));
						}
					}
					break;
	
	
				case R.id.stereo_btn_00_id:
	
					nSubMenu = 0;
					stereoControle.setVisibility(View.GONE);
					autoInvisible();
	
					break;
	
				case R.id.stereo_btn_01_id:
				case R.id.stereo_btn_02_id:
				case R.id.stereo_btn_03_id:
				case R.id.stereo_btn_04_id:
				case R.id.stereo_btn_05_id:
				case R.id.stereo_btn_06_id:
				case R.id.stereo_btn_07_id:
				case R.id.stereo_btn_08_id:
				case R.id.stereo_btn_09_id:
				case R.id.stereo_btn_10_id:
				case R.id.stereo_btn_12_id:
				case R.id.stereo_btn_11_id:
				case R.id.stereo_btn_14_id:
				case R.id.stereo_btn_13_id:
				case R.id.stereo_btn_15_id:
	
					for (int i = 1; i < 16; i++)
					{
	
						if (v.getId() == nStid[i])
						{
							sensoroff();
							int n50 = 0;
	
							// Index 1 is "sbs50". On bHTC the surface is hidden while switching
							// into or out of sbs50, and it is shown again only after the repaint.
							if (bHTC && (Stype.equalsIgnoreCase("sbs50") || i==1)){
								mSurfaceView3D.setVisibility(View.INVISIBLE);
								n50 = 1;
							}
	
							selstereo.setText(getString(nStstr[i]));
							Stype = stStid[i];
							savestereomode();
							repaintimage(9);
	
							// sensoroff runs for every mode change above. Only pano and anim turn
							// the sensor back on.
							if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim"))
							{
								sensoron();
							}
							if(n50 == 1 && bHTC){
								mSurfaceView3D.setVisibility(View.VISIBLE);
							}
							i = 16;
						}	
					}
					break;
	
				case R.id.adj_phant_btn_id:
					nAdjust = 0;
					adjustmodebutton(nAdjust);
					dophant();
	
					break;
	
				case R.id.adj_lt_btn_id:
	
					if (nAdjust != 0)
					{
						// Each press turns the image by 0.5 in either direction. The offset
						// buttons below move it by 2 per press, and adj_r decreases nDltx while
						// adj_l increases it.
						fRotate -= 0.5f;
	
						if (bl != null)
							adjustimage(fRotate, 0);
					}
	
					break;
	
				case R.id.adj_rt_btn_id:
	
					if (nAdjust != 0)
					{
						fRotate += 0.5f;
	
						if (bl != null)
							adjustimage(fRotate, 0);
					}
	
					break;
	
	
				case R.id.adj_r_btn_id:
	
					if (nAdjust != 0)
					{
						nDltx -= 2;
	
						if (mSurfaceView3D.moveImageBitmap(nDltx, nDlty, nSwap))
							showimage(30);
					}
	
					break;
	
				case R.id.adj_l_btn_id:
	
					if (nAdjust != 0)
					{
						nDltx += 2;
	
						if (mSurfaceView3D.moveImageBitmap(nDltx, nDlty, nSwap))
							showimage(30);
					}
	
					break;
	
	
				case R.id.adj_u_btn_id:
	
					if (nAdjust != 0)
					{
						nDlty += 2;
	
						if (mSurfaceView3D.moveImageBitmap(nDltx, nDlty, nSwap))
							showimage(30);
					}
	
					break;
	
				case R.id.adj_d_btn_id:
					if (nAdjust != 0)
					{
						nDlty -= 2;
	
						if (mSurfaceView3D.moveImageBitmap(nDltx, nDlty, nSwap))
							showimage(30);
					}
	
					break;
			}
		}

	}
	@Override
	public void openOptionsMenu()
	{
		Configuration config = getResources().getConfiguration();

		// On screens whose size bits are above LARGE, the configuration is made to report LARGE
		// only for the length of the super call. The original layout is put back right after, so
		// the rest of the activity still sees the real size.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE)
		{
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		}
		else
		{
			super.openOptionsMenu();
		}

	}

	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}


	// Get Removable Storage Paths
	public static String[] getRemovableStoragePaths(Context context)
	{
		// Collects the path of every volume the StorageManager reports, through its getVolumeList
		// method found by reflection. If a caught exception occurs, the paths gathered so far are
		// still returned, so the result may be empty but is never null.
		List<String> pathList = new ArrayList<String>();
		try
		{
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			Method getVolumeList = sm.getClass().getDeclaredMethod("getVolumeList");
			Object[] volList = (Object[]) getVolumeList.invoke(sm);
			for (Object obj : volList)
			{
				Method getPath = obj.getClass().getDeclaredMethod("getPath");
				String path = (String) getPath.invoke(obj);
				pathList.add(path);
			}

		}
		catch(ClassCastException e){
			e.printStackTrace();
		}
		catch(NoSuchMethodException e)
		{
			e.printStackTrace();
		}
		catch (InvocationTargetException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}

		String[] result = new String[pathList.size()];
		result = pathList.toArray(result);

		return result;
	}

	public int getcurrent()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("current", 0);

	}
	public int getnWGInt()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("nWGInt", 100);

	}
	public void setnWGInt(int nW)
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("nWGInt", nW);
		ed.commit();

	}
	public int getnWGx()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("nWGx", 0);

	}
	public void setnWGx(int nW)
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("nWGx", nW);
		ed.commit();

	}
	public void setstereomode(boolean bauto)
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("stereomode", bauto);
		ed.commit();

	}
	public Boolean getstereomode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("stereomode", false);

	}

	public void setautoadjmode(boolean bauto)
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("auto_adjust", bauto);
		ed.commit();

	}
	public Boolean getautoadjmode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("auto_adjust", false);

	}
	public Boolean gethighreso()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("doublereso", false);

	}
	public Boolean geteditmode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("editmode", false);

	}

	public void setcurrent(int nC)
	{
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("current", nC);
		ed.commit();

	}

	public void setrotation(int nR, boolean bRC)
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putInt("rotation", nR);
		ed.putBoolean("rotationcamera", bRC);
		ed.commit();

	}
	public int getrotation()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getInt("rotation", 0);

	}
	public boolean getrotationcamera()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("rotationcamera", false);

	}

	public int getjpegquality()
	{
		String stjpeg;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference is stored as a string. A non-numeric value falls back to 85, and the
		// result is clamped to the range 30..100.
		stjpeg = preferences.getString("jpeg_quality", "85");
		int nJpegquality = 85;
		try
		{
			nJpegquality = Integer.parseInt(stjpeg);
		}
		catch (NumberFormatException e)
		{
		}

		if (nJpegquality < 30)
			nJpegquality = 30;

		if (nJpegquality > 100)
			nJpegquality = 100;

		return nJpegquality;

	}
	public int getslideshowinterval()
	{
		String stssint;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		stssint = preferences.getString("ssint", "3");
		int nSlideshowinterval = 3;

		try
		{
			nSlideshowinterval = Integer.parseInt(stssint);
		}
		catch (NumberFormatException e)
		{
		}

		// A negative interval becomes 3, not 0, and anything over 60 becomes 60. Zero passes
		// through unchanged.
		if (nSlideshowinterval < 0)
			nSlideshowinterval = 3;

		if (nSlideshowinterval > 60)
			nSlideshowinterval = 60;

		return nSlideshowinterval;

	}
	public int getmenuinterval()
	{
		String stmenuint;

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		stmenuint = preferences.getString("menuint", "5");
		try
		{
			// Besides returning the interval, this also updates the static nMenuInterval.
			nMenuInterval = Integer.parseInt(stmenuint);
		}
		catch (NumberFormatException e)
		{
			nMenuInterval = 5;
		}

		if (nMenuInterval < 0)
			nMenuInterval = 5;

		if (nMenuInterval > 60)
			nMenuInterval = 60;

		return nMenuInterval;

	}
	public Boolean getgridmode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("camera_grid", false);

	}
	public Boolean getorientation()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		return preferences.getBoolean("orientation", false);

	}
	public Boolean getpagingmode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The value read is written straight back, so the default true is stored the first time
		// this runs.
		Boolean bMes = preferences.getBoolean("paging", true);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("paging", bMes);
		ed.commit();

		return bMes;

	}
	public Boolean getmzoommode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// As with paging, the default true is stored on first read.
		Boolean bMes = preferences.getBoolean("mzoom", true);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("mzoom", bMes);
		ed.commit();

		return bMes;

	}
	
}
