// Stand-in for the game's server, which is not rebuilt; for the tests and the example only. It speaks
// the protocol of JourneyService.fetch on a loopback port: POST, "Authorization: Bearer <token>", JSON
// answers, 401 for an unknown token. Its journeys come from whoever starts it.
package org.renvozo.platform;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public final class GameServer implements AutoCloseable {
	private record Journey(AtomicInteger activePolls, JSONObject event) {}

	private final Map<String, Journey> subscriptions = new ConcurrentHashMap<>();

	private final Map<String, Journey> observers = new ConcurrentHashMap<>();

	private final HttpServer server;

	public GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/v1/background/start", exchange -> answer(exchange, subscriptions));
		server.createContext("/v1/background/poll", exchange -> answer(exchange, observers));
		server.start();
	}

	/** The poll endpoint, for the setting kovcheg.endpoint. */
	public String endpoint() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/background/poll";
	}

	/** A journey that stays active for the given number of polls, then ends with its event. */
	public void journey(String subscription, int activePolls, String id, String title, String body) {
		subscriptions.put(subscription, new Journey(new AtomicInteger(activePolls), new JSONObject(Map.of("active", false, "id", id, "title", title, "body", body))));
	}

	private void answer(HttpExchange exchange, Map<String, Journey> tokens) throws IOException {
		try (InputStream request = exchange.getRequestBody()) {
			request.readAllBytes();
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Journey journey = authorization == null || !authorization.startsWith("Bearer ") ? null : tokens.get(authorization.substring(7));
		if (!exchange.getRequestMethod().equals("POST") || journey == null) {
			exchange.sendResponseHeaders(journey == null ? 401 : 405, -1);
			exchange.close();
			return;
		}
		String answer;
		if (tokens == subscriptions) {
			String observer = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
			observers.put(observer, journey);
			answer = new JSONObject(Map.of("token", observer)).toString();
		} else {
			answer = journey.activePolls().getAndDecrement() > 0 ? "{\"active\":true}" : journey.event().toString();
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream response = exchange.getResponseBody()) {
			response.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
