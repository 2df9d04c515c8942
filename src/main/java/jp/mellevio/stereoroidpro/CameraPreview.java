/*
 * Runs a full-screen camera capture screen that puts a Preview surface, an OverLayView and an
 * inflated control layout on top of one another, and passes button, key, sensor and timer events
 * to the Preview. onCreate reads the saved rotation setting to choose between an orientation
 * listener that feeds Preview.setRot and a fixed landscape screen. Tilt readings from the
 * orientation sensor are kept in public fields and redrawn on the overlay for each event. Most
 * settings are kept in the default SharedPreferences through small getter and setter pairs, some
 * of which are keyed by the current camera id. Public fields such as nFlash, resC, resU, resX and
 * resY are read here to decide which controls to show and what the resolution dialog lists.
 */
package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.ZoomControls;

import java.io.InputStream;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraPreview extends Activity  implements  View.OnClickListener, SensorEventListener  {	
	private Preview mPreview;
	private View cameraControls;
	private OrientationEventListener mOrientationListener;
	private ImageButton shutterBtn;
	private ImageButton tshutterBtn;
	private ImageButton flashBtn;
	private ImageButton messagelBtn;
	private ImageButton messagerBtn;
	private ImageButton afBtn;	
	private ImageButton sizeBtn=null;
	private ZoomControls mZoomControls;
	/**
	 * Cached copy of the "camera_af" preference, which is toggled by the AF button; the shutter
	 * paths read the preference itself, not this field.
	 */
	public  boolean bafmode = false;
	private Timer timer =null;
	/**
	 * True from a shutter press until the 8-second timer fires or timeroff runs, so a second press
	 * while it is true does not start another timer.
	 */
	public  Boolean bStart = false;
    public  Boolean bFace = false;
	public int nFace = 0;

	/**
	 * Number of entries in resX and resY that the resolution dialog lists.
	 */
	public int resC = 0;
	/**
	 * 1-based index of the selected resolution; the dialog checks item resU-1, so a value of 0
	 * shows nothing checked.
	 */
	public int resU = 0;
	public int[] resX;
	public int[] resY;
	/**
	 * Flash capability flags; 0 hides the flash button, and the value-2 bit must be set for auto
	 * mode (2) to be offered.
	 */
	public int nFlash = 0;
	public int nFlashMode = 0;
	/**
	 * True when the orientation listener drives preview rotation; false locks the activity to
	 * landscape.
	 */
	public boolean bSDK = false;
	public boolean bUseRot = false;
	private int nZoom = 1;
	private int nZoommax =20;
	private static final int IMAGE_SIZE_MAX_X = 900;
	private static final int IMAGE_SIZE_MAX_Y = 500;
	/**
	 * Static, so it is shared by all instances and is replaced on each onCreate.
	 */
	private static SensorManager mSensorManager;
	private OverLayView overlay;
	private boolean mRegisteredSensor = false;
	/**
	 * Pitch from the orientation sensor folded into -90..90; fPortrot is the raw roll.
	 */
	public float fLandrot = 0.0f;
	public float fPortrot = 0.0f;
	/**
	 * Rotation (0, 90, 180 or 270) chosen from whichever tilt axis is larger; nAngle holds that
	 * axis's absolute tilt in degrees.
	 */
	public int nRot = 0;
	public int nAngle = -1;
	public int fcx = 0;
	public int fcy = 0;
	public boolean bfc = false;
	/**
	 * Dialog selection held until OK is pressed, so that cancelling leaves resU as it was.
	 */
	private int resUtmp = 0;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A "camerarot2" value of 2 or 3 enables listener rotation, and 3 also sets bUseRot; the
        // default "1" or any other number keeps the screen in landscape.
        int nRType = getcamerarot();
    	bSDK=true;
    	if(nRType ==2)bUseRot = false;
    	else if(nRType ==3)bUseRot = true;
    	else bSDK = false;
       	// Devices below API 14 always fall back to a fixed landscape screen, whatever the setting
       	// says.
       	if(android.os.Build.VERSION.SDK_INT <14){
    		bSDK = false;
    	}
       	if(!bSDK)setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        mPreview = new Preview(this);
        // Added in order so that the preview is at the bottom, the overlay is above it and the
        // control frame is on top.
        setContentView(mPreview);
        overlay = new OverLayView(this);
        addContentView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        View view = getLayoutInflater().inflate(R.layout.cameraframe, null);
		addContentView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        bafmode = getcameraafmode();
        nFlashMode = getcameraflashmode();
        makeButton();
        mSensorManager =(SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if(bSDK) {
			mOrientationListener = new OrientationEventListener(this) {
				@Override
				public void onOrientationChanged(int orientation) {
					if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
						return;
					}
					CameraInfo info = new CameraInfo();
					Camera.getCameraInfo(getcameraid(), info);
					// snap device orientation to the nearest multiple of 90 degrees
					orientation = (orientation + 45) / 90 * 90;
					int rotation = 0;
					if (info.facing == CameraInfo.CAMERA_FACING_FRONT) {
						// A front camera is mirrored, so the device angle is subtracted; with a
						// sensor orientation of 270 and a device angle of 90 this gives 180, while
						// a back camera with sensor 90 at device 90 gives 180 by adding.
						rotation = (info.orientation - orientation + 360) % 360;
					} else {
						rotation = (info.orientation + orientation) % 360;
					}
					mPreview.setRot(rotation);
				}
			};
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // mOrientationListener exists only when bSDK is true, so each enable and disable call is
        // guarded by the same flag.
        if(bSDK) mOrientationListener.enable();
	    // Sensor updates run only when the "level" preference is on, and that preference defaults
	    // to true.
	    if(getlevelmode()) {
	    	List<Sensor> sensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
	    	if (sensors.size() > 0) {
		   		Sensor sensor = sensors.get(0);
		   		// The registration result is stored so that onPause unregisters only when this
		   		// call succeeded.
		   		mRegisteredSensor = mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);
	    	}
	    }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timeroff();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(bSDK) mOrientationListener.disable();
	    if (mRegisteredSensor) {
		   	mSensorManager.unregisterListener(this);
			mRegisteredSensor = false;
	    }
    }
    @Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    @Override
	public void onSensorChanged(SensorEvent event) {
		if(event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// values[1] is pitch; readings past ±90 are folded back, so 120 becomes 60 and -150
			// becomes -30.
			fLandrot = event.values[1];
			if (fLandrot > 90.0f)fLandrot = 180.0f - fLandrot;
			if (fLandrot < -90.0f)fLandrot = -180.0f - fLandrot;
			fPortrot = event.values[2];
			// Called with null on each sensor event so that the overlay redraws with the new tilt
			// values.
			overlay.drawnewimage(null);
			// The axis with the larger tilt sets the rotation; for example, pitch 10 and roll -40
			// give nRot 180 and nAngle 40.
			if (Math.abs(fLandrot) < Math.abs(fPortrot)) {
				if (event.values[2] > 0.0f) {
					nRot = 0;
				}
				else {
					nRot = 180;
				}
				nAngle = (int) Math.abs(event.values[2]);
			}
			else {
				if (event.values[1] > 0.0f) {
					nRot = 270;
				}
				else {
					nRot = 90;
				}
				nAngle = (int) Math.abs(fLandrot);
			}
			// When bFace is set, nFace 180 swaps 0 and 180, and nFace 0 swaps 90 and 270.
			if (bFace) {
				if (nFace == 180) {
					if (nRot == 0) nRot = 180;
					else if (nRot == 180) nRot = 0;
				}
				if (nFace == 0) {
					if (nRot == 90) nRot = 270;
					else if (nRot == 270) nRot = 90;
				}
			}
		}
	}

    private void makeButton(){
    	mZoomControls = (ZoomControls)findViewById(R.id.zoom_id);
		mZoomControls.setOnZoomInClickListener(new View.OnClickListener(){
		    public void onClick(View v) {
       			mPreview.onZoomChange(true);
		    }});
		mZoomControls.setOnZoomOutClickListener(new View.OnClickListener(){
		    public void onClick(View v) {
       			mPreview.onZoomChange(false);
		    }});
       	// Zoom controls stay hidden until setZoominfo shows them.
       	mZoomControls.setVisibility(View.GONE);
    	cameraControls = findViewById(R.id.mainlayout);
        shutterBtn = (ImageButton) findViewById(R.id.shutter_btn_id);
        shutterBtn.setOnClickListener(this);
        messagelBtn = (ImageButton) findViewById(R.id.camera_l_id);
        messagerBtn = (ImageButton) findViewById(R.id.camera_r_id);
        // The right-camera message stays hidden until messageright swaps it with the left one.
        messagerBtn.setVisibility(View.GONE);
        afBtn = (ImageButton) findViewById(R.id.af_btn_id);
        afBtn.setOnClickListener(this);
        if(bafmode) afBtn.setImageResource(R.drawable.af_on);
        else  afBtn.setImageResource(R.drawable.af_off);
        // Without an autofocus feature the saved AF preference is forced off and the AF button is
        // hidden, so the shutter paths never start the timer.
        if(!hasFeatureAutoFocus(getApplicationContext())) {
        	bafmode = false;
        	setcameraafmode(bafmode);
        	afBtn.setVisibility(View.GONE);
        }
        flashBtn = (ImageButton) findViewById(R.id.flash_btn_id);
        flashBtn.setOnClickListener(this);
        if(nFlashMode ==0) flashBtn.setImageResource(R.drawable.flash_off);
        else if(nFlashMode ==1) flashBtn.setImageResource(R.drawable.flash_on);
        else if(nFlashMode ==2) flashBtn.setImageResource(R.drawable.flash_auto);
        sizeBtn = (ImageButton) findViewById(R.id.size_id);
        sizeBtn.setOnClickListener(this);
        // The size button stays hidden until SizebuttonVisible is called.
        sizeBtn.setVisibility(View.GONE);
        // Puts the control layout above the overlay that was added before it.
        cameraControls.bringToFront();
    }
    public void onClick(View v) {
       	switch(v.getId()) {
        case R.id.shutter_btn_id:
        	// In AF mode the first press starts the 8-second timer, and later presses before it
        	// fires go straight to onshutter.
        	if(getcameraafmode()){
        		if(!bStart) timeron();
        	}
        	bStart = true;
       		mPreview.onshutter();
             break;
        case R.id.af_btn_id:
        	if(bafmode){
        		bafmode = false;
        		afBtn.setImageResource(R.drawable.af_off);
        	}else{
        		bafmode = true;
        		afBtn.setImageResource(R.drawable.af_on);
        	}
	        setcameraafmode(bafmode);
      		break;
        case R.id.flash_btn_id:
        	// Cycles 0 (off), 1 (on), 2 (auto) and back to 0, skipping auto when nFlash lacks the
        	// value-2 bit; for example, with nFlash 1 the mode goes from 1 to 0.
        	nFlashMode ++;
        	if(nFlashMode>2) nFlashMode =0;
        	if(nFlashMode==2 && (nFlash &2)==0) nFlashMode =0;
        	if(nFlashMode ==0) flashBtn.setImageResource(R.drawable.flash_off);
            else if(nFlashMode ==1) flashBtn.setImageResource(R.drawable.flash_on);
            else if(nFlashMode ==2) flashBtn.setImageResource(R.drawable.flash_auto);
            setcameraflashmode(nFlashMode);
           	mPreview.onflash(nFlashMode);
    		break;
        case R.id.size_id:
        	setresolution();
      		break;
       }
   	}
    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
    	boolean bret;
		// Only key-down events of the camera and volume keys are consumed as shutter presses;
		// every other event, including the key-up events of these keys, goes to the default
		// handling.
		if ((ev.getAction()) == KeyEvent.ACTION_DOWN) {
			int nKey = ev.getKeyCode();
			if(((nKey == KeyEvent.KEYCODE_CAMERA)||(nKey == KeyEvent.KEYCODE_VOLUME_UP)||(nKey == KeyEvent.KEYCODE_VOLUME_DOWN))){
		   		if(getcameraafmode()){
	        		if(!bStart) timeron();
	        	}
	        	bStart = true;
	       		mPreview.onshutter();
		  		bret = true;
			} else {
	            bret = super.dispatchKeyEvent(ev);
	      	}
		} else {
		    bret = super.dispatchKeyEvent(ev);
		}
		return bret;
    }

	public void timeron() {
		// A daemon timer whose task runs on a background thread; the Handler, created on the
		// calling thread, moves the work back to that thread.
		timer = new Timer(true);
		final Handler handler = new Handler();
			
		timer.schedule(new TimerTask() {
			  @Override
			  public void run() {
				  handler.post(new Runnable() {
					  public void run() {
						  // If bStart is still set 8000 ms after the press, onshutterimid is
						  // called and the timer is cancelled, so the 8000 ms repeat rarely fires.
						  if(bStart){
							  mPreview.onshutterimid();
							  bStart = false;
							  timeroff();
						  }
					  }
				  });
		    }
		},8000,8000);		
	}
	public static boolean hasFeatureAutoFocus(Context context) {
    		PackageManager packageManager = context.getApplicationContext().getPackageManager();
		return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);    	
	}
	/**
	 * Clears bStart before cancelling, so a tick that was already posted does nothing.
	 */
	public void timeroff() {
		bStart = false;
		if(timer !=null) timer.cancel();
	}
	public void setZoominfo(String stzoom) {
 		// Zoom controls are shown only when Preview reports zoom information and the "camera_zoom"
 		// preference is on; onZoomChange(false) is then called once.
 		if ((stzoom !=null)&&getcamerazoommode()){
            mZoomControls.setVisibility(View.VISIBLE);
           	mPreview.onZoomChange(false);
 		}else mZoomControls.setVisibility(View.GONE);
	}
	public void setFlashinfo() {
		if(nFlash == 0) {
			flashBtn.setVisibility(View.GONE);
		} else {
			flashBtn.setVisibility(View.VISIBLE);
			// Reapplies the saved flash mode once Preview has set nFlash, unless that mode is off.
			if(nFlashMode > 0) mPreview.onflash(nFlashMode);
		}
	}
	public void messageright() {
		messagelBtn.setVisibility(View.GONE);
		messagerBtn.setVisibility(View.VISIBLE);
	}
    public ContentResolver getcr() {
        ContentResolver cont_reslv = getContentResolver();
    	return cont_reslv;    	
    }
	public void saveuri(String tagname,String stnri){
   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(tagname, stnri);
        ed.commit(); 
    }
	public void savegallerielist(String st){
   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString("list_gallerie", st);
        ed.commit();  
    }
    public String getstoragepath(){
    	String stStoragepath = PreferenceManager.getDefaultSharedPreferences(this).getString("storagepath", "");
    	return stStoragepath;    	
    }
    public int getjpegquality(){
    	// Falls back to 85 when the stored text is not a number, then clamps to 30..95, so "20"
    	// gives 30 and "100" gives 95.
    	String stjpeg = PreferenceManager.getDefaultSharedPreferences(this).getString("jpeg_quality","85");
    	int nJpegquality = 85;
    	try
    	{
		nJpegquality = Integer.parseInt(stjpeg);
    	}catch(NumberFormatException e) {
    	}
    	if(nJpegquality<30)nJpegquality = 30;
    	if(nJpegquality>95)nJpegquality = 95;
    	return nJpegquality;    	
    }
    public void errormessage(){
    	Toast.makeText(getApplicationContext(), getString(R.string.startpreviewfailed), 1000).show();
    }
    public String UritoFilename(Uri uri) {
        String stFile=null;
        Cursor c = managedQuery(uri, null, null, null, null);
        if(c.getCount() !=0) {
        	c.moveToFirst();
        	// Returns column index 1 of the first row, or null when the query returns no rows.
        	stFile = c.getString(1);
        	stopManagingCursor(c);
        	c.close();
        }
        return stFile;
    }
    public void setautoadjmode(boolean bauto) {
   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("auto_adjust", bauto);
        ed.commit();        
    }
	private void setcameraafmode(boolean baf) {
   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("camera_af", baf);
        ed.commit();        
    }
	private void setcameraflashmode(int nF) {
   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt("camera_flash", nF);
        ed.commit();        
    }
	public Boolean getHTC(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bHTC",false);
	}
	public Boolean getLG(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("bLG",false);
	}
	public Boolean getcameraafmode(){
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("camera_af",false);
	}
	public int getcamerarot(){
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(this).getString("camerarot2", "1"));
	}
	public int getcameraflashmode(){
    		return PreferenceManager.getDefaultSharedPreferences(this).getInt("camera_flash", 0);        
    }
	public Boolean getcameragridmode(){
    		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("camera_grid", false);
    }
	/**
	 * Writes the value it read back to storage, so the default of true is saved after the first
	 * call; getautomode does the same for "auto".
	 */
	public Boolean getlevelmode(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean bMes = preferences.getBoolean("level", true);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("level", bMes);
        ed.commit(); 
        return bMes;
    }
	public Boolean getautomode(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Boolean bMes = preferences.getBoolean("auto", true);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean("auto", bMes);
        ed.commit(); 
        return bMes;
    }
	public int getcameraid(){
    		return PreferenceManager.getDefaultSharedPreferences(this).getInt("cameraid", 0);        
    }
	/**
	 * Always stores camera id 0, whatever camera is in use.
	 */
	public void setcameraid(){
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor ed = preferences.edit();
	    ed.putInt("cameraid", 0);
	    ed.commit();
    }
	public Boolean getcamerazoommode(){
    		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("camera_zoom", false);
    }
	public int getresolution(){
		int nRet;
		int cid=getcameraid();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Each camera id has its own key: ids 1 and 2 have their own keys, all ids above 2 share
		// "camera_resolution3", and 0 or negative ids use "camera_resolution".
		if(cid ==1) nRet= preferences.getInt("camera_resolution1",0);
		else if(cid ==2) nRet= preferences.getInt("camera_resolution2",0);
		else if(cid >2) nRet= preferences.getInt("camera_resolution3",0);
		else nRet= preferences.getInt("camera_resolution",0);
		return nRet;
	}
	public void setresolution(int resno){
		int cid=getcameraid();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		if(cid ==1){
			ed.putInt("camera_resolution1", resno);
		}else if(cid ==2){
			ed.putInt("camera_resolution2", resno);
		}else if(cid >2){
			ed.putInt("camera_resolution3", resno);
		}else{
			ed.putInt("camera_resolution", resno);
		}
		ed.commit();
	}
	public void setcamerainfo(String stKey,String stValue){
   	   	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(stKey, stValue);
        ed.commit();
    }
	public void SizebuttonVisible() {
		if(sizeBtn !=null) sizeBtn.setVisibility(View.VISIBLE);
	}
	public void setresolution() {
		AlertDialog.Builder resDialogBuilder
	    = new AlertDialog.Builder(this);
		CharSequence[] moderotate;
		CharSequence[] entries = new String[resC];
	 	// resUtmp starts as the current choice, so pressing OK without picking an item keeps the
	 	// current resolution.
	 	resUtmp  = resU;
		for(int i=0;i<resC;i++){
			entries[i] = "W="+resX[i]+" , H="+resY[i];
		}
		moderotate = entries;
		resDialogBuilder.setTitle(R.string.pic_size);
		resDialogBuilder.setSingleChoiceItems(moderotate, resU-1,new DialogInterface.OnClickListener(){
			    public void onClick(DialogInterface dialog, int which) {
			    	// The dialog index is 0-based, so 1 is added to keep resU 1-based.
			    	resUtmp   = which+1;
			    }
		});
		resDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
		    public void onClick(DialogInterface dialog, int which) {
		    	resU  = resUtmp;
		    	setresolution(resU);
		    	// Saves the choice under the current camera's key before asking Preview to apply
		    	// it.
		    	mPreview.setnewresolution();
		    }
		});
		resDialogBuilder.setCancelable(true);
		AlertDialog resDialog = resDialogBuilder.create();
		resDialog.show();
	}
	public Bitmap uri2bitmap(Uri uri,int w ,int h){
		InputStream in = null;
		Bitmap bitmap = null;
		int maxW = IMAGE_SIZE_MAX_X;// 900
		int maxH = IMAGE_SIZE_MAX_Y;// 500
		// The 900x500 limit is lowered to twice the requested size only when both sides are above
		// 200; for example, w=400 and h=300 give 800x500.
		if(w>200 &&h>200){
			maxW = Math.min(w*2, maxW);
			maxH = Math.min(h*2, maxH);
		}

		ContentResolver cont_reslv = getContentResolver();
		try{
			BitmapFactory.Options options = new BitmapFactory.Options();
	   		// The first pass reads only the image dimensions, and the stream is then reopened for
	   		// the real decode.
	   		options.inJustDecodeBounds = true;
	   		in = cont_reslv.openInputStream(uri);
	   		BitmapFactory.decodeStream(in, null, options);
	   		in.close();
	   		// Example: a 3264x2448 image with an 800x500 limit gives scaleW 3264/800+1 = 5 and
	   		// scaleH 2448/500+1 = 5, so scale is 5.
	   		int scaleW = options.outWidth / maxW + 1;
	   		int scaleH = options.outHeight / maxH + 1;
	   		int scale = Math.max(scaleW, scaleH);
	   		// round the sample size up to a power of two
	   		if(scale == 3) scale=4;
	   		if(scale > 4 && scale <8) scale=8;
	   		if(scale > 8 && scale <16) scale=16;
	   		if(scale > 16 && scale <32) scale=32;
	   		options = new BitmapFactory.Options();
	   		options.inJustDecodeBounds = false;
	   		options.inSampleSize = scale;
	   		in = cont_reslv.openInputStream(uri);
	   		bitmap = BitmapFactory.decodeStream(in, null, options);
	        in.close();
	   	 }catch(Exception e){
			if (in != null) {try{in.close();} catch(Exception ignored){} }
			return null;
		}
		return bitmap;
	}
    public void drawnewimagemain(Bitmap bmpimage)
    {
    	overlay.drawnewimage(bmpimage);
    }
    public void cameraclose(int nRes)
    {
    	// A result code of 1 stores "resok" = "1" before the activity finishes; any other code
    	// finishes without saving anything.
    	if(nRes == 1)saveuri("resok", "1");
        finish();
    }
}
