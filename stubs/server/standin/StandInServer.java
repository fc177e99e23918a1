// Plain stand-in for the servers the app talks to and that can't be had here: the game's own server
// (update list, data files, download record, invitation codes) and Twitter's sign-in and posting API.
// Loopback only; the game data is read from the files under stubs/server/data.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StandInServer {
	/** Points that both the inviter and the invited earn for their next update. */
	static final int INVITATION_POINTS = 50;
	static final String[] TABLES = { "4:actors.csv", "9:characters.csv", "10:commodities.csv", "11:packs.csv", "12:messages.csv" };

	private final File data;
	private final HttpServer server;
	private final Map<String, String> invitationCodes = new HashMap<>();
	private final Map<String, Integer> earnedPoints = new HashMap<>();
	private final Set<String> registeredInvitations = new HashSet<>();
	/** "uuid,character_id" of each download recorded. */
	public final List<String> downloads = Collections.synchronizedList(new ArrayList<>());
	/** Texts posted through the Twitter stand-in. */
	public final List<String> tweets = Collections.synchronizedList(new ArrayList<>());
	/** request token -> [callback, verifier] */
	private final Map<String, String[]> requestTokens = new HashMap<>();

	public StandInServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Points the app (game.server) and twitter4j at this server. */
	public void configureClients() {
		System.setProperty("game.server", url());
		System.setProperty("twitter4j.restBaseURL", url() + "/twitter/1.1/");
		System.setProperty("twitter4j.oauth.requestTokenURL", url() + "/twitter/oauth/request_token");
		System.setProperty("twitter4j.oauth.authorizationURL", url() + "/twitter/oauth/authorize");
		System.setProperty("twitter4j.oauth.accessTokenURL", url() + "/twitter/oauth/access_token");
	}

	public synchronized String invitationCodeOf(String uuid) {
		return invitationCodes.computeIfAbsent(uuid, u -> String.valueOf(10000000 + invitationCodes.size()));
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		try {
			if (path.equals("/app/server/getUpdateListAndroid_5.cgi")) {
				reply(exchange, 200, updateList(query.get("uuid")));
			} else if (path.startsWith("/app/data/tel/")) {
				File file = new File(data, "tel/" + path.substring("/app/data/tel/".length())).getCanonicalFile();
				if (file.getPath().startsWith(new File(data, "tel").getCanonicalPath() + File.separator) && file.isFile()) {
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					reply(exchange, 404, "not found");
				}
			} else if (path.equals("/example/server/registAndroidDownload.cgi")) {
				downloads.add(query.get("uuid") + "," + query.get("character_id"));
				reply(exchange, 200, "1");
			} else if (path.equals("/app/server/registInvitationCode.cgi")) {
				reply(exchange, 200, registInvitationCode(query.get("uuid"), query.get("code")));
			} else if (path.startsWith("/twitter/")) {
				twitter(exchange, path.substring("/twitter".length()));
			} else {
				reply(exchange, 404, "not found");
			}
		} catch (RuntimeException e) {
			reply(exchange, 500, String.valueOf(e));
		}
	}

	private String updateList(String uuid) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (String table : TABLES) {
			String[] idAndFile = table.split(":");
			sb.append("id,").append(idAndFile[0]).append('\n');
			for (String line : Files.readAllLines(new File(data, idAndFile[1]).toPath(), StandardCharsets.UTF_8)) {
				if (!line.isEmpty()) {
					sb.append(line).append('\n');
				}
			}
		}
		Integer points = earnedPoints.remove(uuid);
		sb.append("id,901\n").append(points == null ? 0 : points).append('\n');
		sb.append("id,903\n").append(invitationCodeOf(uuid)).append('\n');
		sb.append("id,1000\n").append(new SimpleDateFormat("yyyyMMdd.HHmmss").format(new Date())).append('\n');
		return sb.toString();
	}

	private String registInvitationCode(String uuid, String code) {
		String inviter = null;
		for (Map.Entry<String, String> entry : invitationCodes.entrySet()) {
			if (entry.getValue().equals(code)) {
				inviter = entry.getKey();
			}
		}
		if (uuid == null || inviter == null || inviter.equals(uuid) || !registeredInvitations.add(uuid)) {
			return "0";
		}
		earnedPoints.merge(uuid, INVITATION_POINTS, Integer::sum);
		earnedPoints.merge(inviter, INVITATION_POINTS, Integer::sum);
		return "1";
	}

	private void twitter(HttpExchange exchange, String path) throws IOException {
		// OAuth parameters come in the Authorization header and, for the callback and verifier, in the form body
		Map<String, String> oauth = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		oauth.putAll(parseOAuthHeader(exchange.getRequestHeaders().getFirst("Authorization")));
		if (path.equals("/oauth/request_token")) {
			String token = UUID.randomUUID().toString();
			requestTokens.put(token, new String[] { oauth.get("oauth_callback"), UUID.randomUUID().toString() });
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&oauth_callback_confirmed=true");
		} else if (path.equals("/oauth/authorize")) {
			// plays the user who approves the app
			String token = parse(exchange.getRequestURI().getRawQuery()).get("oauth_token");
			String[] issued = requestTokens.get(token);
			if (issued == null) {
				reply(exchange, 401, "unknown token");
				return;
			}
			// Approves at once and redirects to the callback with the verifier. Twitter's
			// authorize endpoint instead shows a page where the user signs in and approves the app
			// first.
			exchange.getResponseHeaders().set("Location", issued[0] + "?oauth_token=" + token + "&oauth_verifier=" + issued[1]);
			reply(exchange, 302, "");
		} else if (path.equals("/oauth/access_token")) {
			String[] issued = requestTokens.get(oauth.get("oauth_token"));
			if (issued == null || !issued[1].equals(oauth.get("oauth_verifier"))) {
				reply(exchange, 401, "invalid token or verifier");
				return;
			}
			requestTokens.remove(oauth.get("oauth_token"));
			String token = "1-" + UUID.randomUUID();
			// Every access token here belongs to the same fixed user, id 1 with screen name
			// player, whoever signs in. Twitter returns the account that actually approved.
			reply(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token + "&user_id=1&screen_name=player");
		} else if (path.equals("/1.1/statuses/update.json")) {
			String text = oauth.get("status");
			// Posts with any access token and never checks the OAuth signature; Twitter rejects
			// such requests with 401. The reply carries only id, text, created_at and a fixed
			// user, and the id is the number of tweets so far.
			tweets.add(text);
			reply(exchange, 200, "{\"id\":" + tweets.size() + ",\"text\":\"" + text.replace("\\", "\\\\").replace("\"", "\\\"")
					+ "\",\"created_at\":\"" + new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.US).format(new Date())
					+ "\",\"user\":{\"id\":1,\"name\":\"player\",\"screen_name\":\"player\"}}");
		} else {
			reply(exchange, 404, "not found");
		}
	}

	private static Map<String, String> parseOAuthHeader(String header) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			for (String pair : header.substring(6).split(",")) {
				String[] kv = pair.trim().split("=", 2);
				if (kv.length == 2) {
					map.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), "UTF-8"));
				}
			}
		}
		return map;
	}

	private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
		Map<String, String> map = new HashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		StandInServer server = new StandInServer(new File(args.length > 1 ? args[1] : "stubs/server/data"),
				args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("stand-in servers at " + server.url());
	}
}
