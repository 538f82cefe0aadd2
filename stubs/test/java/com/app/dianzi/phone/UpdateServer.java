package com.app.dianzi.phone;

import com.dalrolor.app.net.NetService;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * Stand-in for the app's update server (a server that can't be had here): an HTTP server on
 * 127.0.0.1:PORT, given the latest version number and a package file. The POST of
 * familyAppBox.php with the action smallAppVersion is answered with JSON holding success, the
 * version and the URL at which the package is served; a GET of that URL serves the file.
 * client() is the setting that sends the app's update requests here, as a proxy.
 */
public class UpdateServer {

	public static final int PORT = 18088;

	private final HttpServer server;
	private final String fileUrl;

	public UpdateServer(final int version, final File packageFile) throws IOException {
		fileUrl = "http://127.0.0.1:" + PORT + "/" + packageFile.getName();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/familyAppBox.php", exchange -> {
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			boolean isVersion = "POST".equals(exchange.getRequestMethod())
					&& URLDecoder.decode(form, "UTF-8").contains(NetService.ACTION + "=" + NetService.ACTION_VERSION);
			if (isVersion) {
				send(exchange, 200, ("{\"" + NetService.SUCCESS_STR + "\":\"true\",\"" + NetService.VERSION_STR
						+ "\":\"" + version + "\",\"" + NetService.URL_STR + "\":\"" + fileUrl + "\"}")
						.getBytes(StandardCharsets.UTF_8));
			} else {
				send(exchange, 404, new byte[0]);
			}
		});
		server.createContext("/" + packageFile.getName(),
				exchange -> send(exchange, 200, Files.readAllBytes(packageFile.toPath())));
		server.start();
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public String getFileUrl() {
		return fileUrl;
	}

	public void stop() {
		server.stop(0);
	}

	/** An HTTP client that sends every request to this machine's PORT, as to a proxy. */
	public static HttpClient client() {
		DefaultHttpClient client = new DefaultHttpClient(new PoolingClientConnectionManager());
		client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost("127.0.0.1", PORT));
		return client;
	}
}
