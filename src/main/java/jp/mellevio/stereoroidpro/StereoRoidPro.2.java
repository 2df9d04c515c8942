package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;
import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

public class StereoRoidPro extends Activity implements View.OnClickListener, SensorEventListener {

	private static Button[] rotBtn;
	private static Button[] stereoBtn;
	private static Button adjustBtn;
	private static Button trimmodeBtn;
	private static Button trimmodeCanBtn;
	private static Button trimmodeinBtn;
	private static Button adjusttrmBtn;
	private static Button adjustztBtn;
	private static Button adjustltBtn;
	private static Button adjustrtBtn;
	private static Button adjustuBtn;
	private static Button adjustdBtn;
	private static Button adjustrBtn;
	private static Button adjustlBtn;
	private static Button adjustautoBtn;
	private static Button adjustendBtn;
	private static Button adjustphantBtn;
	private static Button RotBtn;
	private static Button mode_stereoBtn;
	private static Button mode_menuBtn;
	private static Button mode_cameraBtn;
	private static Button menu_hideBtn;
	private static Button swapBtn;
	private static ZoomControls mMainZoomControls;
	private static ImageButton slideshow_forward_btn;
	private static ImageButton slideshow_back_btn;
	private static ImageButton zoom100_btn;

	public static String Stype;
	private static SurfaceView3D mSurfaceView3D = null;
	private static Bitmap bl = null;
	private static int nSwap = 0;
	private int nalign01, nalign02;
	private static TimerTask mTask;
	private static Timer mTimer;
	private boolean mRegisteredSensor = false;


	private static View progressBar;
	private static ProgressBar progressBarin;
	private static View imageControls;
	private static View trimControle;
	private static View seekControle;
	private static View stereoControle;
	private static View rotControle;

	public static Uri uril = null;
	public static int nCount = 0;
	public static String strgdir = null;
	public static int nSSMode = 0;
	public static int nSSInterval = 0;
	public static int nSSCur = 0;
	public static int nSSProg = 0;
	public static int nThread2 = 0;

	private static Handler mHandler = null;

	public static boolean bPopup = false;
	private static TextView messageview = null;

	public static int ibwidth;
	private static int nAdjust = 0;
	private static int nRotb = 0;
	private static int nMenu = 0;
	private static int nSubMenu = 0;
	private static int nPinch = 0;
	private static String mestext = "";
	private static int nZoom = 100;
	private static int nZoomMenu = 0;
	public static int nTrim = 0;
	private static boolean bGadmei = false;
	private static int nViewHTC = 8;
	private boolean bPanodraw = true;
	private int nPagecnt = 0;
	private boolean bHTC = false;
	private boolean bLG = false;
	private boolean bSharp = false;
	private boolean bNavbar;
	private int nFrame = 2;
	private static TextView selstereo = null;
	private static TextView selrot = null;
	/**
	 * This has 16 entries, the same count as stereoBtn. Entry 0 is empty.
	 */
	private String[] stStid = {"", "sbs50", "sbs", "sbsc", "anamono", "anacol", "anadubois", "anabymono", "anabycol",
			"mrr", "sgl", "wiggle", "ab", "pano", "anim", "harf"};
	private int[] nRotid = {R.id.rot_btn_00_id, R.id.rot_btn_01_id, R.id.rot_btn_02_id, R.id.rot_btn_03_id,
			R.id.rot_btn_04_id};

