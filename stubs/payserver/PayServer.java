// Stand-in for the game's pay/user server that the plug-in POSTs to at config api_url
// (the real server is not here): 127.0.0.1 at a given port (0: any free one), users in memory.
// op 360login with accesstoken: the user who signed in with that token before, else a new one;
// without accesstoken: the user whose id is config.userId. Replies {"ret":0,"data":{"id":N,...}}.
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PayServer {

	final HttpServer server;
	/** tokens.get(id - 1) is the token of user id */
	final List<String> tokens = new ArrayList<>();
	final Map<String, Integer> ids = new HashMap<>();

	public PayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/pay/api.php";
	}

	public void stop() {
		server.stop(0);
	}

	synchronized String answer(String body) {
		try {
			JSONObject req = new JSONObject(body);
			if ("360login".equals(req.getString("op"))) {
				JSONObject sign_in = req.optJSONObject("accesstoken");
				if (sign_in != null) {
					String token = sign_in.getJSONObject("data").getString("access_token");
					if (!token.isEmpty()) {
						if (!ids.containsKey(token)) {
							tokens.add(token);
							ids.put(token, tokens.size());
						}
						return user(ids.get(token));
					}
				} else {
					int id = req.getJSONObject("config").optInt("userId");
					if (id >= 1 && id <= tokens.size()) {
						return user(id);
					}
				}
			}
			return "{\"ret\":-1,\"error\":\"unknown user\"}";
		} catch (JSONException e) {
			return "{\"ret\":-1,\"error\":\"bad request\"}";
		}
	}

	String user(int id) throws JSONException {
		JSONObject data = new JSONObject().put("id", id).put("access_token", tokens.get(id - 1));
		return new JSONObject().put("ret", 0).put("data", data).toString();
	}

	void handle(HttpExchange exchange) throws IOException {
		byte[] reply = answer(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).getBytes("UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}
}
