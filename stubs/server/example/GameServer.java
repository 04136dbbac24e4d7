/*
 * Stand-in for the game's servers (g.gamesite.example, api.example, update.example and
 * https://notice.example), which cannot be had here: HTTP on 127.0.0.1:80, HTTPS on
 * 127.0.0.1:443 with the certificate in the javax.net.ssl.trustStore keystore. stubs/hosts
 * points the host names at this machine. It keeps each request (path and body) and answers
 * check_version, get_notice and the download with what it was given, every other POST with
 * 200 and an empty body.
 */
package example;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class GameServer implements HttpHandler {

	public static class Request {
		public final String path;
		public final String body;

		Request(String path, String body) {
			this.path = path;
			this.body = body;
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();
	private HttpServer http;
	private HttpsServer https;
	private int latestVersion = Integer.MIN_VALUE;
	private JSONObject update;
	private JSONObject notice;
	private String apkPath;
	private byte[] apk;
	private int failures;

	public GameServer start() throws Exception {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", this);
		http.start();

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", this);
		https.start();
		return this;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** check_version answers with an update while the posted VersionCode is below latestVersion. */
	public void setUpdate(int latestVersion, int updateLeve, String downloadUrl, String description) {
		this.latestVersion = latestVersion;
		update = new JSONObject();
		try {
			update.put("UpdateLeve", updateLeve).put("DownloadURL", downloadUrl).put("Description", description);
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** get_notice answers with this notice; className may be null. */
	public void setNotice(String title, String text, int type, String url, String className) {
		notice = new JSONObject();
		try {
			notice.put("title", title).put("text", text).put("type", type).put("url", url);
			if (className != null) {
				notice.put("ClassName", className);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** A GET of path answers with these bytes. */
	public void setApk(String path, byte[] bytes) {
		apkPath = path;
		apk = bytes;
	}

	/** The next count POSTs are answered with 500. */
	public void failNext(int count) {
		failures = count;
	}

	/** The bodies of the requests to paths ending with the given name, in order. */
	public List<String> bodies(String name) {
		List<String> found = new ArrayList<String>();
		for (Request r : requests) {
			if (r.path.endsWith("/" + name)) {
				found.add(r.body);
			}
		}
		return found;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		requests.add(new Request(path, body));
		exchange.getResponseHeaders().set("Connection", "close");
		int status = 200;
		byte[] answer = new byte[0];
		if ("GET".equals(exchange.getRequestMethod())) {
			if (path.equals(apkPath)) {
				answer = apk;
			} else {
				status = 404;
			}
		} else if (failures > 0) {
			failures--;
			status = 500;
		} else if (path.endsWith("/check_version")) {
			Matcher m = Pattern.compile("VersionCode=(-?\\d+)").matcher(body);
			if (update != null && m.find() && Integer.parseInt(m.group(1)) < latestVersion) {
				answer = update.toString().getBytes(StandardCharsets.UTF_8);
			}
		} else if (path.endsWith("/get_notice") && notice != null) {
			answer = notice.toString().getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
