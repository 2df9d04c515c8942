/*
 * Runs the viewer with the makers' SDK classes on the class path and checks what it hands them.
 * One test follows the type set on the LG display as stereo types and adjust mode change. The
 * other follows the IrDA receive flow from the viewer's menu until the viewer shows the received
 * pair.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import com.lge.real3d.Real3DInfo;
import java.io.File;
import java.lang.invoke.MethodHandles;
import jp.co.sharp.android.io.obex.server.PushServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** On a device with the makers' SDK classes (the vendor test run puts the stand-ins there). */
@RunWith(RobolectricTestRunner.class)
public class VendorDeviceTest {
	/**
	 * Prefix of the OBEX server's broadcast actions; the test appends PUT_STARTED and
	 * PUT_FINISHED.
	 */
	static final String OBEX = "jp.co.sharp.android.io.obex.server.intent.action.";

	/**
	 * Follows SurfaceView3D's mReal3D, which findGetter requires to be declared as Object, to its
	 * info field holding the Real3DInfo last set.
	 */
	static Real3DInfo display() throws Throwable {
		SurfaceView3D view = Shown.get(StereoRoidPro.class, "mSurfaceView3D", SurfaceView3D.class);
		Object real3d = MethodHandles.privateLookupIn(SurfaceView3D.class, MethodHandles.lookup())
				.findGetter(SurfaceView3D.class, "mReal3D", Object.class).invoke(view);
		return (Real3DInfo) MethodHandles.privateLookupIn(real3d.getClass(), MethodHandles.lookup())
				.findGetter(real3d.getClass(), "info", Real3DInfo.class).invoke(real3d);
	}

	@Test
	public void anLgDisplayShows3dOnlyInSbs50() throws Throwable {
		File d = Viewer.dir("lg");
		StereoRoidPro viewer = Viewer.open(BrowseTest.pair(d, "a", Color.RED), new File(d, "a_R.png"));
		Viewer.type(viewer, "sbs50");
		// sbs50 sets type 1; a surface made in adjust mode sets 0, ending adjust sets 1 again, and
		// anacol sets 0.
		assertEquals(1, display().type);
		Viewer.click(viewer, R.id.adjust_btn_id);
		SurfaceView3D view = Shown.get(StereoRoidPro.class, "mSurfaceView3D", SurfaceView3D.class);
		view.surfaceChanged(view.getHolder(), 0, 480, 320); // a new surface in adjust mode
		assertEquals(0, display().type);
		Viewer.click(viewer, R.id.adj_end_btn_id);
		assertEquals(1, display().type);
		Viewer.type(viewer, "anacol");
		assertEquals(0, display().type);
	}

	@Test
	public void irdaReceivesAFileAndTheViewerShowsIt() throws Exception {
		ActivityController<StereoRoidPro> controller = Viewer.start(null, null);
		StereoRoidPro viewer = controller.get();
		RoboMenu menu = new RoboMenu();
		viewer.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(8));
		// Choosing item 8 starts an activity; its intent is reused below to build the receiver,
		// while the viewer is paused and stopped as if behind it.
		viewer.onOptionsItemSelected(new RoboMenuItem(8));
		Intent open = shadowOf(viewer).getNextStartedActivity();
		controller.pause().stop();
		ActivityController<IrdaIrssReceiveActivity> receiver = Robolectric.buildActivity(IrdaIrssReceiveActivity.class, open).setup();
		IrdaIrssReceiveActivity irda = receiver.get();
		// The first press brings up a dialog that the positive button cancels; the second press
		// starts the receive that takes the pushed file.
		irda.findViewById(R.id.receive_receive).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // cancel
		ShadowLooper.idleMainLooper();
		irda.findViewById(R.id.receive_receive).performClick();

		File sent = Pictures.save(Pictures.sideBySide(Pictures.marked(60, 40, Color.RED, Color.RED, 0, 0, 1),
				Pictures.marked(60, 40, Color.BLUE, Color.BLUE, 0, 0, 1)), new File(Viewer.dir("peer"), "img.jpg"));
		// The bytes the server's accept() writes: a side by side JPEG of a red 60x40 half and a
		// blue one.
		PushServer.push(java.nio.file.Files.readAllBytes(sent.toPath()));
		irda.sendBroadcast(new Intent(OBEX + "PUT_STARTED").putExtra("name", "img.JPS"));
		ShadowLooper.idleMainLooper();
		// Announced as img.JPS, the file is expected in From_irda as img.MPO once the looper has
		// run.
		File received = new File(Viewer.dir("3DSteroidPro/From_irda"), "img.MPO");
		assertTrue(received.exists());
		irda.sendBroadcast(new Intent(OBEX + "PUT_FINISHED").putExtra("result", 0));
		ShadowLooper.idleMainLooper();
		// A result of 0 in PUT_FINISHED should store resok as "1" and finish the receiver;
		// destroying it must leave no receiver registered.
		assertEquals("1", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("resok", null));
		assertTrue(irda.isFinishing());
		receiver.pause().stop().destroy();
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());

		// Back in the viewer after the cancelled result, the received file is the shown pair:
		// 30,20 is the middle of each 60x40 half.
		shadowOf(viewer).receiveResult(open, Activity.RESULT_CANCELED, null);
		controller.restart().resume();
		assertEquals(Uri.fromFile(received), StereoRoidPro.uril);
		assertTrue(Pictures.near(Shown.left().getPixel(30, 20), Color.RED));
		assertTrue(Pictures.near(Shown.right().getPixel(30, 20), Color.BLUE));
	}
}
