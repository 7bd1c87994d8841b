// STAND-IN for the licence server that gc.tanla.LicenseOptions asks over HTTP (the real one cannot
// be had). It REFUSES every request: HTTP 403 with the body "REFUSED". No purchase, options fetch
// or download is ever granted by it.
// Start: java stubs/LicenseServerStub.java [port]   (port 8765 by default, as GameSplashL.sLicenseServer)
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class LicenseServerStub {

	public static HttpServer start(int iPort) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", iPort), 0);
		server.createContext("/", exchange -> {
			System.out.println("licence server stand-in refuses " + exchange.getRequestURI());
			byte[] body = "REFUSED\n".getBytes();
			exchange.sendResponseHeaders(403, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("licence server stand-in refusing at http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
}
