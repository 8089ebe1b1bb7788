package com.zenrilin.recorder.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the vendor's version server and licence server (the .example addresses in
 * VersionCheck and RestoreLicenseActivity), which cannot be reached. A loopback HTTP server:
 * start() it and set the system property AboutActivity.SERVER_PROPERTY (zenrilin.server) to
 * url(). Standalone: java com.zenrilin.recorder.stub.VendorServerStandIn [port]
 * <ul>
 * <li>ver.php / pver.php (version check): answers "latest_version=N&amp;registered=0", N being the
 * app_vercode the request sent: no newer version and no registration.</li>
 * <li>restore2.php (licence restore, also with a device to deactivate): always refuses with result
 * 23, a restore error.</li>
 * <li>sc_send.php / sc_change.php (security code): always refuse, with 32 and 42.</li>
 * </ul>
 * Replies use the ";;" fields that RestoreLicenseActivity parses. Every request is kept in
 * requests() as its path and decoded form fields.
 */
public class VendorServerStandIn {

	public static class Request {
		public final String path;
		public final Map<String, String> params;

		Request(String path, Map<String, String> params) {
			this.path = path;
			this.params = params;
		}
	}

	private final List<Request> requests = new ArrayList<Request>();
	private HttpServer server;

	public static void main(String[] args) throws IOException {
		VendorServerStandIn stub = new VendorServerStandIn();
		stub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("-D" + com.zenrilin.recorder.AboutActivity.SERVER_PROPERTY + "=" + stub.url());
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort();
	}

	public synchronized List<Request> requests() {
		return new ArrayList<Request>(requests);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> params = parseForm(readAll(exchange.getRequestBody()));
		synchronized (this) {
			requests.add(new Request(path, params));
		}

		String name = path.substring(path.lastIndexOf('/') + 1);
		String reply;
		int status = 200;
		if (!"POST".equals(exchange.getRequestMethod())) {
			reply = "";
			status = 405;
		} else if (name.equals("ver.php") || name.equals("pver.php")) {
			String version = params.get("app_vercode");
			reply = "latest_version=" + (version == null ? "0" : version) + "&registered=0";
		} else if (name.equals("restore2.php")) {
			reply = "23;;No licence can be restored for this purchase";
		} else if (name.equals("sc_send.php")) {
			reply = "32;;The security code was not sent";
		} else if (name.equals("sc_change.php")) {
			reply = "42;;The security code was not changed";
		} else {
			reply = "";
			status = 404;
		}

		System.out.println(path + " " + params + " -> " + status + " " + reply);
		byte[] body = reply.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static String readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toString("UTF-8");
	}

	private static Map<String, String> parseForm(String body) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}
}
