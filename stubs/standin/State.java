/*
 * Stand-in for the game's server, model part: the in-memory state behind standin.Server, which
 * answers shared/CONTRACT.md. Users and their tokens, topics with the history kept from what is
 * published on them, clans, friends, invitations, leaderboards, uploads and the images the
 * server draws itself live here; every answer is built from this state.
 */
package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class State {

	static final String GAME_ID = "game-1";
	static final String TOPIC_PATH = "torderio/topic/";
	static final String USER_PATH = "torderio/user/";
	static final String STATUS_PATH = "torderio/status/";
	private static final int EXPIRES_IN = 30 * 24 * 3600;
	private static final int PAGE = 20;
	private static final String TWITTER_USER_ID = "7001";
	private static final String TWITTER_SCREEN_NAME = "tw_player";

	/** A refused request: status false with this errorCode and message (and info for uploads). */
	static class Refused extends RuntimeException {
		final int code;
		final String info;

		Refused(int code, String message) {
			this(code, message, "");
		}

		Refused(int code, String message, String info) {
			super(message);
			this.code = code;
			this.info = info;
		}
	}

	static class FileEntry {
		final byte[] bytes;
		final String contentType;

		FileEntry(byte[] bytes, String contentType) {
			this.bytes = bytes;
			this.contentType = contentType;
		}
	}

	private static class User {
		String userId, username, password, email = "", fullname, avatar;
		int vipLevel, level = 1;
		Alias alias;
		final Set<String> friends = new LinkedHashSet<>();
		final List<String[]> photos = new ArrayList<>(); // attachmentId, url, thumb; newest first
	}

	private static class Alias {
		String aliasId, name, avatar;
		User owner;
	}

	private static class Topic {
		String topicId, type, name, image, time;
		User creator;
		long activity;
		final List<User> members = new ArrayList<>();
		final Map<String, Alias> speakingAs = new HashMap<>(); // userId -> the alias that member speaks as
		final List<JSONObject> messages = new ArrayList<>(); // oldest first
		final Set<String> unread = new HashSet<>(); // userIds
	}

	private static class Clan {
		String clanId, name, image, cover, timestamp;
		int level;
		Topic topic;
	}

	private static class Board {
		String boardId, name, image;
		final Map<User, Double> best = new LinkedHashMap<>();
	}

	private static class Pack {
		String packId, name, icon;
		final List<String[]> emojis = new ArrayList<>(); // emojiId, url
	}

	private final String base;
	private final String brokerHost;
	private final int brokerPort;
	private BiConsumer<String, String> publisher = (topic, payload) -> {
	};
	private final SecureRandom random = new SecureRandom();
	/** Tells this server's MQTT client ids apart from another's on the same broker (they share the sessions there). */
	private final String clientTag = hex();
	private final Map<String, User> users = new LinkedHashMap<>();
	private final Map<String, Alias> aliases = new LinkedHashMap<>();
	private final Map<String, String[]> tokens = new HashMap<>(); // token -> userId, serial
	private final Map<String, User> identities = new HashMap<>(); // "facebook:<token>" ... -> user
	private final Map<String, Topic> topics = new LinkedHashMap<>();
	private final Map<String, Topic> pairs = new HashMap<>(); // one-to-one topics by their members
	private final Map<String, Clan> clans = new LinkedHashMap<>();
	private final Map<String, Board> boards = new LinkedHashMap<>();
	private final List<Pack> packs = new ArrayList<>();
	private final List<JSONObject> invitations = new ArrayList<>();
	private final Map<String, FileEntry> files = new HashMap<>();
	private final Map<String, String[]> requestTokens = new HashMap<>(); // token -> secret, callback, verifier
	private final Map<String, String[]> twitterTokens = new HashMap<>(); // token -> secret, user id, screen name
	private final String gameIcon;
	private final User dev;
	private int nextUserId = 2001;
	private long serial;
	private long activity;
	private int colours;

	State(String base, String brokerHost, int brokerPort) {
		this.base = base;
		this.brokerHost = brokerHost;
		this.brokerPort = brokerPort;
		gameIcon = image("game-icon.png", 96);
		for (String[] language : Texts.LANGUAGES) {
			image("flag-" + language[0] + ".png", 48);
		}

		dev = user("1000", "dev", "dev123", "Game Support", 0, 99);
		User alice = user("1001", "alice", "alice123", "Alice Nguyen", 2, 12);
		User bob = user("1002", "bob", "bob123", "Bob Tran", 1, 7);
		User carol = user("1003", "carol", "carol123", "Carol Le", 0, 3);
		Alias nightOwl = new Alias();
		nightOwl.aliasId = "alias-1";
		nightOwl.name = "NightOwl";
		nightOwl.avatar = image("alias-1.png", 64);
		nightOwl.owner = carol;
		carol.alias = nightOwl;
		aliases.put(nightOwl.aliasId, nightOwl);
		befriend(alice, bob);
		befriend(alice, carol);

		clan("clan-1", "Dragons", 3, alice, bob);
		clan("clan-2", "Phoenix", 1, carol);
		Topic group = topic("group-1", "group", alice, alice, bob, carol);
		group.name = "Beta testers";
		group.image = image("group-1.png", 64);

		board("1", "High score");
		board("board-2", "Monster hunter");

		pack("pack-1", "Smileys", 6);
		pack("pack-2", "Animals", 6);

		// the game's official clans, led by its support account (more than one page of its clans)
		String[] official = { "Wolves", "Tigers", "Eagles", "Sharks", "Titans", "Vikings", "Ravens", "Cobras", "Falcons",
				"Knights", "Lions" };
		for (int i = 0; i < official.length; i++) {
			clan("clan-" + (i + 3), official[i], 1, dev);
		}
	}

	synchronized void setPublisher(BiConsumer<String, String> publisher) {
		this.publisher = publisher;
	}

	// ---- sign-in

	synchronized JSONObject track(Map<String, String> p) {
		JSONArray languages = new JSONArray();
		for (String[] language : Texts.LANGUAGES) {
			languages.put(obj("flag", base + "files/flag-" + language[0] + ".png", "code", language[0],
					"name", language[1], "data", base + "lang/" + language[0] + ".xml"));
		}
		return obj("languages", languages, "gaId", "UA-LOCAL-1", "gameId", GAME_ID);
	}

	synchronized JSONObject login(Map<String, String> p) {
		User u = byUsername(p.getOrDefault("username", ""));
		if (u == null || !u.password.equals(p.getOrDefault("password", ""))) {
			throw new Refused(401, "Wrong username or password");
		}
		return session(u);
	}

	synchronized JSONObject register(Map<String, String> p) {
		String username = p.getOrDefault("username", "").trim();
		String password = p.getOrDefault("password", "");
		String fullname = p.getOrDefault("fullname", "").trim();
		if (username.isEmpty() || password.isEmpty()) {
			throw new Refused(400, "Username and password are required");
		}
		if (byUsername(username) != null) {
			throw new Refused(409, "The username " + username + " is already taken");
		}
		User u = user(String.valueOf(nextUserId++), username, password, fullname.isEmpty() ? username : fullname, 0, 1);
		u.email = p.getOrDefault("email", "");
		return session(u);
	}

	/** The other shape: {status, error_code, data:[{user_id, username, token:{...}}]}. */
	synchronized JSONObject quick(Map<String, String> p) {
		User u = identity("device", required(p, "device_id"), "guest", "Guest");
		String token = newToken(u);
		JSONObject item = obj("user_id", u.userId, "username", u.username, "token",
				obj("access_token", token, "refresh_token", hex(), "expires_in", EXPIRES_IN));
		return obj("status", true, "errorCode", 0, "error_code", 0, "message", "", "data", new JSONArray().put(item));
	}

	synchronized JSONObject convert(Map<String, String> p) {
		return session(identity("game", required(p, "token"), "player", "Player"));
	}

	synchronized JSONObject facebook(Map<String, String> p) {
		String token = required(p, "token");
		if (!token.startsWith("fb-")) {
			throw new Refused(401, "Invalid Facebook token");
		}
		return session(identity("facebook", token, "fb", "Facebook user"));
	}

	synchronized JSONObject googleUserInfo(Map<String, String> p) {
		// Any non-empty token is accepted and the id is only a hash of it, so one token always
		// maps to the same made-up account; Google's userinfo endpoint answers only for a valid
		// access token and returns that Google account.
		String id = "g" + Integer.toHexString(required(p, "token").hashCode());
		return obj("id", id, "name", "Google user " + id, "email", id + "@gmail.invalid");
	}

	synchronized JSONObject google(Map<String, String> p) {
		return session(identity("google", required(p, "token"), "google", "Google user"));
	}

	synchronized JSONObject twitter(Map<String, String> p) {
		String[] token = twitterTokens.get(p.getOrDefault("token", ""));
		if (token == null || !token[0].equals(p.getOrDefault("token_secret", ""))) {
			throw new Refused(401, "Unknown Twitter token");
		}
		User u = identities.get("twitter:" + token[1]);
		if (u == null) {
			u = user(String.valueOf(nextUserId++), token[2], hex(), token[2], 0, 1);
			identities.put("twitter:" + token[1], u);
		}
		return session(u);
	}

	synchronized JSONObject logout(Map<String, String> p) {
		caller(p);
		tokens.remove(p.get("access_token"));
		return new JSONObject();
	}

	// ---- Twitter's OAuth 1.0a steps

	synchronized String[] requestToken(String callback) {
		String token = "rt-" + hex();
		String secret = hex();
		requestTokens.put(token, new String[] { secret, callback, null });
		return new String[] { token, secret };
	}

	/** The callback URL with oauth_token and oauth_verifier, or null for an unknown token. */
	synchronized String authenticate(String token) {
		String[] entry = requestTokens.get(token);
		if (entry == null) {
			return null;
		}
		entry[2] = "v-" + hex();
		return entry[1] + (entry[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + entry[2];
	}

	/** The access token answer, or null when the token or the verifier does not match. */
	synchronized String accessToken(String token, String verifier) {
		String[] entry = requestTokens.get(token);
		if (entry == null || entry[2] == null || !entry[2].equals(verifier)) {
			return null;
		}
		requestTokens.remove(token);
		// Every access token belongs to the same fixed account, TWITTER_USER_ID and
		// TWITTER_SCREEN_NAME, whoever signs in; Twitter returns the id and screen name of the
		// account that approved the request token.
		String accessToken = TWITTER_USER_ID + "-" + hex();
		String secret = hex();
		twitterTokens.put(accessToken, new String[] { secret, TWITTER_USER_ID, TWITTER_SCREEN_NAME });
		return "oauth_token=" + accessToken + "&oauth_token_secret=" + secret + "&user_id=" + TWITTER_USER_ID
				+ "&screen_name=" + TWITTER_SCREEN_NAME;
	}

	// ---- user and game

	synchronized JSONObject subscriptions(Map<String, String> p) {
		User u = caller(p);
		String token = p.get("access_token");
		JSONArray subscriptions = new JSONArray();
		subscriptions.put(obj("topic", USER_PATH + u.userId, "qos", 1));
		for (Topic t : topicsOf(u)) {
			subscriptions.put(obj("topic", TOPIC_PATH + t.topicId, "qos", 1));
		}
		return obj("host", brokerHost, "port", brokerPort, "clientId", clientId(token), "encrypt", "tcp",
				"auth", obj("username", u.userId, "password", token),
				"will", obj("topic", STATUS_PATH + u.userId, "payload", "{\"status\":\"offline\"}", "qos", 1),
				"subscriptions", subscriptions);
	}

	synchronized JSONObject userInfo(Map<String, String> p) {
		User u = caller(p);
		return obj("userId", u.userId, "useAlias", u.alias != null, "defaultAlias", u.alias != null ? u.alias.aliasId : "",
				"fullname", u.fullname, "avatar", u.avatar, "vipLevel", u.vipLevel, "totalFollower", u.friends.size());
	}

	synchronized JSONObject friends(Map<String, String> p) {
		User u = caller(p);
		List<User> friends = new ArrayList<>();
		for (String id : u.friends) {
			friends.add(users.get(id));
		}
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (User f : page(friends, offset, number(p.get("limit"), PAGE))) {
			array.put(obj("userId", f.userId, "fullname", f.fullname, "avatar", f.avatar));
		}
		return obj("cursor", cursor(offset, array.length()), "friends", array);
	}

	synchronized JSONObject gameInfo(Map<String, String> p) {
		User u = caller(p);
		JSONObject game = obj("icon", gameIcon, "gameId", GAME_ID, "name", "TordeRio Example", "totalPlayer", players().size(),
				"totalClan", clans.size(), "dev", obj("userId", dev.userId));
		if (u.alias != null) {
			put(game, "alias", obj("avatar", u.alias.avatar, "aliasId", u.alias.aliasId, "alias", u.alias.name));
		}
		return game;
	}

	synchronized JSONObject invite(Map<String, String> p) {
		User u = caller(p);
		JSONArray userIds = new JSONArray();
		for (String id : p.getOrDefault("userIds", "").split(",")) {
			if (!id.trim().isEmpty()) {
				userIds.put(id.trim());
			}
		}
		if (userIds.length() == 0) {
			throw new Refused(400, "No one to invite");
		}
		invitations.add(obj("from", u.userId, "gameId", p.getOrDefault("gameId", GAME_ID), "userIds", userIds,
				"message", p.getOrDefault("message", ""), "time", now()));
		return new JSONObject();
	}

	synchronized List<JSONObject> invitations() {
		return new ArrayList<>(invitations);
	}

	synchronized JSONObject players(Map<String, String> p) {
		caller(p);
		game(p);
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (User u : page(players(), offset, PAGE)) {
			JSONObject item = u.alias != null
					? obj("aliasId", u.alias.aliasId, "fullname", u.alias.name, "avatar", u.alias.avatar)
					: obj("userId", u.userId, "fullname", u.fullname, "avatar", u.avatar);
			array.put(put(item, "level", u.level));
		}
		return obj("cursor", cursor(offset, array.length()), "users", array);
	}

	// ---- clans

	synchronized JSONObject gameClans(Map<String, String> p) {
		User u = caller(p);
		game(p);
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (Clan c : page(new ArrayList<>(clans.values()), offset, PAGE)) {
			array.put(clan(c, u, "member"));
		}
		return obj("cursor", cursor(offset, array.length()), "clans", array);
	}

	synchronized JSONObject userClans(Map<String, String> p) {
		User u = caller(p);
		List<Clan> mine = new ArrayList<>();
		for (Clan c : clans.values()) {
			if (c.topic.members.contains(u)) {
				mine.add(c);
			}
		}
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (Clan c : page(mine, offset, number(p.get("limit"), PAGE))) {
			array.put(clan(c, u, "joined"));
		}
		return obj("count", array.length(), "cursor", cursor(offset, array.length()), "clans", array);
	}

	synchronized JSONObject clanSearch(Map<String, String> p) {
		User u = caller(p);
		String keyword = p.getOrDefault("keyword", "").trim().toLowerCase(Locale.ROOT);
		List<Clan> found = new ArrayList<>();
		for (Clan c : clans.values()) {
			if (c.name.toLowerCase(Locale.ROOT).contains(keyword)) {
				found.add(c);
			}
		}
		JSONArray array = new JSONArray();
		for (Clan c : page(found, number(p.get("offset"), 0), number(p.get("limit"), PAGE))) {
			array.put(clan(c, u, "joined"));
		}
		return obj("results", array);
	}

	// ---- leaderboards

	synchronized JSONObject boards(Map<String, String> p) {
		caller(p);
		JSONArray array = new JSONArray();
		for (Board b : boards.values()) {
			array.put(obj("leaderboardId", b.boardId, "name", b.name, "image", b.image));
		}
		return obj("boards", array);
	}

	synchronized JSONObject score(Map<String, String> p) {
		User u = caller(p);
		Board b = board(p);
		double score;
		try {
			score = Double.parseDouble(p.getOrDefault("score", ""));
		} catch (NumberFormatException e) {
			throw new Refused(400, "The score is not a number");
		}
		Double best = b.best.get(u);
		if (best == null || score > best) {
			b.best.put(u, score);
		}
		return new JSONObject();
	}

	synchronized JSONObject boardDetail(Map<String, String> p) {
		caller(p);
		Board b = board(p);
		List<Map.Entry<User, Double>> ranked = new ArrayList<>(b.best.entrySet());
		ranked.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
		JSONArray array = new JSONArray();
		for (Map.Entry<User, Double> entry : ranked) {
			User u = entry.getKey();
			array.put(obj("rank", array.length() + 1, "userId", u.userId, "avatar", u.avatar, "fullname", u.fullname,
					"point", (int) Math.round(entry.getValue())));
		}
		return obj("players", array);
	}

	// ---- chat

	synchronized JSONObject recent(Map<String, String> p) {
		User u = caller(p);
		List<Topic> mine = topicsOf(u);
		mine.sort((x, y) -> Long.compare(y.activity, x.activity));
		String language = p.getOrDefault("lang", "en");
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (Topic t : page(mine, offset, PAGE)) {
			JSONObject view = topic(t, u);
			JSONObject lastMsg = obj("fullname", "", "text", "");
			if (!t.messages.isEmpty()) {
				JSONObject last = t.messages.get(t.messages.size() - 1);
				String fullname = last.optJSONObject("from") != null ? last.optJSONObject("from").optString("fullname") : "";
				lastMsg = obj("fullname", fullname, "text", lastText(last, fullname, language));
			}
			array.put(obj("name", view.optString("name"), "type", t.type, "topicId", t.topicId, "image", view.optString("image"),
					"pathPub", TOPIC_PATH + t.topicId, "unread", t.unread.contains(u.userId), "options", obj("qos", 1),
					"lastMsg", lastMsg, "time", t.time));
		}
		return obj("cursor", cursor(offset, array.length()), "topics", array);
	}

	synchronized JSONObject topic(Map<String, String> p) {
		User u = caller(p);
		return topic(memberTopic(p, u), u);
	}

	/** Opens, or creates, the one-to-one topic between the caller and the user userId. */
	synchronized JSONObject userChat(Map<String, String> p) {
		User u = caller(p);
		User other = users.get(p.getOrDefault("userId", ""));
		if (other == null) {
			throw new Refused(404, "Unknown user");
		}
		if (other == u) {
			throw new Refused(400, "You cannot chat with yourself");
		}
		String key = u.userId.compareTo(other.userId) < 0 ? u.userId + "|" + other.userId : other.userId + "|" + u.userId;
		return topic(pair(key, u, other, null), u);
	}

	/** Opens, or creates, the one-to-one topic between the caller and the alias aliasId. */
	synchronized JSONObject aliasChat(Map<String, String> p) {
		User u = caller(p);
		Alias alias = aliases.get(p.getOrDefault("aliasId", ""));
		if (alias == null) {
			throw new Refused(404, "Unknown alias");
		}
		if (alias.owner == u) {
			throw new Refused(400, "You cannot chat with yourself");
		}
		return topic(pair(u.userId + "|" + alias.aliasId, u, alias.owner, alias), u);
	}

	synchronized JSONObject chatUsers(Map<String, String> p) {
		User u = caller(p);
		Topic t = memberTopic(p, u);
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (User m : page(t.members, offset, number(p.get("limit"), PAGE))) {
			JSONObject item = from(t, m);
			put(item, "role", m == t.creator ? "admin" : "member");
			array.put(put(item, "level", m.level));
		}
		return obj("cursor", cursor(offset, array.length()), "users", array);
	}

	/** Newest first; before/after are message ids; read=1 marks the topic read and publishes a read event. */
	synchronized JSONObject history(Map<String, String> p) {
		User u = caller(p);
		Topic t = memberTopic(p, u);
		List<JSONObject> list = new ArrayList<>(t.messages);
		Collections.reverse(list);
		int before = indexOf(list, p.getOrDefault("before", ""));
		if (before >= 0) {
			list = list.subList(before + 1, list.size());
		}
		int after = indexOf(list, p.getOrDefault("after", ""));
		if (after >= 0) {
			list = list.subList(0, after);
		}
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (JSONObject message : page(list, offset, PAGE)) {
			array.put(message);
		}
		if ("1".equals(p.get("read"))) {
			t.unread.remove(u.userId);
			if (!t.messages.isEmpty()) {
				JSONObject newest = t.messages.get(t.messages.size() - 1);
				publisher.accept(TOPIC_PATH + t.topicId, obj("type", "MESSAGE", "data", obj("topicId", t.topicId, "type", "read",
						"read_messageId", newest.optString("messageId"), "from", from(t, u), "timestamp", now())).toString());
			}
		}
		return obj("cursor", cursor(offset, array.length()), "messages", array);
	}

	/** A payload published on a conversation topic: a MESSAGE (other than a read event) joins its history. */
	synchronized void published(String path, String payload) {
		Topic t = path.startsWith(TOPIC_PATH) ? topics.get(path.substring(TOPIC_PATH.length())) : null;
		JSONObject root;
		try {
			root = new JSONObject(payload);
		} catch (JSONException e) {
			return;
		}
		JSONObject data = root.optJSONObject("data");
		if (t == null || data == null || !"MESSAGE".equalsIgnoreCase(root.optString("type"))) {
			return;
		}
		String type = data.optString("type");
		if (type.isEmpty() || type.equalsIgnoreCase("read")) {
			return;
		}
		String messageId = data.optString("messageId");
		if (messageId.isEmpty()) {
			messageId = "m-" + (++serial);
		} else if (indexOf(t.messages, messageId) >= 0) {
			return;
		}
		JSONObject message = copy(data);
		put(message, "topicId", t.topicId);
		put(message, "messageId", messageId);
		if (message.optString("timestamp").isEmpty()) {
			put(message, "timestamp", now());
		}
		t.messages.add(message);
		t.activity = ++activity;
		t.time = message.optString("timestamp");
		User sender = sender(message.optJSONObject("from"));
		for (User m : t.members) {
			if (m != sender) {
				t.unread.add(m.userId);
			}
		}
	}

	// ---- uploads, photos, stickers, files

	synchronized JSONObject upload(String token, String type, String topicId, String fileName, byte[] bytes) {
		Map<String, String> p = new HashMap<>();
		p.put("access_token", token == null ? "" : token);
		User u = caller(p);
		if (bytes == null || bytes.length == 0) {
			throw new Refused(400, "Upload failed", "The request carries no file");
		}
		if (topicId != null && !topicId.isEmpty()) {
			p.put("topicId", topicId);
			memberTopic(p, u);
		}
		String id = "att-" + (++serial);
		if ("image".equals(type)) {
			BufferedImage image;
			try {
				image = ImageIO.read(new ByteArrayInputStream(bytes));
			} catch (IOException e) {
				image = null;
			}
			if (image == null) {
				throw new Refused(415, "Upload failed", "The file is not a PNG or JPEG image");
			}
			boolean png = bytes.length > 3 && bytes[0] == (byte) 0x89 && bytes[1] == 'P';
			String name = id + (png ? ".png" : ".jpg");
			files.put(name, new FileEntry(bytes, png ? "image/png" : "image/jpeg"));
			files.put(id + "-thumb.png", new FileEntry(thumbnail(image), "image/png"));
			String url = base + "files/" + name;
			String thumb = base + "files/" + id + "-thumb.png";
			u.photos.add(0, new String[] { id, url, thumb });
			return obj("attachmentId", id, "url", url, "thumb", thumb, "width", image.getWidth(), "height", image.getHeight());
		} else if ("voice".equals(type)) {
			String extension = "amr";
			int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
			if (dot >= 0 && fileName.substring(dot + 1).matches("[A-Za-z0-9]{1,5}")) {
				extension = fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
			}
			String name = id + "." + extension;
			files.put(name, new FileEntry(bytes, extension.equals("3gp") ? "audio/3gpp"
					: extension.equals("m4a") || extension.equals("mp4") ? "audio/mp4" : "audio/" + extension));
			return obj("attachmentId", id, "url", base + "files/" + name);
		}
		throw new Refused(400, "Upload failed", "Unknown attachment type " + type);
	}

	synchronized JSONObject photos(Map<String, String> p) {
		User u = caller(p);
		int offset = number(p.get("cursor"), 0);
		JSONArray array = new JSONArray();
		for (String[] photo : page(u.photos, offset, number(p.get("limit"), PAGE))) {
			array.put(obj("photoId", photo[0], "type", "image", "thumb", photo[2], "url", photo[1]));
		}
		return obj("cursor", cursor(offset, array.length()), "count", array.length(), "photos", array);
	}

	synchronized JSONObject myStickers(Map<String, String> p) {
		caller(p);
		JSONArray array = new JSONArray();
		for (Pack pack : packs) {
			array.put(obj("stickerId", pack.packId, "name", pack.name, "icon", pack.icon, "emojis", emojis(pack)));
		}
		return obj("stickers", array);
	}

	/** Every emoji of every pack (the client fills its table with them). */
	synchronized JSONObject emojis(Map<String, String> p) {
		caller(p);
		JSONArray array = new JSONArray();
		for (Pack pack : packs) {
			JSONArray emojis = emojis(pack);
			for (int i = 0; i < emojis.length(); i++) {
				array.put(emojis.opt(i));
			}
		}
		return obj("emojis", array);
	}

	synchronized FileEntry file(String name) {
		return files.get(name);
	}

	// ---- helpers

	private User caller(Map<String, String> p) {
		String[] token = tokens.get(p.getOrDefault("access_token", ""));
		if (token == null) {
			throw new Refused(401, "Unknown or expired access token: please log in");
		}
		return users.get(token[0]);
	}

	private static String required(Map<String, String> p, String name) {
		String value = p.getOrDefault(name, "").trim();
		if (value.isEmpty()) {
			throw new Refused(400, "Missing " + name);
		}
		return value;
	}

	private void game(Map<String, String> p) {
		String gameId = p.getOrDefault("gameId", "");
		if (!gameId.isEmpty() && !gameId.equals(GAME_ID)) {
			throw new Refused(404, "Unknown game " + gameId);
		}
	}

	private Board board(Map<String, String> p) {
		Board b = boards.get(p.getOrDefault("leaderboardId", ""));
		if (b == null) {
			throw new Refused(404, "Unknown leaderboard");
		}
		return b;
	}

	private Topic memberTopic(Map<String, String> p, User u) {
		Topic t = topics.get(p.getOrDefault("topicId", ""));
		if (t == null) {
			throw new Refused(404, "Unknown topic");
		}
		if (!t.members.contains(u)) {
			throw new Refused(403, "You are not a member of this topic");
		}
		return t;
	}

	private User byUsername(String username) {
		for (User u : users.values()) {
			if (u.username.equals(username)) {
				return u;
			}
		}
		return null;
	}

	/** The user of an outside identity (device, game token, Facebook, Google), made on first sight. */
	private User identity(String kind, String key, String usernamePrefix, String namePrefix) {
		User u = identities.get(kind + ":" + key);
		if (u == null) {
			String id = String.valueOf(nextUserId++);
			u = user(id, usernamePrefix + id, hex(), namePrefix + " " + id, 0, 1);
			identities.put(kind + ":" + key, u);
		}
		return u;
	}

	private User user(String userId, String username, String password, String fullname, int vipLevel, int level) {
		User u = new User();
		u.userId = userId;
		u.username = username;
		u.password = password;
		u.fullname = fullname;
		u.vipLevel = vipLevel;
		u.level = level;
		u.avatar = image("avatar-" + userId + ".png", 64);
		users.put(userId, u);
		return u;
	}

	private static void befriend(User a, User b) {
		a.friends.add(b.userId);
		b.friends.add(a.userId);
	}

	private List<User> players() {
		List<User> players = new ArrayList<>(users.values());
		players.remove(dev);
		return players;
	}

	private String newToken(User u) {
		String token = "tok-" + hex();
		tokens.put(token, new String[] { u.userId, String.valueOf(++serial) });
		return token;
	}

	private String clientId(String token) {
		String[] entry = tokens.get(token);
		return "tr-" + entry[0] + "-" + entry[1] + "-" + clientTag;
	}

	private JSONObject session(User u) {
		String token = newToken(u);
		return obj("torderio", obj("access_token", token, "userId", u.userId, "expires_in", EXPIRES_IN, "fullname", u.fullname,
				"avatar", u.avatar, "subscription", obj("host", brokerHost, "port", brokerPort, "encrypt", "tcp",
						"clientId", clientId(token), "publicKey", "")));
	}

	private Topic topic(String topicId, String type, User creator, User... members) {
		Topic t = new Topic();
		t.topicId = topicId;
		t.type = type;
		t.creator = creator;
		Collections.addAll(t.members, members);
		t.activity = ++activity;
		t.time = now();
		topics.put(topicId, t);
		return t;
	}

	private List<Topic> topicsOf(User u) {
		List<Topic> mine = new ArrayList<>();
		for (Topic t : topics.values()) {
			if (t.members.contains(u)) {
				mine.add(t);
			}
		}
		return mine;
	}

	/**
	 * The one-to-one topic under key; a new one is announced with an add_user event on each
	 * member's own topic (torderio/user/<userId>), so that member's client fetches the topic and
	 * subscribes to it.
	 */
	private Topic pair(String key, User caller, User other, Alias otherAlias) {
		Topic t = pairs.get(key);
		if (t == null) {
			t = topic("t-" + (++serial), "user", caller, caller, other);
			if (otherAlias != null) {
				t.speakingAs.put(other.userId, otherAlias);
			}
			pairs.put(key, t);
			for (User m : t.members) {
				JSONObject data = obj("topicId", t.topicId, "type", "add_user", "messageId", "event-" + (++serial),
						"userId", m.userId, "text", caller.fullname + " started a conversation", "timestamp", now(),
						"from", from(t, caller));
				publisher.accept(USER_PATH + m.userId, obj("type", "MESSAGE", "data", data).toString());
			}
		}
		return t;
	}

	/** TOPIC as the viewer sees it: a one-to-one topic is named after the other member. */
	private JSONObject topic(Topic t, User viewer) {
		String name = t.name;
		String image = t.image;
		if ("user".equals(t.type)) {
			User other = t.members.get(0) == viewer ? t.members.get(1) : t.members.get(0);
			Alias otherAlias = t.speakingAs.get(other.userId);
			name = otherAlias != null ? otherAlias.name : other.fullname;
			image = otherAlias != null ? otherAlias.avatar : other.avatar;
		}
		JSONObject view = obj("topicId", t.topicId, "name", name, "image", image, "type", t.type,
				"pathPub", TOPIC_PATH + t.topicId, "pathSub", TOPIC_PATH + t.topicId, "options", obj("qos", 1),
				"notification", true, "creator", obj("userId", t.creator.userId, "avatar", t.creator.avatar, "fullname", t.creator.fullname));
		Alias own = t.speakingAs.get(viewer.userId);
		if (own != null) {
			put(view, "alias", obj("alias", own.name, "aliasId", own.aliasId, "avatar", own.avatar));
		}
		return view;
	}

	/** The member as a message's "from": the alias it speaks as in this topic, or the user. */
	private static JSONObject from(Topic t, User u) {
		Alias alias = t.speakingAs.get(u.userId);
		return alias != null ? obj("aliasId", alias.aliasId, "fullname", alias.name, "avatar", alias.avatar)
				: obj("userId", u.userId, "fullname", u.fullname, "avatar", u.avatar);
	}

	private User sender(JSONObject from) {
		if (from == null) {
			return null;
		}
		Alias alias = aliases.get(from.optString("aliasId"));
		return alias != null ? alias.owner : users.get(from.optString("userId"));
	}

	private static String lastText(JSONObject message, String fullname, String language) {
		switch (message.optString("type")) {
		case "image":
			return String.format(Texts.get(language, "chat_send_image"), fullname);
		case "voice":
			return String.format(Texts.get(language, "chat_send_voice"), fullname);
		case "sticky":
			return String.format(Texts.get(language, "chat_send_sticker"), fullname);
		default:
			return message.optString("text");
		}
	}

	private void clan(String clanId, String name, int level, User creator, User... members) {
		Clan c = new Clan();
		c.clanId = clanId;
		c.name = name;
		c.level = level;
		c.image = image(clanId + ".png", 64);
		c.cover = image(clanId + "-cover.png", 128);
		c.timestamp = now();
		c.topic = topic(clanId, "clan", creator, creator);
		Collections.addAll(c.topic.members, members);
		c.topic.name = name;
		c.topic.image = c.image;
		clans.put(clanId, c);
	}

	/** A clan as a viewer sees it; memberWord is what a member's memberStatus says. */
	private static JSONObject clan(Clan c, User viewer, String memberWord) {
		boolean member = c.topic.members.contains(viewer);
		return obj("clanId", c.clanId, "name", c.name, "image", c.image, "cover", c.cover, "level", c.level,
				"totalMember", c.topic.members.size(), "totalPost", c.topic.messages.size(), "totalComment", 0, "totalTip", 0,
				"status", "active", "memberStatus", member ? memberWord : "guest",
				"role", c.topic.creator == viewer ? "leader" : member ? "member" : "guest", "timestamp", c.timestamp,
				"creator", obj("userId", c.topic.creator.userId));
	}

	private void board(String boardId, String name) {
		Board b = new Board();
		b.boardId = boardId;
		b.name = name;
		b.image = image(boardId + ".png", 64);
		boards.put(boardId, b);
	}

	private void pack(String packId, String name, int count) {
		Pack pack = new Pack();
		pack.packId = packId;
		pack.name = name;
		pack.icon = image(packId + ".png", 48);
		for (int i = 0; i < count; i++) {
			String emojiId = "emoji-" + (packs.size() * count + i + 1);
			pack.emojis.add(new String[] { emojiId, image(emojiId + ".png", 96) });
		}
		packs.add(pack);
	}

	private static JSONArray emojis(Pack pack) {
		JSONArray array = new JSONArray();
		for (String[] emoji : pack.emojis) {
			array.put(obj("emojiId", emoji[0], "url", emoji[1]));
		}
		return array;
	}

	/** Draws a square PNG of one colour (each image its own colour), keeps it, returns its URL. */
	private String image(String name, int size) {
		BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.getHSBColor((colours++ * 0.618034f) % 1f, 0.6f, 0.85f));
		g.fillRect(0, 0, size, size);
		g.dispose();
		files.put(name, new FileEntry(png(image), "image/png"));
		return base + "files/" + name;
	}

	private static byte[] thumbnail(BufferedImage image) {
		double scale = Math.min(1.0, 160.0 / Math.max(image.getWidth(), image.getHeight()));
		int width = Math.max(1, (int) Math.round(image.getWidth() * scale));
		int height = Math.max(1, (int) Math.round(image.getHeight() * scale));
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumb.createGraphics();
		g.drawImage(image, 0, 0, width, height, null);
		g.dispose();
		return png(thumb);
	}

	private static byte[] png(BufferedImage image) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int indexOf(List<JSONObject> messages, String messageId) {
		for (int i = 0; i < messages.size(); i++) {
			if (!messageId.isEmpty() && messageId.equals(messages.get(i).optString("messageId"))) {
				return i;
			}
		}
		return -1;
	}

	private static <T> List<T> page(List<T> all, int offset, int limit) {
		int from = Math.min(Math.max(offset, 0), all.size());
		return new ArrayList<>(all.subList(from, Math.min(all.size(), from + Math.max(limit, 1))));
	}

	/** A page with items points at the next one; the empty last page answers "". */
	private static String cursor(int offset, int count) {
		return count == 0 ? "" : String.valueOf(offset + count);
	}

	private static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	private String hex() {
		byte[] bytes = new byte[8];
		random.nextBytes(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}

	/** The time as Util.parseFullTime writes it (UTC), so stored and sent timestamps sort together. */
	static String now() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date());
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject put(JSONObject o, String key, Object value) {
		try {
			return o.put(key, value);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	static JSONObject obj(Object... keysAndValues) {
		JSONObject o = new JSONObject();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			put(o, (String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}
}
