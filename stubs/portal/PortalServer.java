// Stands in for the portal's servers that the payment forms (eldato), the sign-in client (passport)
// and the community screen (priveza) call: the sign-in service (login.do, reg.do), the pay gateway
// (chargecheck.do, chargeuse.do, getsmsinfo.do, getliveinfo.do, getinfo.do, down.do), the
// achievement upload (achieve.do) and the community service (sns.do). A billing stand-in: it never
// reports a payment as made. Accounts, sign-in keys, ratings, players and achievements are kept in
// memory while it runs. The game reaches it as its HTTP proxy (-Dhttp.proxyHost/-Dhttp.proxyPort),
// so requests carry absolute URIs and are told apart by the last part of the path.
// Start: java -cp target/game.jar:target/lib/* portal.PortalServer 8081
package portal;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class PortalServer implements HttpHandler {

	public final HttpServer http;
	private final Random random = new Random();
	// id -> {password, uid}; sign-in key -> id; game code -> {id -> rating}; uid -> achievements
	private final Map<String, String[]> accounts = new HashMap<String, String[]>();
	private final Map<String, String> keys = new HashMap<String, String>();
	private final Map<String, Map<String, Integer>> players = new LinkedHashMap<String, Map<String, Integer>>();
	private final Map<String, List<String>> achievements = new HashMap<String, List<String>>();

	public PortalServer(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		System.out.println("portal stand-in on port " + new PortalServer(Integer.parseInt(args[0])).http.getAddress().getPort());
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> fields = form(exchange.getRequestBody());
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		String text = null;
		String id = keys.get(fields.get("k"));
		if (name.equals("login.do")) {
			String[] account = accounts.get(fields.get("u"));
			if (account == null || !account[0].equals(fields.get("p"))) {
				text = "-1,wrong ID or password";
			} else {
				text = "0," + signIn(fields.get("u"), fields.get("c")) + "," + account[1];
			}
		} else if (name.equals("reg.do")) {
			id = String.valueOf(10001 + accounts.size());
			String password = String.valueOf(100000 + random.nextInt(900000));
			accounts.put(id, new String[] {password, String.valueOf(501 + accounts.size())});
			text = "0," + id + "," + password;
		} else if (name.equals("chargecheck.do")) {
			// 1: the balance is too low, one top-up needed
			out.writeInt(id == null ? -1 : 1);
			out.writeUTF(id == null ? "not signed in" : "balance too low");
			if (id != null) {
				out.writeUTF(Long.toHexString(random.nextLong()));
				out.writeUTF(id);
				out.writeInt(1);
				out.writeUTF("WAP top-up");
				out.writeInt(0);
			}
		} else if (name.equals("chargeuse.do") || name.equals("down.do")) {
			out.writeInt(-1);
		} else if (name.equals("getsmsinfo.do")) {
			out.writeInt(0);
			out.writeUTF("0000");
			out.writeUTF(fields.get("c") + "#" + fields.get("op") + "#" + id);
			out.writeInt(100);
		} else if (name.equals("getliveinfo.do")) {
			// 2: the phone's number and an authorisation token
			out.writeInt(2);
			out.writeUTF("139" + (10000000 + random.nextInt(90000000)));
			out.writeUTF(Long.toHexString(random.nextLong()));
		} else if (name.equals("getinfo.do")) {
			// 0: the deduction's result, refused
			out.writeInt(0);
			String[] pairs = {"status", "-1", "consume", "0", "balance", "0", "msg", "balance too low", ""};
			for (int i = 0; i < pairs.length; i++) {
				out.writeUTF(pairs[i]);
			}
		} else if (name.equals("achieve.do")) {
			List<String> list = achievements.get(fields.get("uid"));
			if (list == null) {
				achievements.put(fields.get("uid"), list = new ArrayList<String>());
			}
			list.add(fields.get("msg") + " " + fields.get("score"));
			text = "{\"code\":\"1\"}";
		} else if (name.equals("sns.do")) {
			community(fields, out);
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = text == null ? bytes.toByteArray() : text.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", text == null ? "audio/midi" : "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// Signs an account in to a game: a new key, and the account counts among the game's players.
	private String signIn(String id, String game) {
		String key = Long.toHexString(random.nextLong());
		keys.put(key, id);
		join(id, game);
		return key;
	}

	private Map<String, Integer> join(String id, String game) {
		Map<String, Integer> ratings = players.get(game);
		if (ratings == null) {
			players.put(game, ratings = new LinkedHashMap<String, Integer>());
		}
		if (id != null && !ratings.containsKey(id)) {
			ratings.put(id, null);
		}
		return ratings;
	}

	// The community screen's sections: an index of {q, r, d} and then one JSON array (or "null") each.
	private void community(Map<String, String> fields, DataOutputStream out) throws IOException {
		String game = fields.get("gameCode");
		String id = keys.get(fields.get("key"));
		String key = fields.get("key");
		String[] account = accounts.get(fields.get("u"));
		if (account != null && account[0].equals(fields.get("p"))) {
			id = fields.get("u");
			key = signIn(id, game);
		}
		Map<String, Integer> ratings = join(id, game);
		JSONArray index = new JSONArray();
		List<String> values = new ArrayList<String>();
		for (String q : String.valueOf(fields.get("keytext")).split(":")) {
			JSONArray rows = new JSONArray();
			String error = null;
			if (id == null && (q.equals("userinfo") || q.equals("doscore") || q.equals("playedgame") || q.equals("chargeinfo"))) {
				error = "sign in with your ID and password";
			} else if (q.equals("userinfo")) {
				rows.put(new JSONObject().put("key", key).put("uid", accounts.get(id)[1]));
			} else if (q.equals("doscore") || q.equals("loadscore")) {
				if (q.equals("doscore")) {
					ratings.put(id, Integer.valueOf(fields.get("score")));
				}
				int count = 0, sum = 0;
				for (Integer rating : ratings.values()) {
					if (rating != null) {
						count++;
						sum += rating.intValue();
					}
				}
				String score = String.format(Locale.ROOT, "%.2f", count == 0 ? 0.0 : (double) sum / count);
				rows.put(new JSONObject().put("score", score).put("count", String.valueOf(count)));
			} else if (q.equals("gameuser")) {
				for (String name : ratings.keySet()) {
					rows.put(new JSONObject().put("name", name));
				}
			} else if (q.equals("willplay") || q.equals("hotgame")) {
				// the other games of this game's players, or every game; those with most players first
				List<String> games = new ArrayList<String>();
				for (String other : players.keySet()) {
					if (q.equals("hotgame") || (!other.equals(game) && !Collections.disjoint(players.get(other).keySet(), ratings.keySet()))) {
						games.add(other);
					}
				}
				Collections.sort(games, new Comparator<String>() {
					public int compare(String a, String b) {
						return players.get(b).size() - players.get(a).size();
					}
				});
				for (String name : games) {
					rows.put(new JSONObject().put("title", name + " (" + players.get(name).size() + ")").put("link", ""));
				}
			} else if (q.equals("playedgame") && achievements.get(accounts.get(id)[1]) != null) {
				for (String title : achievements.get(accounts.get(id)[1])) {
					rows.put(new JSONObject().put("title", title).put("link", ""));
				}
			} else if (!q.equals("playedgame") && !q.equals("chargeinfo")) {
				// chargeinfo: no payment is ever made, so the history stays empty
				error = "unknown section " + q;
			}
			index.put(new JSONObject().put("q", q).put("r", error == null ? "0" : "-1").put("d", error == null ? "" : error));
			values.add(error != null || rows.length() == 0 ? "null" : rows.toString());
		}
		out.writeUTF(index.toString());
		for (String value : values) {
			out.writeUTF(value);
		}
	}

	// The form fields as the clients send them: key=value pairs joined by '&', not URL-encoded.
	private static Map<String, String> form(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		for (int n; (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int at = pair.indexOf('=');
			if (at >= 0) {
				fields.put(pair.substring(0, at), pair.substring(at + 1));
			}
		}
		return fields;
	}
}
