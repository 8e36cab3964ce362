// Stand-in for the app's backend (not available): a small HTTP(S) server on this machine that the app's
// unchanged URLs reach through the hosts file stubs/hosts. It routes by the endpoint name (the last path
// segment without ".ashx"), keeps what the app sends in memory, and answers from the seeded data in
// stubs/server/data/*.json (each file's tables are joined). Endpoints live in the Api* classes beside this one.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
	public static final String DATA = "stubs/server/data";
	/** The loopback address the hosts file points at (127.0.0.1 unless -Dbackend.ip says otherwise). */
	public static final String ADDRESS = System.getProperty("backend.ip", "127.0.0.1");
	private static Backend running;

	/** The seeded data, changed by what the app sends. */
	public final JsonObject db;
	/** sessionid -> uid */
	public final Map<String, String> sessions = new HashMap<String, String>();
	/** Every request received, in order: endpoint name, the port it came to and its parameters (read by tests while the server adds). */
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<Map<String, String>>();
	private final List<Object> apis = new ArrayList<Object>();
	private final List<HttpServer> servers = new ArrayList<HttpServer>();
	/** The raw body of the request being handled (e.g. an uploaded picture). */
	private final ThreadLocal<byte[]> rawBody = new ThreadLocal<byte[]>();

	public Backend(JsonObject db) {
		this.db = db;
		apis.add(new ApiAccount(this));
		apis.add(new ApiCourse(this));
		apis.add(new ApiPractice(this));
		apis.add(new ApiKnowledge(this));
		apis.add(new ApiComment(this));
		apis.add(new ApiVideo(this));
		apis.add(new ApiLive(this));
		apis.add(new ApiShop(this));
		apis.add(new ApiMine(this));
	}

	/** Starts the server once per JVM, with a fresh copy of the seeded data. */
	public static synchronized Backend start() throws Exception {
		if (running == null) {
			running = new Backend(seed());
			running.listen();
		}
		return running;
	}

	/** Puts the seeded data back, so a test starts from it. */
	public static synchronized Backend reset() throws Exception {
		Backend backend = start();
		JsonObject fresh = seed();
		for (String key : new ArrayList<String>(backend.db.keySet())) {
			backend.db.remove(key);
		}
		for (Map.Entry<String, JsonElement> e : fresh.entrySet()) {
			backend.db.add(e.getKey(), e.getValue());
		}
		backend.sessions.clear();
		backend.requests.clear();
		return backend;
	}

	/** The seeded data: the tables of every file in stubs/server/data, joined. */
	public static JsonObject seed() throws Exception {
		JsonObject db = new JsonObject();
		List<Path> files = new ArrayList<Path>();
		try (DirectoryStream<Path> dir = Files.newDirectoryStream(Paths.get(DATA), "*.json")) {
			for (Path file : dir) {
				files.add(file);
			}
		}
		Collections.sort(files);
		for (Path file : files) {
			JsonObject part = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
			for (Map.Entry<String, JsonElement> e : part.entrySet()) {
				if (e.getValue().isJsonArray() && db.has(e.getKey())) {
					db.getAsJsonArray(e.getKey()).addAll(e.getValue().getAsJsonArray());
				} else {
					db.add(e.getKey(), e.getValue());
				}
			}
		}
		return db;
	}

	private void listen() throws Exception {
		for (int port : new int[] { 80, 8080, 8082 }) {
			HttpServer server = HttpServer.create(new InetSocketAddress(ADDRESS, port), 0);
			server.createContext("/", this::handle);
			server.start();
			servers.add(server);
		}
		String keystore = System.getProperty("javax.net.ssl.trustStore");
		if (keystore != null && Files.exists(Paths.get(keystore))) {
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
			KeyStore ks = KeyStore.getInstance("JKS");
			try (InputStream in = new FileInputStream(keystore)) {
				ks.load(in, password);
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(ks, password);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(ADDRESS, 443), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			https.createContext("/", this::handle);
			https.start();
			servers.add(https);
		}
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			if (ApiVideo.serveMedia(ex)) {
				return;
			}
			String name = path.substring(path.lastIndexOf('/') + 1).replace(".ashx", "");
			Map<String, String> params = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] raw = readAll(ex.getRequestBody());
			rawBody.set(raw);
			String body = new String(raw, StandardCharsets.UTF_8);
			if (body.trim().startsWith("{")) {
				for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
					params.put(e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
				}
			} else {
				try {
					parseForm(body, params);
				} catch (IllegalArgumentException notAForm) {
					// a raw upload (picture bytes): read through body()
				}
			}
			for (String header : new String[] { "sessionid", "uid" }) {
				if (!params.containsKey(header) && ex.getRequestHeaders().getFirst(header) != null) {
					params.put(header, ex.getRequestHeaders().getFirst(header));
				}
			}
			Map<String, String> logged = new HashMap<String, String>(params);
			logged.put("@endpoint", name);
			logged.put("@port", String.valueOf(ex.getLocalAddress().getPort()));
			synchronized (this) {
				requests.add(logged);
			}
			JsonObject reply = call(name, params);
			if (reply != null && reply.has("@png")) {
				// A picture (see ApiComment.genpic): sent as its bytes.
				byte[] png = java.util.Base64.getDecoder().decode(reply.get("@png").getAsString());
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(png);
				}
			} else if (reply == null) {
				send(ex, 404, "{\"errcode\":404,\"errmsg\":\"no such endpoint: " + name + "\"}");
			} else if (reply.has("@type")) {
				// a file (a page, a picture): its type and its bytes (Base64)
				send(ex, 200, reply.get("@type").getAsString(), Base64.getDecoder().decode(reply.get("@bytes").getAsString()));
			} else {
				// The app URL-decodes most bodies: keep them the same JSON after decoding.
				send(ex, 200, reply.toString().replace("%", "%25").replace("+", "%2B"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, "{\"errcode\":500,\"errmsg\":\"" + e + "\"}");
			} catch (Exception ignored) {
			}
		}
	}

	/** Calls the endpoint method named like the endpoint ('.' and '-' become '_'); null when there is none. */
	public synchronized JsonObject call(String name, Map<String, String> params) throws Exception {
		String method = name.replace('.', '_').replace('-', '_');
		for (Object api : apis) {
			Method m;
			try {
				m = api.getClass().getMethod(method, Map.class);
			} catch (NoSuchMethodException e) {
				continue;
			}
			try {
				return (JsonObject) m.invoke(api, params);
			} catch (InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
		}
		return null;
	}

	private static void parseForm(String form, Map<String, String> into) throws Exception {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String body) throws Exception {
		send(ex, status, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// ---- helpers for the Api classes ----

	public static JsonObject ok() {
		JsonObject o = new JsonObject();
		o.addProperty("errcode", 0);
		o.addProperty("errmsg", "");
		return o;
	}

	public static JsonObject error(int code, String msg) {
		JsonObject o = new JsonObject();
		o.addProperty("errcode", code);
		o.addProperty("errmsg", msg);
		return o;
	}

	/** The raw body of the request being handled. */
	public byte[] body() {
		return rawBody.get();
	}

	public JsonArray table(String name) {
		if (!db.has(name)) {
			db.add(name, new JsonArray());
		}
		return db.getAsJsonArray(name);
	}

	/** The first row of a table whose field equals the value (compared as text), or null. */
	public JsonObject find(String table, String field, String value) {
		for (JsonElement e : table(table)) {
			JsonObject row = e.getAsJsonObject();
			if (row.has(field) && row.get(field).getAsString().equals(value)) {
				return row;
			}
		}
		return null;
	}

	public List<JsonObject> findAll(String table, String field, String value) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonElement e : table(table)) {
			JsonObject row = e.getAsJsonObject();
			if (row.has(field) && row.get(field).getAsString().equals(value)) {
				rows.add(row);
			}
		}
		return rows;
	}

	/** The user of a valid session, or null (the endpoints then answer 40051, login timed out). */
	public JsonObject user(Map<String, String> p) {
		String uid = sessions.get(p.get("sessionid"));
		if (uid == null || (p.containsKey("uid") && !uid.equals(p.get("uid")))) {
			return null;
		}
		return find("users", "uid", uid);
	}

	public static JsonObject timeout() {
		return error(40051, "登录已超时");
	}

	public String newSession(String uid) {
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, uid);
		return sid;
	}
}
