package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's back-end server, which can't be had: a small working replacement on the
 * JDK's HTTP server, listening on 127.0.0.1, its data in memory. It reads settings.json (port, path,
 * the venue and its owner, and the fixed lists) and answers each call the app makes in the shape its
 * callers read: {code, msg, data}. Sessions go by the JSESSIONID cookie that the login sets.
 * The accounts, the menus, SMS codes and uploaded files are here; each module adds its calls in a
 * class of its own, listed in {@link #start()}.
 */
public class StubServer {
	/** One call of the app: its parameters (form body and query) and the session's user. */
	public interface Route {
		Object handle(Req req) throws Exception;
	}

	public final JsonObject settings;
	public final Gson gson = new GsonBuilder().serializeNulls().create();
	public final Accounts accounts;
	private final Map<String, Route> routes = new HashMap<String, Route>();
	private final Map<Class<?>, Object> modules = new HashMap<Class<?>, Object>();
	private final String path;
	private HttpServer http;

	public StubServer(JsonObject settings) {
		this.settings = settings;
		this.path = settings.get("path").getAsString();
		this.accounts = new Accounts(this);
	}

	public static JsonObject load(String file) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)),
				StandardCharsets.UTF_8)).getAsJsonObject();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = new StubServer(load(args.length > 0 ? args[0] : "stubs/server/settings.json"));
		server.start();
		System.out.println("stand-in server on http://127.0.0.1:" + server.port() + server.path);
	}

	public int port() {
		return settings.get("port").getAsInt();
	}

	/** The modules whose calls this server answers besides the accounts. */
	private static final Class<?>[] MODULES = { Levels.class, Members.class, Places.class,
			Rental.class, Events.class, Expenses.class, Goods.class, Venue.class, Staff.class };

	public void start() throws IOException {
		accounts.register();
		for (Class<?> m : MODULES) {
			module(m);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port()), 0);
		http.createContext(path, exchange -> {
			try {
				serve(exchange);
			} catch (Exception e) {
				e.printStackTrace();
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			} finally {
				exchange.close();
			}
		});
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public void on(String route, Route handler) {
		routes.put(route, handler);
	}

	/** The module of the given class, made once for this server. */
	@SuppressWarnings("unchecked")
	public synchronized <T> T module(Class<T> type) {
		Object m = modules.get(type);
		if (m == null) {
			try {
				m = type.getConstructor(StubServer.class).newInstance(this);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			modules.put(type, m);
		}
		return (T) m;
	}

	/** {code, msg, data:[...]}. */
	public static Map<String, Object> reply(int code, String msg, Object... data) {
		return replyList(code, msg, new ArrayList<Object>(Arrays.asList(data)));
	}

	public static Map<String, Object> replyList(int code, String msg, List<?> data) {
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("code", code);
		r.put("msg", msg);
		r.put("data", data);
		return r;
	}

	/** The whole number in the text, or otherwise. */
	public static int number(String text, int otherwise) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	private synchronized void serve(HttpExchange exchange) throws Exception {
		String route = exchange.getRequestURI().getPath().substring(path.length());
		Req req = new Req(this, exchange);
		if (route.startsWith("/files/")) {
			byte[] file = accounts.file(route.substring("/files/".length()));
			if (file == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, "image/jpeg", file);
			}
			return;
		}
		Route handler = routes.get(route);
		if (handler == null) {
			send(exchange, 404, "text/plain", ("no route " + route).getBytes(StandardCharsets.UTF_8));
			return;
		}
		Object result = handler.handle(req);
		if (req.setCookie != null) {
			exchange.getResponseHeaders().add("Set-Cookie", req.setCookie + "; Path=/");
		}
		send(exchange, 200, "application/json; charset=UTF-8",
				gson.toJson(result).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
	}

	/** A request: its parameters, raw body and the session user. */
	public static class Req {
		public final Map<String, List<String>> params = new HashMap<String, List<String>>();
		public final byte[] body;
		public final String contentType;
		final String cookie;
		String setCookie;
		private final StubServer server;

		Req(StubServer server, HttpExchange exchange) throws IOException {
			this.server = server;
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			body = out.toByteArray();
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			contentType = type == null ? "" : type;
			String c = exchange.getRequestHeaders().getFirst("Cookie");
			cookie = c == null ? "" : c.trim();
			parse(exchange.getRequestURI().getRawQuery());
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) {
				return;
			}
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				params.computeIfAbsent(key, k -> new ArrayList<String>()).add(value);
			}
		}

		private static String decode(String s) {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		}

		/** The first value of the parameter, "" when absent. */
		public String param(String name) {
			List<String> values = params.get(name);
			return values == null ? "" : values.get(0);
		}

		public List<String> params(String name) {
			List<String> values = params.get(name);
			return values == null ? new ArrayList<String>() : values;
		}

		/** The logged-in user of the session cookie, or null. */
		public Accounts.User user() {
			return server.accounts.sessionUser(cookie);
		}
	}
}