	private void setRotBtn() {
		// Any angle other than 90, 180 or 270 shows the 0-degree icon.
		if (nRotb == 90) {
			RotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rot_90, 0, 0);
		} else if (nRotb == 180) {
			RotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rot_180, 0, 0);
		} else if (nRotb == 270) {
			RotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rot_270, 0, 0);
		} else {
			RotBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.rot_0, 0, 0);
		}
	}

	private void makeButton() {
		messageview = (TextView)findViewById(R.id.message2);

		trimControle = findViewById(R.id.trimmode);
		// Each panel is raised and then hidden. imageControls is raised last, so it ends up above
		// them.
		trimControle.bringToFront();
		trimControle.setVisibility(View.GONE);
		trimmodeBtn = (Button)findViewById(R.id.trimmodeon);
		trimmodeBtn.setOnClickListener(this);
		trimmodeCanBtn = (Button)findViewById(R.id.trimmodecancel);
		trimmodeCanBtn.setOnClickListener(this);
		trimmodeinBtn = (Button)findViewById(R.id.trimmodeinput);
		trimmodeinBtn.setOnClickListener(this);

		stereoControle = findViewById(R.id.stereolayout);
		stereoControle.bringToFront();
		stereoControle.setVisibility(View.GONE);
		selstereo = (TextView)findViewById(R.id.sel_stereo);
		stereoBtn = new Button[16];
		for (int i = 0; i < 16; i++) {
			stereoBtn[i] = (Button)findViewById(nStid[i]);
			stereoBtn[i].setOnClickListener(this);
		}

		if (bHTC) {
			((Button)findViewById(R.id.adj_dummy01_btn_id)).setVisibility(View.GONE);
			((Button)findViewById(R.id.adj_dummy02_btn_id)).setVisibility(View.GONE);
			((Button)findViewById(R.id.adj_dummy03_btn_id)).setVisibility(View.GONE);
			((Button)findViewById(R.id.adj_dummy04_btn_id)).setVisibility(View.GONE);
		} else if (!bLG && !bSharp && !bGadmei) {
			// The second stereo button is collapsed to zero size unless this folder exists. HTC,
			// LG, Sharp and Gadmei devices skip the check.
			File file = new File(strgdir + "/3DSteroidPro" + "/enable3dtv/");
			if (!file.exists()) {
				stereoBtn[1].setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
		}

		rotControle = findViewById(R.id.rotlayout);
		rotControle.bringToFront();
		// The value 8 is View.GONE.
		rotControle.setVisibility(8);
		selrot = (TextView)findViewById(R.id.sel_rot);
		rotBtn = new Button[5];
		for (int i = 0; i < 5; i++) {
			rotBtn[i] = (Button)findViewById(nRotid[i]);
			rotBtn[i].setOnClickListener(this);
		}

		seekControle = findViewById(R.id.seeklayout);
		seekControle.bringToFront();
		seekControle.setVisibility(View.GONE);
		adjusttrmBtn = (Button)findViewById(R.id.adj_trim_btn_id);
		adjusttrmBtn.setOnClickListener(this);
		adjustztBtn = (Button)findViewById(R.id.adj_zt_btn_id);
		adjustztBtn.setOnClickListener(this);
		adjustltBtn = (Button)findViewById(R.id.adj_lt_btn_id);
		adjustltBtn.setOnClickListener(this);
		adjustrtBtn = (Button)findViewById(R.id.adj_rt_btn_id);
		adjustrtBtn.setOnClickListener(this);
		adjustuBtn = (Button)findViewById(R.id.adj_u_btn_id);
		adjustuBtn.setOnClickListener(this);
		adjustdBtn = (Button)findViewById(R.id.adj_d_btn_id);
		adjustdBtn.setOnClickListener(this);
		adjustlBtn = (Button)findViewById(R.id.adj_l_btn_id);
		adjustlBtn.setOnClickListener(this);
		adjustrBtn = (Button)findViewById(R.id.adj_r_btn_id);
		adjustrBtn.setOnClickListener(this);
		adjustendBtn = (Button)findViewById(R.id.adj_end_btn_id);
		adjustendBtn.setOnClickListener(this);
		adjustautoBtn = (Button)findViewById(R.id.adj_auto_btn_id);
		adjustautoBtn.setOnClickListener(this);
		adjustphantBtn = (Button)findViewById(R.id.adj_phant_btn_id);
		adjustphantBtn.setOnClickListener(this);

		// This button is hidden unless bPopup is set. onResume shows it again when bPopup becomes
		// true.
		if (!bPopup) {
			adjustphantBtn.setVisibility(View.GONE);
		}

		//progress bar
		progressBar = findViewById(R.id.progressbar);
		progressBarin = (ProgressBar)findViewById(R.id.progressbarin);
		progressBarin.setIndeterminate(true);
		progressBarin.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		// nViewHTC starts at 8, which is View.GONE, so the progress bar begins hidden.
		progressBar.setVisibility(nViewHTC);

		//imageControls
		imageControls = findViewById(R.id.mainlayout);

		//slideShow
		slideshow_forward_btn = (ImageButton)findViewById(R.id.slideshow_forward_btn_id);
		slideshow_forward_btn.setOnClickListener(this);
		slideshow_back_btn = (ImageButton)findViewById(R.id.slideshow_back_btn_id);
		slideshow_back_btn.setOnClickListener(this);

		mMainZoomControls = (ZoomControls)findViewById(R.id.main_zoom_id);
		mMainZoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoInvisible();
				mainzoom(true);
			}
		});
		mMainZoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				autoInvisible();
				mainzoom(false);
			}
		});

		zoom100_btn = (ImageButton)findViewById(R.id.zoom_100_btn_id);
		zoom100_btn.setOnClickListener(this);
		showzoom(false);

		adjustBtn = (Button)findViewById(R.id.adjust_btn_id);
		adjustBtn.setOnClickListener(this);

		swapBtn = (Button)findViewById(R.id.swap_btn_id);
		swapBtn.setOnClickListener(this);
		// The icon reflects the nSwap value kept in the static field.
		if (nSwap == 0) {
			swapBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.swap_off, 0, 0);
		} else {
			swapBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.swap_on, 0, 0);
		}
		RotBtn = (Button)findViewById(R.id.rot_btn_id);
		RotBtn.setOnClickListener(this);
		setRotBtn();
		mode_stereoBtn = (Button)findViewById(R.id.mode_stereo_btn_id);
		mode_stereoBtn.setOnClickListener(this);
		mode_menuBtn = (Button)findViewById(R.id.menu_btn_id);
		mode_menuBtn.setOnClickListener(this);
		mode_cameraBtn = (Button)findViewById(R.id.camera_btn_id);
		mode_cameraBtn.setOnClickListener(this);
		menu_hideBtn = (Button)findViewById(R.id.menu_hide_btn_id);
		menu_hideBtn.setOnClickListener(this);

		imageControls.bringToFront();
		autoInvisible();
	}
	public void autoInvisible() {
		// While a submenu is open, nothing is shown and no hide timer is started.
		if (nSubMenu > 0) {
			return;
		}
		imageControls.setVisibility(View.VISIBLE);
		mSurfaceView3D.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		nMenu = 1;
		// The interval is read in seconds and scheduled in milliseconds, so 5 gives 5000.
		final int nDelayTime = getmenuinterval() * 1000;
		// Any pending hide is cancelled first, so each call restarts the countdown and no older
		// task hides the controls early.
		stopAutoInvisible();
		mTask = new TimerTask() {
			public void run() {
				// The TimerTask runs on the timer thread, so the view changes are posted through
				// mHandler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					// This is rechecked when the timer fires, because a submenu or adjust mode
					// opened during the delay must keep the controls shown. nMenu is still reset
					// either way.
					if (nSubMenu == 0 && nAdjust == 0) {
						imageControls.setVisibility(View.GONE);
						// SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists only from API 19, so older
						// versions fall back to low-profile fullscreen.
						if (Build.VERSION.SDK_INT > 18) {
							mSurfaceView3D.setSystemUiVisibility(
									  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						} else {
							mSurfaceView3D.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					}
					nMenu = 0;
					}
				});
			}
		};
		mTimer.schedule(mTask, nDelayTime);
	}
	public void stopAutoInvisible() {
		if (mTask != null) {
			mTask.cancel();
			// purge drops the cancelled task from the timer queue so cancelled entries don't pile
			// up.
			mTimer.purge();
			mTask = null;
		}
	}
	private void mainzoom(boolean bZ) {
		if (bZ) {
			nZoom += 10;
		} else {
			nZoom -= 10;
		}
		// Zoom moves in steps of 10 and is clamped to 20..500 percent before the surface sees it.
		if (nZoom < 20) {
			nZoom = 20;
		}
		if (nZoom > 500) {
			nZoom = 500;
		}
		mSurfaceView3D.zoomchange(nZoom);
		messageview.setText(" Zoom = " + nZoom + " % ");
	}
	private void showzoom(boolean bS) {
		nZoomMenu = 1;
	}
	private void make3DSurface() {
		FrameLayout fr = (FrameLayout)findViewById(R.id.base_frame);
		mSurfaceView3D = new SurfaceView3D(this);
		LinearLayout.LayoutParams surface_layout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		mSurfaceView3D.setLayoutParams(surface_layout);
		fr.addView(mSurfaceView3D);
		if (bNavbar) {
			mSurfaceView3D.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					// A value of 0 means the system bars came back, for example after a swipe. The
					// controls reappear and the hide timer restarts.
					if(visibility == 0) {
						autoInvisible();
					}
				}
			});
		}
	}
	private String UritoFilename(Uri uri) {
		String stFile = null;
		Cursor c = managedQuery(uri, null, null, null, null);
		// Returns column 1 of the first row, or null when the query finds no rows.
		if (c.getCount() != 0) {
			c.moveToFirst();
				stFile = c.getString(1);
		}
		return (stFile);
	}
	private static SensorManager mSensorManager;
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	private float[] rotationMatrix = new float[16];
	private float[] attitude = new float[3];
    @Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
			SensorManager.getOrientation(rotationMatrix, attitude);
			// Pitch in degrees, shifted by 90 and wrapped into 0..360. For example, a pitch of 0
			// gives (0 + 450) % 360 = 90 and a pitch of -30 gives 60, so the 60..120 band below
			// means within 30 degrees of level.
			float fud = (((float)Math.toDegrees(attitude[1]) + 450) % 360);
			// Roll is wrapped into 0..360, so -90 becomes 270. Each test below uses open bounds,
			// so the exact edge values never match.
			float frt = (((float)Math.toDegrees(attitude[2]) + 360) % 360);
			// Rolling the upright device to one side and on past it turns the page
			if (fud < 120 && fud > 60) {
				// A roll near 90 or near 270 arms the gesture. It fires only when the roll then
				// goes past that side, and leaving the pitch band disarms it.
				if (frt > 80 && frt < 100) {
					nPagecnt = 1;
				}
				if (frt > 260 && frt < 280) {
					nPagecnt = 2;
				}
				// Rolling on past the armed side pages forward, and rolling back pages backward.
				// Resetting to 0 stops one roll from turning two pages.
				if ((nPagecnt == 1 && frt > 130 && frt < 170)
				 || (nPagecnt == 2 && frt > 310 && frt < 350)) {
					nextimage(1);
					nPagecnt = 0;
				}
				if ((nPagecnt == 1 && frt < 50 && frt > 10)
				 || (nPagecnt == 2 && frt < 230 && frt > 190)) {
					nextimage(-1);
					nPagecnt = 0;
				}
			} else {
				nPagecnt = 0;
			}
			// Events are skipped while a draw thread has cleared bPanodraw, so slow redraws drop
			// sensor frames instead of queuing them.
			if (bPanodraw) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						bPanodraw = false;
						mSurfaceView3D.scrolechange2((((float)Math.toDegrees(attitude[0]) + 360) % 360), (((float)Math.toDegrees(attitude[1]) + 450) % 360), nFrame, nSwap);
						bPanodraw = true;
					}
				}).start();
			}
		}
	}
	private void sensoron() {
		// The flag prevents double registration. Magnetic-field events also arrive here, but
		// onSensorChanged acts only on TYPE_ROTATION_VECTOR.
		if (!mRegisteredSensor) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME );
			mRegisteredSensor = true;
			// Re-arms drawing in case a draw thread was still running when the sensors were turned
			// off.
			bPanodraw = true;
		}
	}
	private void sensoroff() {
		if (mRegisteredSensor) {
			mSensorManager.unregisterListener(this);
			mRegisteredSensor = false;
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		ErrorReporter.bugreport(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getPopup();
		if (bPopup) {
			adjustphantBtn.setVisibility(View.VISIBLE);
		}
		// Adjust and trim modes are cleared on every resume. Because these fields are static, they
		// would otherwise carry over from a previous instance in the same process.
		nAdjust = 0;
		nTrim = 0;
		messageview.setText(mestext);
		repaintimage(20);
		if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")) {
			sensoron();
		}
		if (getautoadjmode()) {
			// This is derived from the image width. For example, a width of 1000 gives 4.
			nalign01 = ibwidth / 250;
			nalign02 = 500;
			autoalign();
		} else {
			if (getstereomode()) {
				// After a 200 ms delay, stereo mode is switched off, Stype becomes the second
				// entry of stStid and the choice is saved.
				new Thread() {
					@Override
					public void run() {
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {}
						setstereomode(false);
						Stype = stStid[1];
						savestereomode();
						repaintimage(9);
					}
				}.start();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Only a nonzero nThread2 is changed to 2, so 0 stays 0.
		if (nThread2 != 0) {
			nThread2 = 2;
		}
		ssoff();
		if (bGadmei) {
			mSurfaceView3D.setbGadmei(false);
		}
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		sensoroff();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (nThread2 != 0) {
			nThread2 = 2;
		}
		ssoff();
		if (bGadmei) {
			mSurfaceView3D.setbGadmei(false);
		}
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The temporary file is removed when the activity is destroyed.
		File file = new File(strgdir + "/3DSteroidPro/3DSteroidPro.tmp");
		if (file.exists()) {
			file.delete();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("debug", "KeyEvent" + event.getKeyCode() + " , " + event.getAction());
		// Only key-down events are handled, so each press acts once. Key-up events go to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int nKey = event.getKeyCode();
			if (nKey == KeyEvent.KEYCODE_DPAD_UP
					|| nKey == KeyEvent.KEYCODE_DPAD_RIGHT
					|| nKey == KeyEvent.KEYCODE_VOLUME_UP
					|| nKey == KeyEvent.KEYCODE_SPACE
					|| nKey == KeyEvent.KEYCODE_MEDIA_NEXT
					|| nKey == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
					|| nKey == KeyEvent.KEYCODE_PAGE_UP) {
				// Any page key stops a running slide show before moving.
				if (nSSMode == 1) {
					ssoff();
				}
				if (nCount > 0) {
					nextimage(1);
				}
				// The key is consumed even with no images loaded, so volume keys never change the
				// volume here.
				return true;
			} else if (nKey == KeyEvent.KEYCODE_DPAD_DOWN
					|| nKey == KeyEvent.KEYCODE_DPAD_LEFT
					|| nKey == KeyEvent.KEYCODE_VOLUME_DOWN
					|| nKey == KeyEvent.KEYCODE_DEL
					|| nKey == KeyEvent.KEYCODE_MEDIA_PREVIOUS
					|| nKey == KeyEvent.KEYCODE_MEDIA_REWIND
					|| nKey == KeyEvent.KEYCODE_PAGE_DOWN) {
				if (nSSMode == 1) {
					ssoff();
				}
				if (nCount > 0) {
					nextimage(-1);
				}
				return true;
			} else if (nKey == KeyEvent.KEYCODE_X
					|| nKey == KeyEvent.KEYCODE_MENU) {
				// swap left and right
				if (bl == null)
					return true;
				if (nSwap == 1) {
					swapoff();
					return true;
				} else {
					swapon();
					return true;
				}
			} else if (nKey == KeyEvent.KEYCODE_VOLUME_MUTE || nKey == KeyEvent.KEYCODE_A) {
				// slide show on/off
				if (bHTC ) {
					imageControls.setVisibility(View.GONE);
					imageControls.setVisibility(View.VISIBLE);
				}
				if (uril == null) {
					return true;
				}
				// The interval is reread on every toggle, and the slide show restarts from
				// position 1 with its progress cleared.
				nSSInterval = getslideshowinterval();
				if (nSSMode == 1) {
					ssoff();
				} else {
					sson();
				}
				nSSCur = 1;
				nSSProg = 0;
				return true;
			} else if (nKey == KeyEvent.KEYCODE_F) {
				// panorama at 100 % goes to 200 %, anything else back to 100 %
				if (Stype.equalsIgnoreCase("pano") && nZoom == 100) {
					// This is set 10 below the target because mainzoom(true) adds 10, which also
					// redraws and updates the message. 190 becomes 200 and 90 becomes 100.
					nZoom = 190;
				} else {
					nZoom = 90;
				}
				mainzoom(true);
				showzoom(false);
				nPinch = 0;
				return true;
			} else if (nKey == KeyEvent.KEYCODE_O
					|| nKey == KeyEvent.KEYCODE_F3) {
				mainzoom(false);//zoom out
				return true;
			} else if (nKey == KeyEvent.KEYCODE_I
					|| nKey == KeyEvent.KEYCODE_F2) {
				mainzoom(true);//zoom in
				return true;
			} else if (nKey == KeyEvent.KEYCODE_M) {
				// This toggles the controls. Hiding mirrors the timer task and is skipped while a
				// submenu or adjust mode is active.
				if (nMenu == 0) {
					if (Build.VERSION.SDK_INT > 18) {
						mSurfaceView3D.setSystemUiVisibility(View.VISIBLE);
					}
					autoInvisible();
				} else {
					if (nSubMenu == 0 && nAdjust == 0) {
						imageControls.setVisibility(View.GONE);
						if (Build.VERSION.SDK_INT > 18) {
							mSurfaceView3D.setSystemUiVisibility(
									View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
									| View.SYSTEM_UI_FLAG_FULLSCREEN
									| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
						}else {
							mSurfaceView3D.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					}
					nMenu = 0;
				}
				return true;
			} else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				// Submenu 1 is the stereo panel, and any other nonzero value is the rotation
				// panel.
				if (nSubMenu > 0) {
					if (nSubMenu == 1) {
						stereoControle.setVisibility(View.GONE);
					} else {
						rotControle.setVisibility(View.GONE);
					}
					nSubMenu = 0;
					autoInvisible();
					return true;
				}
				// Back leaves adjust mode before it can leave the activity. With neither open, the
				// default back handling runs.
				if (nAdjust > 0) {
					nAdjust = 0;
					autoInvisible();
					adjustmodebutton(nAdjust);
					repaintimage(0);
					return true;
				}
			}

		}
		return super.dispatchKeyEvent(event);
	}
}
