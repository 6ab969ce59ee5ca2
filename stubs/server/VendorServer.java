/* Stand-in for the vendor's web service (accounts, cameras, sharing, public cameras, the K3 file
 * storage, the firmware catalogue) and for the video site's upload service: one small HTTP server
 * on 127.0.0.1 keeping everything in memory. A run seeds it through the public methods, starts it
 * with start(0) and puts "http://127.0.0.1:<port>" into the app's SERVER_URL setting. */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Each request reaches serve, which merges the query with the form body for /v1/ paths and
 * /video/oauth/token, then calls route while locked on this object, the lock the seeding methods
 * also take. route picks by path prefix among K3 storage, the firmware catalogue, the video site,
 * the open API and the vendor API. An unknown path gives 404, and a Fail becomes a JSON code and
 * text, sent as 403 for a bad token or hmac, else 200. auth accepts a signed call only when its
 * token names a session and the Base64 HmacSHA1, keyed by token&secret over the signed parameters
 * present in SIGNED order, matches.
 */
public class VendorServer {
	/** Account types (login's Auth_type): only the system role may add cameras. */
	public static final int TYPE_VIEWER = 0;
	public static final int TYPE_USER = 1;

	private static final int BAD_TOKEN = 13, BAD_HMAC = 14;
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern DIGITS = Pattern.compile("\\d+");
	/** Signed parameters of each signed call, in the order the client joins them for the hmac. */
	private static final Map<String, String[]> SIGNED = new HashMap<String, String[]>();

	static {
		sign(new String[] { "time", "token", "account" }, "/v1/user/renew_token", "/v1/device/list");
		sign(new String[] { "time", "token", "account", "password" }, "/v1/share/list");
		sign(new String[] { "time", "token", "account", "password", "uid", "name", "location" },
				"/v1/device/add", "/v1/device/update");
		sign(new String[] { "time", "token", "account", "password", "uid" }, "/v1/device/remove",
				"/v1/device/public/add", "/v1/device/public/remove", "/v1/share/users");
		sign(new String[] { "time", "token", "account", "password", "share_account", "uid" },
				"/v1/share/remove", "/v1/share/cancel");
		sign(new String[] { "time", "token", "account", "password", "uid", "share_account", "message" },
				"/v1/share/add");
		sign(new String[] { "time", "token", "account", "uid", "type", "start_time", "end_time", "order" },
				"/openapi/list_file");
		sign(new String[] { "time", "token", "account", "uid", "type" }, "/openapi/latest_file");
	}

	private static void sign(String[] keys, String... paths) {
		for (String path : paths)
			SIGNED.put(path, keys);
	}

	private static class Account {
		String name, password, k3Token, k3Secret;
		int type;
	}

	private static class Camera {
		String uid, owner, name = "", location = "";
		boolean isPublic;
		/** Friend account → share message. */
		Map<String, String> shares = new LinkedHashMap<String, String>();
	}

	private static class StoredFile {
		String name, uid, type;
		long time;
		byte[] data;
	}

	private static class Firmware {
		String product, version, desc;
	}

	/** A call refused with a reason; the screens match the text. */
	private static class Fail extends Exception {
		final int code;

