/*
 * Full-screen Android activity that shows a stereo pair in one of the formats listed in stStid and
 * lets the user align, trim, rotate, save, convert and page through images. Images come from a
 * local file or folder, a camera or receiver activity, an incoming intent, or a downloaded web
 * gallery list; uril and urir name the left and right files, and urir is null when one file holds
 * both views. repaintimage decodes them into bl and br and applies rotation and trimming,
 * makeintbuf copies the pixels into the direct buffers ibl and ibr, and showimage has native
 * routines composite the chosen format from those buffers before handing bitmaps to
 * mSurfaceView3D. Nearly all state lives in static fields shared by the UI thread, Timer threads
 * and worker threads, and much of it is also kept in the default SharedPreferences. Page changes
 * run nextimagego on a worker guarded by nThread, and batch conversion runs in multiconv's worker
 * guarded by nThread2.
 */
package jp.mellevio.stereoroidpro;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ZoomControls;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class StereoRoidPro extends Activity implements
		android.view.View.OnClickListener, SensorEventListener {

	// メッセージハンドラ
	private static Handler mHandler = null; // mHandlerの定義

	/**
	 * Set to the current activity in onCreate; setsavemode reaches the ActivityManager through it.
	 */
	private static Context sContext = null;
	/**
	 * Rendering view built by make3DSurface. Because it is static, handlers, timer tasks and
	 * worker threads all talk to the one view of the latest activity.
	 */
	private static SurfaceView3D mSurfaceView3D = null;
	/**
	 * Reset to 0 after every repaint.
	 */
	private static int nImagecount = 0;
	/**
	 * Left view in its current form: decoded and cropped by repaintimage, then replaced by
	 * showimage with the composited output (for anaglyph formats it holds the mixed image).
	 * Because showimage rewrites it, code that needs the untouched pixels reads ibl instead.
	 */
	private static Bitmap bl = null; // BITMAPデータ
	/**
	 * Right view, managed in step with bl; the anaglyph and single-bitmap branches of showimage
	 * leave it as it was.
	 */
	private static Bitmap br = null; // BITMAPデータ
	/**
	 * Warped left view made by dophant. While bPhant is true, repaintimage cuts bl from here
	 * instead of decoding the file, so the warp survives repaints.
	 */
	private static Bitmap bltmp = null; // BITMAPデータ
	private static Bitmap brtmp = null; // BITMAPデータ
	private static Timer mTimer = null; // タイマーの定義
	private static TimerTask mTask = null; // タイマーの定義
	/**
	 * 0 keeps the loaded order, 1 exchanges left and right. Toggled by swapon and swapoff and
	 * passed to the native compositors and to saving.
	 */
	private static int nSwap = 0; // スワップフラグ(内部)
	/**
	 * Left image file, or the single file holding both views (side by side, multi-frame, or MPO)
	 * when urir is null.
	 */
	public static Uri uril = null; // URIデータ
	/**
	 * Right image file. For an MPO, repaintimage points it at the second image split out into
	 * ST_FILE.
	 */
	public static Uri urir = null; // URIデータ
	public static Uri uritmp = null;
	public static int nScstart = 0;
	public static int nScx = 0;
	public static int nScy = 0;
	public static int nJpegquality = 0;
	/**
	 * Number of filled entries in files; 0 disables every paging path.
	 */
	public static int nCount = 0; // bitmap file number
	/**
	 * Index into files of the image shown. When views come in pairs it steps by 2 and names the
	 * left member, so files[nCurrent + 1] is the right one.
	 */
	public static int nCurrent = 0;
	/**
	 * File names inside dir for local browsing; in gallery mode, alternating left and right URLs
	 * relative to the gallery folder, filled by imagelistfromurl.
	 */
	public static String[] files = null;
	/**
	 * Folder of files: a local directory, or the gallery URL up to its last slash.
	 */
	public static String dir = null;
	public static String strgdir = null;
	/**
	 * One of the codes in stStid. It chooses the decoding, compositing and saving paths throughout
	 * and is stored as list_stereo.
	 */
	public static String Stype = null; // stereo type
	public static int nSSMode = 0; // slideshow mode
	public static int nSSInterval = 0; // slideshow iterval
	public static int nMenuInterval = 0; // menu disapper interval
	/**
	 * Seconds left before the slideshow advances; the timer tick decrements it once per second.
	 */
	public static int nSSCur = 0; // current 0-stop:1-next
	/**
	 * Set to 1 when a slideshow tick starts a page change and back to 0 by nextimagego, so a slow
	 * load is never stacked with another.
	 */
	public static int nSSProg = 0; // if next, 0-wait 1-processed
	/**
	 * 1 while nextimage's worker is loading. Repaints, adjustimage, flings and most buttons back
	 * off while it is set; only the UI-thread handler in nextimage sets it back to 0.
	 */
	public static int nThread = 0; // create thread
	/**
	 * Batch conversion state: 0 idle, 1 running, 2 stop requested. The worker checks it after each
	 * written file and the end-of-run handler resets it to 0.
	 */
	public static int nThread2 = 0;
	public static int nKeyDown = 0;
	/**
	 * True on a few listed device models, which get a built-in sample picture as the first gallery
	 * entry.
	 */
	public static boolean bModel = false;
	/**
	 * Enables the phantom correction button; reloaded from preferences by getPopup.
	 */
	public static boolean bPopup = false;
	/**
	 * Horizontal and vertical terms of the ratio dophant uses to extend the detected rectangle;
	 * getPopup reloads both from preferences with these values as defaults.
	 */
	public static int nPopupx = 210;
	public static int nPopupy = 297;
	/**
	 * Long and short screen sides, measured once per process; the batch dialog replaces them with
	 * the typed target size.
	 */
	private static int sclong = 0; // 画面縦サイズ
	private static int scshort = 0; // 画面横サイズ
	/**
	 * Default output folder name under ST_DIR for batch conversion; static, so the last typed name
	 * is offered again.
	 */
	private static String desdir = "multi_conv";
	/**
	 * Batch dialog options (auto alignment, overwrite, keep size), remembered between dialogs
	 * while the process lives.
	 */
	private static boolean bAlign = false; // アラインメントフラグ
	private static boolean bKdsize = false;
	private static boolean bOwrite = false;
	/**
	 * Slideshow timer, created by sson and cancelled by ssoff; separate from mTimer, which only
	 * drives the menu hiding.
	 */
	private static Timer timer = null;
	/**
	 * Status line; shows mestext, the zoom level, alignment results or wiggle settings.
	 */
	private static TextView messageview = null;

	/**
	 * 1 while the manual alignment panel is open, 0 otherwise.
	 */
	private static int nAdjust = 0;
	private static ImageButton slideshow_back_btn = null;
	private static ImageButton slideshow_forward_btn = null;
	private static ImageButton zoom100_btn = null;
	/**
	 * Rotation of the right view relative to the left, in degrees. Buttons step it by 0.5;
	 * alignment sets it from tenths of a degree returned by native code.
	 */
	private static float fRotate = 0; //レンダリング回転
	/**
	 * Holds the angle itself in degrees, 0, 90, 180 or 270: it is passed to Matrix.postRotate and
	 * divided by 90 to pick a label.
	 */
	private static int nRotb = 0; // rotation angle 0-0,90-1,180-2,270-3
	/**
	 * True when nRotb came from the camera activity; resetrot then clears that rotation on the
	 * next page change.
	 */
	private static boolean bRotCamera = false; // rotation camera true or false
	private static int nRotTmp = 0;
	/**
	 * In the code here it is 0 while controls are hidden, 1 while shown, and 2 when a wiggle or
	 * anim drag showed them, so ACTION_UP knows to hide them again.
	 */
	private static int nMenu = 0; // menu depth 0-v1,1-v2,2-h,3-setup,4-adjust
	/**
	 * 0 with no panel open, 1 for the stereo format panel, 2 for the rotation panel; taps, the
	 * hide timer and autoInvisible leave the controls alone while it is nonzero.
	 */
	private static int nSubMenu = 0; // サブメニュー
	/**
	 * Set to 1 by a pinch and back to 0 by double tap, the 100 percent button or the zoom keys;
	 * contact-size zoom only runs while it is 0.
	 */
	private static int nPinch = 0;
	/**
	 * Status text for messageview. A "[frames_ms]" group inside it is parsed by Getintfromstr for
	 * the frame count and cycle time.
	 */
	private static String mestext = "";
	/**
	 * Wiggle and anim cycle time in ms; drags keep it within 40 to 1000.
	 */
	private static int nWGInt = 100;
	/**
	 * Wiggle and anim focus offset; drags keep it within -100 to 100 and each page change resets
	 * it to 0.
	 */
	private static int nWGx = 0;

	/**
	 * Zoom in percent, kept within 20 to 500 by mainzoom.
	 */
	private static int nZoom = 100; // ズーム率
	private static int nZoomMenu = 0; // ズームメニュー値
	/**
	 * Pan offsets sent to mSurfaceView3D.scrolechange while dragging in the view's adjust mode.
	 */
	public static int nScrolx = 0;
	public static int nScroly = 0;
	/**
	 * Pan divisor for side-by-side formats: with fratio 2 a 100 px drag pans 50.
	 */
	public static float fratio = 1;
	/**
	 * Pan or alignment values captured at the start of a drag; each move adds the finger travel to
	 * these.
	 */
	public static int nScrolintx = 0;
	public static int nScrolinty = 0;
	private static int nZoomprv = 100;
	private static float fZoomprv;
	/**
	 * True during a two-finger pinch; onFling ignores flings meanwhile.
	 */
	private static boolean binzoom = false;
	/**
	 * True after dophant found a rectangle in both views; repaintimage then uses bltmp and brtmp.
	 */
	private static boolean bPhant = false; // is it phant?
	/**
	 * Shared with native code. dophant fills slots 0 to 2 from detection and 8 to 15 with four
	 * corner points, and opencvaffine writes the output width and height to 16 and 17. nOut2 is
	 * the right view's copy; both are also passed to the native renderers.
	 */
	private static int[] nOut = new int[20];
	private static int[] nOut2 = new int[20];
	/**
	 * 0 when not trimming, 1 while trimming with no edge grabbed; a touch sets 1 top, 2 left, 3
	 * right, 4 bottom or 5 whole box, and trimImageBitmap receives nTrim + 1.
	 */
	public static int nTrim = 0;
	/**
	 * Trim box edges as fractions 0 to 1 of the view; fTRight equal to 0 means no manual trim.
	 */
	private static float fTTop = 0; //トリミング範囲
	private static float fTLeft = 0; //トリミング範囲
	private static float fTRight = 0; //トリミング範囲
	private static float fTBottom = 0; //トリミング範囲
	/**
	 * Width of the file divided by the width decoded, used to scale on-screen offsets up for
	 * full-size rendering: a 4000 px file shown at 1000 px gives 4.0, so an nDltx of 6 becomes 24.
	 */
	private static float fDratio = 1.0f;
	/**
	 * Name chosen by addImageAsCamera; Saveimagefile renders the full-size output under the same
	 * name in Camera_saved.
	 */
	private static String savename = null; //保存ファイル名
	/**
	 * GestureDetector
	 */
	private static GestureDetector gestureDetector;
	private static boolean bGadmei = false;
	/**
	 * While true, insertImage writes under Send_image instead of Camera_saved and sbs50 is not
	 * forced to .jps.
	 */
	private static boolean bSend = false; //送信用保存
	/**
	 * Visibility used to hide the progress bar: 8 is View.GONE, and 4 (set when bHTC) is
	 * View.INVISIBLE.
	 */
	private static int nViewHTC = 8; //8
	/**
	 * 1 saves side-by-side style formats as .jps; set through the mail_to command in getPopup.
	 */
	private static int nJps = 0;
	/**
	 * Storage volume last picked in changestorage; also the preselected row next time.
	 */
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
	/**
	 * Reused by setsavemode to read available memory.
	 */
	private static ActivityManager.MemoryInfo sMemoryInfo = new ActivityManager.MemoryInfo(); //メモリ残量チェック用
	private static View rotControle = null; // 回転レイアウト
	private static View seekControle = null;
	private static View stereoControle = null;
	private static View trimControle = null;
	private static ZoomControls mMainZoomControls = null;

	private static final int START_FROM_ON_CREATE = 127;
	private static final int REQUEST_PICK_CONTACT_SBS = 125;
	/**
	 * Only REPAINT_NO_ROTATION and REPAINT_IN_THREAD change what repaintimage does; other numbers
	 * just pass through to showdefaultImage.
	 */
	private static final int REPAINT_NO_ROTATION = 333;
	private static final int REPAINT_IN_THREAD = 334;
	private static final int MAKE_SBS_IMAGE = 334;

	/**
	 * Every app path is strgdir plus one of these constants, so changing strgdir moves all of them
	 * at once.
	 */
	private static final String ST_DIR = "/3DSteroidPro";
	/**
	 * Second image of a split MPO; rewritten by each splitmpo call and deleted in onDestroy.
	 */
	private static final String ST_FILE = ST_DIR + "/3DSteroidPro.tmp";
	/**
	 * Gallery downloads (left image, right image and the list file); savegallerielist("") deletes
	 * them.
	 */
	private static final String ST_FILE_L = ST_DIR + "/3DSteroidProl.tmp";
	private static final String ST_FILE_R = ST_DIR + "/3DSteroidPror.tmp";
	private static final String ST_FILE_SND =  ST_DIR+"/Send_image";
	private static final String ST_FILE_SAV =  ST_DIR+"/Camera_saved";
	private static final String ST_FILE_ORG = ST_DIR+"/Camera_org";
	private static final String ST_FILE_T = ST_DIR + "/3DSteroidProt.tmp";

	/**
	 * Opened by the sample entry of the gallery dialog.
	 */
	private static final String SAMPLE_FILE = "/system/media/picture/sharp_pictures/sample.mpo";
	private static final int DELAY_TIME = 3000; // 3秒で消えるメッセージを表示
	private static final int TOUCH_NONE = 0;
	private static final int TOUCH_DRAG = 1;
	private static final int TOUCH_ZOOM = 2;

	private static final int IMAGE_SIZE_MAX_X = 900;
	private static final int IMAGE_SIZE_MAX_Y = 500;

	/**
	 * Pinch state is used while _nTouchMode is TOUCH_ZOOM and is cleared when a pointer lifts.
	 */
	private static float _fPinchScale = 1.0f; // ピンチスケール倍率
	private static PointF _ptPinchStart = new PointF(); // ピンチ開始
	private static float _fPinchStartDistance = 0; // ピンチ開始時の距離を0に設定
	private static float _fPinchMoveX = 0;
	private static float _fPinchMoveY = 0;

	/**
	 * Size of the ibl and ibr buffers: the smaller width and smaller height of bl and br at
	 * makeintbuf time. showimage draws nothing when either is below 12.
	 */
	public static int ibwidth = 0; //image【幅
	public static int ibheight = 0; //image[高さ
	private static int _nTouchMode = TOUCH_NONE; // タッチの状態を保管する変数
	/**
	 * Direct buffers in native byte order that back ibl and ibr, so native code can read the
	 * pixels in place. splitmpo also reuses bufl as scratch, which leaves ibl on its own older
	 * buffer.
	 */
	public static ByteBuffer bufl;
	public static ByteBuffer bufr;
	public static IntBuffer ibl = null;
	public static IntBuffer ibr = null;
	/**
	 * Offset between the views in displayed pixels. Set by buttons (steps of 2), drags (half the
	 * finger travel) or alignment, and kept by showimage within ibwidth - 10 and ibheight - 10.
	 */
	public static int nDltx = 0; //output argument
	public static int nDlty = 0; //output argument
	private static int changeImageId;
	private static Button adjustBtn;
	private static TextView selstereo = null;
	private static TextView selrot = null;
	/**
	 * Uri written by the last Saveimage, or null when saving failed.
	 */
	private Uri UriTmp = null;
	private boolean bNavbar;
	/**
	 * True in batch conversion when each file carries both views.
	 */
	private boolean bSBS;
	/**
	 * Files converted in the current batch; 0 at the end gives the no-MPO message.
	 */
	private int nMpocnt;
	/**
	 * Swap value used when saving: nSwap, inverted for sbsc.
	 */
	private int nTmpSwap = 0;
	/**
	 * Tuning arguments for opencvtestfunc: nalign01 is ibwidth / 250 for interactive runs (4 for a
	 * 1000 px view) and 3 in batch; nalign02 is 500 in both.
	 */
	private int nalign01;
	private int nalign02;
	private TextView m_TView;
	private AlertDialog m_dlg;
	/**
	 * Format code passed to the native renderer, set by Saveimage and Setsavemode.
	 */
	private int nTmp = 0;
	private int nWig; // drag direction of the wiggle/anim adjustment: 0 none, 1 horizontal, 2 vertical
	/**
	 * Fourth output of opencvtestfunc; autoalign shows it as a percentage of the image width and
	 * alignwrite stores it.
	 */
	private int nnearfar;
	private AlertDialog.Builder progressDialog;


	private static SensorManager mSensorManager;
	/**
	 * Keeps sensoron from registering twice and sensoroff from unregistering when nothing is
	 * registered.
	 */
	private boolean mRegisteredSensor = false;
	/**
	 * Lets one scrolechange2 worker run at a time: cleared before the thread starts and set again
	 * when it ends, so sensor events arriving in between are dropped.
	 */
	private boolean bPanodraw = true;
	/**
	 * Tilt paging state: 1 after a roll near 90 degrees, 2 after a roll near 270, 0 otherwise.
	 */
	private int nPagecnt = 0;
	private boolean bHTC = false;
	private boolean bLG = false;
	private boolean bSharp = false;
	/**
	 * Number of frames in the current file; defaults to 2 and is updated from mestext or a GIF's
	 * frame count.
	 */
	private int nFrame = 2;
	// 回転用 配置用センサマトリックス
	private float[] rotationMatrix = new float[16];
	// 移動・回転用ベクトル
	private float[] attitude = new float[3];

	
	/**
	 * Index i of nStid, nStstr and stStid describe the same format button; index 0 is the close
	 * button, which is why loops over these arrays start at 1.
	 */
	private int[] nStid = { R.id.stereo_btn_00_id, R.id.stereo_btn_01_id,
			R.id.stereo_btn_02_id, R.id.stereo_btn_03_id,
			R.id.stereo_btn_04_id, R.id.stereo_btn_05_id,
			R.id.stereo_btn_06_id, R.id.stereo_btn_07_id,
			R.id.stereo_btn_08_id, R.id.stereo_btn_09_id,
			R.id.stereo_btn_10_id, R.id.stereo_btn_11_id,
			R.id.stereo_btn_12_id, R.id.stereo_btn_13_id,
			R.id.stereo_btn_14_id, R.id.stereo_btn_15_id };

	/**
	 * Labels for the format buttons; slot 0 holds an id, not a string, and is never passed to
	 * getString.
	 */
	private int[] nStstr = { R.id.stereo_btn_00_id, R.string.st_3dlcd1,
			R.string.st_para1, R.string.st_cross1, R.string.st_ana1,
			R.string.st_col1, R.string.st_dubois1, R.string.st_trio1,
			R.string.st_cc1, R.string.st_mir1, R.string.st_singl1,
			R.string.sr_wig1, R.string.st_ab1, R.string.st_pano1,
			R.string.st_anim1, R.string.st_harf

	};

	/**
	 * Stype codes. Index 1 (sbs50) is restored after alignment when the stereomode flag is set,
	 * and index 10 (sgl) is switched to before the camera starts.
	 */
	private String[] stStid = { "", "sbs50", "sbs", "sbsc", "anamono",
			"anacol", "anadubois", "anabymono", "anabycol", "mrr", "sgl",
			"wiggle", "ab", "pano", "anim", "harf" };

	/**
	 * Set from the camera count just before the camera chooser opens.
	 */
	String[] str_items = null;
	
	
	String[] str_items2 = { "Camera 1", "Camera 2" };
	String[] str_items3 = { "Camera 1", "Camera 2", "Camera 3" };
	String[] str_items4 = { "Camera 1", "Camera 2", "Camera 3", "Camera 4" };

	/**
	 * Rotation buttons: index i from 1 to 4 selects (i - 1) * 90 degrees, and index 0 closes the
	 * panel.
	 */
	private int[] nRotid = { R.id.rot_btn_00_id, R.id.rot_btn_01_id,
			R.id.rot_btn_02_id, R.id.rot_btn_03_id, R.id.rot_btn_04_id };

	private int[] nRotstr = { R.id.rot_btn_00_id, R.string.rot_0,
			R.string.rot_90, R.string.rot_180, R.string.rot_270 };

	static {
		// Every native method at the end of the class resolves against this library; if it cannot
		// load, the class fails to initialise.
		System.loadLibrary("stereoroidjni");
	}

	// まずはデフォルトとして立体表示用アクティビティを起動
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		// エラーログ起動
		ErrorReporter.setup(this);


		// Lifts the StrictMode thread policy so disk access and the gallery downloads in
		// readfromhttp can run on the UI thread, as the menu and dialog handlers do.
		if (android.os.Build.VERSION.SDK_INT >= 11) {
			StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
					.permitAll().build());
		}
		
		// Sensors are registered only for pano and anim, through sensoron.
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		mRegisteredSensor = false;

		// A navigation bar is assumed when the device has neither a permanent menu key nor a back
		// key; only then does make3DSurface watch system UI visibility.
		bNavbar = false;
		if (android.os.Build.VERSION.SDK_INT >= 14
				&& android.os.Build.VERSION.SDK_INT < 19) {
			// ナビゲーションバー（ボタン）
			bNavbar = !ViewConfiguration.get(this).hasPermanentMenuKey()
					&& !KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
		}

		// サイズ取得
		if (sclong == 0 || scshort == 0) {
			// Measured once per process, because the fields are static and nonzero afterwards.
			sclong = getdisplaysizels(true); // 画面縦サイズ
			scshort = getdisplaysizels(false); // 画面横サイズ
		}

		// 内外ストレージパス変更
		strgdir = Environment.getExternalStorageDirectory().getPath();

		// 保存パス
		Setstoragepath(strgdir);
		// The external-storage switch is reset on each launch before the folders are created under
		// strgdir.
		setstoragesw(false);
		changestoragedo();

		// ポップアップ値初期化
		getPopup();

		Uri imageUri = null;
		String st1 = null;

		// トップオブジェクトの保持
		sContext = this;

		// An image shared by another app arrives as EXTRA_STREAM and is removed after reading, so
		// a later read of this intent no longer finds it. Missing extras throw here and fall
		// through to getData.
		try {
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
			// Only URIs longer than 16 characters are taken. file: URIs are kept, media-store
			// content URIs are resolved to their file path, and anything else is decoded and
			// stored as a temporary JPEG by loadimage.
			st1 = imageUri.toString();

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
					// The incoming image reaches the viewer only through this saved preference,
					// which is read back below.
					saveuri(null, null);
				} else {
					saveuri(uril.toString(), null);
				}
				// Leaves gallery mode and deletes the gallery's downloaded files.
				savegallerielist("");

			} // endif st1.length
		} // endif imageUri

		// handler生成
		mHandler = new Handler(); // mHandlerの初期化

		// timer生成
		if (mTimer != null) mTimer.cancel(); // the previous instance's timer thread
		// autoInvisible schedules on this timer, so it must exist before makeButton runs.
		mTimer = new Timer();
		gestureDetector = new GestureDetector(this, simpleOnGestureListener);

		// Must come before setContentView below; window features cannot be requested after the
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Cleared so that the two preferences below alone decide which images are shown.
		uril = null;
		urir = null;

		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(this);
		
		Stype= preferences.getString("list_stereo", "sbs");

		String stTmp = preferences.getString("uril", null);

		// When no usable left file is remembered, alignment, phantom and rotation state are reset,
		// so they do not carry over to some other image.
		if (stTmp != null) {
			uril = Uri.parse(stTmp);
			File file = new File(uril.getPath());
			if (!file.exists()) {
				uril = null;
			}
		}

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

		// A missing right file is dropped too, without any further reset.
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

		// Needs messageview, which makeButton has just looked up.
		messagemode();

		// autoInvisible inside makeButton has shown the controls, so the menu starts out visible.
		nMenu = 1;
		nSubMenu = 0;

		bModel = false;
		// A few listed models get the sample-picture entry in the gallery dialog.
		String stModel = Build.MODEL;
		if (stModel.equalsIgnoreCase("SH-03C")
				|| stModel.equalsIgnoreCase("SBM0003SH")
				|| stModel.equalsIgnoreCase("003SH")) {
			bModel = true;
		}

		// A saved gallery URL longer than 3 characters means the last session browsed a web
		// gallery: its list is reread from ST_FILE_T and the index restored. The counter shows
		// nCurrent / 2 + 1 of nCount / 2, so index 4 of 10 files reads "(3/5)". Once file is set,
		// even a failure skips the folder scan below.
		String st = getgallerielist();
		File file = null;
		if (st != null && st.length() > 3) {
			//gallerie mode
			try {
				nCurrent = getcurrent();

				file = new File(strgdir + ST_FILE_T);
				imagelistfromurl(file);
				mestext = " "
						+ Getfilename(files[nCurrent])
						+ "  (" + (nCurrent / 2 + 1) + "/" + nCount / 2 + ") ";

			}
			catch (Exception e) {
				e.printStackTrace();
			}
		} // endif st

		// Not in gallery mode: list the folder of the current image.
		if (file == null) {
			imagelist();
		}

		slidebutton();
		
		mzoombutton();

		// With the zoom controls turned off, zoom starts at 100 percent.
		if (!getmzoommode()){
			nZoom = 100;
			}

		

	} // end oncreate


	/**
	 * bHTC makes the progress bar hide with INVISIBLE (4) instead of GONE (8); all four flags also
	 * steer which buttons makeButton hides.
	 */
	public void sethtcflag(boolean bH, boolean bL, boolean bS, boolean bG) {
		bHTC = bH;
		bLG = bL;
		bSharp = bS;
		bGadmei = bG;
		if (bHTC) {
			nViewHTC = 4;
		} else {
			nViewHTC = 8;
		}
	}

	// 回転時に画像に内接するサイズを計算

	public int[] naisetsu(int w, int h, float kakuin) {
		// Returns the largest box with the image's proportions that stays filled after rotating by
		// kakuin degrees. Adding 405 (360 + 45) keeps nk positive; nk / 90 picks the quadrant,
		// whose odd values swap width and height, and nk % 90 - 45 is the residual angle from -45
		// to 44. The int cast keeps whole degrees only, so 0.5 gives the same box as 0.
		int nk=(int)(405+kakuin);
		int nk1 = nk / 90;
		int nk2 = nk % 90;
		
		int worg=w;
		int horg=h;
		if (nk1 % 2 == 1){
			worg=h;
			horg=w;
		}
		
		// The two angles mirror each other, so the larger result of each pair is the rotated
		// image's bounding box, about w cos + h sin wide and w sin + h cos high.
		double kaku = Math.toRadians(nk2 - 45);
		double kaku2 = Math.toRadians(45 - nk2);
		int[] nOut = new int[2];

		// サイズ変更
		double wsot1 = ((double)(worg / 2) * Math.cos(kaku) + (double)(horg / 2) * Math.sin(kaku)) * 2;
		double hsot1 = ((double)(-worg / 2) * Math.sin(kaku) + (double)(horg / 2) * Math.cos(kaku)) * 2;
		//二つ目			  
		double wsot2 = ((double)(worg / 2) * Math.cos(kaku2) + (double)(horg / 2) * Math.sin(kaku2)) * 2;
		double hsot2 = ((double)(-worg / 2) * Math.sin(kaku2) + (double)(horg / 2) * Math.cos(kaku2)) * 2;
//大きい方をとる
		double wsotrs = Math.max(wsot1, wsot2) / (double)worg;
		double hsotrs = Math.max(hsot1, hsot2) / (double)horg;

		// The original shrinks by the larger growth ratio. For 1000 x 500 at 10 degrees the box
		// grows to about 1072 x 666, ratios 1.072 and 1.332, so the result is 750 x 375.
		nOut[0] = (int) ((double)worg / Math.max(wsotrs, hsotrs));
		nOut[1] = (int) ((double)horg / Math.max(wsotrs, hsotrs));
		
		// Never larger than the input, which matters after a quadrant swap.
		if (nOut[0]>w){
			nOut[0]=w;
		}
		
		if (nOut[1]>h){
			nOut[1]=h;
		}
		
		return (nOut);
	}


	/**
	 * Gesture callbacks, fed from onTouchEvent before its own switch runs.
	 */
	private final SimpleOnGestureListener simpleOnGestureListener = new SimpleOnGestureListener() {
		// タッチ位置を取得
		// ボタン表示制御
		public  boolean onSingleTapConfirmed(	final MotionEvent e) {

			// Raw screen coordinates, compared against the view's canvas size.
			float x = e.getRawX();
			float y = e.getRawY();

			int height = mSurfaceView3D.getCanvasheight();
			int width = mSurfaceView3D.getCanvaswidth();

			// メニューが出ているときの無効ゾーンは？

			if (nTrim > 0) {
				// トリムの調整中は何もしない
				return super.onSingleTapConfirmed(e);
			} else {
				// A tap within 100 px of the bottom and of either side edge, with controls hidden,
				// is left alone: onTouchEvent's ACTION_DOWN already paged there.
				if (y > (height - 100)) {
					if (x < 100 || x > (width - 100)) {
						if (nMenu == 0)
							return super.onSingleTapConfirmed(e);
					}
				}

				// While the alignment panel or a submenu is open, taps do not toggle the controls.
				if (nAdjust != 1 && nSubMenu != 1 && nSubMenu != 2) {
					// メニューメイン時

					if (nMenu == 0) {

						// From API 19 the system bars are shown again; autoInvisible then shows
						// the controls and restarts the hide timer.
						if (Build.VERSION.SDK_INT > 18) {
							mSurfaceView3D.setSystemUiVisibility(0);
						}

						autoInvisible(); // ３秒ルーチンへ

					} else {
					

						// Controls hide only when no panel is open, but nMenu becomes 0 either
						// way.
						if (nSubMenu == 0 && nAdjust == 0) {

							imageControls.setVisibility(View.GONE);

							if (Build.VERSION.SDK_INT > 18) {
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
				// nZoom is set 10 below the target because mainzoom(true) adds 10: a panorama at
				// 100 goes to 200, anything else returns to 100.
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

			// Flings during a page load, a pinch, or while zoomed beyond 100 percent are ignored.
			boolean ret;

			// スレッド動作中は何もしない

			if (nThread == 1 || binzoom || nZoom > 100) {
				// ズーム中も何もしない
				ret = super.onFling(e1, e2, velocityX, velocityY);
			} else {

				float y = e1.getRawY();

				int height = mSurfaceView3D.getCanvasheight();
								
				// Only flings that start more than 150 px above the bottom, outside alignment mode
				// and with at least one file turn the page.
				if ((height - (int) y) > 150) {
					if (nAdjust == 0 && nCount>0) {
						// Needs more than 1000 px/s horizontally. velocityX is negated, so a
						// leftward fling (negative speed) moves forward.
						if (velocityX > 1000 || velocityX < -1000) {
							// そのほかの場合、次画像・前画像フォーワードとする
							ssoff();
							nextimage(-velocityX);
						}
					}
				}
				ret = super.onFling(e1, e2, velocityX, velocityY);
			}

			return ret;

		}

		public boolean onSingleTapUp(final MotionEvent e) {
			return super.onSingleTapUp(e);
		}

	};

	private void slidebutton() {

		int nV = 0;

		// Paging buttons show only with the paging preference on and more than one file.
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

		// The zoom controls and the 100 percent button follow the mzoom preference.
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

	/**
	 * Any nRotb other than 90, 180 or 270 shows the 0-degree icon.
	 */
	private void setRotBtn() {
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

	/**
	 * Looks up every control and routes clicks to onClick. It needs mSurfaceView3D from
	 * make3DSurface and mTimer from onCreate, because it ends with autoInvisible.
	 */
	private void makeButton() {
		messageview = (TextView)findViewById(R.id.message2);

		trimControle = findViewById(R.id.trimmode);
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
		// Button i here answers to stStid[i] in onClick.
		for (int i = 0; i < 16; i++) {
			stereoBtn[i] = (Button)findViewById(nStid[i]);
			stereoBtn[i].setOnClickListener(this);
		}

		// bHTC hides four spacer buttons. Otherwise, unless one of the other device flags is set,
		// the sbs50 button (index 1) collapses to 0 x 0 when ST_DIR/enable3dtv does not exist
		// under strgdir.
		if (bHTC) {
			((Button)findViewById(R.id.adj_dummy01_btn_id)).setVisibility(View.GONE);
			((Button)findViewById(R.id.adj_dummy02_btn_id)).setVisibility(View.GONE);
			((Button)findViewById(R.id.adj_dummy03_btn_id)).setVisibility(View.GONE);
			((Button)findViewById(R.id.adj_dummy04_btn_id)).setVisibility(View.GONE);
		} else if (!bLG && !bSharp && !bGadmei) {
			File file = new File(strgdir + ST_DIR + "/enable3dtv/");
			if (!file.exists()) {
				stereoBtn[1].setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			}
		}

		rotControle = findViewById(R.id.rotlayout);
		rotControle.bringToFront();
		rotControle.setVisibility(View.GONE);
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

		// The phantom button appears only when getPopup found the popup preference; onResume can
		// show it later.
		if (!bPopup) {
			adjustphantBtn.setVisibility(View.GONE);
		}

		//progress bar
		progressBar = findViewById(R.id.progressbar);
		progressBarin = (ProgressBar)findViewById(R.id.progressbarin);
		progressBarin.setIndeterminate(true);
		progressBarin.setVisibility(View.VISIBLE);
		progressBar.bringToFront();
		// Hidden until a load or alignment starts.
		progressBar.setVisibility(nViewHTC);

		//imageControls
		imageControls = findViewById(R.id.mainlayout);

		//slideShow
		slideshow_forward_btn = (ImageButton)findViewById(R.id.slideshow_forward_btn_id);
		slideshow_forward_btn.setOnClickListener(this);
		slideshow_back_btn = (ImageButton)findViewById(R.id.slideshow_back_btn_id);
		slideshow_back_btn.setOnClickListener(this);

		mMainZoomControls = (ZoomControls)findViewById(R.id.main_zoom_id);
		// Each zoom step also restarts the hide timer.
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
		// Only sets nZoomMenu; the argument is not read.
		showzoom(false);

		adjustBtn = (Button)findViewById(R.id.adjust_btn_id);
		adjustBtn.setOnClickListener(this);

		swapBtn = (Button)findViewById(R.id.swap_btn_id);
		swapBtn.setOnClickListener(this);
		// nSwap is static and survives re-creation, so the icon must match its current value.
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
		// Shows the controls and starts the hide countdown.
		autoInvisible();
	}
	/**
	 * Shows the controls and schedules them to hide after the menu interval. Each call cancels the
	 * pending task first, so repeated taps push the hiding back. Returns at once while a submenu
	 * is open, so its panel is not covered by the main controls.
	 */
	public void autoInvisible() {
		if (nSubMenu > 0) {
			return;
		}
		imageControls.setVisibility(View.VISIBLE);
		mSurfaceView3D.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		nMenu = 1;
		// Seconds from preferences, 0 to 60; the default 5 gives 5000 ms and 0 hides at once.
		final int nDelayTime = getmenuinterval() * 1000;
		stopAutoInvisible();
		mTask = new TimerTask() {
			public void run() {
				// The TimerTask runs on the timer thread, so views are touched only through the UI
				// handler.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
					// If alignment or a panel opened meanwhile the controls stay, though nMenu
					// still becomes 0.
					if (nSubMenu == 0 && nAdjust == 0) {
						imageControls.setVisibility(View.GONE);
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
	/**
	 * purge drops the cancelled task from the timer queue so cancelled tasks do not pile up.
	 */
	public void stopAutoInvisible() {
		if (mTask != null) {
			mTask.cancel();
			mTimer.purge();
			mTask = null;
		}
	}
	/**
	 * Steps zoom by 10 percent within 20 to 500: from 495, zooming in gives 500. Callers set nZoom
	 * 10 short of a target and call mainzoom(true) to land on it.
	 */
	private void mainzoom(boolean bZ) {
		if (bZ) {
			nZoom += 10;
		} else {
			nZoom -= 10;
		}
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
		// Only with a navigation bar: when the system bars come back (visibility 0) the controls
		// are shown and the hide timer restarts.
		if (bNavbar) {
			mSurfaceView3D.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					if(visibility == 0) {
						autoInvisible();
					}
				}
			});
		}
	}
	/**
	 * Takes the second column of the first row of the media query as the file path and returns
	 * null for an empty result. managedQuery ties the cursor to the activity's lifecycle.
	 */
	private String UritoFilename(Uri uri) {
		String stFile = null;
		Cursor c = managedQuery(uri, null, null, null, null);
		if (c.getCount() != 0) {
			c.moveToFirst();
				stFile = c.getString(1);
		}
		return (stFile);
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
    @Override
	public void onSensorChanged(SensorEvent event) {
		// Only rotation vector events are used; the magnetic field registration reaches no branch
		// here.
		if (event.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			// Remapping X and Z measures the angles with the device held upright.
			SensorManager.remapCoordinateSystem(rotationMatrix,SensorManager.AXIS_X, SensorManager.AXIS_Z, rotationMatrix);
			SensorManager.getOrientation(rotationMatrix, attitude);
			// Pitch is shifted by 450 (360 + 90) so upright reads about 90, and roll is folded
			// into 0 to 360.
			float fud = (((float)Math.toDegrees(attitude[1]) + 450) % 360);
			float frt = (((float)Math.toDegrees(attitude[2]) + 360) % 360);
			// Rolling the upright device to one side and on past it turns the page
			if (fud < 120 && fud > 60) {
				// Paging works only while pitch is 60 to 120. A roll near 90 arms state 1; rolling
				// on to 130 to 170 pages forward, rolling back to 10 to 50 pages back. State 2
				// does the same around 270 (310 to 350 forward, 190 to 230 back).
				if (frt > 80 && frt < 100) {
					nPagecnt = 1;
				}
				if (frt > 260 && frt < 280) {
					nPagecnt = 2;
				}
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
			// Yaw and pitch drive pano and anim scrolling; one worker at a time.
			if (bPanodraw) {
				bPanodraw = false;
				new Thread(new Runnable() {
					@Override
					public void run() {
						mSurfaceView3D.scrolechange2((((float)Math.toDegrees(attitude[0]) + 360) % 360), (((float)Math.toDegrees(attitude[1]) + 450) % 360), nFrame, nSwap);
						bPanodraw = true;
					}
				}).start();
			}
		}
	}
	private void sensoron() {
		if (!mRegisteredSensor) {
			// Registered at game rate; the flag keeps a second call from registering twice.
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME );
			mRegisteredSensor = true;
			bPanodraw = true;
		}
	}
	private void sensoroff() {
		if (mRegisteredSensor) {
			// Removes this listener from every sensor at once.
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
		// Keeps the screen on only while resumed; onPause clears the flag.
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Preferences may have changed in the settings screen.
		getPopup();
		if (bPopup) {
			adjustphantBtn.setVisibility(View.VISIBLE);
		}
		// Returning from another activity always leaves alignment and trim modes.
		nAdjust = 0;
		nTrim = 0;
		messageview.setText(mestext);
		repaintimage(20);
		if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")) {
			sensoron();
		}
		// With the auto_adjust preference set, alignment runs once on the freshly loaded buffers
		// and autoalign clears the flag. nalign01 is ibwidth / 250, so a 1000 px view gives 4.
		if (getautoadjmode()) {
			nalign01 = ibwidth / 250;
			nalign02 = 500;
			autoalign();
		} else {
			// Otherwise a stereomode flag left by the camera button switches the format back to
			// sbs50 (index 1) 200 ms later.
			if (getstereomode()) {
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
		// Only a running batch is asked to stop; 0 stays 0.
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
		// Removes the MPO split file.
		File file = new File(strgdir + ST_FILE);
		if (file.exists()) {
			file.delete();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		Log.d("debug", "KeyEvent" + event.getKeyCode() + " , " + event.getAction());
		// Only key presses act; releases fall through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int nKey = event.getKeyCode();
			// Forward keys stop a running slideshow and go to the next image.
			if (nKey == KeyEvent.KEYCODE_DPAD_UP
					|| nKey == KeyEvent.KEYCODE_DPAD_RIGHT
					|| nKey == KeyEvent.KEYCODE_VOLUME_UP
					|| nKey == KeyEvent.KEYCODE_SPACE
					|| nKey == KeyEvent.KEYCODE_MEDIA_NEXT
					|| nKey == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
					|| nKey == KeyEvent.KEYCODE_PAGE_UP) {
				if (nSSMode == 1) {
					ssoff();
				}
				if (nCount > 0) {
					nextimage(1);
				}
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
				// With no image loaded the key is consumed unchanged; otherwise it toggles the
				// swap.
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
					// bHTC briefly hides and reshows the controls first.
					imageControls.setVisibility(View.GONE);
					imageControls.setVisibility(View.VISIBLE);
				}
				if (uril == null) {
					return true;
				}
				nSSInterval = getslideshowinterval();
				if (nSSMode == 1) {
					ssoff();
				} else {
					sson();
				}
				// sson set nSSCur to 0; with 1 here the first tick, 10 ms later, still counts down
				// to 0 and pages at once.
				nSSCur = 1;
				nSSProg = 0;
				return true;
			} else if (nKey == KeyEvent.KEYCODE_F) {
				// panorama at 100 % goes to 200 %, anything else back to 100 %
				if (Stype.equalsIgnoreCase("pano") && nZoom == 100) {
					// Same 10-short trick as the double tap: a panorama at 100 goes to 200,
					// otherwise back to 100.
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
				// Back first closes an open panel, then leaves alignment mode; only when neither
				// is open does the default handling run.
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

	private void changestorage()
	{
		// Lists storage volumes and moves strgdir to the chosen one. The choice is not written to
		// preferences, so the next onCreate resets strgdir.
		final String[] rmpath=getRemovableStoragePaths(getApplicationContext());
		new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon)
	        .setTitle(getString(R.string.selpath))
	        .setSingleChoiceItems(rmpath, nPathno, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	                nPathno=which;
	            }
	        })
	        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// One past the volumes found now picks none.
	            	if (nPathno >= rmpath.length) return;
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
        File fl = new File(strgdir+ST_DIR);
        // Creates ST_DIR and, if that worked, its three subfolders; checkSD reports true when
        // ST_DIR still does not exist.
        if (!fl.exists()) {
            fl.mkdirs();
        }
        if(!checkSD())
        {
        	// Camera_org
            File fl1 = new File(strgdir+ST_FILE_ORG);
            if (!fl1.exists()) {
                fl1.mkdirs();
            }
	        // Camera_saved
        	File fl2 = new File(strgdir+ST_FILE_SAV);
            if (!fl2.exists()) {
                fl2.mkdirs();
            }
            // Send_image
            File fl3 = new File(strgdir+ST_FILE_SND);
            if (!fl3.exists()) {
                fl3.mkdirs();
            }
		}
        else
        {
        	// ST_DIR could not be created on this storage.
        	Toast.makeText(getApplicationContext(), getString(R.string.needsdcard),
					2000).show();
        }

	}
		
	private void autoalign()
	{
		// These formats skip makeintbuf, so there are no pixel buffers to compare.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") ||Stype.equalsIgnoreCase("wiggle"))
		return;
		
		// Local handler bound to the calling UI thread; it hides the static one inside this
		// method.
		final Handler mHandler=new Handler();
		progressBar.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(), getString(R.string.mesauto),
				DELAY_TIME).show();
		
    	new Thread(new Runnable() {
            public void run() {
                  // Do something heavy
            	setautoadjmode(false);
            	int[] nOut=new int[10];           	
            	// Runs on the worker after clearing auto_adjust, so the next onResume does not
            	// align again. The native call fills nOut: slot 0 the horizontal offset, 1 the
            	// vertical offset with the opposite sign, 2 the rotation in tenths of a degree (15
            	// becomes 1.5), 3 the near-far value.
            	opencvtestfunc(ibl, ibr, nOut, ibwidth, ibheight,nalign01,nalign02);
            				
            	nDltx=nOut[0];
            	nDlty=-nOut[1];
                fRotate=(float)nOut[2]/10f;
                nnearfar=nOut[3];
                // UI thread
                mHandler.post(new Runnable() {
                    public void run() {
                    	// set result
                    	autoInvisible();
                    	// Same switch back to sbs50 as in onResume.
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
                		if(Stype.equalsIgnoreCase("sbs50"))
                			nx=nx*2;
                		// Deviation in tenths of a percent of the displayed width; sbs50 shows
                		// half-width views, so its width is doubled first. nnearfar 37 on a 1000
                		// px view reads "3.7% (37/1000)".
                		int nsisa=nnearfar*1000/nx;
                		String mes=getString(R.string.deviation)+nsisa/10+"."+(nsisa%10)+"% ("+nnearfar+
                				"/"+nx+")";
                		Toast.makeText(
            					getApplicationContext(),
            					mes,
            					DELAY_TIME).show();
                		messageview.setText(mes);
                		progressBar.setVisibility(nViewHTC);
                		// Stores the result next to the left file for alignread.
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
		
		// Warps both views with the corner points already in nOut and nOut2 and rebuilds the pixel
		// buffers from the results. opencvaffine reports the output size in slots 16 and 17, and
		// the same pixel array is reused for the right view.
		int[] pixelsl=new int[ibwidth*ibheight];
		opencvaffine(ibl,pixelsl, nOut, ibwidth, ibheight);
		bl = Bitmap.createBitmap(nOut[16], nOut[17], Bitmap.Config.RGB_565);
		bl.setPixels(pixelsl, 0,   nOut[16], 0, 0, nOut[16], nOut[17]);
		
		opencvaffine(ibr,pixelsl, nOut2, ibwidth, ibheight);
		br = Bitmap.createBitmap(nOut2[16], nOut2[17], Bitmap.Config.RGB_565);
		br.setPixels(pixelsl, 0,   nOut2[16], 0, 0, nOut2[16], nOut2[17]);
		if(bl!=null && br!=null)
			makeintbuf();
	}
	
	private void dophant()
	{
		// Same format restriction as autoalign.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") ||Stype.equalsIgnoreCase("wiggle"))
			return;
			
		final Handler mHandler=new Handler();
		// Cleared first, so a run that finds nothing is not taken for an earlier success.
		bPhant=false;
		progressBar.setVisibility(View.VISIBLE);
		Toast.makeText(getApplicationContext(), getString(R.string.mesphant),
				DELAY_TIME).show();
		
    	new Thread(new Runnable() {
            public void run() {
                  // Do something heavy
            	setautoadjmode(false);
            	// Rectangle detection on the left view; the right is searched only when the left
            	// found one (slot 0 above 0).
            	opencvdetectrc(ibl, nOut, ibwidth, ibheight);
				if(nOut[0]>0)
					opencvdetectrc(ibr, nOut2, ibwidth, ibheight);
				if(nOut[0]>0 && nOut2[0]>0)
				{
					// Both views are warped to the left view's box: corners (x0, y), (x2, y), (x2,
					// y') and (x0, y'), where x0, y and x2 are detection slots 0 to 2 and y' is y
					// minus the box width times nPopupy / nPopupx times ibwidth / ibheight, in
					// integer steps. With x0 100, x2 400, 297 over 210 and a 1000 x 750 view: 300
					// * 297 * 1000 / 157500 = 565 px.
					nOut[8]=nOut2[8]=nOut[0];
					nOut[9]=nOut2[9]=nOut[1];
					nOut[10]=nOut2[10]=nOut[2];
					nOut[11]=nOut2[11]=nOut[1];
					nOut[12]=nOut2[12]=nOut[2];
					nOut[13]=nOut2[13]=nOut[1]-(nOut[2]-nOut[0])*nPopupy*ibwidth/(nPopupx*ibheight);
					nOut[14]=nOut2[14]=nOut[0];
					nOut[15]=nOut2[15]=nOut[1]-(nOut[2]-nOut[0])*nPopupy*ibwidth/(nPopupx*ibheight);
					bPhant=true;						
					int[] pixelsl=new int[ibwidth*ibheight];
					opencvaffine(ibl,pixelsl, nOut, ibwidth, ibheight);
					bltmp = Bitmap.createBitmap(nOut[16], nOut[17], Bitmap.Config.RGB_565);
					bltmp.setPixels(pixelsl, 0,   nOut[16], 0, 0, nOut[16], nOut[17]);
					
					opencvaffine(ibr,pixelsl, nOut2, ibwidth, ibheight);
					brtmp = Bitmap.createBitmap(nOut2[16], nOut2[17], Bitmap.Config.RGB_565);
					brtmp.setPixels(pixelsl, 0,   nOut2[16], 0, 0, nOut2[16], nOut2[17]);
					// The warped views replace any earlier offsets and rotation, which are zeroed.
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
                		
                    	// repaintimage above now cut the views from bltmp and brtmp when a
                    	// rectangle was found.
                    	if(!bPhant)
                    	{
                    	Toast.makeText(getApplicationContext(), getString(R.string.mesphanterror),
           					 DELAY_TIME).show();
                    	}
                		progressBar.setVisibility(nViewHTC);
                		alignwrite(uril,urir);
                }
                });
            }
          }).start();
    
	}
	
	/**
	 * Returns the second comma field of line number which, or "" when the file is shorter. The
	 * local reader named br hides the static right bitmap inside this method.
	 */
	private String getfileurl(File infile,int which) throws Exception
	{
		String str,stTmp[],out="";
		int i=0;
		
		
		BufferedReader br = new BufferedReader(new FileReader(infile));
		try {
		for (str = br.readLine(); str != null; str = br.readLine()) {
			stTmp=str.split(",");
			if(i==which)
			{
				out=new String(stTmp[1]);
				break;
			}	
			i++;
		}
		} finally {
		br.close();
		}
		return out;
	}
	
	/**
	 * Shows the gallery index as a list of titles (first comma field of each line) and, on a pick,
	 * downloads that entry's list and opens the image chooser. An empty or unreadable index shows
	 * nothing.
	 */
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
				if(i==0)
					return;
				String[] entries;
				// bModel adds one extra first entry for the sample picture, shifting every other
				// index by one.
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
						// Loads the sample as a single file. imagelist sets nCurrent to its index,
						// and stepping back one before nextimage(1) makes the page change land on
						// that same file.
						File file = new File(SAMPLE_FILE);
						uril = Uri.fromFile(file);
						urir=null;
						imagelist();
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
					// The second comma field is the URL of this gallery's list file.
					out = getfileurl(infile, which);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				File inf = null;
				// Saved before the download so gallery mode is active when nextimagego runs; a
				// failure below clears it again.
				savegallerielist(out);
				try {
					inf=readfromhttp(out,strgdir+ST_FILE_T);
					nCurrent=0;
                	// imagelistfromurl sets nCurrent to nCount when it is below 1, so the first
                	// forward step wraps to pair 0.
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
		// One entry per pair, titled from the left file name.
		if(nCount>=2){
			String[] entries=new String[nCount/2];
			for (int i = 0; i < nCount / 2; i++) {
				entries[i]=new String(Getfilename(files[i*2]));
			}
			moderotate = entries;
			gallerieDialogBuilder.setTitle(R.string.selectimage);
			gallerieDialogBuilder.setItems(moderotate, new AlertDialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// nextimagego adds 2 in gallery mode, so entry which ends at files[which * 2]:
					// entry 3 gives 4 here and 6 after the step.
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
		// First pass only counts lines; a file with none leaves nCount at 0.
		for (str = br.readLine(); str != null; str = br.readLine()) {
			i++;
		}
		br.close();
		if(i==0)
			return;
		
		files=new String[i*2];
		br = new BufferedReader(new FileReader(infile));
		i=0;
		for (str = br.readLine(); str != null; str = br.readLine()) {
			stTmp=str.split(",");
			// Lines with at least 7 comma fields give their sixth and seventh fields as left and
			// right URLs. Shorter lines are skipped, leaving unused slots at the end, so nCount
			// counts filled entries only.
			if(stTmp.length>6)
			{
			files[i++]=new String(stTmp[5]);
			files[i++]=new String(stTmp[6]);
			}
		}
		br.close();
		nCount=i;
		// An index below 1 becomes nCount, so the next forward step wraps to the first pair.
		if(nCurrent<1)
			nCurrent=nCount;
	}
	
	/**
	 * 1 opens the alignment panel and hides zoom and status; any other value restores them from
	 * preferences, ends trimming and closes the panel.
	 */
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
			seekControle.setVisibility(View.GONE);
			nMenu=0;
		}
	}

	/**
	 * The trim panel and the alignment panel replace each other.
	 */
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
	/**
	 * The mail_to preference doubles as a command. "x:y" with two positive integers turns on the
	 * phantom button and stores x and y, and "jps" or "jpg" sets the jps flag. bPopup, nPopupx,
	 * nPopupy and nJps are then reloaded from preferences.
	 */
	public void getPopup()
	{
		String sztmp=getmailto();
		if(sztmp!=null)
		{
		String[] words=sztmp.split(":");
		if(words.length==2)
		{
			int nx=0,ny=0;
			try {
				// "210:297" is stored, while "0:5", "abc:5" or "5:abc" leave preferences
				// untouched, since a failed parse sets nx to 0.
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
			// Any other text is taken as a plain address.
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			Editor ed = preferences.edit();
			if(sztmp.equalsIgnoreCase("jps"))
				ed.putInt("jps", 1);
			else
				ed.putInt("jps", 0);
			ed.commit();
		}
		}
		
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
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
				// Writes the stored camera id back, so a missing key becomes 1 (getcameraid alone
				// would read 0).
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

	public void onClick(View v)
	{

		// While a slideshow runs, any button except the slideshow toggle only stops it. During a
		// page load, every button except that toggle is ignored.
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
			// Outside alignment mode any click restarts the hide timer.
			if (nAdjust == 0)
			{
				autoInvisible();
			}
			switch(v.getId()){
				case R.id.swap_btn_id:
	
					// Swapping needs loaded views.
					if (bl != null)
					{
						if (nSwap == 1)
							swapoff();
						else
							swapon();
					}
	
					break;
	
				case R.id.zoom_100_btn_id:
	
					// Same 10-short trick as the double tap.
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
	
					// Closes alignment mode first; nalign01 follows the same rule as in onResume.
					nAdjust = 0;
					adjustmodebutton(nAdjust);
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
	
						// Toggles alignment mode. Entering, REPAINT_NO_ROTATION reloads the views
						// without trim or rotation and without compositing, and adjustimage shows
						// the raw pair with fRotate applied live. Leaving, a normal repaint
						// applies rotation and trim and the result is stored next to the file.
						nAdjust = (nAdjust + 1) % 2;
	
						if (nAdjust == 1)
						{
							imageControls.setVisibility(View.GONE);
							nMenu = 0;
							repaintimage(REPAINT_NO_ROTATION);
							adjustimage(fRotate, 1);
							adjustmodebutton(nAdjust);
	
						}
						else
						{
							autoInvisible();
							adjustmodebutton(nAdjust);
							repaintimage(0);
							alignwrite(uril, urir);
						}
					}
	
					break;
	
				case R.id.trimmodeon:
				case R.id.trimmodecancel:
				case R.id.adj_trim_btn_id:
	
					// Outside alignment mode all three buttons just turn trimming off.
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
	
						// The trim button starts trimming; cancel and confirm end it.
						if (v.getId() == R.id.adj_trim_btn_id)
						{
							nTrim = 1;
						}
						else
							nTrim = 0;
	
						SetTrimMode();
	
						// Cancel clears the box, and fTRight 0 means no manual trim.
						if (v.getId() == R.id.trimmodecancel)
						{
							fTRight = 0;
							fTBottom = 0;
							fTLeft = 0;
							fTTop = 0;
						}
						else if (fTLeft == fTRight || fTTop == fTBottom)
						{
							// A box with no width or no height starts as the middle 60 percent,
							// 0.2 to 0.8.
							getdisplaysize(1);
							fTRight = .8f;
							fTBottom = .8f;
							fTLeft = .2f;
							fTTop = .2f;
						}
	
						// Mode 1 shows the box with no edge selected.
						if (mSurfaceView3D.trimImageBitmap(fTLeft, fTTop, fTRight, fTBottom, 1))
							showimage(30);
	
					}
	
					break;
	
				case R.id.trimmodeinput:
	
					// The input dialog is offered only while trimming.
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
	
					// checkSD returns true when ST_DIR is missing.
					if (checkSD())
					{
						Toast.makeText(getApplicationContext(), getString(R.string.sdnotexist), 1000).show();
						return;
					}
					else
					{
						setstereomode(false);
	
						// sbs50 is replaced by sgl while the camera runs, and the stereomode flag
						// lets onResume switch back later.
						if (Stype.equalsIgnoreCase("sbs50"))
						{
							setstereomode(true);
							Stype = stStid[10];
							savestereomode();
							repaintimage(9);
						}
	
						ssoff();
						// Bitmaps are released before the camera activity starts.
						bitmapfree(bl);
						bitmapfree(br);
						System.gc();
	
						// With the camera-choice preference on and an SDK above 8, more than one
						// camera gives a chooser; four or more all show four names.
						if (Integer.parseInt(Build.VERSION.SDK) > 8 && getcameraidsw())
						{ //Build.VERSION_CODES.Froyo
							int nCid = Camera.getNumberOfCameras();
	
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
												startActivityForResult(intcamera, REQUEST_CODE_CAMERA);
											}
										}).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
										{
					
											public void onClick(DialogInterface dialog, int whichButton)
											{
											}
										}).show();
								// This break leaves the switch so the direct launch below does not
								// run. The dialog's OK button starts the camera with the same
								// request code.
								break;
					
							}
						}
						Intent intcamera = new Intent(this, CameraPreview.class);
						startActivityForResult(intcamera, REQUEST_CODE_CAMERA);
	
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
	
					// Reset to zero: offsets, rotation and the phantom warp are cleared and the
					// saved alignment file is deleted.
					if (nAdjust != 0)
					{
						nDltx = 0;
						nDlty = 0;
						fRotate = 0;
						bPhant = false;
						bitmapfree(bltmp);
						bitmapfree(brtmp);
						aligndelete(uril, urir);
						repaintimage(REPAINT_NO_ROTATION);
						adjustimage(fRotate, 1);
					}
	
					break;
	
	
	
				case R.id.rot_btn_id:
	
					nAdjust = 0;
					adjustmodebutton(nAdjust);
					nSubMenu = 2;
					imageControls.setVisibility(View.GONE);
					rotControle.setVisibility(View.VISIBLE);
	
					// nRotb / 90 + 1 indexes nRotstr: 270 gives 4, the 270 label.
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
	
					// A rotation picked here is not a camera rotation, so resetrot keeps it across
					// images.
					bRotCamera = false;
	
					for (int i = 1; i < 5; i++)
					{
	
						if (v.getId() == nRotid[i])
						{
							// Setting i to 5 ends the loop after the match.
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
	
						// Labels the panel with the current format.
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
							// Sensors stop for the switch and restart only for pano and anim.
							sensoroff();
							int n50 = 0;
	
							// bHTC hides the view while switching out of sbs50 or into it (index
							// 1) and shows it again after the repaint.
							if (bHTC && (Stype.equalsIgnoreCase("sbs50") || i==1)){
								mSurfaceView3D.setVisibility(View.INVISIBLE);
								n50 = 1;
							}
	
							selstereo.setText(getString(nStstr[i]));
							Stype = stStid[i];
							savestereomode();
							repaintimage(9);
	
							if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim"))
							{
								sensoron();
							}
							if(n50 == 1 && bHTC){
								mSurfaceView3D.setVisibility(View.VISIBLE);
							}
							// Setting i to 16 ends the loop after the match.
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
						// Half-degree steps; adjustimage with 0 reuses the raw bitmaps and only
						// passes the new angle.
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
						// Right and left move nDltx by 2, up and down move nDlty by 2; showimage
						// recomposites only when moveImageBitmap returns true.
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

		// On screens larger than SCREENLAYOUT_SIZE_LARGE the menu is opened while the
		// configuration claims large, and the real value is restored right after.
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
		// Lists volume paths through reflection on StorageManager's getVolumeList and each
		// volume's getPath. A caught failure returns the paths gathered so far, possibly none.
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
		// Gallery index saved by setcurrent.
		return preferences.getInt("current", 0);

	}
	public int getnWGInt()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Default cycle time 100 ms.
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
		// Set by the camera button when sbs50 was active; consumed by onResume, autoalign and
		// dophant.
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
		// Read by onResume; autoalign and dophant clear it.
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
		// High-resolution mode: uri2bmp allows three times the pixels and fits to twice the
		// screen.
		return preferences.getBoolean("doublereso", false);

	}
	public Boolean geteditmode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// Chooses the alternate native routines in adjustimage.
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
		stjpeg = preferences.getString("jpeg_quality", "85");
		int nJpegquality = 85;
		try
		{
			nJpegquality = Integer.parseInt(stjpeg);
		}
		catch (NumberFormatException e)
		{
		}

		// Unparsable text keeps 85, and the result stays within 30 to 100, so "10" gives 30.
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

		// Seconds between slides: unparsable or negative gives 3, above 60 gives 60; 0 is kept.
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
			// Same rules with default 5; the result is also stored in nMenuInterval.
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
		// Writes the value read back, so the key exists afterwards with default true. The next two
		// getters do the same.
		Boolean bMes = preferences.getBoolean("paging", true);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("paging", bMes);
		ed.commit();

		return bMes;

	}
	public Boolean getmzoommode()
	{

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean bMes = preferences.getBoolean("mzoom", true);
		SharedPreferences.Editor ed = preferences.edit();
		ed.putBoolean("mzoom", bMes);
		ed.commit();

		return bMes;

	}

//	メッセージ表示設定
	public Boolean getmessagemode(){
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean bMes = pref.getBoolean("message", true);
		SharedPreferences.Editor ed = pref.edit();
		ed.putBoolean("message",bMes);
		ed.commit();
		return bMes;
	}

//	問い合わせ先の取得
	public String getmailto(){
		// Besides an address, getPopup reads this value as a command.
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

//	スライドショーモードON
	public void sson(){
		// Starts a daemon timer that ticks every second after 10 ms; each tick is posted to the UI
		// thread through the handler.
		if(nSSMode != 1){
	    	menu_hideBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ss_on,0,0);
        	// Advance to the next file on the first tick.
        	nSSCur = 0;
    		timer = new Timer(true);
    		final Handler handler = new Handler();
    		timer.schedule(new TimerTask() {
    			@Override
    			public void run() {
    				handler.post( new Runnable(){
    					public void run(){
							// Posts already queued when ssoff runs do nothing once nSSMode is 0.
							if(nSSMode != 0){
								nSSCur--;
								// Pages when the countdown reaches 0 and no slideshow page change
								// is pending; nSSProg stays 1 until nextimagego ends, so nSSCur
								// may fall below 0 while a slow load finishes. With interval 3,
								// pages change about every 3 seconds.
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
    		nSSMode = 1;
		}
	}

//	スライドショーモードOFF
	public void ssoff(){
		// Only a running slideshow changes the icon and cancels the timer.
		if(nSSMode != 0){
	    	menu_hideBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.ss_off,0,0);
			if(timer != null){
				timer.cancel();
			}
			nSSMode = 0;
		}
	}

//	左右入替OFF
	public void swapoff(){
		nSwap = 0;
		swapBtn.setCompoundDrawablesWithIntrinsicBounds(0,R.drawable.swap_off,0,0);
		// In alignment mode the raw views are rebuilt; otherwise showimage recomposites from the
		// buffers in the new order.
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
    	// Decodes an image from an unfamiliar URI scheme, saves it through MediaStore as tmp.jpg
    	// at quality 85, and returns a file URI for the saved copy; null at any failed step.
    	ContentResolver cont_reslv = getContentResolver();
		Bitmap bmtmp = null;
    	try{
			// Decoded as if side by side, so the decoder allows twice the screen width.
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
		// REPAINT_IN_THREAD forces a repaint even when nThread is 1.
		if(nNo == REPAINT_IN_THREAD || nThread != 1){
		    // Starts clean: bl and br are dropped and the buffers emptied before anything is
		    // decoded.
		    freeintbuf();
        	if(uril == null){
        		// With no image, the two placeholder drawables are shown.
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
        	// An MPO keeps uril on the file itself and gets its second image split into ST_FILE as
        	// urir.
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
       	    	// bl and br are cut from bltmp and brtmp, which keep the warped views between
       	    	// repaints.
       	    	int np = bltmp.getWidth();
    			int nq = bltmp.getHeight();
    		    bl = Bitmap.createBitmap(bltmp, 0, 0, np, nq, null, true);
    		    br = Bitmap.createBitmap(brtmp, 0, 0, np, nq, null, true);

//	MPOまたは左右一枚構成でない場合は個別にロード
        	}else if(urir != null && (stl.equalsIgnoreCase(str) == false || nFrame <= 2)){
   	        	// Separate decoding when a right file exists and it is a different file, or the
   	        	// frame count is at most 2; a multi-frame file referenced twice goes to the split
   	        	// branch below.
   	        	cont_reslv = getContentResolver();
        	    try{
        	    	bl = uri2bmp(cont_reslv, uril,1,true);
        	    	int np = bl.getWidth();
        	    	int nq = bl.getHeight();
    				int[] nsize = getimagesize(uril);
    				// fDratio compares the file's width with the decoded width.
    				fDratio = (float)nsize[0] / (float)np;
        	    } catch(Exception e){
        	    	showdefaultImage(nNo);
        	    	return;
        	    }
    			if (bl == null){
    				showdefaultImage(nNo);
    		        return;
    			}

    			// Each view is turned by the page rotation separately.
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
	    		// One file holding all views, decoded at double screen width; GIFs go through
	    		// gif2bmp, which also sets nFrame.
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
            	    // Wiggle and anim with more than 2 frames keep the whole strip as bl (minus
            	    // its last row) and the first frame as br.
            	    bl = Bitmap.createBitmap(bmtmp, 0, 0, np, nq - 1, null, true);
            	    br = Bitmap.createBitmap(bmtmp, 0, 0, (np / nFrame), nq, null, true);
        		}else{
        			// Otherwise the strip is cut into nFrame columns and the first two are used:
        			// 3000 px wide with 2 frames gives 0 to 1499 and 1500 to 2999; with 3 frames
        			// each is 1000 px and the third is dropped.
        			if(nRotb == 0){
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

	    	// Trimming runs only when a rotation or a manual trim is set. REPAINT_NO_ROTATION also
	    	// skips showimage below.
	    	if((fRotate != 0.0f || fTRight > 0.0f) && nNo != REPAINT_NO_ROTATION){
	    		Bitmap bmtmp = bl;
	    		int np = bmtmp.getWidth();
	    		int nq = bmtmp.getHeight();
				int[] nout = new int[2];
				int nx,ny,sx,sy;

//	人差し指調整分を含めて隙間なくトリミングする
				int dx1,dx2,dy1,dy2;
				// The crop grows by the offset on the side it shifts toward, so after shifting the
				// visible area stays filled: nDltx -6 moves the left edge out by 6 and widens the
				// box by 6.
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
				
				// Without a manual trim, crop centred to naisetsu's box for fRotate; with one, use
				// the trim fractions: 1000 px with left 0.2, right 0.8 and no offset gives x 200,
				// width 600. Both are kept inside the image.
				if(fTRight == 0.0f){
		    		nout = naisetsu(np,nq,fRotate);
					nx = nout[0];
					ny = nout[1];
		    		sx = (np - nx)/2;
		    		sy = (nq - ny)/2;
				}else{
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

				// Only the right view is rotated by fRotate; the left is just cropped, so fRotate
				// is the right view's rotation relative to the left.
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
				// Without a manual trim, the right crop is centred in the rotated bitmap, which
				// rotation made larger, using the left crop's size limited to that bitmap.
				if(fTRight == 0.0f){
					if((ng - nx) < 0)	nx = ng;
					if((nh - ny) < 0)	ny = nh;
					sx = (ng - nx)/2;
					sy = (nh - ny)/2;
				}else{		// 回転で拡大した分を考慮してトリミング位置を補正
					sx = Math.round(fTLeft * np) - dx1 + (ng - np)/ 2;
					if(sx < 0)sx = 0;
					sy = Math.round(fTTop * nq) - dy1 + (nh - nq)/ 2;
					if(sy < 0)sy = 0;
				}
				// A box reaching outside the rotated bitmap makes createBitmap throw, and the
				// whole rotated bitmap is used instead.
				try{
					br = Bitmap.createBitmap(bmtmp, sx, sy, nx, ny,null,true);
				} catch(Exception e){
					br = Bitmap.createBitmap(bmtmp, 0, 0, ng, nh,null,true);    	       	 
				}
				// A crop of the whole bitmap may hand back that bitmap itself.
				if (br != bmtmp) bitmapfree(bmtmp);
	    	}
			
        	nImagecount = 0;
            
//	テクスチャイメージセット
        	if (bl != null && br != null){
    			// The buffers need both views.
    			makeintbuf();
        	}

	    	// REPAINT_NO_ROTATION leaves drawing to the caller, which uses adjustimage.
	    	if (nNo != REPAINT_NO_ROTATION){    		
	        	showimage(5);
	    	}
		}
	}
    
//	画像ファイルのサイズ取得
    private int[] getimagesize( Uri uri){
    	// Reads only the header via inJustDecodeBounds; returns 0 and 0 for a null URI or any
    	// error.
    	int[] outsize = new int[2];
    	ContentResolver cont_reslv;

		cont_reslv = getContentResolver();
		
		outsize[0] = 0;
		outsize[1] = 0;
		if(uri != null){
		    try{
			    BitmapFactory.Options option=new BitmapFactory.Options();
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
		// Recycles but leaves the caller's reference set; a recycled bitmap must not be drawn or
		// read again.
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
		// Only a rotation that came from the camera is cleared; one chosen in the menu stays
		// across images.
		if(bRotCamera == true){
			bRotCamera = false;
			nRotb = 0;
	    	setRotBtn();
	    	setrotation(0,false);
		}
	}
    	
	private void initadjust(){
		// Returns every per-image adjustment to zero and frees the phantom copies; trim mode 0
		// tells the view to drop its trim box.
		nDltx = 0;
		nDlty = 0;
		fRotate = 0.0f;	
		fTRight = 0.0f;
		fTBottom = 0.0f;
		fTLeft = 0.0f;
		fTTop = 0.0f;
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
		
		// nsbs 0 and 1 give the screen size; 2 doubles the width for one file holding two views.
		if (nsbs == 0){
			outsize[0] = view_width;
			outsize[1] = view_height;
		}else{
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
		// Placeholder pair built from drawables g1 and g2, fitted to the screen with the sides
		// swapped for 90 and 270, then rotated, trimmed and buffered like a real image.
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
		// g2 is cut with g1's width and height.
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
		
        // Same rotation and trim steps as repaintimage.
        if((fRotate != 0.0f || fTRight > 0.0f) && nNo != REPAINT_NO_ROTATION){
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
			if (br != bmtmp) bitmapfree(bmtmp);
      	}

		if (bl != null && br != null){
            makeintbuf();
		}
        // Clears the status text, which also drops any frame count held in it.
        mestext = "";
        showimage(10);
	}

	private Point calculateFitImage(Bitmap bitmapsrc,int w,int h){

	    Point ptOut=new Point();
	    ptOut.x=0;
	    ptOut.y=0;

	    int width = bitmapsrc.getWidth();
	    int height = bitmapsrc.getHeight();

	    // Largest size with the bitmap's proportions inside w x h, comparing ratios in hundredths:
	    // 4000 x 3000 into 800 x 480 compares 133 with 166, so height wins and the result is 640 x
	    // 480.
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

	    // The receive entry appears only when the class named below can be loaded.
	    boolean birda=false;
		try {
			//IrDAクラスの有無を確認
			Class clazz = Class.forName("jp.co.sharp.android.io.obex.server.PushServer");
			if (clazz != null){
				birda=true;}
			} catch (ClassNotFoundException e) {
			e.printStackTrace();
			}

	    // Item ids 1 to 8 are the cases of onOptionsItemSelected; insertion order sets the order
	    // shown.
	    menu.add(0,1,0,getString(R.string.open));
	    menu.add(0,3,0,getString(R.string.save));
	    menu.add(0,2,0,getString(R.string.mpoconv));
	    menu.add(0,5,0,getString(R.string.menu_send));
	    menu.add(0,6,0,getString(R.string.settings));
	    menu.add(0,4,0,getString(R.string.webgallerie));

	    menu.add(0, 7, 0, getString(R.string.webhelp));

	    if (birda==true){
	    	menu.add(0,8,0,getString(R.string.sample_irda_name));}

	    return true;
	}


	public boolean onPrepareOptionsMenu (Menu menu){
	    super.onPrepareOptionsMenu(menu);
	    boolean bRet=true;
	    // A running slideshow is stopped and the menu is not shown this time.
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
		boolean bRet=false;
		File fl=new File(strgdir+ST_DIR);
		// True means ST_DIR does not exist under strgdir.
		bRet=!fl.exists();
		return bRet;
	}

	private void saveuri(String st1,String st2)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor ed = preferences.edit();
		// Also resets nWGx in memory only; the stored nWGx preference keeps its value.
		ed.putString("uril",st1);
		ed.putString("urir", st2);
		ed.commit();nWGx=0;
	}

	private void savegallerielist(String st)
	{
		// null is ignored; "" leaves gallery mode and deletes the downloaded images, the left
		// alignment file and the list file.
		if (st!=null){
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor ed = preferences.edit();
			ed.putString("list_gallerie",st);
			ed.commit();
			if (st.equalsIgnoreCase("")){
				File filel=new File(strgdir+ST_FILE_L);if (filel.exists()){filel.delete();}
				File filel2=new File(strgdir+ST_FILE_L+".txt");if (filel2.exists()){filel2.delete();}
				File filer=new File(strgdir+ST_FILE_R);if (filer.exists()){filer.delete();}
				File filet=new File(strgdir+ST_FILE_T);if (filet.exists()){filet.delete();}
			}
		}
	}

	private String getgallerielist()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String stGallerie = preferences.getString("list_gallerie", "");
		return stGallerie;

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
		// The picker's result comes back to onActivityResult with nFlag as request code.
		startActivityForResult(intent, nFlag);
	}

	private void Sendemail(Uri uri)
	{
		// Addressed to mail_to; the attachment is the saved file as a file URI built from the
		// second column of its media row.
		final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String stMailto=getmailto();
		mailIntent.putExtra (Intent.EXTRA_EMAIL,new String[]{stMailto});
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.mailattach));

		mailIntent.setType("image/jpeg");

		Cursor c = managedQuery(uri,null,null,null,null);
		c.moveToFirst();
		Uri attachments =Uri.parse("file://"+c.getString(1));

		mailIntent.putExtra(Intent.EXTRA_STREAM,attachments);
		startActivity(Intent.createChooser(mailIntent,getString(R.string.mailTitle)));
	}

	private void Sendemail2(Uri uri)
	{
		// Same as Sendemail without a recipient.
		final Intent mailIntent = new Intent(android.content.Intent.ACTION_SEND);
		mailIntent.putExtra(android.content.Intent.EXTRA_TEXT,getString(R.string.sendattach));

		mailIntent.setType("image/jpeg");

		Cursor c = managedQuery(uri,null,null,null,null);
		c.moveToFirst();
		Uri attachments =Uri.parse("file://"+c.getString(1));

		mailIntent.putExtra(Intent.EXTRA_STREAM,attachments);
		startActivity(Intent.createChooser(mailIntent,getString(R.string.mailTitle)));
	}


	private int GetStereoType()
	{
		// Format code for RenderBitmapSize; formats not listed, including every side-by-side one,
		// give 0.
		int nST=0;
		if (Stype.equalsIgnoreCase("mrr")){
			nST=1;
		}else if (Stype.equalsIgnoreCase("ab")){
			nST=2;
		}else if (Stype.equalsIgnoreCase("sgl")){
			nST=3;
		}else if (Stype.equalsIgnoreCase("anamono")){
			nST=4;
		}else if (Stype.equalsIgnoreCase("anacol")){
			nST=5;
		}else if (Stype.equalsIgnoreCase("anabymono")){
			nST=6;
		}else if (Stype.equalsIgnoreCase("anabycol")){
			nST=7;
		}else if (Stype.equalsIgnoreCase("anadubois")){
			nST=8;
		}
		return nST;
	}

	private void Saveimage()
	{
		// Writes the displayed pair at screen resolution in the layout of the current format,
		// leaving its Uri in UriTmp and the format code in nTmp.
		Uri uri=null;
		nTmpSwap=nSwap;
		int nST=0;
		getjpegquality();
		ContentResolver cont_reslv = getContentResolver();

		// For sbs50, MAKE_SBS_IMAGE rebuilds full-width bl and br without drawing them;
		// Saveimagefile redraws the half-width view afterwards.
		if (Stype.equalsIgnoreCase("sbs50")){
			showimage(MAKE_SBS_IMAGE);
		}

		if ((Stype.equalsIgnoreCase("harf"))||(Stype.equalsIgnoreCase("pano"))||(Stype.equalsIgnoreCase("anim"))||
			(Stype.equalsIgnoreCase("sbs"))||(Stype.equalsIgnoreCase("sbsc"))||(Stype.equalsIgnoreCase("mrr"))||
			(Stype.equalsIgnoreCase("wiggle"))||(Stype.equalsIgnoreCase("sbs50"))){
			//左右に並べて保存
			if (Stype.equalsIgnoreCase("sbsc")){nTmpSwap=(nTmpSwap+1)%2;}
			// Cross-eyed order is stored with the swap reversed.
			nST=0;if (Stype.equalsIgnoreCase("mrr")){nST=1;}

			// Side by side at the cropped size: ibwidth 1000, ibheight 750, nDltx -6 and nDlty 4
			// give a 1988 x 746 image.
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
				// Above/below stacks the views, here using nSwap directly.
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
			}else if (Stype.equalsIgnoreCase("anamono")){
				nST=4;
				// For anaglyph formats bl already holds the mixed image made by showimage.
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else if (Stype.equalsIgnoreCase("anacol")){
				nST=5;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else if (Stype.equalsIgnoreCase("anabymono")){
				nST=6;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else if (Stype.equalsIgnoreCase("anabycol")){
				nST=7;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}else{
				nST=8;
				uri=addImageAsCamera(cont_reslv, bl, nJpegquality);
			}
		}
		UriTmp=uri;nTmp=nST;
	}


	public void Saveimagefile(int nwich)
	{
		// Saveimage runs first in every case, registering the screen-size file and choosing
		// savename. nwich 0 keeps that file; 1 to 5 then re-render the source files at 1 / nwich
		// of full size in the background, into the Camera_saved path under the same name.
		Saveimage();
		if (UriTmp== null){
			Toast.makeText(getApplicationContext(), getString(R.string.noimagesave), DELAY_TIME).show();
		}else{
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
						final String outfile=strgdir+ST_FILE_SAV+"/"+savename;
						if (bPhant==true){nPh=1;}
						int nRet=0;

						if (urir!=null){
						// Offsets are scaled from displayed pixels to file pixels by fDratio.
						nRet=RenderBitmap(uril.getPath(),urir.getPath(),outfile,nDltx*fDratio,nDlty*fDratio,nTmpSwap,fRotate,nRotb,nTmp,nJpegquality,nResio,fTLeft,fTTop,fTRight,fTBottom,nPh,nOut,nOut2);
						}else{
						nRet=RenderBitmap(uril.getPath(),"123",outfile,nDltx*fDratio,nDlty*fDratio,nTmpSwap,fRotate,nRotb,nTmp,nJpegquality,nResio,fTLeft,fTTop,fTRight,fTBottom,nPh,nOut,nOut2);}

						final int i=nRet;
						mHandler.post(new Runnable(){
							@Override
							public void run(){
								progressBar.setVisibility(nViewHTC);
								// The native renderer returns 1 on success; any other result
								// deletes the partial output.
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
		// Offers save sizes: the displayed size first, then the original and 1/2 to 1/5 of it when
		// the views match and memory allows. nsame becomes 0 when the two files differ in size,
		// the source is PNG or GIF, or RenderBitmapSize returns 0.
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
		if (uril==null){nsame=0;}else{String stext=Getextfromuri(uril);if ((stext.equalsIgnoreCase("png"))||(stext.equalsIgnoreCase("gif"))){nsame=0;Toast.makeText(getApplicationContext(), getString(R.string.lrnotjpeg), 1000).show();}}

		((ActivityManager)sContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(sMemoryInfo);
		long navailMem=sMemoryInfo.availMem;int nsw=3;
		nW=outsize[0];nH=outsize[1];
		// One file holds both views, so each view is half its width.
		if (urir==null){nWS=nWS/2;}//1ファイルに左右画像

		int nWD=ibwidth-Math.abs(nDltx);int nHD=ibheight-Math.abs(nDlty);
		// Side-by-side and mirror formats (codes 0 and 1) double the width, and above/below
		// doubles the height.
		if (nST<2){nWD=nWD*2;}
		if (nST==2){nHD=nHD*2;}//AB

		AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(this);//nWD,nHDは表示額の幅と高さでnW,nHはファイルのサイズ
		//サイズ100%が表示サイズのデフォルト。原寸から1/5までのメモリサイズが確保可能ならメニューに出す。
		String[] entries=new String[nsw+3];int nwich=0;final int[] values=new int[nsw+3];
		entries[nwich]=getString(R.string.savedef)+nWD+"x"+nHD+")";nwich++;
		// Each size needs more than 12 bytes per view pixel of free memory: a 2000 x 1500 view
		// needs over 36,000,000 bytes at 1/1 and over 9,000,000 at 1/2.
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
				// values[0] stays 0, the screen-size save.
				Saveimagefile(values[which]);
			}
		});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		Intent borrowIntent;
		// Any menu choice stops the slideshow.
		ssoff();
		switch (item.getItemId()) {
		case 1:
			// ファイルリスト画面を開く
			Uri uritmp = uril;
			// Bitmaps are released before the file list opens; the pick returns as
			// REQUEST_CODE_IMAGE.
			bitmapfree(bl);
			bitmapfree(br);
			System.gc();
			Intent intent = new Intent(this, FileList.class);	
			intent.putExtra(FileList.PROP_FILELIST_TYPE, FileList.FILELIST_TYPE_FILEFOLDER);
			if (uritmp!=null) {
				intent.putExtra(FileList.PROP_FILE_PATH, Getpathfromuri(uritmp));
			}
			startActivityForResult(intent, REQUEST_CODE_IMAGE);
			break;
		case 2:
			if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
					|| Stype.equalsIgnoreCase("wiggle")) {
				Toast.makeText(getApplicationContext(), getString(R.string.panomode), 1000).show();
				break;
			}
			else if (uril == null) { 
				Toast.makeText(getApplicationContext(), getString(R.string.nosourcefile), 1000).show();
				break;
			}
			else if (checkSD()) {
				Toast.makeText(getApplicationContext(), getString(R.string.needsdcard), 1000).show();
				break;
			}
			// 変換中なら停止を要求
			if (nThread2 > 0) {
				// Choosing conversion again while one runs asks it to stop instead.
				nThread2 = 2;
				break;
			}
			// MPO一括変換の設定ダイアログ
			{ 		
    		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
    		final View layout = inflater.inflate(R.layout.custdlg, (ViewGroup)findViewById(R.id.layout_root));	 	
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(R.string.mpoconv);
    		builder.setView(layout);
    		TextView src = (TextView)layout.findViewById(R.id.customDlg_src);
    		// Every MPO in the current image's folder is converted.
    		String srcdir = Getpathfromstr(uril.getPath());
    		src.setText("Source files : "+srcdir+"/*.MPO");
    		EditText scl = (EditText)layout.findViewById(R.id.id_width);
    		scl.setText(""+sclong);
    		EditText scs = (EditText)layout.findViewById(R.id.id_height);
    		scs.setText(""+scshort);
    		EditText desfol = (EditText)layout.findViewById(R.id.dest_folder);
    		desfol.setText(desdir);
    		CheckBox cbauto = (CheckBox)layout.findViewById(R.id.autoadj);
    		cbauto.setChecked(bAlign);
    		CheckBox cbwrite = (CheckBox)layout.findViewById(R.id.overwrite);
    		cbwrite.setChecked(bOwrite);
    		CheckBox cbsize = (CheckBox)layout.findViewById(R.id.keepsize);
    		cbsize.setChecked(bKdsize);
    		builder.setPositiveButton(R.string.ok, 
    		   new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				//	   Setting処理
    				  EditText desfol = (EditText)layout.findViewById(R.id.dest_folder);
    				  desdir = desfol.getText().toString();
    				  EditText scl = (EditText)layout.findViewById(R.id.id_width);
    				  // Empty or other text in the width and height fields keeps the size before.
    				  try { sclong = Integer.parseInt(scl.getText().toString()); } catch (NumberFormatException e) {}
    				  EditText scs = (EditText)layout.findViewById(R.id.id_height);
    				  try { scshort = Integer.parseInt(scs.getText().toString()); } catch (NumberFormatException e) {}
       				  CheckBox cbauto = (CheckBox)layout.findViewById(R.id.autoadj);
       				  // The checkbox values stay in static fields, so the next dialog starts from
       				  // them.
       				  bAlign = cbauto.isChecked();
       				  CheckBox cbwrite = (CheckBox)layout.findViewById(R.id.overwrite);
       				  bOwrite = cbwrite.isChecked();
       				  CheckBox cbsize = (CheckBox)layout.findViewById(R.id.keepsize);
       				  bKdsize = cbsize.isChecked();
    				  multiconv(desdir, bAlign);
    				  }
    			});
    		builder.setNegativeButton(R.string.cancel,
    			   new DialogInterface.OnClickListener() {
                	@Override
                	public void onClick(DialogInterface dialog, int which) {
                					 
                	}
    			});
    		builder.create().show();
			}
			break;
		case 6:
			// ヘルプボタンを押したときの動作
			{
	    		Intent borrowIntent2 = new Intent(this, MenuList.class);	
				startActivityForResult(borrowIntent2, REQUEST_CODE_PERFS);
			}
			break;
		case 3:
			if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
					|| Stype.equalsIgnoreCase("wiggle")) {
				Toast.makeText(getApplicationContext(), getString(R.string.panomode), 1000).show();
			}
			else if (checkSD()) {
				Toast.makeText(getApplicationContext(), getString(R.string.needsdcard), 1000).show();
			}
			else {
				setsavemode();
			}
			break;
		case 4:
			// ギャラリーを取得して表示する
			String stTmp = getString(R.string.gallerie);
			File inf;
			try {
				// The gallery index is downloaded on the UI thread, which the StrictMode policy
				// set in onCreate allows.
				inf = readfromhttp(stTmp, strgdir+ST_FILE_T);
			} catch (Exception e1) {
				Toast.makeText(getApplicationContext(), getString(R.string.connectinet), 1000).show();
				break;	
			}
			setgallerie(inf);
			break;
		case 5:
			// emailを送る
			if (Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim")
					|| Stype.equalsIgnoreCase("wiggle")) {
				Toast.makeText(getApplicationContext(), getString(R.string.panomode), 1000).show();
				break;
			}
			else if (checkSD()) {
				Toast.makeText(getApplicationContext(), getString(R.string.needsdcard), 1000).show();
			}
			else {
				// bSend routes the file to Send_image and keeps .jps off for sbs50.
				bSend = true;
        		Saveimage();
        		if (UriTmp==null) {
        			Toast.makeText(getApplicationContext(), getString(R.string.noimagesave), DELAY_TIME).show();
        		}
        		else {
           			bSend = false;
        			Sendemail2(UriTmp);
           		}
			}
			break;
		case 8:
			// 赤外線経由でのステレオカメラの接続・画像取り込み
			try {
				// The receiver leaves its result in preferences, read by onActivityResult.
				borrowIntent = new Intent(this, IrdaIrssReceiveActivity.class);
				startActivityForResult(borrowIntent, REQUEST_CODE_SENDER);
			} catch (ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
			break;
		case 9:
			Toast.makeText(getApplicationContext(), getString(R.string.version), 1000).show();
			break;
		case 7:
			// Webページを表示する
			Toast.makeText(getApplicationContext(), getString(R.string.version), 1000).show();
	 	    Uri myUri =  Uri.parse(getString(R.string.webpage));
	 	    Intent webIntent = new Intent(Intent.ACTION_VIEW, myUri);
	 	    startActivity(webIntent);
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	
	/**
	 * This registers the file in MediaStore as a JPEG, stamped with the current time (added and
	 * modified in seconds, taken in milliseconds). Failures are only logged.
	 */
	private void makeThumb(String fname) {
		long now = System.currentTimeMillis();
		try {
			ContentValues values = new ContentValues();
			ContentResolver cr = getContentResolver();
			values.put( MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg" );
			values.put( MediaStore.Images.ImageColumns.DATA,	fname );
			values.put(MediaStore.Images.ImageColumns.DATE_ADDED, now / 1000);
			values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, now);
			values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, now / 1000);
			cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch ( Exception e){
			Log.e( "error", e.getStackTrace()[0].getFileName() +"(" +
					e.getStackTrace()[0].getLineNumber() +")" +
					e.getStackTrace()[0].getMethodName() +" "+ e.toString());		
		}
	}
	
	private void removeThumb(String fname) {
		ContentResolver cr = getContentResolver();
		try {
	        // Deletes every MediaStore row whose data path equals fname, so a rewritten output is
	        // not listed twice.
	        String column = android.provider.MediaStore.Images.Media.DATA +"=?";
	        String[] arguments = { fname };
	        cr.delete(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, arguments);
		} catch ( Exception e){
			Log.e( "error", e.getStackTrace()[0].getFileName() +"(" +
					e.getStackTrace()[0].getLineNumber() +")" +
					e.getStackTrace()[0].getMethodName() +" "+ e.toString());		
		}
	}
	
	private void Setsavemode() {
		int nST;
    	// Same format-to-code mapping and swap rule as Saveimage, without saving; used by
    	// multiconv.
    	nTmpSwap = nSwap;
    	getjpegquality();
    	if (Stype.equalsIgnoreCase("harf") || Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") 
    			|| Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("mrr") 
    			|| Stype.equalsIgnoreCase("wiggle") || Stype.equalsIgnoreCase("sbs50")) {
    		    		
    		if (Stype.equalsIgnoreCase("sbsc"))
    			nTmpSwap = (nTmpSwap + 1) % 2;
        	if (Stype.equalsIgnoreCase("mrr"))
        		nST = 1;
        	else
        		nST = 0;
    	}
    	else if (Stype.equalsIgnoreCase("ab"))
    		nST = 2;
    	else if (Stype.equalsIgnoreCase("sgl"))
     		nST = 3;
    	else if (Stype.equalsIgnoreCase("anamono"))
     		nST = 4;
    	else if (Stype.equalsIgnoreCase("anacol"))
     		nST = 5;
    	else if (Stype.equalsIgnoreCase("anabymono"))
     		nST = 6;
    	else if (Stype.equalsIgnoreCase("anabycol"))
     		nST = 7;
    	else if (Stype.equalsIgnoreCase("anadubois"))
     		nST = 8;
    	else
    		nST = 0;
		nTmp = nST;
	}
	
	public void multiconv(String dnames, boolean bAL) {		
		String dname;
		// The folder name is cut at its first space: "out put" becomes "out".
		dname = checkname(dnames);
		if (dname == null) {
			Toast.makeText(getApplicationContext(), getString(R.string.nodistdir), 1000).show();
			return;		
		}
		if (dname.length()<1) return;
		// Each MPO carries both views, so no separate right files are used.
		if (Getextfromuri(uril).equalsIgnoreCase("Mpo")) {
			urir = null;
		}
		if (urir==null)
			bSBS = true;
		else
			bSBS = false;
		Setsavemode();

		nMpocnt = 0;
		// Visible the Progress dialog
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.custom_progress_dialog, (ViewGroup)findViewById(R.id.layout_cust_root));	 
		progressDialog = new AlertDialog.Builder(this);
		progressDialog.setCancelable(false);
		progressDialog.setView(layout);
		progressDialog.setTitle(R.string.mpoconvmes);
		// The stop button's listener is replaced after show, so a click sets the stop flag without
		// closing the dialog.
		progressDialog.setPositiveButton(R.string.stopcnv, null);
		m_dlg = progressDialog.show();
		
		// Dialogのビューを設定
		m_TView = (TextView)layout.findViewById(R.id.prog_text);
		// OKボタン
		Button buttonOK = m_dlg.getButton(DialogInterface.BUTTON_POSITIVE);
		buttonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
			//	 変換の停止を要求
		    	m_TView.setText(R.string.stopafconv);
		    	nThread2 = 2;
        	}
		});
		
		final String outdir;
		final boolean bAln = bAL;
		outdir = ST_DIR+"/"+dname;
		File fl = new File(strgdir+outdir);
		if (!fl.exists())
			fl.mkdirs();
		// Set before the worker starts so onPause and the menu can ask it to stop.
		nThread2 = 1;
		
		getimagesize(uril);
		// Clears per-image adjustments; without auto alignment every file is rendered with no
		// offset, rotation or trim.
		initadjust();
		// Keeps the current orientation until the worker's end handler releases it.
		setFixedOrientation(true);

		new Thread(new Runnable() {
			@Override
			public void run() {
				int ii, nCur=0;
				// Every entry of files in dir is a source; in pair mode entries are taken two at a
				// time.
				for (ii=0; ii<nCount; ii++) {
					nCur=ii+1;
					uril = Uri.fromFile(new File(dir+File.separator+files[ii]));
					if (bSBS) {
						urir = null;
					} else {
						// 左右が別ファイルの場合は2ファイルずつ処理する
						ii++;
						urir = Uri.fromFile(new File(dir+File.separator+files[ii]));
						// Ends after the last full pair: with 6 files the pairs are 0-1, 2-3 and
						// 4-5; with 5 files the last file is skipped.
						if (ii>(nCount-3)) {
							ii = nCount;
						}
					}
					String stext = Getextfromuri(uril);
					String sfname = Getfilenamefromuriwoext(uril);
					final String outfile = outdir+"/"+sfname+".jpg";	
					// Existing outputs are kept unless overwrite is checked.
					if (bOwrite || !(new File(strgdir+outfile).exists())) {
						// The MPO's second image goes to ST_FILE and becomes urir.
						if (stext.equalsIgnoreCase("Mpo")) {
			            	File fmpo2 = splitmpo(uril);
			            	
			            	if (fmpo2!=null) 
			            		urir = Uri.fromFile(fmpo2);
						}
						final int nCurr = nCur;
						// Progress text goes through the static handler to the UI thread.
						mHandler.post(new Runnable() {
				        	public void run() {
				        		if (bAln)
				        			m_TView.setText("("+nCurr+"/"+nCount+") (" + getString(R.string.adj_auto) + ")\n" + outfile);
				        		else
				        			m_TView.setText("("+nCurr+"/"+nCount+")\n" + outfile);
				        	}
						});
						nMpocnt++;
						// Drops any old media entry for this output path before it is rewritten.
						removeThumb(strgdir+outfile);
						//目的のフォルダに画像保存
						int nRet, nPh=0;
						if (bPhant)
							nPh = 1;
			            if (bAln) {
			            	// Sets nDltx, nDlty and fRotate for this file; fDratio scales the
			            	// offsets to file pixels.
			            	multiautoaligne();	
	
			        		if (urir==null) {
								nRet = RenderBitmap2(uril.getPath(), "123", strgdir+outfile, 
										(float)nDltx*fDratio, (float)nDlty*fDratio, nTmpSwap, 
										fRotate, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut, nOut2, bKdsize);
			        		} else {
								nRet = RenderBitmap2(uril.getPath(), urir.getPath(), strgdir+outfile, 
										(float)nDltx*fDratio, (float)nDlty*fDratio, nTmpSwap, 
										fRotate, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut, nOut2, bKdsize);	
			        		}
			            } else {
			            	// Without alignment, offset and rotation are fixed at 0.
			            	if (urir==null) {
								nRet = RenderBitmap2(uril.getPath(), "123", strgdir+outfile, 
										0*fDratio, 0*fDratio, nTmpSwap, 
										0, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut,nOut2, bKdsize);
			        		} else {
								nRet = RenderBitmap2(uril.getPath(), urir.getPath(), strgdir+outfile, 
										0*fDratio, 0*fDratio, nTmpSwap, 
										0, nRotb, nTmp, nJpegquality, sclong, scshort, 
										fTLeft, fTTop, fTRight, fTBottom, nPh, nOut, nOut2, bKdsize);	
			        		}
			            }
						// Only a successful render is registered with MediaStore.
						if (nRet == 1)
							makeThumb(strgdir+outfile);
		
						// Stops after the current file once a stop was requested.
						if (nThread2 > 1)
							ii = nCount;

					} 
				}
				// On the UI thread: unlock orientation, close the dialog, report, and mark the
				// batch idle.
				mHandler.post(new Runnable() {
		        	public void run() {
		        		setFixedOrientation(false);
		        		m_dlg.dismiss();
		        		m_dlg = null;
		        		if (nThread2 == 2) {
		        			Toast.makeText(getApplicationContext(), getString(R.string.stopconv), 1000).show();
		        		} else {
		        			if (nMpocnt==0)
		        			Toast.makeText(getApplicationContext(), getString(R.string.nompofile), 1000).show();
		        		}
		        		nThread2 = 0;
		        	}
				});
			}
    	
		}).start();
	}

	public void setFixedOrientation(Boolean flg) {
	    // true locks the current landscape or portrait orientation; false leaves the choice to the
	    // system again.
	    if (flg) {
	        Configuration config = this.getResources().getConfiguration();
	        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        } else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
	            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	        }
	    } else {
	        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	    }
	}
	private void multiautoaligne(){
		// Batch version of autoalign for the files in uril and urir: decodes at a fixed 800 x 480
		// fit, builds the buffers and stores the native result in nDltx, nDlty, fRotate and
		// nnearfar without touching the UI.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") )				return;
		
		freeintbuf();
		
		if(uril==null )	return ;
		
		if(urir==null){
       		ContentResolver cont_reslv=getContentResolver();
       		Bitmap bmtmp;
       		
           	try {
                bmtmp=uri2bmp(cont_reslv,uril,2,false);
            } catch (Exception e) {
            	return;
            }
            if(bmtmp==null)	return ;
            int nx=bmtmp.getWidth();
            int ny=bmtmp.getHeight();
           	// fDratio relates the file width to the decoded strip width.
           	fDratio=(float)getimagesize(uril)[0]/nx;

           	// The split only happens when nRotb is 0. Otherwise bl and br stay null, no int
           	// buffers are built and no alignment runs.
           	if(nRotb==0){
            	bl=Bitmap.createBitmap(bmtmp,0,0,nx/2,ny,null,true);
               	br=Bitmap.createBitmap(bmtmp,nx/2,0,nx/2,ny,null,true);
            }
    		bitmapfree(bmtmp);
		}else{
           	ContentResolver cont_reslv=getContentResolver();	
           	try {
                bl=uri2bmp(cont_reslv,uril,1,false);
                int nx=bl.getWidth();
                bl.getHeight();
               	fDratio=(float)getimagesize(uril)[0]/nx;
                
            } catch (Exception e) {
            	return;
            }
            if(bl==null)	return ;

            try {
                br=uri2bmp(cont_reslv,urir,1,false);
             } catch (Exception e) {
            	return;
            }
           if(br==null)	return ;

		}		

		if(bl!= null && br!=null  ) 	makeintbuf();
		else return;

		{
			// A smaller first argument than the interactive ibwidth / 250.
			nalign01=3;
			nalign02=500;
		    int nOut[]=new int[10];
			opencvtestfunc(ibl,ibr,nOut, ibwidth,ibheight, nalign01, nalign02);
			nDltx =  nOut[0];
			nDlty = -nOut[1];
			fRotate= (float)nOut[2]/10.0f ;
			nnearfar=nOut[3];
		}
	}
	
	private void freeintbuf(){
		// Drops the views without recycling and swaps in zero-length direct buffers so the large
		// ones can be collected.
		bl=null;
		br=null;

		bufl = ByteBuffer.allocateDirect(0);
		bufl.order(ByteOrder.nativeOrder());
		ibl = bufl.asIntBuffer();
		
		bufr =ByteBuffer.allocateDirect(0);
		bufr.order(ByteOrder.nativeOrder());
		ibr = bufr.asIntBuffer();
		
		System.gc();		
	}
	private void makeintbuf(){
		int[] pixelsl;

		// These formats draw from bl and br directly and get no buffers.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") )				return;
		
		ibwidth=0;
		ibheight=0;
		//bl and br are decleared
		int widthl,heightl;
		int widthr,heightr;
		widthl = bl.getWidth();
		heightl= bl.getHeight();
		widthr = br.getWidth();
		heightr= br.getHeight();
		// Buffers take the smaller width and height of the two views, so both hold the same size.
		if(widthl > widthr)		ibwidth=widthr;
		else					ibwidth=widthl;
		if(heightl > heightr)	ibheight=heightr;
		else					ibheight=heightl;
		//incase Cpp version
		//make Intbuffer
		pixelsl = new int[ibwidth*ibheight];
		bl.getPixels( pixelsl, 0, ibwidth, 0, 0, ibwidth, ibheight );
		// Ten spare rows beyond the image.
		bufl = ByteBuffer.allocateDirect(ibwidth*(ibheight+10)*4);
		bufl.order(ByteOrder.nativeOrder());
		ibl = bufl.asIntBuffer();
		ibl.position(0);
		ibl.put(pixelsl);
		ibl.position(0);
		
		try {
				// If reading the right view throws, the left pixels fill the right buffer too.
				br.getPixels( pixelsl, 0, ibwidth, 0, 0, ibwidth, ibheight );
		} catch (Exception e) {
			bl.getPixels( pixelsl, 0, ibwidth, 0, 0, ibwidth, ibheight );
		}
		bufr =ByteBuffer.allocateDirect(ibwidth*(ibheight+10)*4);
		bufr.order(ByteOrder.nativeOrder());
		ibr = bufr.asIntBuffer();
		ibr.position(0);
		ibr.put(pixelsl);
		ibr.position(0);
		
		pixelsl = null;
		System.gc();
	}

	private void  adjustimage(float fN,int nRe){
		// Shows the pair for alignment mode. nRe 1 rebuilds raw bl and br from the buffers with no
		// offset, using the alternate routines when editmode is on; the view then shifts and
		// rotates them itself, so later steps can pass 0 and skip the rebuild.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") )		return ;

		if(nThread==1)	return ;

		if(nRe==1){
			int[] pixelsl;
       		bitmapfree(bl);
       		bitmapfree(br);

       		pixelsl = new int[ibwidth*ibheight];
       		
       		if(geteditmode()) getPictureLeft2(ibl,pixelsl,ibwidth,ibheight,0,0);
       		else getPictureLeft(ibl,pixelsl,ibwidth,ibheight,0,0);

       		bl=Bitmap.createBitmap(ibwidth,ibheight,Bitmap.Config.RGB_565);
       		bl.setPixels(pixelsl, 0,  ibwidth,   0, 0,  ibwidth,   ibheight);
       		if(geteditmode()) getPictureRight2(ibr,pixelsl,ibwidth,ibheight,0,0);
       		else getPictureRight(ibr,pixelsl,ibwidth,ibheight,0,0);

       		br=Bitmap.createBitmap(ibwidth,ibheight,Bitmap.Config.RGB_565);
       		br.setPixels(pixelsl, 0,  ibwidth,   0, 0,  ibwidth,   ibheight);
       	
       		pixelsl=null;
       		System.gc();			
       	}

       	// With swap on, the right view is passed first.
       	if(nSwap==0) mSurfaceView3D.adjustImageBitmap(bl,br,nDltx,nDlty,nSwap,fN);
       	else  mSurfaceView3D.adjustImageBitmap(br,bl,nDltx,nDlty,nSwap,fN);
	}
	public void setZoom(int nZ){
		nZoom=nZ;
	}

	public Bitmap ConvSbstoHint(Bitmap binput){
		int[] pixelsl1;
		int[] pixelsl2;
		int wx,hy;
		Bitmap boutput;
		
		// Runs the native conversion over a copy of the bitmap's pixels and returns a new RGB_565
		// bitmap of the same size.
		wx= binput.getWidth();
		hy= binput.getHeight();
		pixelsl1 = new int[wx*hy];
		pixelsl2 = new int[wx*hy];
		binput.getPixels( pixelsl2,0,wx,0,0,wx,hy);
		getPictureSbstoHint(pixelsl2,pixelsl1, wx,hy);
		boutput=Bitmap.createBitmap(wx,hy,Bitmap.Config.RGB_565);
		boutput.setPixels(pixelsl1, 0, wx, 0, 0, wx, hy );
		pixelsl1 = null;
		pixelsl2 = null;
		
		return boutput;	
	}
	private void showimage(int nN){
		// pano, anim and wiggle draw bl and br as they are; every other format recomposites from
		// ibl and ibr.
		if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle") ){
		}else{
			if (ibwidth < 12 || ibheight<12 ) return ;
			// Keeps offsets at least 10 px inside the buffer: with ibwidth 1000, nDltx -995
			// becomes -990.
			if (Math.abs(nDltx) > ibwidth-10 ) nDltx= Math.abs(nDltx)/nDltx  *(ibwidth-10); 
			if (Math.abs(nDlty) > ibheight-10) nDlty= Math.abs(nDlty)/nDlty *(ibheight-10); 
		}
		if(Stype.equalsIgnoreCase("pano")){
			// Panorama follows swap; anim and wiggle do not.
			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);
		}else if(Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")){
			mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
		}else if(Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("ab") || Stype.equalsIgnoreCase("sgl") || nN==MAKE_SBS_IMAGE){
			// Side-by-side family: both views are cut from the buffers at (ibwidth - |nDltx|) x
			// (ibheight - |nDlty|).
			nTmpSwap=nSwap;
			if(Stype.equalsIgnoreCase("sbsc")){
				nTmpSwap=(nTmpSwap+1)%2;
			}
			//build new bmp
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
			getPictureLeft(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			bl=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			getPictureRight(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			// MAKE_SBS_IMAGE only rebuilds bl and br, for Saveimage.
			if(nN!=MAKE_SBS_IMAGE){
				if(nTmpSwap==0){
					// Single view draws the left view, or the right when swapped.
					if(Stype.equalsIgnoreCase("sgl")){
						mSurfaceView3D.drawImageBitmap(bl,null,Stype,nWGx,nWGInt,nFrame);					
					}else{
						mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
					}
				}else{
					if(Stype.equalsIgnoreCase("sgl")){
						mSurfaceView3D.drawImageBitmap(br,null,Stype,nWGx,nWGInt,nFrame);				
					}else{
						mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);
					}
				}
			}
				
			pixelsl=null;
			System.gc();
		}else if(Stype.equalsIgnoreCase("mrr")){
			//buid new bmp
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
			// Mirror: one view is flipped, the left when swapped and the right otherwise.
			if(nSwap==1) getPictureLeftMirror(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			else		 getPictureLeft(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			bl=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			if(nSwap==0) getPictureRightMirror(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			else		 getPictureRight(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx),   ibheight-Math.abs(nDlty));
			
			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else		 mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);
			
			pixelsl=null;
			System.gc();
		}else if(Stype.equalsIgnoreCase("harf")){
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
			// Half-width views: (ibwidth - |nDltx|) / 2, so 1000 with offset 6 gives 497.
			getPictureLeft50(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			bl=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2, ibheight-Math.abs(nDlty));

			getPictureRight50(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2,   ibheight-Math.abs(nDlty));

			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else		 mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);

			pixelsl=null;
			System.gc();

		}else if(Stype.equalsIgnoreCase("sbs50")){
		    // Without bGadmei, two half-width views as in harf.
		    if(bGadmei==false){
			int[] pixelsl;
			bitmapfree(bl);
			bitmapfree(br);
			pixelsl = new int[ibwidth*ibheight];
		
			getPictureLeft50(ibl,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			bl=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2, ibheight-Math.abs(nDlty));

			getPictureRight50(ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty);
			br=Bitmap.createBitmap((ibwidth-Math.abs(nDltx))/2,ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			br.setPixels(pixelsl, 0,  (ibwidth-Math.abs(nDltx))/2,   0, 0,  (ibwidth-Math.abs(nDltx))/2,   ibheight-Math.abs(nDlty));
			
			if(nSwap==0) mSurfaceView3D.drawImageBitmap(bl,br,Stype,nWGx,nWGInt,nFrame);
			else		 mSurfaceView3D.drawImageBitmap(br,bl,Stype,nWGx,nWGInt,nFrame);

			pixelsl=null;
			System.gc();
		    }else{
		    	//single view
				int[] pixelsl;
				int   nx,ny;
				bitmapfree(bl);

				// Width rounded down to even: 993 becomes 992.
				nx=(ibwidth-Math.abs(nDltx))/2*2;
				ny=(ibheight-Math.abs(nDlty));
				pixelsl = new int[ibwidth*ibheight];
			
				getPictureSbs50(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
				bl=Bitmap.createBitmap(nx,ny,Bitmap.Config.RGB_565 );
				bl.setPixels(pixelsl, 0,  nx,   0, 0,  nx, ny);
				pixelsl=null;
				mSurfaceView3D.drawImageBitmap(bl,null,Stype,nWGx,nWGInt,nFrame);
				System.gc();
		
		    }
		}else{
			int[] pixelsl;
			bitmapfree(bl);
			pixelsl = new int[ibwidth*ibheight];
			// Anaglyph: one mixed image into bl; any format not matched above, including
			// anadubois, uses getPictureDubois.
			if(Stype.equalsIgnoreCase("anamono"))			getPictureMono(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else if(Stype.equalsIgnoreCase("anacol"))		getPictureColor(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else if(Stype.equalsIgnoreCase("anabymono"))	getPictureMonoBY(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else if(Stype.equalsIgnoreCase("anabycol"))		getPictureColorBY(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			else 											getPictureDubois(ibl,ibr,pixelsl,ibwidth,ibheight,nDltx,nDlty,nSwap);
			bl=Bitmap.createBitmap(ibwidth-Math.abs(nDltx),ibheight-Math.abs(nDlty),Bitmap.Config.RGB_565 );
			bl.setPixels(pixelsl, 0,  ibwidth-Math.abs(nDltx),   0, 0,  ibwidth-Math.abs(nDltx), ibheight-Math.abs(nDlty));

			mSurfaceView3D.drawImageBitmap(bl,null,Stype,nWGx,nWGInt,nFrame);

			pixelsl=null;
			System.gc();
		}
	}

	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	private String   Getpathfromuri(Uri uri){
	    // Everything before the last slash: "/a/b/c.jpg" gives "/a/b". null for a null URI or a
	    // path shorter than 3 characters.
	    String 	folderName=null;
		if(uri==null)	return folderName;
		String  fPath=uri.getPath();
		int i,j;
		j=0;
		if(fPath.length()<3)	return folderName;
		//get folder name
		for(i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='/'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		return fPath.substring(0,j-1);
	}
	private String Getpathfromstr(String fPath){
		int j;
		j=0;
		// Same rule for a plain string; also used on gallery URLs.
		if(fPath.length()<3)	return null;
		//get folder name
		for(int i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='/'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		return fPath.substring(0,j-1);		
	}
	private String Getfilenamefromuri(Uri uri){
	    // Everything after the last slash.
	    String 	fname=null;
		//check uri
		if(uri==null)	return fname;
		String  fPath=uri.getPath();
		int i,j;
		j=0;
		if(fPath.length()<3)	return fname;
		for(i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='/'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		return fPath.substring(j);
	}
	private String Getfilenamefromuriwoext(Uri uri){
		int j;
		j=0;
		// Name without its last extension: "IMG_1.MPO" gives "IMG_1"; names shorter than 3
		// characters give null.
		String  fPath=Getfilenamefromuri(uri);
		if(fPath==null || fPath.length()<3)	return null;
		for(int i=0;i<fPath.length();i++){
			if(fPath.charAt(fPath.length()-1-i)=='.'){
				j=fPath.length()-i;
				i=fPath.length();
			}
		}
		//no extension: keep the whole name
		if(j==0)	return fPath;
		return fPath.substring(0,j-1);
	}
	private String checkname(String fPath){
		// Text up to the first space; null for empty input.
		if(fPath.length()<1){
			return null;
		}
		int j,i;
		i=0;
		j=fPath.length();

		for(i=0;i<fPath.length();i++){
			if(fPath.charAt(i)==' '){
				j=i;
				i=fPath.length();
			}
		}
		return fPath.substring(0,j);
	}

	private String Getfilename(String str)
    {
    	// Cuts at the last underscore that comes after any ']': "x[3_80]_L" gives "x[3_80]",
    	// "a[2_100]" stays whole and "abc_def" gives "abc". Strings shorter than 2 give null.
    	int i,j=0;
    	if (str.length()<2) {
    		return null;
    	}
    	for (i=0;i<str.length();i++)
    	{
    		if (str.charAt(str.length()-1-i)==']') {
    			i=str.length();
    		} else {
    			if (str.charAt(str.length()-1-i)=='_') {
    				j=str.length()-i;
    				i=str.length();
    			}
    		}
    	}
    	if (j!=0) str=str.substring(0,j-1);
    	return str;
    }

	private String Getextfromuri(Uri uri)
    {
    	// Text after the last dot, or the whole path when there is none: "/s/a.MPO" gives "MPO".
    	// Callers compare it ignoring case.
    	int i,j=0;
    	String str;
    	if (uri==null) {
    		return null;
    	}
    	str=uri.getPath();
    	if (str.length()<3) {
    		return null;
    	}
    	for (i=0;i<str.length();i++)
    	{
    		if (str.charAt(str.length()-1-i)=='.') {
    			j=str.length()-i;
    			i=str.length();
    		}
    	}
    	str=str.substring(j);
    	return str;
    }

    private int Getintfromstr(String str)
    {
    	// Parses "[a_b]" from text: a becomes the frame count if it lies in 3 to 100, else 2, and
    	// b sets nWGInt if it lies in 50 to 1000. " anim[4_120] (1/5) " gives 4 and sets nWGInt to
    	// 120.
    	int i,j=0;
    	int k=0;
    	int a=2;
    	int b=0;
    	String[] stTmp;
    	if (str.length()<3) {
    		return 2;
    	}
    	for (i=0;i<str.length();i++)
    	{
    		if (str.charAt(i)=='[') {
    			k=i;
    		}
    		if (str.charAt(i)==']') {
    			j=i;
    			i=str.length();
    		}
    	}
    	// k is the last '[' before the first ']'; a '[' at index 0 counts as missing, as do empty
    	// brackets.
    	if (j<2 || k==0 || j-k<2) {
    		return 2;
    	}
    	stTmp=str.substring(k+1,j).split("_");
        try {
        	a=Integer.parseInt(stTmp[0]);
        	if (stTmp.length==2) b=Integer.parseInt(stTmp[1]);
        } catch (Exception e) {
        };
        if (a<3 || a>100) a=2; 
        if (b<50 || b>1000) {
        	;
        } else {
        	nWGInt=b;
        };
    	return a;
    }

 	public void imagelist(){
 		// Lists the folder of the current image and finds it in the list. MPO sources list only
 		// MPO files, others only the non-MPO image types.
 		Boolean fMpo=false;
 		Uri uri;
 		nCount=0;
 		nCurrent=0;
		if (uril==null) return;
	   	if (Getextfromuri(uril).equalsIgnoreCase("Mpo")){
	   		fMpo=true;
	   	}
 		files=new String[0];
 		dir=null;
 		// For a pair, the folder and index follow whichever path sorts first.
 		if (urir==null || fMpo){
 			uri=uril;
 		} else {
 			String stFile1 = uril.getPath();
 			String stFile2 = urir.getPath();
 			if (stFile2.compareTo(stFile1) < 0) {
 				uri = urir;
 			} else {
 				uri = uril;
 			}
 		}
		dir=Getpathfromuri(uri);
		String filename=Getfilenamefromuri(uri);
		if (fMpo) {
			files = FileUtil.getAllFileNamesInFolder(new File(dir),FileUtil.supportedImagesTypesMpo,0);
		} else {
			files = FileUtil.getAllFileNamesInFolder(new File(dir),FileUtil.supportedImagesTypesWoMpo,0);
		};
		FileUtil.sortFile(files);
		nCount=files.length;
   		// nCurrent stays 0 when the name is not found.
   		for(int i=0;i<nCount;i++){
   			if (filename.equalsIgnoreCase(files[i]))
   			{
   				nCurrent=i;
   			}
   		}
		getmessage();
 	}
	
 	public void aligndelete(Uri uril,Uri urir){
 		File pFile=null;
 		
 		if (uril!=null) {
 			// The alignment file is the left file's path plus ".txt"; urir is not used.
 			pFile=new File(uril.getPath()+".txt");
 			if (pFile.exists()) pFile.delete();
 		};
 	}

 	public void alignwrite(Uri uril,Uri urir){
 		File pFile=null;
  		FileWriter bw;
 		String st;
 		
 		try{
 		if (uril!=null) {
 			pFile=new File(uril.getPath()+".txt");
 			if (pFile.exists()) pFile.delete();
 			pFile.createNewFile();
 			bw=new FileWriter(pFile);
 			if (urir==null) st=null;
 			else st=urir.getPath();
 			// One line: right path (the text "null" when there is none), nDltx, nDlty, fRotate and
 			// nnearfar, plus three empty fields.
 			bw.write(st+","+nDltx+","+nDlty+","+fRotate+","+nnearfar+",,,\r\n");
 			bw.close();
 		};
 		}catch(IOException e){
 			System.out.println(e);
 		}
 	}

 	public void alignread(Uri uril,Uri urir){
 		File pFile=null;
 		BufferedReader br;
 		
 		try{
 		// Applies the stored values only when the first field matches the current right path, or
 		// is "null" for a single file; otherwise, or on any parse error, the current values stay.
 		if (uril!=null) {
 			pFile=new File(uril.getPath()+".txt");
 			if (pFile.exists()) {
 			br = new BufferedReader(new FileReader(pFile));
 			String[] stTmp=br.readLine().split(",");
 			Boolean fuse=false;
 			if (urir==null) {
 				if (stTmp[0].equalsIgnoreCase("null")) fuse=true;
 			} else {
 				if (stTmp[0].equalsIgnoreCase(urir.getPath())) fuse=true;
 			}
 			if (fuse) {
 				nDltx=Integer.parseInt(stTmp[1]);
 				nDlty=Integer.parseInt(stTmp[2]);
 				fRotate=Float.parseFloat(stTmp[3]);
 				nnearfar=Integer.parseInt(stTmp[4]);
 			}
 			br.close();
 		};	
 		}
 		}catch(IOException e){
 			System.out.println(e);
 		} catch (Exception e) {
 			System.out.println(e);
 		}
	}

    public File splitmpo(Uri uril){
    	// Finds the second JPEG inside an MPO and copies it, from there to the end of the file,
    	// into ST_FILE; returns that file or null. Only a window in the middle of the file is
    	// searched.
    	int n=0;
    	int j;
    	int k=0;

    	if (checkSD()) {
    		Toast.makeText(getApplicationContext(), getString(R.string.sdnotexist), 1000).show();
    		return null;
    	}
    	String str=uril.getPath();

   		File srcFile = new File(str);
		long filesize=srcFile.length();
    	int sizer=4096;
    	if (filesize==0) return null;
    	// The window is a third of the file, at most 1,000,000 bytes, centred: a 3,000,000-byte
    	// file is searched from 1,000,000 to about 2,000,000.
    	long readsize=(long)1*filesize/3;
    	if (readsize>1000000) readsize=1000000;
    	long filepoint=(filesize-readsize)/2;

		// bufl is replaced as scratch space; 8192 spare bytes absorb the last whole 4096-byte
		// block.
		bufl=ByteBuffer.allocateDirect((int)readsize+8192);
		bufl.position(0);
    	InputStream input = null;
    	try {
    		input = new FileInputStream(srcFile);
    	} catch (FileNotFoundException e1) {
    		e1.printStackTrace();
    		return null;
    	}
   		byte[] buffer1=new byte[sizer];
		j=(int)filepoint;
    	try {
			input.skip(j);
		} catch (IOException e1) {
			e1.printStackTrace();
			return null;
		}
		n=0;
		while (n<readsize) {
			try {
				input.read(buffer1);
			} catch (IOException e1) {
				e1.printStackTrace();
				return null;
			};
			bufl.put(buffer1);
			n= n + buffer1.length;
		}
		// readsize becomes the bytes actually stored, a multiple of 4096.
		readsize=n;
   		bufl.position(0);
   		k=0;

   		// look for a JPEG SOI followed by an APP1 marker (FF D8 FF E1)
   		while (bufl.position()<readsize)
    	{
    		j=bufl.position();
    		if (bufl.get()==(byte)0xFF) {
    			if (bufl.get()==(byte)0xD8) {
    				if (bufl.get()==(byte)0xFF) {
    					if (bufl.get()==(byte)0xE1) {
    						k=j;
    						break;
    					} else bufl.position(j+1);
    				} else 	bufl.position(j+1);
    			} else bufl.position(j+1);
    		} else bufl.position(j+1);
    	}
    	// k stays 0 when nothing is found, so a match at the very start of the window is also
    	// treated as none.
    	if (k==0) {
    		try { input.close(); } catch (IOException e) { e.printStackTrace(); }
    		return null;
    	}
   		bufl.position(k);
    	File dstFile=new File(strgdir+ST_FILE);
    	try {
    		dstFile.createNewFile();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		OutputStream output = null;
		try {
			output = new FileOutputStream(dstFile);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}
   		// Copies the rest of the window from k, trimming the last block at the window end, then
   		// streams the remainder of the file.
   		j=k;
   		n=0;
		while(bufl.position()<readsize) {
			bufl.get(buffer1);
			n=buffer1.length;
			j+=n;
			if (j>readsize) {
				n= buffer1.length-j+(int)readsize;
			}
			try {
				output.write(buffer1,0,n);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
    	try {
    		while( -1 != (n = input.read(buffer1)))
    			output.write(buffer1,0,n);
    		input.close();
    	} catch (IOException e) {
    		e.printStackTrace();
    	}
		try {
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
    	return dstFile;
    }

    public File readfromhttp(String infile, String outfile) throws Exception {
		// Downloads with a GET into outfile in 8 KB chunks and returns it. null when the output
		// cannot be created or opened; connection and read errors propagate to the caller.
		URL Url=new URL(infile);
    	HttpURLConnection http=(HttpURLConnection)Url.openConnection();
    	http.setRequestMethod("GET");
    	http.connect();
    	InputStream in = new BufferedInputStream(http.getInputStream());
 		File dstFile=new File(outfile);
		try {
			dstFile.createNewFile();
		} catch (IOException e) {
			in.close();
			http.disconnect();
			return null;
		}
		OutputStream output = null;
		try {
			output = new FileOutputStream(dstFile);
		} catch (FileNotFoundException e1) {
			in.close();
			http.disconnect();
			return null;
		}
		byte[] w = new byte[8192];
		while(true){
			int ss=in.read(w);
			if (ss<=0) break;
			output.write(w, 0, ss);
		}
		in.close();
		output.close();
		http.disconnect();
		return dstFile;
    }
 	
    public void stopprog() {
    	progressBar.setVisibility(nViewHTC);
}

	public void nextimage(final float velocityX) {
		// Ignored while a load is running. Leaves alignment mode, shows progress unless a
		// slideshow runs with controls hidden, clears any camera rotation, then runs nextimagego
		// on a worker.
		if (nThread==0) {
			if (nAdjust==1) {
				nAdjust=0;
				adjustmodebutton(nAdjust);
	    		repaintimage(0);
			};
			nThread=1;
			if (nSSMode==0 || nMenu>0) progressBar.setVisibility(android.view.View.VISIBLE);
			resetrot();
			final Handler mHandler=new Handler();
			new Thread(new Runnable()
			{
				public void run() {
					nextimagego(velocityX);
					nWGx=0;
					setnWGx(nWGx);
					mHandler.post(new Runnable(){
						// Back on the UI thread: status text, hide progress, and allow the next
						// page change.
						public void run() {
							messageview.setText(mestext);
							stopprog();
							nThread=0;
						}
					});
				}
			}
			).start();
		}
	}

	private void getmessage() {
		File file;
		// Single files count files, pairs count pairs: nCurrent 4 of 10 files shows "(3/5)".
		if (nCount <1 || nCurrent<0) {
			mestext="";
		} else {
			if (urir==null) {
				mestext=" "+files[nCurrent]+"  ("+(nCurrent+1)+"/"+nCount+") ";
			} else {
				file=new File(dir+File.separator+files[nCurrent]);
				mestext=" "+files[nCurrent]+"  ("+(nCurrent/2+1)+"/"+nCount/2+") ";
			}
		}
	}
	
	public void nextimagego(float velocityX) {
        File filel;
		String stTmp;
		String st1;
		// Every page starts with adjustments cleared; alignread below may restore saved ones.
		initadjust();
		stTmp=getgallerielist();
		// Gallery mode steps by pairs with wrap-around: with 10 entries, 8 forward gives 0 and 0
		// back gives 8.
		if (stTmp!=null && nCount>0 && stTmp.length()>5) {
	    	if (velocityX>0) {
	    		nCurrent+=2;
	    		if (nCurrent>=nCount-1) nCurrent=0;
	    	}else{
	    	    nCurrent-=2;
	    		if (nCurrent<0) nCurrent=nCount-2;
	    		if (nCurrent<0) nCurrent=0;
	    	};
			try {
				// Entries are relative to the gallery URL's folder; each view is downloaded to its
				// temp file.
				dir=Getpathfromstr(stTmp);
				st1=dir+File.separator+files[nCurrent];
	    		mestext=" "+Getfilename(files[nCurrent])+"  ("+(nCurrent/2+1)+"/"+nCount/2+") ";
				filel=readfromhttp(st1, strgdir+ST_FILE_L);
	    		uril=Uri.fromFile(filel);
			} catch (Exception e1) {
				e1.printStackTrace();
				uril=null;
			};
			try {
				// When both entries name the same file, it holds both views.
				if (!files[nCurrent].equalsIgnoreCase(files[nCurrent+1])) {
					st1=dir+File.separator+files[nCurrent+1];
					filel=readfromhttp(st1, strgdir+ST_FILE_R);
		    		urir=Uri.fromFile(filel);
				} else {
		    		urir=uril;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
				urir=null;
			};
	    	// Only a complete pair is remembered.
	    	if (uril!=null && urir!=null) {
	    		saveuri(uril.toString(), urir.toString());
	    	} else saveuri(null, null);
    		setcurrent(nCurrent);
    		repaintimage(REPAINT_IN_THREAD);
    		nSSProg=0;
			return;
		}
    	if (uril==null) return;
    	// An MPO pages one file at a time, whatever urir held.
    	if (Getextfromuri(uril).equalsIgnoreCase("Mpo")){
    		urir=null;
    	};
    	if (nCount>0) {
	    	if (velocityX>0) {
	    		// Single files step by 1 and pairs by 2, wrapping at both ends.
	    		if (urir==null) {
	    			nCurrent++;
	    			if (nCurrent>=nCount) nCurrent=0;
	    		} else {
	    			nCurrent+=2;
	    			if (nCurrent>=nCount-1) nCurrent=0;
	    		}
	    	}else{
	    		if (urir==null) {
	       			nCurrent--;
	       			if (nCurrent<0) nCurrent=nCount-1;
	       		} else {
		    	    nCurrent-=2;
		    		if (nCurrent<0) nCurrent=nCount-2;
		    		if (nCurrent<0) nCurrent=0;
	       		}
	    	};
	    	getmessage();
	    	File file1=new File(dir+File.separator+files[nCurrent]);
	    	uril=Uri.fromFile(file1);
	    	// The next file becomes the right view when there is one.
	    	if (urir!=null && files.length>nCurrent+1) {
	    		File file2=new File(dir+File.separator+files[nCurrent+1]);
	    		urir=Uri.fromFile(file2);
	    		saveuri(uril.toString(), urir.toString());
	    	} else saveuri(uril.toString(), null);
    	};
	    alignread(uril,urir);
    	// The anim sensors pause during the repaint.
    	if (Stype.equalsIgnoreCase("anim")) sensoroff();
		repaintimage(REPAINT_IN_THREAD);
    	if (Stype.equalsIgnoreCase("anim")) sensoron();
    	nSSProg=0;
	}
	private Bitmap uri2bmp2(ContentResolver cont_reslv, Uri uri,int nsbs) {
		int[] pixels;
		Bitmap ret;
		InputStream in = null;

		// Asks the native loader for the file at the size that fits the screen.
		int[] ns=getdisplaysize(nsbs);

		try{
			BitmapFactory.Options option = new BitmapFactory.Options();

			option.inJustDecodeBounds = true;
			in = cont_reslv.openInputStream(uri);
			BitmapFactory.decodeStream(in, null, option);
			in.close();
			int src_width = option.outWidth;
			int src_height = option.outHeight;
            int srcw=src_width;
			if (nsbs==2) srcw=src_width/2;
            float scale1 = getFitScale(ns[0], ns[1], srcw, src_height);
            float scale2 = getFitScale(ns[1], ns[0], srcw, src_height);
            // The larger of the landscape and portrait fits: 4000 x 3000 on 1280 x 720 gives 0.24
            // and 0.18, so 0.24 (960 x 720).
            float scale = Math.max(scale1,scale2);
            int dst_width = (int)(src_width * scale);
            int dst_height = (int)(src_height * scale);
            // decode at the target size with the native loader
			pixels = new int[dst_width * dst_height];
			LoadBitmapBySize(uri.getPath(), pixels, dst_width, dst_height);
			ret = Bitmap.createBitmap(dst_width, dst_height,Bitmap.Config.RGB_565);
			ret.setPixels(pixels, 0, dst_width, 0, 0, dst_width, dst_height); 
			pixels = null;
			System.gc();
		}catch (Exception e) {
			if (in != null) {
				try{
					in.close();
				} catch (Exception e2) {
				}
			}
			ret = null;
		}
		return ret;
	}
    private Bitmap gif2bmp(ContentResolver cont_reslv, Uri uri,int nsbs,boolean bAL) {
        int w,h;
        int j;
        InputStream in = null;
        GifDecoder mGifDecoder =null;
        int n;
        Bitmap ret;
        try{
        in = cont_reslv.openInputStream(uri);
        // Lays the first nFrame frames side by side into one strip. nFrame is (n - 1) / 2 + 2 for
        // n frames: 1 gives 2, 3 gives 3, 5 gives 4.
        mGifDecoder=new GifDecoder();
    	mGifDecoder.read(in);
    	n=mGifDecoder.getFrameCount();
		nFrame=(n-1)/2+2;
		if (nFrame<2) {
			nFrame=1;
    	}
    	Bitmap mTmpBitmap = mGifDecoder.getFrame(0);
    	w=mTmpBitmap.getWidth();
    	h=mTmpBitmap.getHeight();
    	ret = Bitmap.createBitmap(nFrame*w, h, Bitmap.Config.RGB_565);
    	Canvas offScreen = new Canvas(ret);
    	j=0;
	  	for (int i=0;i<nFrame;i++)
	   	{
    	    mTmpBitmap = mGifDecoder.getFrame(i);
    	    if (i<nFrame-1) j+=mGifDecoder.getDelay(i);
    	    offScreen.drawBitmap(mTmpBitmap, i*w, 0, null);	
   		};
   		// Delays of all but the last used frame are summed, and a sum above 40 ms becomes nWGInt:
   		// three 100 ms delays give 300.
   		if (j>40) {
   			nWGInt=j;
   		}
   		in.close();
        }catch (Exception e) {
        	if (in != null) {
        		try{
        			in.close();
        		} catch (Exception e2) {
        		}
        	}
        	return null;
		}
   		return ret;
    }

    private static final int REQUEST_CODE_IMAGE =123;
    private static final int REQUEST_CODE_PERFS =124;	
    private static final int REQUEST_CODE_CAMERA =126;	
    private static final int REQUEST_CODE_SENDER =128;	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		 //リアルタイム微調整中なら終了
		 if(nAdjust==1){
			 // Any return ends alignment mode.
			 nAdjust=0;
			 adjustmodebutton(nAdjust);
		 }
		
		if(requestCode==REQUEST_CODE_PERFS){		//設定画面からの戻り
			

			// Back from settings: reapply the display preferences.
			slidebutton();		//切り替えボタン設定
			messagemode();
			
			mzoombutton();		//Zoomバー表示切り替え
			if(!getmzoommode()){
				nZoom=100;
				mSurfaceView3D.zoomchange(nZoom);
			}
			
		}else if(requestCode==REQUEST_CODE_CAMERA || requestCode==REQUEST_CODE_SENDER){		//カメラ・送信からの戻り
			
			//プリファレンス読み取り
		    SharedPreferences mypref = PreferenceManager.getDefaultSharedPreferences(this);
		    // "resok" marks that the camera or receiver left images; format, orientation and both
		    // files are read back.
		    String stpref = mypref.getString("resok", null);
		    if(stpref!=null){	//準備完了
				 Stype=mypref.getString("list_stereo","sbs");
				 uril=null;	urir=null;	
				 int nRt = Integer.parseInt(mypref.getString("orient", null));
				 stpref =mypref.getString("uril", null);
				 if(stpref!=null){
					 uril = Uri.parse(stpref);
				 }
				 stpref =mypref.getString("urir", null);
					 if(stpref!=null){
					 urir = Uri.parse(stpref);
				 }

				initadjust();
				resetrot();
				if(requestCode==REQUEST_CODE_CAMERA){	//カメラからの戻り
					// stpref now holds the saved right file, so the camera rotation applies only
					// when one was stored.
					if(stpref!=null){	//Uri書き込み完了
						nRotb = nRt;
						bRotCamera=true;
						setRotBtn();
						setrotation(nRotb,true);
					}
				}
			}
			
		}else if(requestCode==REQUEST_CODE_IMAGE){				//ギャラリーからの戻り
			if(data!=null){
				String[] strFileNames = data.getStringArrayExtra(FileList.PROP_FILE_NAME_ARRAY);
				String strFilePath = data.getStringExtra(FileList.PROP_FILE_PATH);

					if (strFilePath!=null && strFilePath.length() != 0) {

						if (strFileNames != null && strFileNames.length > 0) {
							File fileLeft = new File(strFilePath + "/" + strFileNames[0]);
							uril = Uri.fromFile(fileLeft);
							// Three or more picks clear the selection, two make a pair, one is a
							// single file.
							if(strFileNames.length>2){
								uril=null;	urir=null;
								saveuri(null,null);
								savegallerielist("");
							}else if(strFileNames.length > 1){
								File fileRight = new File(strFilePath + "/" + strFileNames[1]);
								urir = Uri.fromFile(fileRight);
								saveuri(uril.toString(),urir.toString());
								savegallerielist("");
							}else{
								urir=null;
								saveuri(uril.toString(),null);
								savegallerielist("");
							}
							nWGx=0;
							setnWGx(nWGx);

							imagelist();
							
							slidebutton();
							messagemode();
							mzoombutton();
							initadjust();
							resetrot();
						
							// Restores alignment saved next to the new file.
							alignread(uril,urir);		//新規画像読み込み

						}
				 }else{
					 Toast.makeText(this,getString(R.string.noimageselect),Toast.LENGTH_SHORT).show();
				 }
				
			}
		}

	}

	//Uriから画像を読み込む
	private Bitmap uri2bmp(ContentResolver cont_reslv, Uri uri,int nsbs,boolean bAL)
	{
		// Decodes an image sized for the screen: a sampling factor first keeps memory down, then
		// scaling fits the result. nsbs 2 treats the file as two views, and bAL false fits to a
		// fixed 800 x 480 instead of the screen.
		InputStream in=null;
		Bitmap bitmap=null;
	
		//Display表示サイズ の2倍程度まで圧縮して読み込む
		int view_width=0;
		int view_height=0;
		//ディスプレイ表示最大タテヨコサイズ取得
		int ns[] = getdisplaysize( nsbs );
		if(nRotb==90 || nRotb==270){
			view_width = ns[1];
			view_height= ns[0];
		}else{
			view_width = ns[0];
			view_height= ns[1];
		}
		// Pixel budget four times the screen area: 1280 x 720 gives 3,686,400.
		int nsizemax = view_width*view_height*4;		//画面サイズの4倍

		boolean bHighreso = gethighreso();	//高解像度モード
		
		try{
			if(bHighreso && bAL) nsizemax=nsizemax*3;	//高解像度モードでは通常の3倍読み込む
			
			// JPEG画像のサイズを取得
			BitmapFactory.Options option = new BitmapFactory.Options();
			option.inJustDecodeBounds = true;
			in = cont_reslv.openInputStream( uri );
			BitmapFactory.decodeStream( in, null, option );
			in.close();
			int sample_size=1;
			int pixsize = option.outWidth * option.outHeight;
			// Sampling from the square root of the excess: a 12,000,000-pixel file gives int(1.8 +
			// 1) = 2, a 48,000,000-pixel one gives 4.
			if( pixsize > nsizemax ){
				double out_area=(double)(option.outWidth*option.outHeight)/nsizemax;
				sample_size=(int) ( Math.sqrt(out_area) + 1 );
			}
			//圧縮率を2のべき乗に切り上げ
			if(sample_size==3){
				sample_size=4;
			}
			if(sample_size>4 && sample_size<8){
				sample_size=8;
			}else if(sample_size>8 && sample_size<16){
				sample_size=16;			
			}else if(sample_size>16 && sample_size<32){
				sample_size=32;			
			}
			// Still wider than 3000 or taller than 1500 after sampling: sample twice as hard
			// unless high resolution is on.
			if((option.outWidth/sample_size)>3000 || (option.outHeight/sample_size)>1500){
				if(!gethighreso()) sample_size = sample_size*2;	//非高解像度 時はさらに1/2
			}
			//パノラマ・3Dアニメは圧縮なし
			if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")){
				// Panoramas and animations are decoded at full size.
				sample_size=1;
			}
			// 画像全体を読み込む
			option.inPreferredConfig = Bitmap.Config.RGB_565;
			option.inJustDecodeBounds = false;
			option.inSampleSize = sample_size;
			in = cont_reslv.openInputStream( uri );
			bitmap =BitmapFactory.decodeStream( in, null, option );
			in.close();
			
			//ロードした画像を画面サイズにフィットするよう縮小
			Bitmap bmpdst=null;
			
			if(Stype.equalsIgnoreCase("pano") || Stype.equalsIgnoreCase("anim") || Stype.equalsIgnoreCase("wiggle")){
				int src_width = bitmap.getWidth();
				int src_height = bitmap.getHeight();
				int ns0[] = getdisplaysize(0); 
				float fScale=1.0f;
				int nh=Math.min(ns0[0],ns0[1]);
				// Panoramas are only shrunk, to the screen's short side in height.
				if(src_height> nh){	//画面の短辺に高さを合わせる
					fScale = (float)nh/src_height;
	// 縮小のみ
					Matrix matrix = new Matrix();
					matrix.postScale( fScale, fScale );
					bmpdst = Bitmap.createBitmap( bitmap, 0, 0, src_width,src_height, matrix, true );
					bitmapfree( bitmap );
					bitmap=bmpdst;
				}

			}else {
				if(bitmap!=null){
					int src_width = bitmap.getWidth();
					int src_height = bitmap.getHeight();
					//SBSの場合半分として計算
					int srcw = src_width;	
					if(nsbs==2) srcw = src_width/2;
					//ディスプレイ表示サイズ取得
					int ndisp[] = getdisplaysize(1); 
					int ns0 = ndisp[0];
					int ns1 = ndisp[1];
					if(gethighreso()){
						//高解像度モードでは2倍
						ns0 = ndisp[0]*2;
						ns1 = ndisp[1]*2;
					}
					if(!bAL ){
						//固定サイズで読み込む
						ns0 = 800;
						ns1 = 480;
					}
					
					// 横長画像
					float scale1 = getFitScale(ns0, ns1, srcw, src_height);
					// 縦長画像
					float scale2 = getFitScale(ns1, ns0, srcw, src_height);

					// The larger fit, as in uri2bmp2; an image already small enough is returned
					// unscaled.
					float scale = Math.max(scale1, scale2);
					if(scale>1.0f) return bitmap;
					Matrix matrix = new Matrix();
					matrix.postScale( scale, scale );
					bmpdst = Bitmap.createBitmap( bitmap, 0, 0, src_width,src_height, matrix, true );
					bitmapfree( bitmap );	//確保メモリを開放
				}
				bitmap=bmpdst;

			}

		}catch(Exception e){
			try{
				if (in != null) in.close(); } catch (Exception em) {}
			bitmap = null;
		}
		return bitmap;
	}

	//表示先に収まる縮小率を求める
	public static float getFitScale(int dest_width, int dest_height, int src_width, int src_height)
	{
		// Scale that fits src inside dest. 1280 x 720 with 2000 x 1500: width gives 0.64, but 960
		// exceeds 720, so 0.48. A portrait source in a landscape target fits by height alone.
		float ret;
		if(dest_width < dest_height){
			if(src_width < src_height){
				ret = (float)dest_height/src_height;
				if(src_width*ret > dest_width) ret = (float)dest_width/src_width;
			}else{
				ret = (float)dest_width/src_width;
			}
		}else if(src_width < src_height){
			ret = (float)dest_height/src_height;
		}else{
			ret = (float)dest_width/src_width;
			if(src_height*ret > dest_height) ret = (float)dest_height/src_height;
		}
		return ret;
	}

	//ファイル名を取り出す(拡張子なし)
	private static String getfilename(String fullpath){
		// Name without folder and extension: "/a/b.c.jpg" gives "b.c".
		int li = fullpath.lastIndexOf('/');
		String strdir="";
		String strfile=fullpath;
		
		if(li>=0){
			strdir = fullpath.substring( 0, li );
			strfile= fullpath.substring( li+1 );
		}
		li = strfile.lastIndexOf('.');
		String strbody=strfile;
		if(li>=0){
			strbody = strfile.substring( 0, li );
			String strext= strfile.substring( li+1 );
		}
		return strbody;
	}
	
    public static Uri addImageAsCamera( ContentResolver cr, Bitmap bitmap,  int nJpgqty )
    {
            long dateTaken = System.currentTimeMillis();
            Uri uri = null;
            
            // .jps when the jps flag is on for a side-by-side style format; sbs50 uses .jps except
            // when sending.
            boolean bjps = false;
       	 	if( ( ( Stype.equalsIgnoreCase("harf")|| Stype.equalsIgnoreCase("pano") ||
             		Stype.equalsIgnoreCase("anim")) ||
             		Stype.equalsIgnoreCase("sbs") || Stype.equalsIgnoreCase("sbsc") || Stype.equalsIgnoreCase("sbs50") ||
             		Stype.equalsIgnoreCase("ab") || Stype.equalsIgnoreCase("mrr") 	||
             		Stype.equalsIgnoreCase("wiggle") )
             		&& (nJps==1) )bjps = true;		//最初からjps保存
//       	 	SBS50なら送信時以外jps保存
       	 	if( Stype.equalsIgnoreCase("sbs50") ){
       	 		if(!bSend) bjps = true;
       	 	}
            // Named by time to the second, so the pattern yyyyMMdd_kkmmss plus the extension.
            if(bjps) savename = createName( dateTaken ) + ".jps"; 
            else savename = createName( dateTaken ) + ".jpg";
            String uriStr  = insertImage( cr, bitmap,	savename, null , nJpgqty, bjps);
            if (uriStr != null) uri = Uri.parse(uriStr);
            return uri;
    }

    //      仮の保存:戻り値は保存場所のuri
    public static Uri addImageTmp( ContentResolver cr, Bitmap bitmap,  int nJpgqty )
    {
            long dateTaken = System.currentTimeMillis();
            Uri uri = null;
            String uriStr = null;
            // Always the same name, tmp.jpg.
            String name = "tmp"  + ".jpg";
            uriStr  = insertImage( cr, bitmap, name, null ,  nJpgqty, false);

            if (uriStr != null) uri = Uri.parse(uriStr);
            return uri;
    }
	
    private static String createName(long dateTaken)
    {
            return DateFormat.format("yyyyMMdd_kkmmss", dateTaken).toString();
    }
    
    //撮影画像を保存
    public static final String insertImage( ContentResolver cr, Bitmap source, String title, String description ,int nJpgqty, boolean bjps)
    {
	   // Registers the file in MediaStore with an explicit data path and writes the bitmap as JPEG
	   // into the returned Uri. A null source deletes the row; any failure deletes it and the same
	   // values are tried on internal storage. Returns the Uri string or null.
	   ContentValues values = new ContentValues();
       values.put( MediaStore.Images.Media.TITLE, title );
       if( bSend ){
       	values.put("_data",  strgdir + ST_FILE_SND + "/" +  title );
       }else{
       	values.put("_data",  strgdir + ST_FILE_SAV + "/" +  title );
       }
       values.put(MediaStore.Images.Media.DESCRIPTION, description );
       // .jps files get the image/jps type, though the content is JPEG.
       if(bjps) values.put("mime_type", "image/jps");
       else values.put("mime_type", "image/jpeg");
       Uri url = null;
       String stringUrl = null;    /* value to be returned */  

       try
       {
           url = cr.insert( MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values );

        	if ( source != null )
           {
               OutputStream imageOut = cr.openOutputStream( url );
               try
               {
                       source.compress( Bitmap.CompressFormat.JPEG, nJpgqty, imageOut );
               }
               finally
               {
                       imageOut.close();
               }
           }
           else
           {
               //登録を削除
               cr.delete( url, null, null );
               url = null;
           }
           
       }
       catch ( Exception e )
       {
    	   if (url != null)
           {
               cr.delete( url, null, null );
               url = null;
           }
       }
       
       if( url==null){		//外部保存に失敗したら内部へ
    	   try{
	    	   url = cr.insert( MediaStore.Images.Media.INTERNAL_CONTENT_URI, values );
	
	            if ( source != null )
	            {
	                OutputStream imageOut = cr.openOutputStream( url );
	                try
	                {
	                        source.compress( Bitmap.CompressFormat.JPEG, nJpgqty, imageOut );
	                }
	                finally
	                {
	                        imageOut.close();
	                }
	            }
	            else
	            {
	                cr.delete( url, null, null );
	                url = null;
	            }
	            
	        }
	        catch ( Exception e )
	        {
	        	if (url != null)
	            {
	                cr.delete( url, null, null );
	                url = null;
	            }
	        }       	   
       }
       
       if (url != null){
            stringUrl = url.toString();
       }

       return stringUrl;
    }

    //-----トリミングダイアログ	---
	private void InputTrimArea(){
	    // Dialog to type the trim box in pixels of the view's image rect, whose slots 2 and 3 are
	    // width and height.
	    final Dialog mDialog = new Dialog( this );
	    mDialog.setContentView( R.layout.mydialog);
	    mDialog.setTitle(R.string.trimtitle);
	    final EditText edittext01 = ( EditText ) mDialog.findViewById( R.id.textDialog01 );
	    final EditText edittext02 = ( EditText ) mDialog.findViewById( R.id.textDialog02 );
	    final EditText edittext03 = ( EditText ) mDialog.findViewById( R.id.textDialog03 );
	    final EditText edittext04 = ( EditText ) mDialog.findViewById( R.id.textDialog04 );
	    int nin[] = mSurfaceView3D.GetImageRect();
		int x0 = Math.round(fTLeft*nin[2]);
		int x1 = Math.round(fTRight*nin[2]);
		int y0 = Math.round(fTTop*nin[3]);
		int y1 = Math.round(fTBottom*nin[3]);
		int x2 = x1-x0;
		int y2 = y1-y0;
		edittext01.setText("" + x0);
		edittext02.setText("" + y0);
		edittext03.setText("" + x2);
		edittext04.setText("" + y2);
		
		// ボタンのイベントリスナを登録
		mDialog.findViewById( R.id.buttonOk).setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
			    int nin[] = mSurfaceView3D.GetImageRect();
				// Fields that do not parse keep these current values.
				int x0 = Math.round(fTLeft*nin[2]);		//現在の値を保持
				int x1 = Math.round(fTRight*nin[2]);
				int y0 = Math.round(fTTop*nin[3]);
				int y1 = Math.round(fTBottom*nin[3]);
				int x2 = x1-x0;
				int y2 = y1-y0;

				try {
				    CharSequence str = edittext01.getText();
				    int nIn = Integer.parseInt(str.toString());
				    x0 = nIn;
				    if(x0<0) x0=0;
				} catch (NumberFormatException e) {}
				try {
				    CharSequence str = edittext02.getText();
				    int nIn = Integer.parseInt(str.toString());
				    y0 = nIn;
				    if(y0<0) y0=0;
				} catch (NumberFormatException e) {}
				try {
				    CharSequence str = edittext03.getText();
				    int nIn = Integer.parseInt(str.toString());
				    x2 = nIn;
				    if(x2<50) x2=50;
				} catch (NumberFormatException e) {}
				try {
				    CharSequence str = edittext04.getText();
				    int nIn = Integer.parseInt(str.toString());
				    y2 = nIn;
				    if(y2<50) y2=50;
				} catch (NumberFormatException e) {}
				
				
				fTLeft=(float)x0/(float)nin[2];
				// Typed left and top below 0 count as 0. Right and bottom are computed before the
				// 0.9 limit of left and top, which applies only to those two values.
				fTRight=(float)(x0+x2)/(float)nin[2];
					//トリミングダイヤログでテキストエディットで直接入力されたときの保護
					if(fTLeft<0)fTLeft=0;
					if(fTLeft>0.9)fTLeft=0.9f;
				fTTop=(float)y0/(float)nin[3];
				fTBottom=(float)(y0+y2)/(float)nin[3];
					if(fTTop<0)fTTop=0;
					if(fTTop>0.9)fTTop=0.9f;
				if(fTRight>1)fTRight=1;
				if(fTRight>1)fTRight=1;
				if(fTBottom>1)fTBottom=1;

				if( mSurfaceView3D.trimImageBitmap(fTLeft,fTTop,fTRight,fTBottom,1) ) showimage(30);	//トリミング後再表示
				
				mDialog.dismiss();
		    }
		});
		
		mDialog.show();
	}

	private float GetDistance(MotionEvent event)
	{
		float x = WrapNew.getX0(event) - WrapNew.getX1(event);
		float y = WrapNew.getY0(event) - WrapNew.getY1(event);
		return (float) Math.sqrt(x * x + y * y);
	}
	
	//Zoom中心点計算
	private void GetCenterPoint(MotionEvent event, PointF pt)
	{
		pt.x = (WrapNew.getX0(event) + WrapNew.getX1(event))*0.5f;
		pt.y = (WrapNew.getY0(event) + WrapNew.getY1(event))*0.5f;
	}

	public boolean onTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		int height=mSurfaceView3D.getCanvasheight();
		int width=mSurfaceView3D.getCanvaswidth();
		
		boolean bRet = (gestureDetector.onTouchEvent(event));


        boolean hasMultiTouch= Integer.parseInt(Build.VERSION.SDK) >= 5;
		switch (event.getAction()&MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN :
			nScstart=1;
			nScx=(int) x;
			nScy=(int) y;
			fZoomprv= 0.0f;
			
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

			// A box cleared while trimming (initadjust) has no edge to pick.
			if ((nTrim>0) && (nAdjust==1) && (fTRight > fTLeft)){
				int[] nin=mSurfaceView3D.GetImageRect();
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
			if (_nTouchMode == TOUCH_ZOOM) {
				binzoom = false;
				_nTouchMode = TOUCH_NONE;
				_fPinchMoveX = 0.0f;
				_fPinchMoveY = 0.0f;
				_fPinchScale = 1.0f;
				_ptPinchStart.x = 0.0f;
				_ptPinchStart.y = 0.0f;
				break;
			}
			else fZoomprv= 0.0f;
		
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
				if ((nTrim==1) || (nTrim==5)){
					//calc top
					fTTop=fTTop-fDY;
					if (fTTop<0.0){
						fTTop=0.0f;
						nMdf=1;
					}
					if ((fTTop)>(fTBottom-0.1)){
						fTTop=fTBottom-0.1f;
						nMdf=1;
					}
				}
				if ((nTrim==4) || (nTrim==5)){
					//calc bottom
					fTBottom=fTBottom-fDY;
					if (fTBottom>1.0){
						fTBottom=1.0f;
						nMdf=1;
					}
					if ((fTBottom)<(fTTop+0.1f)){
						fTBottom=fTTop+0.1f;
						nMdf=1;
					}
				}
				if ((nTrim==2) || (nTrim==5)){
					//calc left startx-moves
					fTLeft=fTLeft-fDX;
					if (fTLeft<0.0){
						fTLeft=0.0f;
						nMdf=1;
					}
					if (fTLeft>(fTRight-0.1)){
						fTLeft=fTRight-0.1f;
						nMdf=1;
					}
				}
				if ((nTrim==3) || (nTrim==5)){
					//calc right
					fTRight=fTRight-fDX;
					if (fTRight>1.0){
						fTRight=1.0f;
						nMdf=1;
					}
					if (fTRight<(fTLeft+0.1f)){
						fTRight=fTLeft+0.1f;
						nMdf=1;
					}
				}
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
				if (nScstart==1){
					if ((Math.abs(nSx)>20) || (Math.abs(nSy)>20)){
						if (Math.abs(nSx)>Math.abs(nSy)) nWig=1;
						else nWig=2;
					}
					else break;
				}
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
 					nScx=(int) x;
					nScy=(int) y;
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
			if (_nTouchMode == TOUCH_ZOOM && _fPinchStartDistance > 0) {
				PointF pt = new PointF();
				GetCenterPoint(event, pt);
				_fPinchMoveX = pt.x - _ptPinchStart.x;
				_fPinchMoveY = pt.y - _ptPinchStart.y;

				// テクスチャの拡縮
				_fPinchScale = GetDistance(event) / _fPinchStartDistance;
				_fPinchScale = (float) Math.sqrt(_fPinchScale);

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
							fZoomprv= 0.0f;
							mainzoom(false);

						}
						else if (fZoom1>0.02){
							fZoomprv= 0.0f;
							mainzoom(true);

						}
						break;
					}
					else {
						fZoomprv= 0.0f;
						break;
					}
				}
				else{


					//-----------------------------------------------------
					
					if (mSurfaceView3D.CheckAdjustMode()){
						int nDlt=100;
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
					if (_fPinchStartDistance > 50.0) {
						binzoom = true;
						// 二点の中心点を取得する
						GetCenterPoint(event, _ptPinchStart);
						_nTouchMode = TOUCH_ZOOM;
						nZoomprv=nZoom;
					}
			}
			break;

		case MotionEvent.ACTION_CANCEL:
			break;
		}

		return bRet;
	}

   public native void opencvaffine(IntBuffer imgbuf, int[] pixels, int[] quad, int width, int height);

    public native void opencvdetectrc(IntBuffer imgbuf, int[] retbuf, int width, int height);
	
    public native void opencvtestfunc(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf,int width, int height, int nc, int npl);


    //calculation picture to bitmap
	
	public native int getPictureLeft2(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);

	public native int getPictureRight2(IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy);

	public native int getPictureLeftMirror(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);

	public native int getPictureRightMirror(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);

    public native int getPictureColor(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int swap);

	public native int getPictureHint(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int ngain);

	public native int getPictureDubois(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int swap);

	public native int getPictureColorBY(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int swap);

	public native int getPictureMonoBY(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int swap);

	public native int getPictureMono(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int swap);

	public native int getPictureVint(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int ngain);

	
	public native int getPictureLeft(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);
	public native int getPictureRight(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);

	public native int getPictureSbs(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int ngain);

	
	public native int getPictureSbs50(IntBuffer lbuf, IntBuffer rbuf, int[] retbuf, int width, int height, int dx, int dy, int swap);

	public native int getPictureLeft50(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);
	public native int getPictureRight50(IntBuffer lbuf, int[] retbuf, int width, int height, int dx, int dy);

	public native int getPictureSbstoHint(int[] bufs, int[] bufs2, int width, int height);


    public native int LoadBitmapBySize(String fileName,int[] imageOut,int width,int height);
    public native int RotateBitmap(String fileName,int mMax,int mirror);
    public native int RenderBitmap(String leftFile, String rightFile, String outFile, float dx, float dy,int swap,float rotate,int rotation,int type,int quality,int divisor,float trimLeft,float trimTop,float trimRight,float trimBottom,int phant,int [] leftQuad,int[] rightQuad);
    public native int RenderBitmap2(String leftFile, String rightFile, String outFile, float dx, float dy,int swap,float rotate,int rotation,int type,int quality,int longSide, int shortSide,float trimLeft,float trimTop,float trimRight,float trimBottom,int phant,int [] leftQuad,int[] rightQuad, boolean keepSize);
    public native int RenderBitmapSize(String leftFile, String rightFile, int [] outsize, float dx, float dy, int swap, float rotate,int rotation,int type,float trimLeft,float trimTop,float trimRight,float trimBottom);

}
