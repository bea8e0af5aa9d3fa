/*
 * Stand-in for the game's pay server (not part of this project), on 127.0.0.1 at the path of the
 * app's PayURL. model=1 hands out a new order id as {"payId":...}; model=2 with payIds=a,b answers
 * [{"payId":...,"status":...}] for the orders it handed out. Nothing here pays: its orders stay
 * unpaid (status 0). Run on its own with `java -cp target/classes payserver.PayServer PORT`.
 */
package payserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class PayServer {

	public static final String PATH = "/pay/qihu";

	/** Each order id handed out, with its status. */
	public final Map<String, Integer> orders = new ConcurrentHashMap<>();
	private final AtomicInteger lastOrder = new AtomicInteger();
	private final HttpServer server;

	public PayServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] nameValue = pair.split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
					nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String answer = answer(form);
		byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(answer == null ? 400 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Order ids are numbers it made itself, so they go into the JSON as they are. */
	private String answer(Map<String, String> form) {
		if ("1".equals(form.get("model"))) {
			String payId = String.valueOf(lastOrder.incrementAndGet());
			orders.put(payId, 0);
			return "{\"payId\":\"" + payId + "\"}";
		}
		if ("2".equals(form.get("model")) && form.containsKey("payIds")) {
			StringBuilder statuses = new StringBuilder();
			for (String payId : form.get("payIds").split(",")) {
				Integer status = orders.get(payId);
				if (status != null) {
					statuses.append(statuses.length() == 0 ? "" : ",")
							.append("{\"payId\":\"").append(payId).append("\",\"status\":").append(status).append('}');
				}
			}
			return "[" + statuses + "]";
		}
		return null;
	}

	public static void main(String[] args) throws IOException {
		PayServer server = new PayServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("pay server stand-in on 127.0.0.1:" + server.port() + PATH);
	}
}
