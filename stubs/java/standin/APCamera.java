package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a camera in access-point mode, a device that these machines lack: the HTTP answers
 * that the app's access-point check asks it for, behind basic auth admin/admin, on 127.0.0.1
 * (port 80 by default). The app finds it where the setting settings_apcam_gateway points.
 * Run (after mvn compile): ./run standin.APCamera [brandName [port]]
 */
public final class APCamera implements Closeable {
	private final HttpServer server;
	/** The paths and queries asked for, oldest first. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();

	public APCamera(String brandName, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/goform/", ex -> {
			String asked = ex.getRequestURI().getRawPath() + "?" + ex.getRequestURI().getRawQuery();
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			if (!("Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8))).equals(auth)) {
				ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"camera\"");
				ex.sendResponseHeaders(401, -1);
				ex.close();
				return;
			}
			requests.add(asked);
			System.out.println("access-point camera: " + asked);
			String answer = asked.contains("systemModel") ? "systemModel:Imogen-I\nsystemVersion:1.0\n"
				: asked.contains("brandName") ? "brandName:" + brandName + "\n" : "OK\n";
			byte[] b = answer.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
	}

	public APCamera start() {
		server.start();
		return this;
	}

	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		APCamera cam = new APCamera(args.length > 0 ? args[0] : "Acme", args.length > 1 ? Integer.parseInt(args[1]) : 80).start();
		Runtime.getRuntime().addShutdownHook(new Thread(cam::close));
		System.out.println("stand-in access-point camera on 127.0.0.1");
		Thread.currentThread().join();
	}
}
