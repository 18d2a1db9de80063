/*
 * Stand-in for Instagram's API v1 (not Instagram's code): a small HTTP server on a loopback port,
 * written from the app's calls alone. Every answer is computed from the media library it is given;
 * it issues access tokens on its sign-in page and checks them on every API call.
 */
package instagram.standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class InstagramStandIn {

	/** One item of the library. */
	public static class Media {
		public final String id, shortcode, owner;
		public final byte[] image, video;
		boolean popular, feed, liked;

		/** video is null for an image. */
		public Media(String id, String shortcode, String owner, byte[] image, byte[] video) {
			this.id = id;
			this.shortcode = shortcode;
			this.owner = owner;
			this.image = image;
			this.video = video;
		}

		public Media popular() {
			popular = true;
			return this;
		}

		public Media inFeed() {
			feed = true;
			return this;
		}

		public Media liked() {
			liked = true;
			return this;
		}
	}

	private final String userName;
	private final int pageSize;
	private final HttpServer server;
	private final Set<String> tokens = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
	private volatile List<Media> library = new ArrayList<Media>();
	/** Path and query of every request, in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	/** While set, each request waits after it is logged until this is counted down (10 s at most). */
	public volatile CountDownLatch hold;

	/** The signed-in user is userName; feed and liked come pageSize items a page. */
	public InstagramStandIn(String userName, int pageSize) throws IOException {
		this.userName = userName;
		this.pageSize = pageSize;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "instagram-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/** The API root, as the app's instagram.api setting takes it. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void setLibrary(List<Media> library) {
		this.library = new ArrayList<Media>(library);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		requests.add(path + (query.isEmpty() ? "" : "?" + exchange.getRequestURI().getRawQuery()));
		try {
			CountDownLatch wait = hold;
			if (wait != null)
				wait.await(10, TimeUnit.SECONDS);
			if (path.startsWith("/files/")) {
				file(exchange, path.substring("/files/".length()));
			} else if (path.equals("/oauth/authorize/") || path.equals("/oauth/authorize")) {
				authorize(exchange, query);
			} else if (!path.startsWith("/v1/")) {
				send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
			} else if (!tokens.contains(String.valueOf(query.get("access_token")))) {
				error(exchange, "OAuthAccessTokenException", "The access_token provided is invalid.");
			} else if (path.equals("/v1/users/self")) {
				Map<String, Object> user = new LinkedHashMap<String, Object>();
				user.put("id", userId(userName));
				user.put("username", userName);
				user.put("full_name", userName);
				json(exchange, envelope(user, null));
			} else if (path.equals("/v1/media/popular")) {
				json(exchange, envelope(items(select("popular")), null));
			} else if (path.equals("/v1/users/self/feed")) {
				page(exchange, query, "feed", "max_id");
			} else if (path.equals("/v1/users/self/media/liked")) {
				page(exchange, query, "liked", "max_like_id");
			} else if (path.startsWith("/v1/media/shortcode/")) {
				String code = path.substring("/v1/media/shortcode/".length());
				for (Media media : library) {
					if (media.shortcode.equals(code)) {
						json(exchange, envelope(item(media), null));
						return;
					}
				}
				error(exchange, "APINotFoundError", "invalid media id");
			} else {
				error(exchange, "APINotFoundError", "this endpoint has been retired");
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			exchange.close();
		}
	}

	/** The sign-in page: answers at once by sending the browser to the callback with a token. */
	private void authorize(HttpExchange exchange, Map<String, String> query) throws IOException {
		// Instagram's authorize page asks the user to sign in and approve before redirecting. This
		// one grants at once, only checks that client_id is present, and supports just the
		// implicit token flow.
		String redirect = query.get("redirect_uri");
		if (redirect == null || query.get("client_id") == null
				|| !"token".equals(query.get("response_type"))) {
			error(exchange, "OAuthException", "You must include a valid client_id, response_type and redirect_uri.");
			return;
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.add(token);
		exchange.getResponseHeaders().add("Location", redirect + "#access_token=" + token);
		send(exchange, 302, "text/html", new byte[0]);
	}

	private List<Media> select(String list) {
		List<Media> selected = new ArrayList<Media>();
		for (Media media : library) {
			if (list.equals("popular") ? media.popular : list.equals("feed") ? media.feed : media.liked)
				selected.add(media);
		}
		return selected;
	}

	/** A page starts after the item whose index the cursor names; next_url carries the token. */
	private void page(HttpExchange exchange, Map<String, String> query, String list, String cursor)
			throws IOException {
		List<Media> selected = select(list);
		// Here max_id and max_like_id are indexes into the selected list, whereas Instagram's
		// cursors are media ids. With pageSize 2 and 5 liked items, the first page holds items 0
		// and 1 with next_max_id "2", and the page from 4 holds item 4 and no pagination.
		int start = query.containsKey(cursor) ? Integer.parseInt(query.get(cursor)) : 0;
		int end = Math.min(selected.size(), start + pageSize);
		Map<String, Object> pagination = new LinkedHashMap<String, Object>();
		if (end < selected.size()) {
			pagination.put("next_max_id", String.valueOf(end));
			pagination.put("next_url", url() + exchange.getRequestURI().getPath().substring(1)
					+ "?access_token=" + query.get("access_token") + "&" + cursor + "=" + end);
		}
		json(exchange, envelope(items(selected.subList(Math.min(start, end), end)), pagination));
	}

	private List<Object> items(List<Media> medias) {
		List<Object> items = new ArrayList<Object>();
		for (Media media : medias)
			items.add(item(media));
		return items;
	}

	private Map<String, Object> item(Media media) {
		Map<String, Object> item = new LinkedHashMap<String, Object>();
		item.put("id", media.id);
		item.put("type", media.video == null ? "image" : "video");
		item.put("link", url() + "p/" + media.shortcode + "/");
		// Times come from the item's position in the library, a minute apart (the third item gives
		// 1400000120), not from when the media was posted.
		item.put("created_time", String.valueOf(1400000000L + library.indexOf(media) * 60));
		item.put("user_has_liked", media.liked);
		Map<String, Object> images = new LinkedHashMap<String, Object>();
		images.put("thumbnail", resource(media.id + "_t.jpg", 150));
		images.put("low_resolution", resource(media.id + "_l.jpg", 320));
		images.put("standard_resolution", resource(media.id + ".jpg", 640));
		item.put("images", images);
		if (media.video != null) {
			Map<String, Object> videos = new LinkedHashMap<String, Object>();
			videos.put("low_bandwidth", resource(media.id + "_b.mp4", 480));
			videos.put("low_resolution", resource(media.id + "_l.mp4", 480));
			videos.put("standard_resolution", resource(media.id + ".mp4", 640));
			item.put("videos", videos);
		}
		Map<String, Object> user = new LinkedHashMap<String, Object>();
		user.put("id", userId(media.owner));
		user.put("username", media.owner);
		user.put("full_name", media.owner);
		item.put("user", user);
		Map<String, Object> caption = new LinkedHashMap<String, Object>();
		caption.put("id", media.id + "_caption");
		// The caption text is the shortcode, not anything the owner wrote.
		caption.put("text", media.shortcode);
		caption.put("created_time", item.get("created_time"));
		caption.put("from", user);
		item.put("caption", caption);
		Map<String, Object> likes = new LinkedHashMap<String, Object>();
		// The count is 1 or 0 depending on whether the signed-in user liked the item, not the
		// total from all users.
		likes.put("count", media.liked ? 1 : 0);
		item.put("likes", likes);
		return item;
	}

	private Map<String, Object> resource(String name, int size) {
		Map<String, Object> resource = new LinkedHashMap<String, Object>();
		resource.put("url", url() + "files/" + name);
		resource.put("width", size);
		resource.put("height", size);
		return resource;
	}

	/** files/{id}.jpg, {id}_t.jpg and {id}_l.jpg are the image; {id}.mp4 and the like the video. */
	private void file(HttpExchange exchange, String name) throws IOException {
		int dot = name.lastIndexOf('.');
		if (dot > 0) {
			String id = name.substring(0, dot).replaceAll("_[tlb]$", "");
			for (Media media : library) {
				if (media.id.equals(id)) {
					byte[] body = name.endsWith(".mp4") ? media.video : name.endsWith(".jpg") ? media.image : null;
					if (body != null) {
						send(exchange, 200, name.endsWith(".mp4") ? "video/mp4" : "image/jpeg", body);
						return;
					}
				}
			}
		}
		send(exchange, 404, "text/plain", "Not found".getBytes("UTF-8"));
	}

	private static String userId(String name) {
		return String.valueOf(Math.abs(name.hashCode()));
	}

	private static Map<String, Object> envelope(Object data, Map<String, Object> pagination) {
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		if (pagination != null)
			body.put("pagination", pagination);
		body.put("meta", Collections.singletonMap("code", 200));
		body.put("data", data);
		return body;
	}

	private void error(HttpExchange exchange, String type, String message) throws IOException {
		Map<String, Object> meta = new LinkedHashMap<String, Object>();
		meta.put("error_type", type);
		meta.put("code", 400);
		meta.put("error_message", message);
		send(exchange, 400, "application/json",
				new Gson().toJson(Collections.singletonMap("meta", meta)).getBytes("UTF-8"));
	}

	private void json(HttpExchange exchange, Object body) throws IOException {
		send(exchange, 200, "application/json", new Gson().toJson(body).getBytes("UTF-8"));
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> query = new LinkedHashMap<String, String>();
		if (raw == null)
			return query;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return query;
	}
}
