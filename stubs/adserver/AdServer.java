// Stands in for the maker's cross-promotion ad server: answers v1/ads with the campaigns of
// campaigns.json, serves their images and records the events it is sent.
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {

	/** Each event it received: its name and params, e.g. "click {source_app=..., ...}". */
	public final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/** The campaigns it answers with, as JSON text; a test may replace them. */
	public String campaigns;
	private final HttpServer server;

	private AdServer() throws IOException {
		campaigns = new String(AdServer.class.getResourceAsStream("campaigns.json").readAllBytes(), "UTF-8");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	public static AdServer start() {
		try {
			return new AdServer();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		byte[] body = null;
		try {
			if (path.equals("v1/ads")) {
				Map<String, String> form = form(exchange);
				JSONArray all = new JSONArray(campaigns), ads = new JSONArray();
				for (int i = 0; i < all.length(); i++) {
					JSONObject ad = all.getJSONObject(i);
					if (ad.getString("package_name").equals(form.get("package"))) continue;
					for (String key : new String[] {"static_portrait_url", "static_landscape_url", "static_close_button_url"})
						ad.put(key, url() + ad.getString(key));
					ads.put(ad.put("impression_id", UUID.randomUUID().toString()));
				}
				body = ads.toString().getBytes("UTF-8");
			} else if (path.startsWith("v1/events/")) {
				String event = path.substring(10) + " " + form(exchange);
				events.add(event);
				System.out.println("AdServer event: " + event);
				body = "{}".getBytes("UTF-8");
			} else if (path.matches("\\w+\\.png")) {
				InputStream image = AdServer.class.getResourceAsStream(path);
				if (image != null) body = image.readAllBytes();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Map<String, String> form(HttpExchange exchange) throws IOException {
		Map<String, String> form = new LinkedHashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
			String[] nameValue = (pair + "=").split("=", 2);
			form.put(URLDecoder.decode(nameValue[0], "UTF-8"), URLDecoder.decode(nameValue[1].replaceAll("=$", ""), "UTF-8"));
		}
		return form;
	}
}
