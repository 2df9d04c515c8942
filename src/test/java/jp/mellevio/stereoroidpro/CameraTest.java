/*
 * Robolectric tests of CameraPreview and Preview. Each test opens the camera from the viewer's
 * camera button and builds CameraPreview from the intent that button started, with the JPEG for
 * each shutter passed to CameraStandIn.give beforehand. The tests cover the two-shot flow back to
 * the viewer, flash cycling, the size dialog, the camera key in AF mode, zoom limits, screen
 * orientation, a front camera and media store lookups. Preferences and camera settings are written
 * before the camera opens, since Preview reads them while opening.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.invoke.MethodHandles;
import jp.mellevio.stereoroidpro.host.CameraStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
	/**
	 * The intent that started CameraPreview, kept so the viewer can be handed a result for it.
	 */
	Intent open;

	CameraPreview camera(StereoRoidPro viewer) {
		Viewer.click(viewer, R.id.camera_btn_id);
		open = shadowOf(viewer).getNextStartedActivity();
		assertEquals(CameraPreview.class.getName(), open.getComponent().getClassName());
		// setup runs the activity up to resumed, so Preview has already opened the camera.
		return Robolectric.buildActivity(CameraPreview.class, open).setup().get();
	}

	@Test
	public void twoShuttersGiveTheViewerTheLeftAndRightWithTheCamerasRotation() {
		ActivityController<StereoRoidPro> controller = Viewer.start(null, null);
		StereoRoidPro viewer = controller.get();
		CameraPreview camera = camera(viewer);
		// The viewer is stopped as it is while the camera activity covers it, and is restarted
		// below, where it rereads the preferences.
		controller.pause().stop();
		CameraStandIn.give(Pictures.jpeg(Color.RED));
		camera.findViewById(R.id.shutter_btn_id).performClick();
		// After the first shot camera_r_id becomes visible for the right one.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_r_id).getVisibility());
		// Set before the second shot, because the orient value is saved from nRot then.
		camera.nRot = 90; // the level sensor's reading
		CameraStandIn.give(Pictures.jpeg(Color.BLUE));
		camera.findViewById(R.id.shutter_btn_id).performClick();
		assertTrue(camera.isFinishing());
		// The result is cancelled, so the pair shown afterwards can only come from the preferences
		// Preview saved.
		shadowOf(viewer).receiveResult(open, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		assertEquals(90, viewer.getrotation());
		assertEquals(48, Shown.left().getWidth()); // 64x48, turned a quarter
		assertTrue(Pictures.near(Shown.left().getPixel(20, 30), Color.RED));
		assertTrue(Pictures.near(Shown.right().getPixel(20, 30), Color.BLUE));
	}

	@Test
	public void flashCyclesThroughAutoOnlyWhereTheCameraHasIt() {
		// Starting from off: with auto the clicks go on, auto, off; without it on, off.
		int[][] cycles = { { R.drawable.flash_on, R.drawable.flash_auto, R.drawable.flash_off }, { R.drawable.flash_on, R.drawable.flash_off } };
		String[][] modes = { { Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_AUTO },
				{ Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_ON } };
		for (int i = 0; i < 2; i++) {
			CameraStandIn.setFlashModes(modes[i]);
			CameraPreview camera = camera(Viewer.start(null, null).get());
			for (int icon : cycles[i]) {
				camera.findViewById(R.id.flash_btn_id).performClick();
				assertEquals(icon, shadowOf(((ImageButton) camera.findViewById(R.id.flash_btn_id)).getDrawable()).getCreatedFromResId());
			}
		}
		// With only off, nFlash is 0 and the flash button is hidden.
		CameraStandIn.setFlashModes(Camera.Parameters.FLASH_MODE_OFF);
		CameraPreview noFlash = camera(Viewer.start(null, null).get());
		assertEquals(View.GONE, noFlash.findViewById(R.id.flash_btn_id).getVisibility());
		assertEquals(View.GONE, noFlash.findViewById(R.id.zoom_id).getVisibility()); // camera_zoom off
		assertFalse(ShadowToast.showedToast(noFlash.getString(R.string.startpreviewfailed)));
		// Puts back all three modes for the tests that follow.
		CameraStandIn.setFlashModes(modes[0]);
	}

	@Test
	public void theSizeDialogStoresTheChosenSizeForThatCamera() {
		CameraPreview camera = camera(Viewer.start(null, null).get());
		camera.findViewById(R.id.size_id).performClick();
		AlertDialog sizes = (AlertDialog) ShadowDialog.getLatestDialog();
		// Choosing list position 1 stores 2, because camera_resolution counts from 1.
		sizes.getListView().performItemClick(null, 1, 1);
		sizes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("camera_resolution", 0));
	}

	@Test
	public void inAfModeTheCameraKeyFocusesThenTakesTheLeft() {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("camera_af", true).commit();
		// camera_af and the autofocus feature together make the camera key focus before shooting.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
		CameraPreview camera = camera(Viewer.start(null, null).get());
		CameraStandIn.give(Pictures.jpeg(Color.RED));
		camera.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
		assertEquals(View.VISIBLE, camera.findViewById(R.id.camera_r_id).getVisibility());
		// Exactly one file, the left, is in the Camera_org folder under the test's storage folder.
		assertEquals(1, new File(Viewer.dir("3DSteroidPro"), "Camera_org").list().length);
	}

	@Test
	public void theZoomControlsZoomBetweenNoneAndTheCamerasMaximum() throws Throwable {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("camera_zoom", true).commit();
		CameraPreview camera = camera(Viewer.start(null, null).get());
		ViewGroup zoom = (ViewGroup) camera.findViewById(R.id.zoom_id);
		assertEquals(View.VISIBLE, zoom.getVisibility());
		Preview preview = (Preview) ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(0);
		// mCamera is private, so it is read through a private lookup.
		Camera device = (Camera) MethodHandles.privateLookupIn(Preview.class, MethodHandles.lookup())
				.findGetter(Preview.class, "mCamera", Camera.class).invoke(preview);
		int max = device.getParameters().getMaxZoom();
		// Two clicks past the maximum show the zoom held at getMaxZoom.
		for (int i = 1; i <= max + 2; i++) {
			zoom.getChildAt(1).performClick(); // zoom in
			assertEquals(Math.min(i, max), device.getParameters().getZoom());
		}
		// max + 1 clicks out from the maximum reach 0, and the last one shows it stays at 0.
		for (int i = 0; i <= max; i++) zoom.getChildAt(0).performClick(); // zoom out
		assertEquals(0, device.getParameters().getZoom());
	}

	@Test
	public void cameraRotationTwoLeavesTheScreenFreeAndOneFixesLandscape() throws Exception {
		// camerarot2 2 must leave the orientation unspecified and 1 must fix landscape.
		String[] rotations = { "2", "1" };
		int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
		for (int i = 0; i < 2; i++) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("camerarot2", rotations[i]).commit();
			CameraPreview camera = camera(Viewer.start(null, null).get());
			int requested = camera.getRequestedOrientation();
			if (requested == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				requested = camera.getPackageManager().getActivityInfo(camera.getComponentName(), 0).screenOrientation;
			assertEquals(orientations[i], requested);
		}
	}

	@Test
	public void aFrontCameraFacingZeroShowsTheLeftPictureTurnedAndMirrored() throws Throwable {
		Camera.CameraInfo front = new Camera.CameraInfo();
		front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
		front.orientation = 0;
		// Camera 1 is front-facing with orientation 0, and the cameraid preference selects it.
		ShadowCamera.addCameraInfo(1, front);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("cameraid", 1).commit();
		CameraPreview camera = camera(Viewer.start(null, null).get());
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// 64x48 blue with a 20-pixel red square at the top left.
		Pictures.marked(64, 48, Color.BLUE, Color.RED, 0, 0, 20).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		CameraStandIn.give(jpeg.toByteArray());
		camera.findViewById(R.id.shutter_btn_id).performClick();
		View overlay = ((ViewGroup) camera.findViewById(android.R.id.content)).getChildAt(1);
		// The overlay's private icon field holds the bitmap drawn over the preview.
		Bitmap shown = ((BitmapDrawable) MethodHandles.privateLookupIn(OverLayView.class, MethodHandles.lookup())
				.findGetter(OverLayView.class, "icon", BitmapDrawable.class).invoke(overlay)).getBitmap();
		assertTrue(Pictures.near(shown.getPixel(5, 42), Color.RED)); // the red corner, upside down, stays left
	}

	@Test
	public void aFileNameLookedUpInTheMediaStoreLeavesNoClosedCursorToRequery() {
		CameraPreview camera = camera(Viewer.start(null, null).get());
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, "/x/p.jpg");
		Uri image = camera.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);
		// UritoFilename gives the DATA column of the row the uri points to.
		assertEquals("/x/p.jpg", camera.UritoFilename(image));
		for (Cursor c : shadowOf(camera).getManagedCursors()) assertFalse(c.isClosed()); // a restart requeries these
	}
}
