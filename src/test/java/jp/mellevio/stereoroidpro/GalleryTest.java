/*
 * Tests the gallery, menu item 4, against a GalleryServer that serves a temporary folder. The
 * folder holds an index of two galleries, and the second gallery has three pairs. The first test
 * picks a gallery and a pair, then steps forward. The second points the proxy at a closed port and
 * expects the no-connection toast.
 */
package jp.mellevio.stereoroidpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Color;
import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import jp.mellevio.stereoroidpro.host.GalleryServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
	/**
	 * The .invalid top-level domain never resolves, so pages can be reached only through the proxy
	 * the tests set.
	 */
	static final String HOST = "http://gallery.stereoroid.invalid/";

	static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
	}

	/**
	 * Clicks an entry of the latest dialog's list, with position and id both set to item.
	 */
	static void choose(int item) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
	}

	@Test
	public void aPairChosenInTheSecondGalleryIsShownAndNextWalksOn() throws Exception {
		File root = new File(System.getProperty("java.io.tmpdir"), "gallery-" + System.nanoTime());
		write(new File(root, "gallerie.txt"), "One," + HOST + "one/list.txt\nTwo," + HOST + "two/list.txt\n");
		// Gallery one only needs to be listed; its picture files are never written.
		write(new File(root, "one/list.txt"), "a,b,c,d,e,o_L.png,o_R.png\n");
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		StringBuilder list = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			String name = "p" + i;
			Pictures.save(Pictures.marked(60, 40, colours[i], colours[i], 0, 0, 1), new File(root, "two/" + name + "_L.png"));
			// Each right picture is mostly colours[(i + 1) % 3]: p1 is green and blue, and p2 is
			// blue and red, matching the assertions below.
			Pictures.save(Pictures.marked(60, 40, colours[(i + 1) % 3], colours[i], 0, 0, 1), new File(root, "two/" + name + "_R.png"));
			// Each line has seven comma fields; the last two are the left and right file names.
			list.append("pair,").append(i).append(",x,y,z,").append(name).append("_L.png,").append(name).append("_R.png\n");
		}
		write(new File(root, "two/list.txt"), list.toString());
		try (GalleryServer server = new GalleryServer(root)) {
			server.proxy();
			StereoRoidPro viewer = Viewer.open(null, null);
			viewer.onOptionsItemSelected(new RoboMenuItem(4));
			// The first choice picks gallery Two, and the second picks its pair p1.
			choose(1);
			choose(1);
			Viewer.settle();
			assertTrue(Pictures.near(Shown.left().getPixel(30, 20), Color.GREEN));
			assertTrue(Pictures.near(Shown.right().getPixel(30, 20), Color.BLUE));
			Viewer.click(viewer, R.id.slideshow_forward_btn_id);
			Viewer.settle();
			assertTrue(Pictures.near(Shown.left().getPixel(30, 20), Color.BLUE));
			assertTrue(Pictures.near(Shown.right().getPixel(30, 20), Color.RED));
		}
	}

	@Test
	public void aGalleryThatDoesNotAnswerSaysSo() throws Exception {
		// Port 0 asks the system for a free port; closing the socket leaves nothing listening
		// there, so connections fail.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		GalleryServer.proxy(closed.getLocalPort());
		try {
			StereoRoidPro viewer = Viewer.open(null, null);
			viewer.onOptionsItemSelected(new RoboMenuItem(4));
			assertEquals(viewer.getString(R.string.connectinet), ShadowToast.getTextOfLatestToast());
		} finally {
			// Clears the proxy so later tests in the same JVM don't use the dead port.
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}
}
