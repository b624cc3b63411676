/*
 * Stand-in for the game's server: a small program on the JDK's HTTP server, in memory, on
 * 127.0.0.1, that answers every operation of shared/CONTRACT.md (paths and parameters as in the
 * project's params agreement), serves the language files and the files it hands out, answers
 * Twitter's OAuth 1.0a token steps for twitter4j, and keeps the chat history by listening, as an
 * MQTT client, to what is published on the conversation topics of the broker (mosquitto).
 * State lives in standin.State, the language texts in standin.Texts.
 *
 * Start: Server.start(httpPort, brokerHost, brokerPort), stop(); or main [httpPort [brokerHost [brokerPort]]]
 * (defaults 8765, 127.0.0.1, 18883; the broker is started separately: mosquitto -p 18883).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Server {

	private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"?)([^\";]+)\\1");

	private final HttpServer http;
	private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
		Thread thread = new Thread(runnable, "standin-http");
		thread.setDaemon(true);
		return thread;
	});
	private final String base;
	private final State state;
	private final MqttAsyncClient mqtt;
	private final MqttConnectOptions options = new MqttConnectOptions();
	private final CountDownLatch subscribed = new CountDownLatch(1);
	private volatile boolean stopped;

	/**
	 * Starts the server on 127.0.0.1:httpPort (0 picks a free port, see port()) and connects it to
	 * the broker; returns once it listens to the conversation topics (or after 5 s, when the
	 * broker is not up yet: it keeps trying).
	 */
	public static Server start(int httpPort, String brokerHost, int brokerPort) throws IOException {
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
		Server server = new Server(HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0), brokerHost, brokerPort);
		server.http.start();
		server.connect();
		try {
			if (!server.subscribed.await(5, TimeUnit.SECONDS)) {
				System.err.println("standin: broker " + brokerHost + ":" + brokerPort + " not reachable yet, still trying");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return server;
	}

	public static void main(String[] args) throws IOException {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		String brokerHost = args.length > 1 ? args[1] : "127.0.0.1";
		int brokerPort = args.length > 2 ? Integer.parseInt(args[2]) : 18883;
		Server server = start(httpPort, brokerHost, brokerPort);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("standin: serving " + server.baseUrl() + " with broker " + brokerHost + ":" + brokerPort);
	}

	private Server(HttpServer http, String brokerHost, int brokerPort) throws IOException {
		this.http = http;
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
		state = new State(base, brokerHost, brokerPort);
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		try {
			mqtt = new MqttAsyncClient("tcp://" + brokerHost + ":" + brokerPort,
					"standin-" + http.getAddress().getPort() + "-" + Long.toHexString(System.nanoTime()), new MemoryPersistence());
		} catch (MqttException e) {
			throw new IOException(e);
		}
		options.setCleanSession(true);
		options.setAutomaticReconnect(true);
		options.setKeepAliveInterval(30);
		mqtt.setCallback(new MqttCallbackExtended() {
			@Override
			public void connectComplete(boolean reconnect, String serverURI) {
				try {
					mqtt.subscribe(State.TOPIC_PATH + "+", 1, null, new IMqttActionListener() {
						@Override
						public void onSuccess(IMqttToken token) {
							subscribed.countDown();
						}

						@Override
						public void onFailure(IMqttToken token, Throwable e) {
							System.err.println("standin: subscribe failed: " + e);
						}
					});
				} catch (MqttException e) {
					System.err.println("standin: subscribe failed: " + e);
				}
			}

			@Override
			public void connectionLost(Throwable cause) {
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				state.published(topic, new String(message.getPayload(), StandardCharsets.UTF_8));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		state.setPublisher((topic, payload) -> {
			try {
				if (mqtt.isConnected()) {
					mqtt.publish(topic, payload.getBytes(StandardCharsets.UTF_8), 1, false);
				}
			} catch (MqttException e) {
				System.err.println("standin: publish to " + topic + " failed: " + e);
			}
		});
	}

	/** Connects in the background, again and again until the broker answers (then paho reconnects by itself). */
	private void connect() {
		Thread thread = new Thread(() -> {
			while (!stopped && !mqtt.isConnected()) {
				try {
					mqtt.connect(options).waitForCompletion(3000);
				} catch (MqttException e) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException interrupted) {
						return;
					}
				}
			}
		}, "standin-mqtt-connect");
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		if (stopped) {
			return;
		}
		stopped = true;
		http.stop(0);
		executor.shutdownNow();
		try {
			if (mqtt.isConnected()) {
				mqtt.disconnect().waitForCompletion(2000);
			}
		} catch (MqttException e) {
			// closing anyway
		}
		try {
			mqtt.close(true);
		} catch (MqttException e) {
			// already closed
		}
	}

	/** http://127.0.0.1:<port>/ */
	public String baseUrl() {
		return base;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The invitations /game/invite kept: {from, gameId, userIds:[...], message, time}. */
	public List<JSONObject> invitations() {
		return state.invitations();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
			Map<String, String> p = new HashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), p);
			if (path.startsWith("/files/")) {
				State.FileEntry file = state.file(path.substring("/files/".length()));
				if (file == null) {
					send(exchange, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, file.contentType, file.bytes);
				}
			} else if (path.matches("/lang/\\w+\\.xml") && Texts.hasLanguage(path.substring(6, path.length() - 4))) {
				send(exchange, 200, "text/xml; charset=utf-8", Texts.xml(path.substring(6, path.length() - 4)).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/oauth/")) {
				oauth(exchange, path, p);
			} else {
				JSONObject answer;
				try {
					answer = answer(exchange, path, p);
				} catch (State.Refused refused) {
					answer = State.obj("status", false, "errorCode", refused.code, "message", refused.getMessage(),
							"error", refused.getMessage());
					if (!refused.info.isEmpty()) {
						State.put(answer, "info", refused.info);
					}
					if (path.equals("/auth/quick")) {
						State.put(answer, "error_code", refused.code);
					}
				} catch (RuntimeException e) {
					e.printStackTrace();
					answer = State.obj("status", false, "errorCode", 500, "message", String.valueOf(e), "error", String.valueOf(e));
				}
				send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			exchange.close();
		}
	}

	private JSONObject answer(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
		switch (path) {
		case "/app/track":
			return ok(state.track(p));
		case "/auth/convert":
			return ok(state.convert(p));
		case "/auth/login":
			return ok(state.login(p));
		case "/auth/quick":
			return state.quick(p);
		case "/auth/facebook":
			return ok(state.facebook(p));
		case "/google/userinfo":
			return ok(state.googleUserInfo(p));
		case "/auth/google":
			return ok(state.google(p));
		case "/auth/twitter":
			return ok(state.twitter(p));
		case "/auth/register":
			return ok(state.register(p));
		case "/auth/logout":
			return ok(state.logout(p));
		case "/chat/subscriptions":
			return ok(state.subscriptions(p));
		case "/user/info":
			return ok(state.userInfo(p));
		case "/user/friends":
			return ok(state.friends(p));
		case "/game/info":
			return ok(state.gameInfo(p));
		case "/game/invite":
			return ok(state.invite(p));
		case "/leaderboard/score":
			return ok(state.score(p));
		case "/leaderboard/list":
			return ok(state.boards(p));
		case "/leaderboard/detail":
			return ok(state.boardDetail(p));
		case "/chat/recent":
			return ok(state.recent(p));
		case "/chat/topic":
			return ok(state.topic(p));
		case "/chat/user":
			return ok(state.userChat(p));
		case "/chat/alias":
			return ok(state.aliasChat(p));
		case "/chat/users":
			return ok(state.chatUsers(p));
		case "/chat/history":
			return ok(state.history(p));
		case "/chat/attachment":
			return ok(upload(exchange, p));
		case "/game/players":
			return ok(state.players(p));
		case "/game/clans":
			return ok(state.gameClans(p));
		case "/user/clans":
			return ok(state.userClans(p));
		case "/clan/search":
			return ok(state.clanSearch(p));
		case "/user/photos":
			return ok(state.photos(p));
		case "/stickers/mine":
			return ok(state.myStickers(p));
		case "/stickers/emojis":
			return ok(state.emojis(p));
		case "/analytics":
			return ok(new JSONObject());
		default:
			throw new State.Refused(404, "Unknown operation " + path);
		}
	}

	private static JSONObject ok(JSONObject data) {
		return State.obj("status", true, "errorCode", 0, "message", "", "data", data);
	}

	/** multipart/form-data: file, type, access_token, topicId (the query string may carry them too). */
	private JSONObject upload(HttpExchange exchange, Map<String, String> p) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Matcher boundary = BOUNDARY.matcher(contentType);
		byte[] file = null;
		String fileName = null;
		if (contentType.startsWith("multipart/form-data") && boundary.find()) {
			byte[] body = readAll(exchange.getRequestBody());
			byte[] delimiter = ("--" + boundary.group(2)).getBytes(StandardCharsets.ISO_8859_1);
			byte[] separator = ("\r\n--" + boundary.group(2)).getBytes(StandardCharsets.ISO_8859_1);
			int at = indexOf(body, delimiter, 0);
			while (at >= 0) {
				int start = at + delimiter.length;
				if (start + 2 > body.length || (body[start] == '-' && body[start + 1] == '-')) {
					break;
				}
				int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
				int end = headersEnd < 0 ? -1 : indexOf(body, separator, headersEnd + 4);
				if (end < 0) {
					break;
				}
				String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
				String name = headerParameter(headers, "name");
				byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
				if ("file".equals(name)) {
					file = content;
					fileName = headerParameter(headers, "filename");
				} else if (name != null && headerParameter(headers, "filename") == null) {
					p.put(name, new String(content, StandardCharsets.UTF_8));
				}
				at = end + 2;
			}
		}
		return state.upload(p.get("access_token"), p.getOrDefault("type", ""), p.get("topicId"), fileName, file);
	}

	private static String headerParameter(String headers, String name) {
		Matcher m = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	/** Twitter's OAuth 1.0a steps: request_token, authenticate (or authorize), access_token. */
	private void oauth(HttpExchange exchange, String path, Map<String, String> p) throws IOException {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), p);
		}
		// The Authorization header is only mined for its oauth_* values: no oauth_signature,
		// consumer key, nonce or timestamp is checked, whereas Twitter refuses a request whose
		// signature does not verify.
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization != null) {
			Matcher m = OAUTH_PARAMETER.matcher(authorization);
			while (m.find()) {
				p.put(m.group(1), decode(m.group(2)));
			}
		}
		switch (path) {
		case "/oauth/request_token": {
			String callback = p.getOrDefault("oauth_callback", "");
			// A missing callback or oob is refused with 400, unlike Twitter, whose request_token
			// accepts oob for PIN-based sign-in; here the flow always ends in a redirect to the
			// callback.
			if (callback.isEmpty() || callback.equals("oob")) {
				text(exchange, 400, "oauth_callback is required");
				return;
			}
			String[] token = state.requestToken(callback);
			text(exchange, 200, "oauth_token=" + token[0] + "&oauth_token_secret=" + token[1] + "&oauth_callback_confirmed=true");
			return;
		}
		case "/oauth/authenticate":
		case "/oauth/authorize": {
			String location = state.authenticate(p.getOrDefault("oauth_token", ""));
			if (location == null) {
				text(exchange, 400, "unknown oauth_token");
				return;
			}
			// No sign-in or consent page is shown, unlike Twitter: every known request token is
			// approved at once with a 302 to the callback carrying the verifier.
			exchange.getResponseHeaders().set("Location", location);
			exchange.sendResponseHeaders(302, -1);
			return;
		}
		case "/oauth/access_token": {
			String answer = state.accessToken(p.getOrDefault("oauth_token", ""), p.getOrDefault("oauth_verifier", ""));
			if (answer == null) {
				text(exchange, 401, "invalid oauth_token or oauth_verifier");
			} else {
				text(exchange, 200, answer);
			}
			return;
		}
		default:
			text(exchange, 404, "unknown OAuth step");
		}
	}

	private static void text(HttpExchange exchange, int code, String text) throws IOException {
		send(exchange, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void parse(String query, Map<String, String> p) {
		if (query == null || query.isEmpty()) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq < 0) {
				p.put(decode(pair), "");
			} else {
				p.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
