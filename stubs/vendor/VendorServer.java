/*
 * Stand-in for the vendor's server api.vendor.example: serves the files of one folder over HTTP,
 * laid out as the app asks for them (base/mifi.ver, base/mifi.zip, base/mifi.zip.md5,
 * lbs/rest/appVersion.json, the APK at its downloadPath). The query is ignored; a missing file
 * gets 404. Start: java stubs/vendor/VendorServer.java <folder> [port, 80 by default]
 */
package vendor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class VendorServer {

	public static HttpServer start(File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(folder, exchange.getRequestURI().getPath());
			System.out.println("vendor server: " + exchange.getRequestURI());
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				OutputStream os = exchange.getResponseBody();
				os.write(body);
				os.close();
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 80);
	}
}
