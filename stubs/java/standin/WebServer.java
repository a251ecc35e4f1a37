package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the account registration server and the push registration server, which can't be
 * had here: HTTPS on 127.0.0.1 (stubs/hosts points their fixed host names here; the build makes
 * the certificate, target/standin.p12, and the truststore that the runs use).
 * POST /cxs/iregister.do adds the account to the hub's data file and answers OK, or the reason;
 * GET /apn/php/apns.php records the push token request it is given.
 */
public final class WebServer implements Closeable {
	public static final int PORT = 443;

	private final HttpsServer server;
	/** The query strings of the push registrations received, oldest first. */
	public final List<String> pushRegistrations = new CopyOnWriteArrayList<String>();

	public WebServer(HubServer hub, String keyStore, int port) throws Exception {
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls(keyStore)));
		server.createContext("/cxs/iregister.do", ex -> {
			Map<String, String> form = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String login = form.getOrDefault("login", "");
			String answer;
			if (login.isEmpty() || form.getOrDefault("passwd", "").isEmpty()) {
				answer = "The user name and password are needed.";
			} else {
				answer = hub.addAccount(login, form.get("passwd"), form.getOrDefault("cn", login)) ? "OK"
					: "The user name " + login + " is already taken.";
			}
			System.out.println("register " + login + ": " + answer);
			reply(ex, answer);
		});
		server.createContext("/apn/php/apns.php", ex -> {
			String query = ex.getRequestURI().getRawQuery();
			pushRegistrations.add(query);
			System.out.println("push registration " + ex.getRequestHeaders().getFirst("Host") + ": " + query);
			reply(ex, "OK");
		});
	}

	/** A TLS context serving the certificate of the key store (password "standin"), as the build makes it. */
	static SSLContext tls(String keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, "standin".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		return ssl;
	}

	public WebServer start() {
		server.start();
		return this;
	}

	public void close() {
		server.stop(0);
	}

	private static Map<String, String> form(String body) {
		Map<String, String> m = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) m.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
				URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	private static void reply(HttpExchange ex, String text) throws IOException {
		byte[] b = (text + "\n").getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		ex.getResponseBody().write(b);
		ex.close();
	}
}
