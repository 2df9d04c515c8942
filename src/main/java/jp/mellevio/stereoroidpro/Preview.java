/*
 * Runs one android.hardware.Camera for CameraPreview and writes what it learns into
 * CameraPreview's fields. The constructor opens the camera chosen by getcameraid, copies its
 * picture sizes, flash support and facing into those fields, and starts the preview. Each shutter
 * goes through onshutter, with optional autofocus, to onshutterimid, whose picture callback passes
 * the JPEG bytes to savepicture. Whether urileft is null decides whether a shot is the left or the
 * right one. The surface callbacks reopen a released camera and release it when the surface goes,
 * so every public method first checks mCamera for null.
 */
package jp.mellevio.stereoroidpro;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.net.Uri;
import android.text.format.DateFormat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The live camera picture of CameraPreview. The first shutter takes the left picture, which then
 * stays half-transparent over the preview; the second takes the right one, and the pair goes back
 * to the viewer through the preferences it reads after REQUEST_CODE_CAMERA.
 */
class Preview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Folder under the storage path where both shots are written, as the shared name plus _L.jpg
	 * or _R.jpg.
	 */
	private static final String ST_FILE_ORG = "/3DSteroidPro/Camera_org";
	/**
	 * A position in this array is the mode number onflash receives, so the order off, on, auto
	 * must stay.
	 */
	private static final String[] FLASH_MODES = { Camera.Parameters.FLASH_MODE_OFF,
			Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO };
	private final CameraPreview app;
	private Camera mCamera = null;
	private Uri urileft = null; // 撮影済みの左画像
	/**
	 * Set only on the left shot and reused for the right, so both files of a pair carry one
	 * time-based name.
	 */
	private String stName = null; // 左右共通のファイル名
	/**
	 * Set before takePicture and cleared in its callback, so shutter presses during a capture are
	 * ignored.
	 */
	private boolean bTaking = false; // 撮影中
	/**
	 * Current zoom step, kept within 0 to getMaxZoom by onZoomChange; it starts at 0 for each new
	 * Preview.
	 */
	private int nZoom = 0;

	Preview(CameraPreview context) {
		super(context);
		app = context;
		getHolder().addCallback(this);
		// If opening fails here, surfaceCreated tries again while mCamera is still null.
		opencamera();
	}

	/** CameraPreview's controls learn the camera once CameraPreview has made them. */
	private void showcamera() {
		post(new Runnable() {
			public void run() {
				// surfaceDestroyed may have released the camera before this posted runnable runs.
				if (mCamera == null) return;
				Camera.Parameters params = mCamera.getParameters();
				app.setFlashinfo();
				app.setZoominfo(params.isZoomSupported() ? String.valueOf(params.getMaxZoom()) : null);
				// The size button is only worth showing when there is more than one picture size.
				if (app.resC > 1) app.SizebuttonVisible();
			}
		});
	}

	private void opencamera() {
		try {
			int cid = app.getcameraid();
			// A stored id past the device's cameras, such as 2 on a device with 2 cameras, falls
			// back to camera 0 and stores that choice.
			if (cid >= Camera.getNumberOfCameras()) {
				cid = 0;
				app.setcameraid();
			}
			CameraInfo info = new CameraInfo();
			Camera.getCameraInfo(cid, info);
			app.bFace = (info.facing == CameraInfo.CAMERA_FACING_FRONT);
			app.nFace = info.orientation;
			mCamera = Camera.open(cid);
			Camera.Parameters params = mCamera.getParameters();
			List<Camera.Size> sizes = params.getSupportedPictureSizes();
			// A null size list leaves resC 0 and empty arrays, so setnewresolution then applies no
			// size.
			app.resC = (sizes == null) ? 0 : sizes.size();
			app.resX = new int[app.resC];
			app.resY = new int[app.resC];
			for (int i = 0; i < app.resC; i++) {
				app.resX[i] = sizes.get(i).width;
				app.resY[i] = sizes.get(i).height;
			}
			app.resU = app.getresolution();
			List<String> flashes = params.getSupportedFlashModes();
			app.nFlash = 0;
			// nFlash is a bit mask: 1 when on is supported, 2 when auto is; off, on and auto give
			// 3, off alone gives 0.
			if (flashes != null && flashes.contains(Camera.Parameters.FLASH_MODE_ON)) app.nFlash |= 1;
			if (flashes != null && flashes.contains(Camera.Parameters.FLASH_MODE_AUTO)) app.nFlash |= 2;
			params.setJpegQuality(app.getjpegquality());
			mCamera.setParameters(params);
			setnewresolution();
			for (String key : new String[] { "picture-size", "preview-size", "picture-size-values",
					"preview-size-values", "jpeg-quality" }) {
				app.setcamerainfo(key, params.get(key));
			}
			mCamera.startPreview();
			showcamera();
		} catch (Exception e) {
			// If the failure comes before Camera.open succeeds, mCamera stays null and the other
			// methods do nothing.
			app.errormessage();
		}
	}

	/** Applies the stored picture size (resU, 1-based; 0 keeps the camera's own). */
	public void setnewresolution() {
		// resU counts from 1: with resC 3 and resU 2, the size taken is resX[1] by resY[1].
		if (mCamera == null || app.resU < 1 || app.resU > app.resC) return;
		Camera.Parameters params = mCamera.getParameters();
		params.setPictureSize(app.resX[app.resU - 1], app.resY[app.resU - 1]);
		mCamera.setParameters(params);
	}

	/** The rotation the JPEG is marked with, where the screen follows the device and bUseRot. */
	public void setRot(int rotation) {
		// Without bUseRot the JPEG keeps the camera's default rotation.
		if (mCamera == null || !app.bUseRot) return;
		Camera.Parameters params = mCamera.getParameters();
		params.setRotation(rotation);
		mCamera.setParameters(params);
	}

	public void onZoomChange(boolean bIn) {
		if (mCamera == null) return;
		Camera.Parameters params = mCamera.getParameters();
		if (!params.isZoomSupported()) return;
		// Clamped at both ends: with a maximum of 30, zooming in at 30 stays 30 and zooming out at
		// 0 stays 0.
		nZoom = Math.max(0, Math.min(params.getMaxZoom(), nZoom + (bIn ? 1 : -1)));
		params.setZoom(nZoom);
		mCamera.setParameters(params);
	}

	/** nMode 0 off, 1 on, 2 auto. */
	public void onflash(int nMode) {
		if (mCamera == null) return;
		Camera.Parameters params = mCamera.getParameters();
		params.setFlashMode(FLASH_MODES[nMode]);
		mCamera.setParameters(params);
	}

	/** The shutter: in AF mode the picture is taken once the camera has focused. */
	public void onshutter() {
		if (mCamera == null || bTaking) return;
		if (app.bafmode) {
			// bfc stays true while focusing and is cleared in the callback before the shot.
			app.bfc = true;
			app.fcx = 0;
			app.fcy = 0;
			mCamera.autoFocus(new Camera.AutoFocusCallback() {
				public void onAutoFocus(boolean success, Camera camera) {
					app.bfc = false;
					// The picture is taken whether or not focusing succeeded.
					onshutterimid();
				}
			});
		} else {
			onshutterimid();
		}
	}

	/** Takes the picture at once. */
	public void onshutterimid() {
		if (mCamera == null || bTaking) return;
		bTaking = true;
		app.timeroff();
		// Only the JPEG callback is given; the shutter and raw callbacks are null.
		mCamera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				bTaking = false;
				savepicture(data);
			}
		});
	}

	private void savepicture(byte[] data) {
		boolean bLeft = (urileft == null);
		if (bLeft) stName = DateFormat.format("yyyyMMdd_kkmmss", System.currentTimeMillis()).toString();
		File dir = new File(app.getstoragepath() + ST_FILE_ORG);
		// mkdirs leaves an existing folder as it is.
		dir.mkdirs();
		File file = new File(dir, stName + (bLeft ? "_L.jpg" : "_R.jpg"));
		try {
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
		} catch (Exception e) {
			// Nothing changes on a failed write, so the next shot is again the left or the right
			// one as before.
			app.errormessage();
			return;
		}
		Uri uri = Uri.fromFile(file);
		if (bLeft) {
			urileft = uri;
			// Draws the saved left scaled to this view's size.
			app.drawnewimagemain(app.uri2bitmap(uri, getWidth(), getHeight()));
			app.messageright();
			// takePicture stops the preview, so it is restarted for the right shot.
			mCamera.startPreview();
		} else {
			// The viewer reads these three keys; orient is nRot as it stands at the second shot.
			app.saveuri("uril", urileft.toString());
			app.saveuri("urir", uri.toString());
			app.saveuri("orient", String.valueOf(app.nRot));
			app.cameraclose(1);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// Reopens a camera that surfaceDestroyed released.
			if (mCamera == null) opencamera();
			if (mCamera != null) mCamera.setPreviewDisplay(holder);
		} catch (Exception e) {
			app.errormessage();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		// After release mCamera is null, so every other method does nothing until surfaceCreated
		// reopens the camera.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
