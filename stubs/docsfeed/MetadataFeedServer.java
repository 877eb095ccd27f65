/*
 * Stand-in for the Google Documents List metadata feed, which can't be reached here: a small HTTP
 * server on loopback. GET <root>/metadata/default answers an Atom entry to a caller whose
 * "Authorization: GoogleLogin auth=TOKEN" carries its token, and 401 to any other. The quota is
 * the one it is given; the bytes used are counted on each request from the files of its folder,
 * those under the "trash" subfolder counting as used in trash.
 */
package docsfeed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class MetadataFeedServer {

	public static final String TRASH = "trash";

	private final File folder;
	private final String token;
	private final long quotaBytesTotal;
	private HttpServer server;

	public MetadataFeedServer(File folder, String token, long quotaBytesTotal) {
		this.folder = folder;
		this.token = token;
		this.quotaBytesTotal = quotaBytesTotal;
	}

	/** Starts on a free loopback port and gives the feeds' root URL. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/feeds/metadata/default", this::answer);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/feeds";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (!("GoogleLogin auth=" + token).equals(authorization)) {
			send(exchange, 401, "text/plain", "Token invalid");
		} else {
			File trash = new File(folder, TRASH);
			long inTrash = bytes(trash);
			String entry = "<?xml version='1.0' encoding='UTF-8'?>"
					+ "<entry xmlns='http://www.w3.org/2005/Atom'"
					+ " xmlns:gd='http://schemas.google.com/g/2005'"
					+ " xmlns:docs='http://schemas.google.com/docs/2007'>"
					+ "<title>Metadata</title>"
					+ "<updated>" + Instant.now() + "</updated>"
					+ "<gd:quotaBytesTotal>" + quotaBytesTotal + "</gd:quotaBytesTotal>"
					+ "<gd:quotaBytesUsed>" + (bytes(folder) - inTrash) + "</gd:quotaBytesUsed>"
					+ "<docs:quotaBytesUsedInTrash>" + inTrash + "</docs:quotaBytesUsedInTrash>"
					+ "</entry>";
			send(exchange, 200, "application/atom+xml; charset=UTF-8", entry);
		}
	}

	private static long bytes(File file) {
		File[] children = file.listFiles();
		if (children == null) {
			return file.isFile() ? file.length() : 0;
		}
		long sum = 0;
		for (File child : children) {
			sum += bytes(child);
		}
		return sum;
	}

	private static void send(HttpExchange exchange, int status, String type, String body)
			throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
