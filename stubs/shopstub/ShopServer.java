// Stands in for the Houmate shop's server (not the real one), on 127.0.0.1 and a free port, for the
// tests: the app reaches it as its HTTP proxy and it answers both hosts by path.
package shopstub;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ShopServer {

	/** An order as placed by addorder.json. */
	public static final class Order {
		public final long id;
		public final long userId;
		public final String name;
		public final String phone;
		public final String address;
		public final String remark;
		public final String time;
		public final String status;
		public final double total;
		public final List<Line> lines;

		Order(long id, long userId, String name, String phone, String address, String remark, String time,
				String status, List<Line> lines) {
			this.id = id;
			this.userId = userId;
			this.name = name;
			this.phone = phone;
			this.address = address;
			this.remark = remark;
			this.time = time;
			this.status = status;
			this.lines = Collections.unmodifiableList(new ArrayList<Line>(lines));
			double sum = 0;
			for (Line line : lines) {
				sum += line.price * line.count;
			}
			total = Math.round(sum * 100) / 100.0;
		}
	}

	/** One goods of an order, priced from the catalogue. */
	public static final class Line {
		public final long goodsId;
		public final String name;
		public final double price;
		public final int count;

		Line(long goodsId, String name, double price, int count) {
			this.goodsId = goodsId;
			this.name = name;
			this.price = price;
			this.count = count;
		}
	}

	private final Shop shop;
	private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "shop-stub");
		t.setDaemon(true);
		return t;
	});
	private final HttpServer http;
	private final ServerSocket front;
	private final List<String> requests = new CopyOnWriteArrayList<String>();
	private volatile boolean chunkedImages;

	/** Starts on 127.0.0.1 and a free port with the data in stubs/shop.json. */
	public static ShopServer start() {
		String dataPath = "stubs/shop.json";
		try {
			return new ShopServer(new Shop(new JSONObject(
					new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8))));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (JSONException e) {
			throw new IllegalArgumentException(dataPath, e);
		}
	}

	private ShopServer(Shop shop) throws IOException {
		this.shop = shop;
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, 0), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		front = new ServerSocket(0, 50, local);
		pool.execute(this::accept);
	}

	public int port() {
		return front.getLocalPort();
	}

	/** Makes this server the JVM's HTTP proxy (http.proxyHost/http.proxyPort). */
	public ShopServer useAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port()));
		return this;
	}

	/** Sends images chunked, with no Content-Length, as a server may; off again with false. */
	public void chunkedImages(boolean on) {
		chunkedImages = on;
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException ignored) {
			// already closed
		}
		http.stop(0);
		pool.shutdownNow();
	}

	/** Path and query of every request received, in order, as sent (non-ASCII percent-encoded). */
	public List<String> requests() {
		return Collections.unmodifiableList(new ArrayList<String>(requests));
	}

	/** The statistic flags received on newstatis.json (all but the upgrade check, flag 0). */
	public List<String> flags() {
		return Collections.unmodifiableList(shop.flags());
	}

	/** User name to password. */
	public Map<String, String> users() {
		return Collections.unmodifiableMap(shop.users());
	}

	public List<Order> orders() {
		return Collections.unmodifiableList(shop.orders());
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String path = uri.getRawPath();
		requests.add(uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery());
		int status = HttpURLConnection.HTTP_OK;
		byte[] body;
		try {
			if (path.matches("/img/\\w+\\.png") && shop.hasImage(path.substring(5, path.length() - 4))) {
				body = png(path);
				ex.getResponseHeaders().set("Content-Type", "image/png");
			} else {
				JSONObject answer = shop.answer(path, params(uri.getRawQuery()));
				if (answer == null) {
					status = HttpURLConnection.HTTP_NOT_FOUND;
					answer = new JSONObject().put("code", "0").put("results", new JSONObject().put("message", "no such path"));
				}
				body = answer.toString().getBytes(StandardCharsets.UTF_8);
				ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
		} catch (JSONException e) {
			status = HttpURLConnection.HTTP_INTERNAL_ERROR;
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		boolean chunked = chunkedImages && "image/png".equals(ex.getResponseHeaders().getFirst("Content-Type"));
		ex.sendResponseHeaders(status, chunked ? 0 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** Parameters by name, percent-decoded as UTF-8 (a value that does not decode is kept raw). */
	private static Map<String, String> params(String query) {
		Map<String, String> q = new HashMap<String, String>();
		for (String part : query == null ? new String[0] : query.split("&")) {
			int eq = part.indexOf('=');
			String key = decode(eq < 0 ? part : part.substring(0, eq));
			if (!q.containsKey(key)) {
				q.put(key, eq < 0 ? "" : decode(part.substring(eq + 1)));
			}
		}
		return q;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}

	/** A 16×16 PNG of one colour drawn from the path, so that each image differs. */
	private static byte[] png(String path) throws IOException {
		int h = path.hashCode() * 0x9E3779B1;
		byte[] rows = new byte[16 * 49];
		for (int i = 0; i < rows.length; i++) {
			int x = i % 49;
			rows[i] = x == 0 ? 0 : (byte) (h >>> (8 * ((x - 1) % 3)));
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
			z.write(rows);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", pixels.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		DataOutputStream d = new DataOutputStream(out);
		d.writeInt(data.length);
		d.write(name);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				pool.execute(() -> relay(client));
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * Hands a client's connection to the HTTP server, with each request line's target made plain
	 * ASCII: the JDK sends the app's unencoded values (UTF-8 bytes, spaces) as they are, which
	 * com.sun.net.httpserver refuses (400) or cuts at the space.
	 */
	private void relay(Socket client) {
		try (Socket c = client; Socket server = new Socket(http.getAddress().getAddress(), http.getAddress().getPort())) {
			pool.execute(() -> pipe(server, c));
			InputStream in = new BufferedInputStream(c.getInputStream());
			OutputStream out = new BufferedOutputStream(server.getOutputStream());
			boolean first = true;
			int length = 0;
			for (String line; (line = readLine(in)) != null;) {
				if (first) {
					line = plainTarget(line);
				} else if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
					length = Integer.parseInt(line.substring(15).trim());
				}
				out.write(line.getBytes(StandardCharsets.ISO_8859_1));
				first = line.trim().isEmpty();
				for (; first && length > 0; length--) {
					out.write(in.read());
				}
				if (first) {
					out.flush();
				}
			}
		} catch (IOException | RuntimeException e) {
			// the connection ends
		}
	}

	/** Copies what one socket reads to the other until either ends, then closes both. */
	public static void pipe(Socket from, Socket to) {
		try (Socket a = from; Socket b = to) {
			InputStream in = a.getInputStream();
			OutputStream out = b.getOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			// the connection ends
		}
	}

	/** One line with its line end, a byte per char, or null at the end of the stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder b = new StringBuilder();
		for (int c; (c = in.read()) != -1;) {
			b.append((char) c);
			if (c == '\n') {
				break;
			}
		}
		return b.length() == 0 ? null : b.toString();
	}

	/** Percent-encodes what a URI may not hold raw in the target between the first and last space. */
	private static String plainTarget(String line) {
		int from = line.indexOf(' ');
		int to = line.lastIndexOf(' ');
		if (from < 0 || to <= from) {
			return line;
		}
		StringBuilder b = new StringBuilder(line.substring(0, from + 1));
		for (int i = from + 1; i < to; i++) {
			char c = line.charAt(i);
			boolean escape = c <= ' ' || c >= 0x7f || "\"<>\\^`{|}[]".indexOf(c) >= 0
					|| c == '%' && !(i + 2 < to && isHex(line.charAt(i + 1)) && isHex(line.charAt(i + 2)));
			b.append(escape ? String.format("%%%02X", (int) c) : String.valueOf(c));
		}
		return b.append(line.substring(to)).toString();
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}
}
