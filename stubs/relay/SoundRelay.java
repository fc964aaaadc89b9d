/* Stand-in for the sound relay server, plain JDK and in memory: `java stubs/relay/SoundRelay.java` listens on port 80.
 * A push is what it would hand to GCM: printed, and kept in pushes for the host to deliver. */
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class SoundRelay {
	public record Push(String regId, Map<String, String> data) {}

	public final Map<String, String> channels = new ConcurrentHashMap<>();
	public final List<Push> pushes = new CopyOnWriteArrayList<>();
	public final Map<String, byte[]> sounds = new ConcurrentHashMap<>();
	HttpServer server;

	public static void main(String[] args) throws IOException {
		new SoundRelay().start();
	}

	public SoundRelay start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(80), 0);
		server.createContext("/talkiepush/channel_subscribe.php", this::subscribe);
		server.createContext("/talkiepush/upload_sound.php", this::upload);
		server.createContext("/talkiepush/sound.php", exchange -> answer(exchange, sounds.get(exchange.getRequestURI().getQuery().substring(3))));
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	void subscribe(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], UTF_8) : "");
		}
		String channel = form.get("channelName");
		channels.put(form.get("regId"), channel);
		List<String> members = members(channel, null);
		pushTo(members, Map.of("channelName", channel, "userCount", "" + members.size()));
		answer(exchange, ("" + members.size()).getBytes(UTF_8));
	}

	void upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> parts = new HashMap<>();
		for (String part : new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1).split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
			int name = part.indexOf("name=\"") + 6;
			if (name > 5) {
				parts.put(part.substring(name, part.indexOf('"', name)), part.substring(part.indexOf("\r\n\r\n") + 4, part.length() - 2));
			}
		}
		String id = "" + (sounds.size() + 1);
		sounds.put(id, parts.get("uploaded").getBytes(ISO_8859_1));
		pushTo(members(parts.get("channelName"), parts.get("regId")), Map.of("type", "sound", "id", id));
		answer(exchange, id.getBytes(UTF_8));
	}

	List<String> members(String channel, String sender) {
		return channels.keySet().stream().filter(regId -> channel.equals(channels.get(regId)) && !regId.equals(sender)).toList();
	}

	void pushTo(List<String> regIds, Map<String, String> data) {
		for (String regId : regIds) {
			System.out.println("push to " + regId + ": " + data);
			pushes.add(new Push(regId, data));
		}
	}

	void answer(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(body == null ? 404 : 200, 0);
		exchange.getResponseBody().write(body == null ? new byte[0] : body);
		exchange.close();
	}
}
