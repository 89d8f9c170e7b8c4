/*
 * Stand-in for the web services the app reads over plain http://, none of which can be reached:
 * the JSON feeds (www.local-news.example, www.departement-portal.example,
 * www.portail-local.example, www.regional-guide.example, www.conseil-general.example,
 * www.portal.example, www.bellarix.net: /fr/json/json.php), the defibrillator and quiz XML
 * services (wap.backend.example, wap.quiz-provider.example, wap.service.example: /WS_DIR/wsCG76/),
 * the video RSS feed (www.video-feed.example/feed/) and the pictures the data points at.
 *
 * One local HttpServer answers for all of those hosts. start() sets the JVM's http.proxyHost and
 * http.proxyPort to it, so the app's URLs stay unchanged: a request comes in with an absolute URI
 * and the server routes on its host and path. Replies are computed from the data files in
 * stubs/backend/data/<host>/ (folder overridable with -Dbackend.data): items picked by
 * idflux/iditem/iditem2, ordered by distance, paged by limit/offset, quiz and score lookups.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.mainClass=backend.Backend -Dexec.classpathScope=test
 * (port from -Dbackend.port, default 8976; JSON through the org.json of the Android jar), then
 * e.g. curl -x http://127.0.0.1:8976 'http://www.local-news.example/fr/json/json.php?idflux=1'
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Backend {

	private static final Pattern DEFIB = Pattern.compile("/WS_DIR/wsCG76/defibrilator/latitude/([^/]+)/longitude/([^/]+)/?");
	private static final Pattern QUIZ_LIST = Pattern.compile("/WS_DIR/wsCG76/quiz/?");
	private static final Pattern QUIZ_RESULT = Pattern.compile("/WS_DIR/wsCG76/quiz/result/numberCorresctAnswer/(\\d+)/?");
	private static final Pattern QUIZ = Pattern.compile("/WS_DIR/wsCG76/quiz/([A-Za-z0-9_-]+)/?");
	private static final Pattern FEED = Pattern.compile("/feed/?");
	private static final Pattern HOST = Pattern.compile("[a-z0-9.-]+");

	private static HttpServer server;

	/** Starts the server once (later calls just return its port) and points the JVM's HTTP proxy at it. */
	public static synchronized int start() {
		if (server == null) {
			try {
				int port = Integer.parseInt(System.getProperty("backend.port", "0"));
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				s.createContext("/", Backend::handle);
				s.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "backend");
					t.setDaemon(true);
					return t;
				}));
				s.start();
				server = s;
			} catch (IOException e) {
				throw new IllegalStateException("backend stand-in could not start", e);
			}
		}
		int port = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		return port;
	}

	public static void main(String[] args) {
		if (System.getProperty("backend.port") == null)
			System.setProperty("backend.port", "8976");
		System.out.println("backend stand-in on 127.0.0.1:" + start() + ", data in " + dataDir().toAbsolutePath());
	}

	private static Path dataDir() {
		return Paths.get(System.getProperty("backend.data", "stubs/backend/data"));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null)
				host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
			host = host.toLowerCase();
			String path = uri.getPath() == null ? "/" : uri.getPath();
			Map<String, String> q = query(uri.getRawQuery());
			if (!HOST.matcher(host).matches()) {
				reply(ex, 404, "text/plain", "unknown host\n");
				return;
			}
			Path dir = dataDir().resolve(host);
			Matcher m;
			if (path.endsWith("json.php")) {
				flux(ex, dir, q);
			} else if ((m = DEFIB.matcher(path)).matches()) {
				defibrilators(ex, dir, Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)));
			} else if (QUIZ_LIST.matcher(path).matches()) {
				quizList(ex, dir);
			} else if ((m = QUIZ_RESULT.matcher(path)).matches()) {
				quizResult(ex, dir, Integer.parseInt(m.group(1)));
			} else if ((m = QUIZ.matcher(path)).matches()) {
				quiz(ex, dir, m.group(1));
			} else if (FEED.matcher(path).matches() && Files.isRegularFile(dir.resolve("videos.json"))) {
				videoFeed(ex, dir);
			} else {
				file(ex, dir, path);
			}
		} catch (NumberFormatException e) {
			reply(ex, 400, "text/plain", "bad number: " + e.getMessage() + "\n");
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e + "\n");
		} finally {
			ex.close();
		}
	}

	// ---- json.php: {"nb": "<total>", "data": [...]} ----

	private static void flux(HttpExchange ex, Path dir, Map<String, String> q) throws IOException, JSONException {
		String name = "flux" + q.get("idflux");
		if (q.containsKey("iditem")) {
			name += "_" + q.get("iditem");
			if (q.containsKey("iditem2"))
				name += "_" + q.get("iditem2");
		}
		List<Object> items = name.matches("flux[A-Za-z0-9_-]+") ? readList(dir, name + ".json") : null;
		if (items == null) {
			reply(ex, 404, "text/plain", "no such feed\n");
			return;
		}
		if (q.containsKey("latitude") && q.containsKey("longitude"))
			sortByDistance(items, Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
		int total = items.size();
		List<Object> page = items;
		if (q.containsKey("limit")) {
			int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
			int from = Math.min(Math.max(offset, 0), total);
			int to = Math.min(from + Math.max(Integer.parseInt(q.get("limit")), 0), total);
			page = items.subList(from, to);
		}
		JSONObject out = new JSONObject().put("nb", String.valueOf(total)).put("data", new JSONArray(page));
		reply(ex, 200, "application/json; charset=utf-8", out.toString());
	}

	// ---- defibrillators, nearest first ----

	private static void defibrilators(HttpExchange ex, Path dir, double lat, double lng) throws IOException, JSONException {
		List<Object> items = readList(dir, "defibrilators.json");
		if (items == null) {
			reply(ex, 404, "text/plain", "no defibrillators here\n");
			return;
		}
		sortByDistance(items, lat, lng);
		// Utils.getXMLfromURL returns the outermost <defibrilator> elements and the
		// app reads the first <defibrilator> inside each: hence the wrapper around each one.
		StringBuilder b = new StringBuilder(xmlHead()).append("<defibrilators>");
		for (Object o : items) {
			JSONObject d = map(o);
			b.append("<defibrilator><defibrilator id=\"").append(esc(str(d.opt("id"))))
					.append("\" entity=\"").append(esc(str(d.opt("entity"))))
					.append("\" latitude=\"").append(esc(str(d.opt("latitude"))))
					.append("\" longitude=\"").append(esc(str(d.opt("longitude")))).append("\">");
			element(b, "access", d.opt("access"));
			b.append("<address>");
			for (String f : new String[] { "number", "building", "street", "cp", "city", "phone" })
				element(b, f, d.get(f));
			b.append("</address></defibrilator></defibrilator>");
		}
		b.append("</defibrilators>");
		reply(ex, 200, "text/xml; charset=utf-8", b.toString());
	}

	// ---- quiz ----

	private static void quizList(HttpExchange ex, Path dir) throws IOException, JSONException {
		List<Object> quizzes = readList(dir, "quizzes.json");
		if (quizzes == null) {
			reply(ex, 404, "text/plain", "no quiz list here\n");
			return;
		}
		StringBuilder b = new StringBuilder(xmlHead()).append("<quizzes>");
		for (Object o : quizzes) {
			JSONObject quiz = map(o);
			b.append("<quiz id=\"").append(esc(str(quiz.opt("id")))).append("\">");
			if ("".equals(quiz.opt("title")))
				b.append("<title/>"); // an empty title stays an empty element
			else
				element(b, "title", quiz.opt("title"));
			b.append("</quiz>");
		}
		b.append("</quizzes>");
		reply(ex, 200, "text/xml; charset=utf-8", b.toString());
	}

	private static void quiz(HttpExchange ex, Path dir, String id) throws IOException, JSONException {
		List<Object> questions = readList(dir, "quiz" + id + ".json");
		if (questions == null) {
			reply(ex, 404, "text/plain", "no such quiz\n");
			return;
		}
		// The question's own <label> comes first: the app takes the first <label> under <question>.
		StringBuilder b = new StringBuilder(xmlHead()).append("<quiz id=\"").append(esc(id)).append("\">");
		for (Object o : questions) {
			JSONObject question = map(o);
			b.append("<question>");
			element(b, "label", question.opt("label"));
			element(b, "img", question.opt("img"));
			b.append("<answers>");
			element(b, "goodAnswerDetail", question.opt("goodAnswerDetail"));
			JSONArray answers = question.getJSONArray("answers");
			for (int i = 0; i < answers.length(); i++) {
				JSONObject answer = answers.getJSONObject(i);
				b.append("<answer type=\"").append(answer.optBoolean("right")).append("\">");
				element(b, "label", answer.opt("label"));
				b.append("</answer>");
			}
			b.append("</answers></question>");
		}
		b.append("</quiz>");
		reply(ex, 200, "text/xml; charset=utf-8", b.toString());
	}

	private static void quizResult(HttpExchange ex, Path dir, int score) throws IOException, JSONException {
		List<Object> ranges = readList(dir, "quizresults.json");
		if (ranges != null) {
			for (Object o : ranges) {
				JSONObject r = map(o);
				if (score >= num(r.opt("min")) && score <= num(r.opt("max"))) {
					StringBuilder b = new StringBuilder(xmlHead()).append("<quizResult>");
					element(b, "label", r.opt("label"));
					element(b, "img", r.opt("img"));
					b.append("</quizResult>");
					reply(ex, 200, "text/xml; charset=utf-8", b.toString());
					return;
				}
			}
		}
		reply(ex, 404, "text/plain", "no comment for this score\n");
	}

	// ---- video RSS 2.0 feed ----

	private static void videoFeed(HttpExchange ex, Path dir) throws IOException, JSONException {
		StringBuilder b = new StringBuilder(xmlHead()).append("<rss version=\"2.0\"><channel>")
				.append("<title>Vidéos du Département</title><link>http://www.video-feed.example/</link>")
				.append("<description>Les vidéos de la Seine-Maritime</description><language>fr</language>");
		for (Object o : readList(dir, "videos.json")) {
			JSONObject v = map(o);
			b.append("<item>");
			element(b, "title", v.opt("title"));
			element(b, "link", v.opt("video"));
			b.append("<guid isPermaLink=\"true\">").append(esc(str(v.opt("video")))).append("</guid>");
			String thumb = str(v.opt("thumbnail"));
			if (!thumb.isEmpty()) {
				URI t = URI.create(thumb);
				File f = dataDir().resolve(t.getHost()).resolve(t.getPath().substring(1)).toFile();
				b.append("<enclosure url=\"").append(esc(thumb)).append("\" length=\"").append(f.length())
						.append("\" type=\"image/png\"/>");
			}
			b.append("</item>");
		}
		b.append("</channel></rss>");
		reply(ex, 200, "application/rss+xml; charset=utf-8", b.toString());
	}

	// ---- any other file under data/<host>/ ----

	private static void file(HttpExchange ex, Path dir, String path) throws IOException {
		Path base = dir.toAbsolutePath().normalize();
		Path f = base.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!f.startsWith(base) || !Files.isRegularFile(f)) {
			reply(ex, 404, "text/plain", "not found\n");
			return;
		}
		// Not image/png: the JDK's URL.getContent() would hand the app an ImageProducer, not the
		// InputStream it casts to.
		reply(ex, 200, "application/octet-stream", Files.readAllBytes(f));
	}

	// ---- helpers ----

	/** The items of a data file holding a JSON array, or null when there is no such file. */
	private static List<Object> readList(Path dir, String name) throws IOException, JSONException {
		Path f = dir.resolve(name);
		if (!Files.isRegularFile(f))
			return null;
		JSONArray array = new JSONArray(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
		List<Object> items = new ArrayList<Object>();
		for (int i = 0; i < array.length(); i++)
			items.add(array.get(i));
		return items;
	}

	private static void sortByDistance(List<Object> items, final double lat, final double lng) {
		items.sort(Comparator.comparingDouble(o -> distance(lat, lng, num(map(o).opt("latitude")), num(map(o).opt("longitude")))));
	}

	/** Great-circle distance in metres. */
	static double distance(double lat1, double lng1, double lat2, double lng2) {
		double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
		double dp = p2 - p1, dl = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static JSONObject map(Object o) {
		return (JSONObject) o;
	}

	private static double num(Object o) {
		return o instanceof Number ? ((Number) o).doubleValue() : Double.parseDouble(str(o).trim());
	}

	/** A value as the app reads it: numbers without a needless ".0". */
	private static String str(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	/** Appends <name>value</name>, leaving out empty values: the app reads an element's first child. */
	private static void element(StringBuilder b, String name, Object value) {
		String v = str(value);
		if (!v.isEmpty())
			b.append('<').append(name).append('>').append(esc(v)).append("</").append(name).append('>');
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String xmlHead() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null)
			return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
		reply(ex, status, type.startsWith("text/plain") ? type + "; charset=utf-8" : type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
