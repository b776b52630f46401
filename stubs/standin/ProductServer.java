// Stand-in for the vendor's premium-product endpoint (".../get-premium-product-details/v1"), which
// can't be had here. A small HTTP server on 127.0.0.1 that answers every GET of that path with the
// product JSON held in a data file (productId, sale_id, sale_name, status, discount_value, ...),
// read anew on each request; with no data file it answers 404. The app reaches it through
// ApplicationSettings.PREMIUM_PRODUCT_HOST.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ProductServer {

    public static final String PATH = "/totp-authenticator/android/get-premium-product-details/v1";

    private final File dataFile;
    private HttpServer server;

    public ProductServer(File dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Serves on a free loopback port and returns the root URL, "http://127.0.0.1:PORT".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        int status;
        if (!"GET".equals(exchange.getRequestMethod())) {
            status = 405;
            body = new byte[0];
        } else if (dataFile.isFile()) {
            status = 200;
            body = Files.readAllBytes(dataFile.toPath());
        } else {
            status = 404;
            body = "{\"error\":\"no product\"}".getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
