package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class StereoRoidPro extends Activity implements
		android.view.View.OnClickListener, SensorEventListener {

	// メッセージハンドラ
	private static Handler mHandler; // mHandlerの定義

	/**
	 * These fields are static, so their values outlive a single activity instance and are shared
	 * with any later one in the same process.
	 */
	private static Context sContext = null;
	private static SurfaceView3D mSurfaceView3D = null;
	private static int nImagecount = 0;
	private static Bitmap bl = null; // BITMAPデータ
	private static Bitmap br = null; // BITMAPデータ
	private static Bitmap bltmp = null; // BITMAPデータ
	private static Bitmap brtmp = null; // BITMAPデータ
	private static Timer mTimer = null; // タイマーの定義
	private static TimerTask mTask = null; // タイマーの定義
	private static int nSwap = 0; // スワップフラグ(内部)
	public static Uri uril = null; // URIデータ
	public static Uri urir = null; // URIデータ
	public static Uri uritmp = null;
	public static int nScstart = 0;
	public static int nScx = 0;
	public static int nScy = 0;
	public static int nJpegquality = 0;
	public static int nCount = 0;
	public static int nCurrent = 0;
	public static String[] files = null;
	public static String dir = null;
	public static String strgdir = null;
	public static String Stype = null;
	public static int nSSMode = 0;
	public static int nSSInterval = 0;
	public static int nMenuInterval = 0;
	public static int nSSCur = 0;
	public static int nSSProg = 0;
	public static int nThread = 0;
	public static int nThread2 = 0;
	public static int nKeyDown = 0;
	public static boolean bModel = false;
	public static boolean bPopup = false;
	public static int nPopupx = 210;
	public static int nPopupy = 297;
	private static int sclong = 0; // 画面縦サイズ
	private static int scshort = 0; // 画面横サイズ
	private static String desdir = "multi_conv";
	private static boolean bAlign = false; // アラインメントフラグ
	private static boolean bKdsize = false;
	private static boolean bOwrite = false;
	private static Timer timer = null;
	private static TextView messageview = null;

	private static int nAdjust = 0;
	private static ImageButton slideshow_back_btn = null;
	private static ImageButton slideshow_forward_btn = null;
	private static ImageButton zoom100_btn = null;
	private static float fRotate = 0;
	private static int nRotb = 0;
	private static boolean bRotCamera = false;
	private static int nRotTmp = 0;
	private static int nMenu = 0;
	private static int nSubMenu = 0; // サブメニュー
	private static int nPinch = 0;
	private static String mestext = "";
	private static int nWGInt = 100;
	private static int nWGx = 0;

	private static int nZoom = 100; // ズーム率
	private static int nZoomMenu = 0; // ズームメニュー値
	public static int nScrolx = 0;
	public static int nScroly = 0;
	public static float fratio = 1;
	public static int nScrolintx = 0;
	public static int nScrolinty = 0;
	private static int nZoomprv = 100;
	private static float fZoomprv;
	private static boolean binzoom = false;
	private static boolean bPhant = false;
	private static int[] nOut = new int[20];
	private static int[] nOut2 = new int[20];
	public static int nTrim = 0;
	private static float fTTop = 0;
	private static float fTLeft = 0;
	private static float fTRight = 0;
	private static float fTBottom = 0;
	private static float fDratio = 1.0f;
	private static String savename = null;
	private static GestureDetector gestureDetector;
	private static boolean bGadmei = false;
	private static boolean bSend = false;
	private static int nViewHTC = 8;
	private static int nJps = 0;
	private static int nPathno = 0;

	private static Button adjustrBtn = null; // 調整ボタン
	private static Button adjustlBtn = null; // 調整ボタン
	private static Button adjustuBtn = null; // 調整ボタン
	private static Button adjustdBtn = null; // 調整ボタン
	private static Button adjustautoBtn = null; // 調整ボタン
	private static Button adjusttrmBtn = null; // 調整ボタン
	private static Button adjustphantBtn = null; // 調整ボタン
	private static Button adjustrtBtn = null; // 調整ボタン
	private static Button adjustztBtn = null; // 調整ボタン
	private static Button adjustltBtn = null; // 調整ボタン
	private static Button adjustendBtn = null; // 調整ボタン
	private static Button swapBtn = null; // スワップボタン
	private static Button[] stereoBtn = null; // stereoメニューボタン
	private static Button RotBtn = null;
	private static Button[] rotBtn = null; // 回転メニューボタン
	private static Button mode_menuBtn = null; // モードメニューボタン
	private static Button menu_hideBtn = null; // メニュー非表示ボタン
	private static Button mode_stereoBtn = null; // ステレオモードボタン
	private static Button mode_cameraBtn = null; // カメラモードボタン
	private static Button trimmodeBtn = null; // トリムモードボタン
	private static Button trimmodeinBtn = null; // トリムモードボタン
	private static Button trimmodeCanBtn = null; // トリムモードボタン
	private static View imageControls = null; // 調整レイアウト
	private static View progressBar = null; // プログレスバー
	private static ProgressBar progressBarin = null; // プログレスバー
	private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo();
	private static View rotControle = null; // 回転レイアウト
	private static View seekControle = null;
	private static View stereoControle = null;
	private static View trimControle = null;
	private static ZoomControls mMainZoomControls = null;

	private static final int START_FROM_ON_CREATE = 127;
	private static final int REQUEST_PICK_CONTACT = 123;
	private static final int REQUEST_PICK_CONTACT_SBS = 125;
	private static final int REQUEST_SET_CONTACT = 124;
	private static final int REQUEST_SET_CAMERA = 126;
	private static final int REQUEST_SET_IRDA = 128;
	private static final int REPAINT_NO_ROTATION = 333;
	private static final int REPAINT_IN_THREAD = 334;
	private static final int MAKE_SBS_IMAGE = 334;

	private static final String ST_DIR = "/3DSteroidPro";
	private static final String ST_FILE = ST_DIR + "/3DSteroidPro.tmp";
	private static final String ST_FILE_L = ST_DIR + "/3DSteroidProl.tmp";
	private static final String ST_FILE_R = ST_DIR + "/3DSteroidPror.tmp";
	private static final String ST_FILE_SND =  ST_DIR+"/Send_image";
	private static final String ST_FILE_SAV =  ST_DIR+"/Camera_saved";
	private static final String ST_FILE_ORG = ST_DIR+"/Camera_org";
	private static final String ST_FILE_T = ST_DIR + "/3DSteroidProt.tmp";

	private static final String SAMPLE_FILE = "/system/media/picture/sharp_pictures/sample.mpo";
	private static final int DELAY_TIME = 3000; // 3秒で消えるメッセージを表示
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;

	private static final int IMAGE_SIZE_MAX_X = 900;
	private static final int IMAGE_SIZE_MAX_Y = 500;

	private static float _fPinchScale = 1.0f; // ピンチスケール倍率
	private static PointF _ptPinchStart = new PointF(); // ピンチ開始
	private static float _fPinchStartDistance = 0; // ピンチ開始時の距離を0に設定
	private static float _fPinchMoveX = 0;
	private static float _fPinchMoveY = 0;

	public static int ibwidth;
	public static int ibheight;
	private static int _nTouchMode = TOUCH_NONE; // タッチの状態を保管する変数
	public static ByteBuffer bufl;
	public static ByteBuffer bufr;
	public static IntBuffer ibl;
	public static IntBuffer ibr;
	public static int nDltx;
	public static int nDlty;
	private static int changeImageId;
	private static Button adjustBtn;
	private static TextView selstereo = null;
	private static TextView selrot = null;
	private Uri UriTmp;
	private boolean bNavbar;
	private boolean bSBS;
	private int nMpocnt;
	private int nTmpSwap;
	private int nalign01;
	private int nalign02;
	private TextView m_TView;
	private AlertDialog m_dlg;
	private int nTmp;
	private int nWig;
	private int nnearfar;
	private AlertDialog.Builder progressDialog;


	private static SensorManager mSensorManager;
	private boolean mRegisteredSensor = false;
	private boolean bPanodraw = true;
	private int nPagecnt = 0;
	private boolean bHTC = false;
	private boolean bLG = false;
	private boolean bSharp = false;
	private int nFrame = 2;
	// 回転用 配置用センサマトリックス
	private float[] rotationMatrix = new float[16];
	// 移動・回転用ベクトル
	private float[] attitude = new float[3];

	
	private int[] nStid = { R.id.stereo_btn_00_id, R.id.stereo_btn_01_id,
			R.id.stereo_btn_02_id, R.id.stereo_btn_03_id,
			R.id.stereo_btn_04_id, R.id.stereo_btn_05_id,
			R.id.stereo_btn_06_id, R.id.stereo_btn_07_id,
			R.id.stereo_btn_08_id, R.id.stereo_btn_09_id,
			R.id.stereo_btn_10_id, R.id.stereo_btn_11_id,
			R.id.stereo_btn_12_id, R.id.stereo_btn_13_id,
			R.id.stereo_btn_14_id, R.id.stereo_btn_15_id };

	private int[] nStstr = { R.id.stereo_btn_00_id, R.string.st_3dlcd1,
			R.string.st_para1, R.string.st_cross1, R.string.st_ana1,
			R.string.st_col1, R.string.st_dubois1, R.string.st_trio1,
			R.string.st_cc1, R.string.st_mir1, R.string.st_singl1,
			R.string.sr_wig1, R.string.st_ab1, R.string.st_pano1,
			R.string.st_anim1, R.string.st_harf

	};

	/**
	 * These three stereo arrays are parallel by index, 16 entries each. stStid holds the codes
	 * compared against Stype, for example "pano" in the double-tap handler and the default "sbs".
	 */
	private String[] stStid = { "", "sbs50", "sbs", "sbsc", "anamono",
			"anacol", "anadubois", "anabymono", "anabycol", "mrr", "sgl",
			"wiggle", "ab", "pano", "anim", "harf" };

	String[] str_items = null;
	
	
	String[] str_items2 = { "Camera 1", "Camera 2" };
	String[] str_items3 = { "Camera 1", "Camera 2", "Camera 3" };
	String[] str_items4 = { "Camera 1", "Camera 2", "Camera 3", "Camera 4" };

	private int[] nRotid = { R.id.rot_btn_00_id, R.id.rot_btn_01_id,
			R.id.rot_btn_02_id, R.id.rot_btn_03_id, R.id.rot_btn_04_id };

	private int[] nRotstr = { R.id.rot_btn_00_id, R.string.rot_0,
			R.string.rot_90, R.string.rot_180, R.string.rot_270 };

	static {
		// This runs once at class load. If the native library is missing, loading the class fails
		// before onCreate.
		System.loadLibrary("stereoroidjni");
	}

	// まずはデフォルトとして立体表示用アクティビティを起動
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// エラーログ起動
		ErrorReporter.setup(this);


		// From API 11 on, this lets disk and network work run on the main thread without
		// StrictMode penalties.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}
		
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mRegisteredSensor = false;

		bNavbar = false;
		// Software navigation bar detection is only done for API 14 to 18. Outside that range
		// bNavbar stays false.
		if (android.os.Build.VERSION.SDK_INT >= 14
				&& android.os.Build.VERSION.SDK_INT < 19) {
			// ナビゲーションバー（ボタン）
			bNavbar = !ViewConfiguration.get(this).hasPermanentMenuKey()
					&& !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		}

		// サイズ取得
		if (sclong == 0 || scshort == 0) {
			// The sizes are cached in statics and only measured when either one is still 0.
			sclong = getdisplaysizels(true); // 画面縦サイズ
			scshort = getdisplaysizels(false); // 画面横サイズ
		}

		// 内外ストレージパス変更
		strgdir = Environment.getExternalStorageDirectory().getPath();

		// 保存パス
		Setstoragepath(strgdir);
		setstoragesw(false);
		changestoragedo();

		// ポップアップ値初期化
		getPopup();

		Uri imageUri = null;
		String st1 = null;

		// トップオブジェクトの保持
		sContext = this;

		try {
			// getExtras() is null when no extras were sent, and that NullPointerException is
			// caught here. The extra is removed so a later read of the same intent does not pick
			// up the stream again.
			imageUri = Uri.parse(this.getIntent().getExtras()
					.get(Intent.EXTRA_STREAM).toString());
			this.getIntent().removeExtra(Intent.EXTRA_STREAM);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 取得できなかった場合は通常の手段で画像データを取得する
		if (imageUri == null) {
			Intent intent = getIntent();
			if (intent != null) {
				// ---画面遷移した際のデータを取得---

				// Intentに設定されたデータの取得
				// 取得できない場合はnullが返る
				imageUri = intent.getData();
			}
		}

		// intentデータがあった場合
		if (imageUri != null) {
			st1 = imageUri.toString();

			// The length check guards the substring(0, 15) below. The scheme comparisons ignore
			// case.
			if (st1.length() > 16) {
				if (st1.substring(0, 4).equalsIgnoreCase("file")) {
					uril = imageUri;
				} else if (st1.substring(0, 15).equalsIgnoreCase(
						"Content://media")) {
					File file = new File(UritoFilename(imageUri));
					uril = Uri.fromFile(file);
				} else {
					uril = loadimage(imageUri);
				}
				// uri保存
				if (uril == null) {
					saveuri(null, null);
				} else {
					saveuri(uril.toString(), null);
				}
				savegallerielist("");

			} // endif st1.length
		} // endif imageUri

		// handler生成
		mHandler = new Handler(); // mHandlerの初期化

		// timer生成
		mTimer = new Timer();
		gestureDetector = new GestureDetector(this, simpleOnGestureListener);

		// This must run before setContentView, which Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Both URIs are cleared and rebuilt only from stored preferences. A stored path whose file
		// no longer exists is dropped.
		uril = null;
		urir = null;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		Stype= preferences.getString("list_stereo", "sbs");

		String stTmp = preferences.getString("uril", null);

		if (stTmp != null) {
			uril = Uri.parse(stTmp);
			File file = new File(uril.getPath());
			if (!file.exists()) {
				uril = null;
			}
		}

		// Without a left image, the rotation, offsets and temporary bitmaps from an earlier image
		// are reset.
		if (uril == null) {
			fRotate = 0;
			nDltx = 0;
			nDlty = 0;
			bPhant = false;
			bitmapfree(bltmp);
			bitmapfree(brtmp);
			setrotation(0, false);

		}

		stTmp = preferences.getString("urir", null);

		if (stTmp != null) {
			urir = Uri.parse(stTmp);
			File file = new File(urir.getPath());
			if (!file.exists()) {
				urir = null;
			}
		}

		nJpegquality = getjpegquality();

		// 回転
		nRotb = getrotation();
		bRotCamera = getrotationcamera();

		// 揺らぎ
		nWGInt = getnWGInt();
		nWGx = getnWGx();

		// メイン画面表示
		setContentView(R.layout.frame);

		// メインビュー生成
		make3DSurface();

		// ボタン生成
		makeButton();

		messagemode();

		nMenu = 1;
		nSubMenu = 0;

		bModel = false;
		String stModel = Build.MODEL;
		if (stModel.equalsIgnoreCase("SH-03C")
				|| stModel.equalsIgnoreCase("SBM0003SH")
				|| stModel.equalsIgnoreCase("003SH")) {
			bModel = true;
		}

		String st = getgallerielist();
		File file = null;
		if (st != null && st.length() > 3) {
			//gallerie mode
			try {
				nCurrent = getcurrent();

				file = new File(strgdir + ST_FILE_T);
				imagelistfromurl(file);
				// The list holds two entries per shown image, so index and count are halved.
				// Example: nCurrent=4 and nCount=10 show "(3/5)". An index outside files throws,
				// and that is caught below.
				mestext = " "
						+ Getfilename(files[nCurrent])
						+ "  (" + (nCurrent / 2 + 1) + "/" + nCount / 2 + ") ";

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} // endif st

		// file is only null when no gallery list was stored. If the gallery branch fails after
		// file is assigned, imagelist() is not called.
		if (file == null) {
			imagelist();
		}

		slidebutton();
		
		mzoombutton();

		// With manual zoom controls off, the zoom always starts at 100.
		if (!getmzoommode()){
			nZoom = 100;
			}

		

	} // end oncreate


	public void sethtcflag(boolean bH, boolean bL, boolean bS, boolean bG) {
		bHTC = bH;
		bLG = bL;
		bSharp = bS;
		bGadmei = bG;
		if (bHTC) {
			// HTC devices get 4, all others 8.
			nViewHTC = 4;
		} else {
			nViewHTC = 8;
		}
	}

	// 回転時に画像に内接するサイズを計算

	public int[] naisetsu(int w, int h, float kakuin) {
		// Adding 405 (360 plus 45) keeps nk positive for angles down to -405 and rounds to the
		// nearest quarter turn. nk1 counts quarter turns, and nk2 - 45 is the leftover offset in
		// -45..44. Example: 100 degrees gives nk=505, nk1=5, nk2=55, an offset of 10 degrees. A
		// fractional angle is truncated by the int cast.
		int nk=(int)(405+kakuin);
		int nk1 = nk / 90;
		int nk2 = nk % 90;
		
		int worg=w;
		int horg=h;
		// An odd number of quarter turns swaps width and height before the leftover offset is
		// applied.
		if (nk1 % 2 == 1){
			worg=h;
			horg=w;
		}
		
		double kaku = Math.toRadians(nk2 - 45);
		double kaku2 = Math.toRadians(45 - nk2);
		int[] nOut = new int[2];

		// サイズ変更
		double wsot1 = ((double)(worg / 2) * Math.cos(kaku) + (double)(horg / 2) * Math.sin(kaku)) * 2;
		// These are twice the rotated corner coordinates at +offset. The second pair uses -offset.
		// worg / 2 is integer division, so an odd size loses one pixel.
		double hsot1 = ((double)(-worg / 2) * Math.sin(kaku) + (double)(horg / 2) * Math.cos(kaku)) * 2;
		//二つ目			  
		double wsot2 = ((double)(worg / 2) * Math.cos(kaku2) + (double)(horg / 2) * Math.sin(kaku2)) * 2;
		double hsot2 = ((double)(-worg / 2) * Math.sin(kaku2) + (double)(horg / 2) * Math.cos(kaku2)) * 2;
//大きい方をとる
		double wsotrs = (double)Math.max(wsot1, wsot2) / (double)worg;
		// The larger of the two ratios decides how far the image must shrink to fit inside its
		// rotated outline. At offset 0 both ratios are 1 for even sizes, so the size is unchanged.
		double hsotrs = (double)Math.max(hsot1, hsot2) / (double)horg;

		// Both sides are divided by the same factor, which keeps the aspect ratio.
		nOut[0] = (int) ((double)worg / Math.max(wsotrs, hsotrs));
		nOut[1] = (int) ((double)horg / Math.max(wsotrs, hsotrs));
		
		// After a quarter-turn swap the result can exceed the unrotated size, so each side is
		// capped at w and h.
		if (nOut[0]>w){
			nOut[0]=w;
		}
		
		if (nOut[1]>h){
			nOut[1]=h;
		}
		
		return (nOut);
	}


	private final SimpleOnGestureListener simpleOnGestureListener = new SimpleOnGestureListener() {
		// タッチ位置を取得
		// ボタン表示制御
		public  boolean onSingleTapConfirmed(	final MotionEvent e) {

			float x = e.getRawX();
			float y = e.getRawY();

			int height = mSurfaceView3D.getCanvasheight();
			int width = mSurfaceView3D.getCanvaswidth();

			// メニューが出ているときの無効ゾーンは？

			if (nTrim > 0) {
				// トリムの調整中は何もしない
				return super.onSingleTapConfirmed(e);
			} else {
				// When the menu is hidden, taps in the 100-pixel bottom-left and bottom-right
				// corners are ignored.
				if (y > (height - 100)) {
					if (x < 100 || x > (width - 100)) {
						if (nMenu == 0)
							return super.onSingleTapConfirmed(e);
					}
				}

				// Taps do nothing while adjusting (nAdjust 1) or in submenus 1 and 2.
				if (nAdjust != 1 && nSubMenu != 1 && nSubMenu != 2) {
					// メニューメイン時

					if (nMenu == 0) {

						// On API 19 and later, clearing the flags brings the system bars back
						// before the menu shows.
						if (Build.VERSION.SDK_INT > 18) {
							mSurfaceView3D.setSystemUiVisibility(0);
						}

						autoInvisible(); // ３秒ルーチンへ

					} else {
					

						// Controls are only hidden from the main menu. An adjust or submenu state
						// keeps them visible, but nMenu still becomes 0.
						if (nSubMenu == 0 && nAdjust == 0) {

							imageControls.setVisibility(View.GONE);

							if (Build.VERSION.SDK_INT > 18) {
								// Immersive sticky needs API 19. Older versions fall back to
								// low-profile mode.
								mSurfaceView3D
										.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
												| View.SYSTEM_UI_FLAG_FULLSCREEN
												| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							} else {

								mSurfaceView3D
										.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
												| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
												| View.SYSTEM_UI_FLAG_FULLSCREEN);
							}
						}

						nMenu = 0;

					}
				} // end if nAdjust

			} // end if trim

			return super.onSingleTapConfirmed(e);
		}

		// ダブルタップ機能
		public  boolean onDoubleTapEvent(	final MotionEvent e) {

			// Zoomをとりあえず２倍に
			if (Stype.equalsIgnoreCase("pano")){
				// Pano toggles between 190 and 90. Every other type always sets 90, so this is not
				// a plain doubling.
				if (nZoom == 100) {
					nZoom = 190;
				} else {
					nZoom = 90;
				}
			}else{
				nZoom=90;
			}

			mainzoom(true);
			showzoom(false);

			nPinch = 0;
			return super.onDoubleTapEvent(e);
		}

		public  void onShowPress(	final MotionEvent e) {

			super.onShowPress(e);

		}

		public  boolean onFling(
				final MotionEvent e1,
				final MotionEvent e2,
				final float velocityX,
				final float velocityY) {

			boolean aa;

			// スレッド動作中は何もしない

			if (nThread == 1 || binzoom || nZoom > 100) {
				// ズーム中も何もしない
				aa = super.onFling(e1, e2, velocityX, velocityY);
			} else {

				float y = e1.getRawY();

				int height = mSurfaceView3D.getCanvasheight();
								
				// Flings that start within 150 pixels of the bottom edge are ignored, leaving that
				// area to the controls.
				if ((height - (int) y) > 150) {
					if (nAdjust == 0 && nCount>0) {
						// Only flings faster than 1000 pixels per second in either direction
						// change the image.
						if (velocityX > 1000 || velocityX < -1000) {
							// そのほかの場合、次画像・前画像フォーワードとする
							ssoff();
							// The velocity is negated, so a leftward fling passes a positive
							// value.
							nextimage(-velocityX);
						}
					}
				}
				aa = super.onFling(e1, e2, velocityX, velocityY);
			}

			return aa;

		}

		public boolean onSingleTapUp(final MotionEvent e) {
			return super.onSingleTapUp(e);
		}

	};

	private void slidebutton() {

		int nV = 0;

		// Paging buttons only show when paging mode is on and more than one list entry exists.
		if (getpagingmode() && nCount > 1) {
			nV = View.VISIBLE;
		} else {
			nV = View.GONE;
		}
		slideshow_back_btn.setVisibility(nV);
		slideshow_forward_btn.setVisibility(nV);

	}
	
	private void mzoombutton() {

		int nV = 0;

		if (getmzoommode()) {
			nV = View.VISIBLE;
		} else {
			nV = View.GONE;
		}
		mMainZoomControls.setVisibility(nV);
		zoom100_btn.setVisibility(nV);

	}
	
	private void messagemode() {

		int nV = 0;

		if (getmessagemode()) {
			nV = View.VISIBLE;
		} else {
			nV = View.GONE;
		}
		messageview.setVisibility(nV);

	}

}