		Fail(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private static class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final Map<String, Account> accounts = new LinkedHashMap<String, Account>();
	/** Vendor token → {account, secret}. */
	private final Map<String, String[]> sessions = new HashMap<String, String[]>();
	private final Map<String, Camera> cameras = new LinkedHashMap<String, Camera>();
	private final Set<String> online = new HashSet<String>();
	/** K3 storage: file name ("/<uid>/<type>/<time>.<ext>") → file. */
	private final TreeMap<String, StoredFile> files = new TreeMap<String, StoredFile>();
	private final List<Firmware> firmwares = new ArrayList<Firmware>();
	private final Map<String, String> videoAccounts = new HashMap<String, String>();
	private final Map<String, String> videoTokens = new HashMap<String, String>();
	private final Map<String, byte[]> videos = new LinkedHashMap<String, byte[]>();
	private final SecureRandom random = new SecureRandom();
	private final String k3AccessKey = newKey(), k3PublicToken = newKey(), k3PublicSecret = newKey(),
			downloadSecret = newKey();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	private ExecutorService executor;

	// ---- lifecycle

	/**
	 * Listens on 127.0.0.1:port (0 = a free port) and returns the bound port. May be called again
	 * to answer on a second port too (e.g. 80 for firmware.example).
	 */
	public int start(int port) throws IOException {
		synchronized (servers) {
			if (executor == null) {
				executor = Executors.newCachedThreadPool(new ThreadFactory() {
					public Thread newThread(Runnable r) {
						Thread thread = new Thread(r, "VendorServer");
						thread.setDaemon(true);
						return thread;
					}
				});
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", new HttpHandler() {
				public void handle(HttpExchange exchange) throws IOException {
					serve(exchange);
				}
			});
			server.setExecutor(executor);
			server.start();
			servers.add(server);
			return server.getAddress().getPort();
		}
	}

	public void stop() {
		synchronized (servers) {
			for (HttpServer server : servers)
				server.stop(0);
			servers.clear();
			if (executor != null)
				executor.shutdownNow();
			executor = null;
		}
	}

	// ---- seeding and checks

	public void addUser(String name, String password) {
		addUser(name, password, TYPE_USER);
	}

	public synchronized void addUser(String name, String password, int type) {
		Account account = new Account();
		account.name = name;
		account.password = password;
		account.type = type;
		account.k3Token = newKey();
		account.k3Secret = newKey();
		accounts.put(name, account);
	}

	public synchronized void addCamera(String owner, String uid, String name, String location, boolean online,
			boolean isPublic) {
		Camera camera = new Camera();
		camera.uid = uid;
		camera.owner = owner;
		camera.name = name;
		camera.location = location;
		camera.isPublic = isPublic;
		cameras.put(uid, camera);
		setOnline(uid, online);
	}

	/** Online state of a UID, whether or not an account has added it yet. */
	public synchronized void setOnline(String uid, boolean isOnline) {
		if (isOnline)
			online.add(uid);
		else
			online.remove(uid);
	}

	public synchronized void shareCamera(String uid, String friend, String message) {
		cameras.get(uid).shares.put(friend, message);
	}

	public synchronized String getCameraOwner(String uid) {
		Camera camera = cameras.get(uid);
		return camera == null ? null : camera.owner;
	}

	/** Name and location of a camera, or null. */
	public synchronized String[] getCameraNameAndLocation(String uid) {
		Camera camera = cameras.get(uid);
		return camera == null ? null : new String[] { camera.name, camera.location };
	}

	public synchronized boolean isCameraPublic(String uid) {
		Camera camera = cameras.get(uid);
		return camera != null && camera.isPublic;
	}

	public synchronized List<String> getShareUsers(String uid) {
		Camera camera = cameras.get(uid);
		return camera == null ? Collections.<String> emptyList() : new ArrayList<String>(camera.shares.keySet());
	}

	/**
	 * Stores a file the camera uploaded to K3 (type "picture" or "video") and returns its name,
	 * "/<uid>/<type>/<yyyyMMddHHmmssSSS UTC>.<jpg|mp4>".
	 */
	public synchronized String addK3File(String uid, String type, long time, byte[] data) {
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		StoredFile file = new StoredFile();
		file.name = "/" + uid + "/" + type + "/" + format.format(new Date(time))
				+ ("picture".equals(type) ? ".jpg" : "video".equals(type) ? ".mp4" : "");
		file.uid = uid;
		file.type = type;
		file.time = time;
		file.data = data;
		files.put(file.name, file);
		return file.name;
	}

	/**
	 * Puts a firmware in the catalogue. It applies to the cameras whose version text starts with
	 * product ("" for all); versions compare by their numbers.
	 */
	public synchronized void setFirmware(String product, String version, String desc) {
		Firmware firmware = new Firmware();
		firmware.product = product;
		firmware.version = version;
		firmware.desc = desc;
		firmwares.add(firmware);
	}

