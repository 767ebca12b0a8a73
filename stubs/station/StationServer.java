/*
 * Stand-in for the station's outside servers, on port 80 of this machine (stubs/hosts sends
 * ws.audioscrobbler.com and localhost here): GET /title answers the first line of a text file that
 * holds the now-playing line; the track.getInfo lookup (/2.0/?method=track.getInfo&artist=..&track=..)
 * answers from catalog.tsv beside this file, matching artist and track ignoring case; GET /images/NAME
 * serves the album images named there. Any api_key is taken.
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StationServer {
	private static final Path DIR = Paths.get("stubs", "station");
	private static final String[] IMAGE_SIZES = { "small", "medium", "large", "extralarge" };
	private final HttpServer server;
	private final AtomicInteger lookups = new AtomicInteger();

	public StationServer(Path titleFile) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/title", exchange -> {
			List<String> lines = Files.readAllLines(titleFile, StandardCharsets.UTF_8);
			send(exchange, 200, "text/plain; charset=utf-8",
					(lines.isEmpty() ? "" : lines.get(0) + "\n").getBytes(StandardCharsets.UTF_8));
		});
		server.createContext("/2.0/", this::lookup);
		server.createContext("/images/", exchange -> {
			Path image = DIR.resolve(Paths.get(exchange.getRequestURI().getPath()).getFileName());
			if (Files.isRegularFile(image)) {
				send(exchange, 200, "image/png", Files.readAllBytes(image));
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		});
		server.start();
	}

	/** How many track.getInfo lookups this server has answered. */
	public int lookups() {
		return lookups.get();
	}

	public void stop() {
		server.stop(0);
	}

	private void lookup(HttpExchange exchange) throws IOException {
		lookups.incrementAndGet();
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		try {
			JSONObject answer;
			if (!"track.getInfo".equals(query.get("method"))) {
				answer = new JSONObject().put("error", 3).put("message", "Invalid Method");
			} else {
				answer = find(query.get("artist"), query.get("track"));
			}
			// Always answers JSON, whatever format is asked for, whereas Last.fm answers XML
			// unless format=json is given.
			send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private JSONObject find(String artist, String track) throws IOException, JSONException {
		for (String line : Files.readAllLines(DIR.resolve("catalog.tsv"), StandardCharsets.UTF_8)) {
			String[] entry = line.split("\t");
			if (entry.length == 4 && entry[0].equalsIgnoreCase(artist) && entry[1].equalsIgnoreCase(track)) {
				JSONArray images = new JSONArray();
				for (String size : IMAGE_SIZES) {
					// Every size points at the same file, where Last.fm gives a separate image URL
					// for each size.
					images.put(new JSONObject().put("#text", "http://localhost/images/" + entry[3]).put("size", size));
				}
				JSONObject album = new JSONObject().put("artist", entry[0]).put("title", entry[2]).put("image", images);
				// The track carries only name, artist and album, without the many other fields
				// Last.fm returns for track.getInfo.
				return new JSONObject().put("track", new JSONObject().put("name", entry[1])
						.put("artist", new JSONObject().put("name", entry[0])).put("album", album));
			}
		}
		return new JSONObject().put("error", 6).put("message", "Track not found").put("links", new JSONArray());
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** Starts the stand-in alone: java station.StationServer TITLE_FILE */
	public static void main(String[] args) throws IOException {
		new StationServer(Paths.get(args.length > 0 ? args[0] : "stubs/station/now-playing.txt"));
	}
}
