// Stand-in for Sharp's IrDA OBEX push server (no registry serves it), for compiling only.
package jp.co.sharp.android.io.obex.server;

public class PushServer {
	public void connect(int mode) {
	}

	public void accept(String path) {
	}

	public void disconnect() {
	}
}
