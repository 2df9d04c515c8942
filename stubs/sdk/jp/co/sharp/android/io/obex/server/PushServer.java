// Stand-in for Sharp's IrDA OBEX push server (no registry serves it): it connects, accepts the
// file the peer pushes into the path it is given, and disconnects. The peer's side, the file and
// the server's broadcasts, comes from whoever plays the other device (the vendor test). Compiled
// against by the app and never packaged; the vendor test run puts it on the class path.
package jp.co.sharp.android.io.obex.server;

import java.io.FileOutputStream;
import java.io.IOException;

public class PushServer {
	private static byte[] pushed = null;
	private boolean connected = false;

	/** The peer's side: the file it sends next. */
	public static void push(byte[] file) {
		pushed = file;
	}

	public void connect(int mode) {
		connected = true;
	}

	public void accept(String path) {
		if (!connected || pushed == null) return;
		try {
			FileOutputStream out = new FileOutputStream(path);
			out.write(pushed);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		pushed = null;
	}

	public void disconnect() {
		connected = false;
	}
}
