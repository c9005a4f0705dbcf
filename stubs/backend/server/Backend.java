/*
 * Small replacement for the app's backend, the servers behind SplashActivity.BASE_URL,
 * TracerActivity.BASE_URL and FeedbackFragment.BASE_URL. It listens on 127.0.0.1; the app reaches
 * it through the JVM's http.proxyHost/http.proxyPort, so requests arrive in absolute form and are
 * routed on their path. Its data is in stubs/backend/data (run from the project folder).
 * Start: java stubs/backend/server/Backend.java [port]
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {
	private static final Path DATA = Paths.get("stubs/backend/data");

	/** The latest versionCode; a client below it is offered the update. */
	public volatile int latestVersion;
	/** deviceId to clientKey, as committed by the clients. */
	public final Map<String, String> clientKeys = new ConcurrentHashMap<>();
	/** The query of each feedback received (content, source, deviceId). */
	public final List<Map<String, String>> feedback = new CopyOnWriteArrayList<>();
	/** Path and query of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public Backend(int port) throws IOException {
		latestVersion = Integer.parseInt(Files.readString(DATA.resolve("version")).trim());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		Backend backend = new Backend(args.length > 0 ? Integer.parseInt(args[0]) : 8098);
		System.out.println("Backend listening on 127.0.0.1:" + backend.port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		Map<String, String> params = parse(query);
		try {
			switch (path) {
			case "/support/appVersion":
				reply(exchange, 200, Integer.parseInt(params.get("versionCode")) < latestVersion
						? "Y,http://" + exchange.getRequestHeaders().getFirst("Host") + "/update.apk"
						: "N");
				break;
			case "/CommitClientKey/commitClientKey":
				Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(),
						StandardCharsets.UTF_8));
				if (form.get("deviceId") == null || form.get("clientKey") == null) {
					reply(exchange, 200, "fail");
				} else {
					clientKeys.put(form.get("deviceId"), form.get("clientKey"));
					reply(exchange, 200, "success");
				}
				break;
			case "/history/getTrackDataFromApp":
				reply(exchange, 200, Files.readAllBytes(
						DATA.resolve("shipments").resolve(params.get("trackNo") + ".json")));
				break;
			case "/support/feedbackFromApp":
				feedback.add(params);
				reply(exchange, 200, "success");
				break;
			case "/update.apk":
				reply(exchange, 200, Files.readAllBytes(DATA.resolve("update.apk")));
				break;
			default:
				reply(exchange, 404, "Not Found");
			}
		} catch (NoSuchFileException e) {
			reply(exchange, 404, "Not Found");
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> params = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
