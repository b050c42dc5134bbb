// Stand-in for the game's online ranking server (URL_HS_ONLINE), speaking the protocol of RankingScreen.
package ranking;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class RankingServer implements HttpHandler {
	private final HttpServer server;
	private final List<String> codes = new ArrayList<String>();
	private final List<Integer> scores = new ArrayList<Integer>();

	public RankingServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new RankingServer(port);
		System.out.println("ranking server on http://127.0.0.1:" + port + "/hs?g=pinball");
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		// raw query: the top-up code's '+' must not turn into a space
		String query = exchange.getRequestURI().getRawQuery();
		String body = null;
		if ("1".equals(param(query, "t"))) {
			body = "\n" + ranking();
		} else if (param(query, "p1") != null && param(query, "p2") != null) {
			try {
				body = place(param(query, "p1"), Integer.parseInt(param(query, "p2")));
			} catch (NumberFormatException e) {
				body = null;
			}
		}
		byte[] bytes = (body == null ? "bad request" : body).getBytes("ISO-8859-1");
		exchange.sendResponseHeaders(body == null ? 400 : 200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	// stores the score and answers pos#name#score#0#0#, pos counted from 0
	private String place(String code, int score) {
		int pos = 0;
		for (int i = 0; i < scores.size(); i++) {
			if (scores.get(i) >= score) {
				pos++;
			}
		}
		codes.add(code);
		scores.add(score);
		return pos + "#" + code + "#" + score + "#0#0#";
	}

	// five rows name#score#0#0#, best first, padded with empty rows
	private String ranking() {
		StringBuilder sb = new StringBuilder();
		boolean[] used = new boolean[scores.size()];
		for (int row = 0; row < 5; row++) {
			int best = -1;
			for (int i = 0; i < scores.size(); i++) {
				if (!used[i] && (best < 0 || scores.get(i) > scores.get(best))) {
					best = i;
				}
			}
			if (best < 0) {
				sb.append("---#0#0#0#");
			} else {
				used[best] = true;
				sb.append(codes.get(best)).append('#').append(scores.get(best)).append("#0#0#");
			}
		}
		return sb.toString();
	}

	private static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++) {
			if (pairs[i].startsWith(name + "=")) {
				return pairs[i].substring(name.length() + 1);
			}
		}
		return null;
	}
}