	/** An account of the video site (the one SnsBindActivity binds). */
	public synchronized void addVideoAccount(String name, String password) {
		videoAccounts.put(name, password);
	}

	// ---- HTTP

	private void serve(HttpExchange exchange) throws IOException {
		Reply reply;
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = readAll(exchange.getRequestBody());
			Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
			if (path.startsWith("/v1/") || path.equals("/video/oauth/token"))
				params.putAll(parseForm(new String(body, UTF8)));
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host == null)
				host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
			synchronized (this) {
				reply = route(path, params, body, "http://" + host);
			}
		} catch (Exception e) {
			reply = text(500, e.toString());
		}
		exchange.getResponseHeaders().set("Content-Type", reply.type);
		exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		if (reply.body.length > 0)
			exchange.getResponseBody().write(reply.body);
		exchange.close();
	}

	private Reply route(String path, Map<String, String> p, byte[] body, String base) throws Exception {
		if (path.startsWith("/camera_service/"))
			return k3(path.substring("/camera_service/".length()), p, body, base);
		if (path.startsWith("/upload/"))
			return firmware(path, p, base);
		if (path.startsWith("/video/"))
			return video(path, p, body, base);
		try {
			Map<String, Object> result = path.startsWith("/openapi/") ? openapi(path, p, base) : vendor(path, p, base);
			return result == null ? text(404, "Not found") : json(200, result);
		} catch (Fail fail) {
			// a bad token or hmac is refused as HTTP 403; other refusals are replies the screens read
			return json(fail.code == BAD_TOKEN || fail.code == BAD_HMAC ? 403 : 200,
					Json.obj("code", fail.code, "result", fail.getMessage()));
		}
	}

	// ---- vendor API: accounts, cameras, sharing

	private Map<String, Object> vendor(String path, Map<String, String> p, String base) throws Fail {
		String name = p.get("account"), password = p.get("password");
		if (path.equals("/v1/user/register")) {
			if (isEmpty(name) || isEmpty(password))
				throw new Fail(1, "webaccount and password are required");
			if (accounts.containsKey(name))
				throw new Fail(2, "webaccount already exists");
			addUser(name, password);
			return ok("Register successful");
		}
		if (path.equals("/v1/user/login")) {
			Account account = name == null ? null : accounts.get(name);
			if (account == null)
				throw new Fail(3, "webaccount is invalid");
			if (!account.password.equals(password))
				throw new Fail(4, "Password is invalid");
			String[] session = newSession(name);
			return ok("Login successful", "data", Json.obj("user_token", session[0], "user_secret", session[1],
					"Auth_type", account.type, "Auth_url", base + "/camera_service/", "Access_key", k3AccessKey,
					"public_data", Json.obj("public_token", k3PublicToken, "public_secret", k3PublicSecret),
					"private_data", Json.obj("private_token", account.k3Token, "private_secret", account.k3Secret)));
		}
		String[] keys = SIGNED.get(path);
		if (keys == null)
			return null;
		Account me = auth(p, keys);
		String uid = p.get("uid"), friend = p.get("share_account");
		Camera camera = uid == null ? null : cameras.get(uid);
		List<Object> list = new ArrayList<Object>();
		switch (path) {
		case "/v1/user/renew_token": {
			String[] session = newSession(me.name);
			return ok("Renew token successful", "data", Json.obj("user_token", session[0], "user_secret", session[1]));
		}
		case "/v1/device/add":
			if (me.type != TYPE_USER)
				throw new Fail(5, "you are not system role");
			if (isEmpty(uid))
				throw new Fail(6, "UID is required");
			if (camera != null && !camera.owner.equals(me.name))
				throw new Fail(7, "The UID is related with an account");
			if (camera == null) {
				camera = new Camera();
				camera.uid = uid;
				camera.owner = me.name;
				cameras.put(uid, camera);
			}
			rename(camera, p);
			return ok("Add device successful");
		case "/v1/device/update":
			rename(own(camera, me), p);
			return ok("Update device successful");
		case "/v1/device/remove":
			cameras.remove(own(camera, me).uid);
			return ok("Delete device successful");
		case "/v1/device/public/add":
			if (!own(camera, me).shares.isEmpty())
				throw new Fail(9, "The equipment is shared, it can not be public");
			camera.isPublic = true;
			return ok("Set device public successful");
		case "/v1/device/public/remove":
			own(camera, me).isPublic = false;
			return ok("Cancel device public successful");
		case "/v1/device/list":
			for (Camera c : cameras.values()) {
				if (c.owner.equals(me.name)) {
					String picture = newest(c.uid, "picture");
					list.add(Json.obj("UID", c.uid, "Name", c.name, "Location", c.location, "private",
							!c.isPublic && c.shares.isEmpty(), "public", c.isPublic, "share", !c.shares.isEmpty(),
							"online", online.contains(c.uid), "pic_url",
							picture == null ? "" : downloadUrl(base, picture, System.currentTimeMillis() + 3600000)));
				}
			}
			return ok("successful", "UID_list", list);
		case "/v1/share/add":
			own(camera, me);
			if (isEmpty(friend) || !accounts.containsKey(friend))
				throw new Fail(3, "webaccount is invalid");
			if (friend.equals(me.name))
				throw new Fail(10, "The equipment can not be shared with its owner");
			if (camera.isPublic)
				throw new Fail(11, "The equipment is public, it can not be shared");
			camera.shares.put(friend, isEmpty(p.get("message")) ? friend : p.get("message"));
			return ok("Share device successful");
		case "/v1/share/users":
			for (String user : own(camera, me).shares.keySet())
				list.add(Json.obj("webaccount", user, "message", camera.shares.get(user)));
			return ok("successful", "shareCount", list.size(), "shareaccount_list", list);
		case "/v1/share/cancel":
			if (own(camera, me).shares.remove(friend) == null)
				throw new Fail(12, "The equipment is not shared with this webaccount");
			return ok("Cancel share successful");
		case "/v1/share/remove":
			if (camera == null || camera.shares.remove(me.name) == null)
				throw new Fail(12, "The equipment is not shared with this webaccount");
			return ok("Delete share device successful");
		case "/v1/share/list":
			for (Camera c : cameras.values()) {
				if (c.shares.containsKey(me.name))
					list.add(Json.obj("UID", c.uid, "Name", c.name, "Location", c.location, "webaccount", c.owner,
							"message", c.shares.get(me.name), "online", online.contains(c.uid)));
			}
			return ok("successful", "share_list", list);
		default:
			return null;
		}
	}

	private static void rename(Camera camera, Map<String, String> p) {
		if (p.get("name") != null)
			camera.name = p.get("name");
		if (p.get("location") != null)
			camera.location = p.get("location");
	}

	private static Camera own(Camera camera, Account me) throws Fail {
		if (camera == null || !camera.owner.equals(me.name))
			throw new Fail(8, "The UID is not related with your account");
		return camera;
	}

	private static Map<String, Object> ok(String result, Object... more) {
		Map<String, Object> reply = Json.obj("code", 0, "result", result);
		reply.putAll(Json.obj(more));
		return reply;
	}

	private String[] newSession(String account) {
		String[] session = { newKey(), newKey() };
		sessions.put(session[0], new String[] { account, session[1] });
		return session;
	}

	/** Checks the token, the hmac over the signed parameters, and the account and password sent. */
	private Account auth(Map<String, String> p, String[] keys) throws Fail {
		String token = p.get("token");
		String[] session = token == null ? null : sessions.get(token);
		Account me = session == null ? null : accounts.get(session[0]);
		if (me == null)
			throw new Fail(BAD_TOKEN, "token is invalid");
		StringBuilder summary = new StringBuilder();
		for (String key : keys) {
			if (p.containsKey(key))
				summary.append(summary.length() == 0 ? "" : "&").append(key).append('=').append(p.get(key));
		}
		byte[] hmac = hmac(token + "&" + session[1], summary.toString());
		if (!Base64.getEncoder().encodeToString(hmac).equals(p.get("hmac")))
			throw new Fail(BAD_HMAC, "hmac is invalid");
		if (p.get("account") != null && !p.get("account").equals(me.name))
			throw new Fail(3, "webaccount is invalid");
		if (p.get("password") != null && !p.get("password").equals(me.password))
			throw new Fail(4, "Password is invalid");
		return me;
	}

	// ---- open API: public cameras and camera files

	private Map<String, Object> openapi(String path, Map<String, String> p, String base) throws Fail {
		List<Object> list = new ArrayList<Object>();
		if (path.equals("/openapi/list_public_ipc")) {
			for (Camera c : cameras.values()) {
				if (c.isPublic)
					list.add(Json.obj("uid", c.uid, "name", c.name, "location", c.location, "online",
							online.contains(c.uid) ? 1 : 0));
			}
			return ok("successful", "data", list);
		}
		String[] keys = SIGNED.get(path);
		if (keys == null)
			return null;
		Camera camera = cameras.get(p.get("uid"));
		if (camera == null)
			throw new Fail(8, "The UID is not related with any account");
		if (!camera.isPublic) {
			Account me = auth(p, keys);
			if (!camera.owner.equals(me.name) && !camera.shares.containsKey(me.name))
				throw new Fail(8, "The UID is not related with your account");
		}
		Long start = parseTime(p.get("start_time")), end = parseTime(p.get("end_time"));
		String type = p.get("type");
		List<StoredFile> found = new ArrayList<StoredFile>();
		for (StoredFile file : files.values()) {
			if (file.uid.equals(camera.uid) && (isEmpty(type) || type.equals(file.type))
					&& (start == null || file.time >= start) && (end == null || file.time <= end))
				found.add(file);
		}
		Collections.sort(found, new Comparator<StoredFile>() {
			public int compare(StoredFile a, StoredFile b) {
				return a.time < b.time ? -1 : a.time > b.time ? 1 : 0;
			}
		});
		long expires = System.currentTimeMillis() + 3600000;
		if (path.equals("/openapi/latest_file")) {
			if (found.isEmpty())
				throw new Fail(15, "no file");
			Map<String, Object> reply = ok("successful");
			reply.putAll(describe(found.get(found.size() - 1), base, expires));
			return reply;
		}
		if ("desc".equalsIgnoreCase(p.get("order")))
			Collections.reverse(found);
		for (StoredFile file : found)
			list.add(describe(file, base, expires));
		return ok("successful", "data", list);
	}

	private Map<String, Object> describe(StoredFile file, String base, long expires) {
		return Json.obj("name", file.name, "uid", file.uid, "type", file.type, "time", file.time, "size",
				file.data.length, "url", downloadUrl(base, file.name, expires));
	}

	/** Epoch ms, "yyyyMMddHHmmss" in UTC (as the "time" parameter), or local "yyyy-MM-dd[ HH:mm[:ss]]". */
	private static Long parseTime(String text) {
		if (isEmpty(text))
			return null;
		text = text.trim();
		if (text.matches("\\d+") && text.length() != 14)
			return Long.parseLong(text);
		for (String pattern : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyyMMddHHmmss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd" }) {
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			format.setLenient(false);
			if (pattern.length() == 14)
				format.setTimeZone(TimeZone.getTimeZone("UTC"));
			ParsePosition position = new ParsePosition(0);
			Date date = format.parse(text, position);
			if (date != null && position.getIndex() == text.length())
				return date.getTime();
		}
		return null;
	}

	// ---- K3 storage

	private Reply k3(String op, Map<String, String> p, byte[] body, String base) throws Exception {
		long now = System.currentTimeMillis();
		if (op.equals("download")) {
			String name = p.get("name"), expires = p.get("expires");
			StoredFile file = name == null ? null : files.get(name);
			if (file == null || expires == null || !hex(hmac(downloadSecret, name + "\n" + expires)).equals(p.get("signature"))
					|| parseLong(expires) < now)
				return k3Error(403, "invalid download url");
			return new Reply(200, name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".mp4") ? "video/mp4"
					: "application/octet-stream", file.data);
		}
		if (!op.equals("list_user_files") && !op.equals("request_download"))
			return text(404, "Not found");
		String userToken = p.get("user_token"), secret = null;
		Account user = null;
		if (k3PublicToken.equals(userToken)) {
			secret = k3PublicSecret;
		} else {
			for (Account account : accounts.values()) {
				if (account.k3Token.equals(userToken)) {
					user = account;
					secret = account.k3Secret;
				}
			}
		}
		if (!k3AccessKey.equals(p.get("access_key_id")) || secret == null)
			return k3Error(403, "invalid access key or user token");
		String expires = p.get("expires");
		if (parseLong(expires) < now)
			return k3Error(403, "request expired");
		String message = expires;
		if (body.length > 0)
			message += "\n" + Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(body));
		String signature = Base64.getEncoder().encodeToString(hmac(secret, message)).replace('+', '-').replace('/', '_');
		if (!signature.equals(p.get("signature")))
			return k3Error(403, "invalid signature");
		Map<String, String> request = Json.readFlat(new String(body, UTF8));
		if (request == null)
			return k3Error(400, "invalid request body");
		if (op.equals("request_download")) {
			StoredFile file = files.get(request.get("name"));
			if (file == null || !canSee(user, file))
				return k3Error(404, "no such file");
			long urlExpires = parseLong(request.get("url_expires"));
			return json(200, Json.obj("stat", "OK", "url",
					downloadUrl(base, file.name, urlExpires > now ? urlExpires : now + 300000)));
		}
		// list_user_files: names after the marker, or before it with order desc, up to max_keys
		String marker = request.get("marker") == null ? "" : request.get("marker");
		boolean desc = "desc".equalsIgnoreCase(request.get("order"));
		long max = request.get("max_keys") == null ? 1000 : parseLong(request.get("max_keys"));
		NavigableMap<String, StoredFile> range = desc ? (marker.isEmpty() ? files : files.headMap(marker, false))
				.descendingMap() : files.tailMap(marker, false);
		List<Object> contents = new ArrayList<Object>();
		boolean truncated = false;
		for (StoredFile file : range.values()) {
			if (!canSee(user, file))
				continue;
			if (contents.size() >= max) {
				truncated = true;
				break;
			}
			contents.add(Arrays.<Object> asList(file.name, file.data.length, file.time));
		}
		return json(200, Json.obj("stat", "OK", "contents", contents, "is_truncated", truncated));
	}

	/** The public K3 user (user null) sees public cameras' files; an account its own and shared ones. */
	private boolean canSee(Account user, StoredFile file) {
		Camera camera = cameras.get(file.uid);
		if (camera == null)
			return false;
		return user == null ? camera.isPublic : camera.owner.equals(user.name) || camera.shares.containsKey(user.name);
	}

	private String downloadUrl(String base, String name, long expires) {
		return base + "/camera_service/download?name=" + encode(name) + "&expires=" + expires + "&signature="
				+ hex(hmac(downloadSecret, name + "\n" + expires));
	}

	private String newest(String uid, String type) {
		String newest = null;
		long time = Long.MIN_VALUE;
		for (StoredFile file : files.values()) {
			if (file.uid.equals(uid) && file.type.equals(type) && file.time >= time) {
				newest = file.name;
				time = file.time;
			}
		}
		return newest;
	}

	private static Reply k3Error(int status, String message) {
		return json(status, Json.obj("stat", "ERR", "msg", message));
	}

	// ---- firmware catalogue (host firmware.example)

	private Reply firmware(String path, Map<String, String> p, String base) {
		if (path.equals("/upload/UpdateServlet")) {
			String version = p.get("version"), project = p.get("projectName") == null ? "" : p.get("projectName");
			if (!"update".equals(p.get("method")) || isEmpty(version))
				return json(200, Json.obj("code", -1, "msg", "Invalid request"));
			Firmware best = null;
			for (Firmware firmware : firmwares) {
				if (project.startsWith(firmware.product)
						&& (best == null || compareVersions(firmware.version, best.version) > 0))
					best = firmware;
			}
			if (best == null)
				return json(200, Json.obj("code", -1, "msg", "No firmware for " + project));
			if (compareVersions(best.version, version) > 0)
				return json(200, Json.obj("code", 1, "version", best.version, "url", base + firmwarePath(best), "desc",
						best.desc));
			return json(200, Json.obj("code", 0, "version", version, "msg", "The firmware is the newest"));
		}
		for (Firmware firmware : firmwares) {
			if (path.equals(firmwarePath(firmware)))
				return new Reply(200, "application/octet-stream",
						("FIRMWARE " + firmware.product + " " + firmware.version + "\n").getBytes(UTF8));
		}
		return text(404, "Not found");
	}

	private static String firmwarePath(Firmware firmware) {
		return "/upload/firmware/" + (firmware.product.isEmpty() ? "" : encode(firmware.product) + "/")
				+ encode(firmware.version) + ".bin";
	}

	/** Compares the numbers in two version texts in turn ("1.0.10" > "1.0.9"). */
	static int compareVersions(String a, String b) {
		List<String> x = numbers(a), y = numbers(b);
		for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
			String u = i < x.size() ? x.get(i) : "0", v = i < y.size() ? y.get(i) : "0";
			int c = u.length() != v.length() ? u.length() - v.length() : u.compareTo(v);
			if (c != 0)
				return c;
		}
		return 0;
	}

	private static List<String> numbers(String text) {
		List<String> numbers = new ArrayList<String>();
		Matcher matcher = DIGITS.matcher(text);
		while (matcher.find())
			numbers.add(matcher.group().replaceFirst("^0+(?=.)", ""));
		return numbers;
	}

	// ---- video site: sign-in and upload

	private Reply video(String path, Map<String, String> p, byte[] body, String base) {
		if (path.equals("/video/oauth/token")) {
			String user = p.get("username"), password = p.get("password");
			if (user == null || password == null || !password.equals(videoAccounts.get(user)))
				return json(400, Json.obj("error", "invalid_grant", "error_description", "Wrong user name or password"));
			String token = newKey();
			videoTokens.put(token, user);
			return json(200, Json.obj("access_token", token, "token_type", "bearer", "expires_in", 2592000,
					"user_name", user));
		}
		if (path.equals("/video/upload")) {
			if (videoTokens.get(p.get("access_token")) == null)
				return json(401, Json.obj("error", "invalid_token", "error_description", "Please bind the video account"));
			if (body.length == 0)
				return json(400, Json.obj("error", "empty_file", "error_description", "The file is empty"));
			String id = "v" + (videos.size() + 1);
			videos.put(id, body);
			return json(200, Json.obj("code", 0, "video_id", id, "title", p.get("title"), "link", base + "/video/v/" + id));
		}
		byte[] data = path.startsWith("/video/v/") ? videos.get(path.substring("/video/v/".length())) : null;
		return data == null ? text(404, "Not found") : new Reply(200, "video/mp4", data);
	}

	// ---- helpers

	private static Reply json(int status, Object value) {
		return new Reply(status, "application/json; charset=utf-8", Json.write(value).getBytes(UTF8));
	}

	private static Reply text(int status, String text) {
		return new Reply(status, "text/plain; charset=utf-8", text.getBytes(UTF8));
	}

	private String newKey() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return hex(bytes);
	}

	private static boolean isEmpty(String text) {
		return text == null || text.trim().isEmpty();
	}

	private static long parseLong(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static byte[] hmac(String key, String data) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(UTF8), "HmacSHA1"));
			return mac.doFinal(data.getBytes(UTF8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		for (byte b : bytes)
			out.append(String.format("%02x", b & 0xff));
		return out.toString();
	}

	private static String encode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Map<String, String> parseForm(String raw) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<String, String>();
		if (raw == null)
			return map;
		for (String part : raw.split("&")) {
			int eq = part.indexOf('=');
			if (!part.isEmpty())
				map.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), "UTF-8"),
						eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}
}
