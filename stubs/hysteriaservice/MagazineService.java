/*
 * Stand-in for the Hysteria magazine web service (Utilities.serverURL), which cannot be had here.
 * A small working replacement, written from the app's calls: it listens on 127.0.0.1 on the port
 * given as its argument, keeps accounts, tokens and purchases in memory, serves the catalogue in
 * catalogue.jsonl beside it (one magazine a line, "{base}" standing for its own address), builds
 * each magazine's N.zip from the sample/ folder and serves the images in images/.
 * Start: java -cp target/classes hysteriaservice.MagazineService PORT (from the project folder).
 */
package hysteriaservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MagazineService {

	public static final String PATH = "/hysteria/service";
	private static final Pattern ID = Pattern.compile("\"id\"\\s*:\\s*\"([^\"]+)\"");
	private static final Pattern PRICE = Pattern.compile("\"price\"\\s*:\\s*\"([^\"]*)\"");

	public static class Account {
		public int id;
		public String name, email, password, state, country;
		public Set<String> purchases = new LinkedHashSet<String>();
	}

	private final HttpServer server;
	private final File dataDir;
	private final String base;
	private final Map<String, String> catalogue = new LinkedHashMap<String, String>();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<String, Account> tokens = new HashMap<String, Account>();
	/** Each request's method and URI, for checking what the app sent. */
	public final List<String> requests = new ArrayList<String>();

	public MagazineService(int port, File dataDir) throws IOException {
		this.dataDir = dataDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
		for (String line : Files.readAllLines(new File(dataDir, "catalogue.jsonl").toPath(), StandardCharsets.UTF_8)) {
			Matcher m = ID.matcher(line);
			if (m.find()) {
				catalogue.put(m.group(1), line.replace("{base}", base));
			}
		}
		server.createContext(PATH + "/", this::handle);
	}

	public static void main(String[] args) throws IOException {
		MagazineService service = new MagazineService(Integer.parseInt(args[0]), new File("stubs/hysteriaservice"));
		service.start();
		System.out.println("Magazine service at " + service.getBaseUrl());
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String getBaseUrl() {
		return base;
	}

	/** The account of this email, for checking what the service holds. */
	public synchronized Account account(String email) {
		return accounts.get(email);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		String call = exchange.getRequestURI().getPath().substring(PATH.length() + 1);
		Map<String, String> p = params(exchange);
		try {
			if (call.startsWith("zip/")) {
				send(exchange, 200, zip(call.substring(4).replace(".zip", "")));
			} else if (call.startsWith("images/")) {
				send(exchange, 200, Files.readAllBytes(new File(dataDir, call).toPath()));
			} else {
				String answer = answer(call, p);
				send(exchange, 200, (answer == null ? "{\"result\":\"fail\"}" : answer).getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			send(exchange, 404, new byte[0]);
		}
	}

	/** The JSON answer to a call, or null when it failed. */
	private String answer(String call, Map<String, String> p) {
		Account account = tokens.get(p.get("token"));
		String magazine = catalogue.get(p.get(call.equals("getmagazine") ? "id" : "mid"));
		switch (call) {
		case "magazines":
			return ok("\"magazines\":[" + String.join(",", catalogue.values()) + "]");
		case "getmagazine":
			return magazine == null ? null : ok("\"magazine\":" + magazine);
		case "login":
			account = accounts.get(p.get("username"));
			if (account == null || !account.password.equals(p.get("password"))) {
				return null;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, account);
			return ok("\"token\":" + quote(token));
		case "forgotpassword":
			return accounts.containsKey(p.get("email")) ? ok("") : null;
		case "registration":
			if (p.get("email") == null || accounts.containsKey(p.get("email"))) {
				return null;
			}
			account = new Account();
			account.id = accounts.size() + 1;
			account.password = p.get("password");
			accounts.put(p.get("email"), update(account, p));
			return ok("");
		case "getprofile":
			return account == null ? null : ok("\"user\":{\"id\":\"" + account.id + "\",\"name\":" + quote(account.name)
					+ ",\"email\":" + quote(account.email) + ",\"state\":" + quote(account.state) + ",\"country\":" + quote(account.country) + "}");
		case "updateprofile":
			if (account == null || (!p.get("email").equals(account.email) && accounts.containsKey(p.get("email")))) {
				return null;
			}
			accounts.remove(account.email);
			accounts.put(p.get("email"), update(account, p));
			return ok("");
		case "changepassword":
			if (account == null || !account.password.equals(p.get("opwd"))) {
				return null;
			}
			account.password = p.get("npwd");
			return ok("");
		case "getmagazinePDF":
			return magazine == null || price(magazine) != 0 ? null : zipAnswer(p.get("mid"));
		case "purchase":
			if (account == null || magazine == null) {
				return null;
			}
			account.purchases.add(p.get("mid"));
			return zipAnswer(p.get("mid"));
		case "restore":
			return account == null ? null : ok("\"magazines\":[" + (account.purchases.isEmpty() ? "" : "\"" + String.join("\",\"", account.purchases) + "\"") + "]");
		default:
			return null;
		}
	}

	private static Account update(Account account, Map<String, String> p) {
		account.name = p.get("name");
		account.email = p.get("email");
		account.state = p.get("state");
		account.country = p.get("country");
		return account;
	}

	private String zipAnswer(String id) {
		return ok("\"zipfile\":" + quote(base + "/zip/" + id + ".zip"));
	}

	private static float price(String magazine) {
		Matcher m = PRICE.matcher(magazine);
		return m.find() ? Float.parseFloat(m.group(1)) : 0;
	}

	/** N.zip: the sample folder's files under the folder N. */
	private byte[] zip(String id) throws IOException {
		if (!catalogue.containsKey(id)) {
			throw new IOException("no magazine " + id);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		File sample = new File(dataDir, "sample");
		for (String name : new String[] { "index.html", "elements.json" }) {
			zip.putNextEntry(new ZipEntry(id + "/" + name));
			zip.write(Files.readAllBytes(new File(sample, name).toPath()));
		}
		zip.putNextEntry(new ZipEntry(id + "/assets/images/thumb/0.png"));
		zip.write(Files.readAllBytes(new File(dataDir, "images/cover.png").toPath()));
		zip.close();
		return bytes.toByteArray();
	}

	private static String ok(String fields) {
		return "{\"result\":\"ok\"" + (fields.isEmpty() ? "" : "," + fields) + "}";
	}

	private static String quote(String value) {
		return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
