// Stand-in for the web gallery's server, which cannot be had: an HTTP server on the loopback
// address serving a folder of gallery lists and pictures. proxy() aims this process's HTTP proxy
// (http.proxyHost/http.proxyPort) at it, so it answers the app's requests for any gallery host.
package jp.mellevio.stereoroidpro.host;

import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class GalleryServer implements Closeable {
	private final HttpServer server;

	public GalleryServer(final File root) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// a request through a proxy names the whole address; only its path is the file's
			File f = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
			boolean found = f.isFile() && f.getPath().startsWith(root.getCanonicalPath());
			byte[] body = found ? Files.readAllBytes(f.toPath()) : new byte[0];
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Sends this process's HTTP requests, whatever their host, to port on this machine. */
	public static void proxy(int port) {
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	public void proxy() {
		proxy(port());
	}

	@Override
	public void close() {
		server.stop(0);
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}
}
