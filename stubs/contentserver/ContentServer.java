package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's content and app servers (init.php, get.php and the update file).
 * The app's fixed http:// URLs reach it through the http.proxyHost/http.proxyPort setting.
 * It answers from content.txt beside it: one entry a line, "key TAB id TAB answer", where
 * "\n" in an answer is a line break and "@name" names a file beside it. init.php always
 * answers the licence refusal (PAY).
 */
public class ContentServer {
	public static final String DIR = "stubs/contentserver/";

	private final HttpServer server;
	private final List<String[]> entries = new ArrayList<String[]>();
	/** What the app posted to the data URL, in order. */
	public final List<String> posted = new ArrayList<String>();
	/** The last form body posted to each path. */
	public final Map<String, String> lastBody = new HashMap<String, String>();

	public ContentServer(int port) throws Exception {
		for (String line : Files.readAllLines(new File(DIR + "content.txt").toPath(), UTF8)) {
			if (line.startsWith("#") || line.trim().isEmpty())
				continue;
			String[] e = line.split("\t", 3);
			e[2] = e[2].replace("\\n", "\n");
			entries.add(e);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	private static final java.nio.charset.Charset UTF8 = java.nio.charset.StandardCharsets.UTF_8;

	public int port() {
		return server.getAddress().getPort();
	}

	/** Points every HttpURLConnection of this JVM at the server. */
	public ContentServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		String path = ex.getRequestURI().getPath();
		String body = new String(readAll(ex.getRequestBody()), UTF8);
		if (ex.getRequestURI().getRawQuery() != null)
			body = body.isEmpty() ? ex.getRequestURI().getRawQuery() : body + "&" + ex.getRequestURI().getRawQuery();
		synchronized (this) {
			lastBody.put(path, body);
		}
		byte[] answer = answer(path, form(body));
		ex.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		OutputStream os = ex.getResponseBody();
		os.write(answer);
		os.close();
	}

	byte[] answer(String path, Map<String, String> p) throws java.io.IOException {
		if (path.endsWith("/init.php"))
			return "\nPAY\n".getBytes(UTF8);
		if (p.containsKey("data")) {
			synchronized (this) {
				posted.add(p.get("data"));
			}
			return "OK".getBytes(UTF8);
		}
		String key = p.get("key");
		if (key == null && "corpus2".equals(p.get("mode")))
			return search("corpus2_" + p.get("type"), p.get("kwd"), "corpus2_head");
		if (key == null)
			return find("file", path, "");
		if (key.equals("corpus_word2"))
			return search(key, p.get("kwd"), null);
		if (key.equals("corpus_situation"))
			return situation(p.get("kwd"), p.get("kwd2"));
		if (key.equals("nivfind") && !p.get("kwd").isEmpty())
			return search(key, p.get("kwd"), null);
		if (key.equals("nivfind"))
			return chapter(p.get("no") + "/" + p.get("page"));
		String id = p.containsKey("param2") ? p.get("param1") + "," + p.get("param2") : p.get("param1");
		return find(key, id, "ERROR");
	}

	private byte[] find(String key, String id, String none) throws java.io.IOException {
		for (String[] e : entries)
			if (e[0].equals(key) && e[1].equals(id))
				return e[2].startsWith("@") ? Files.readAllBytes(new File(DIR + e[2].substring(1)).toPath())
						: e[2].getBytes(UTF8);
		return none.getBytes(UTF8);
	}

	/** Lines of the entries under key whose answer holds kwd; with a head key, its answer first. */
	private byte[] search(String key, String kwd, String headKey) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : entries)
			if (e[0].equals(key) && e[2].toLowerCase().contains(kwd.toLowerCase()))
				sb.append(e[2]).append('\n');
		if (sb.length() == 0 || headKey == null)
			return sb.toString().getBytes(UTF8);
		for (String[] e : entries)
			if (e[0].equals(headKey))
				sb.insert(0, e[2] + "\n");
		return sb.toString().getBytes(UTF8);
	}

	/** A chapter is every nivfind entry under its "book/chapter" id, one verse line each. */
	private byte[] chapter(String id) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : entries)
			if (e[0].equals("nivfind") && e[1].equals(id))
				sb.append(e[2]).append('\n');
		return sb.toString().getBytes(UTF8);
	}

	/** Situations are "place|doing" ids: both parts must hold the given words. */
	private byte[] situation(String place, String doing) {
		StringBuilder sb = new StringBuilder();
		for (String[] e : entries) {
			if (!e[0].equals("corpus_situation"))
				continue;
			String[] pd = e[1].split("\\|");
			if (pd[0].contains(place) && pd[1].contains(doing))
				sb.append(e[2]).append('\n');
		}
		return sb.toString().getBytes(UTF8);
	}

	private static Map<String, String> form(String body) throws java.io.UnsupportedEncodingException {
		Map<String, String> p = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		ContentServer s = new ContentServer(Integer.parseInt(args[0]));
		System.out.println("content server on 127.0.0.1:" + s.port());
	}
}
