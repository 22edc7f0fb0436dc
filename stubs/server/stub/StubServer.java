// Stand-in for the servers the app calls (tracker, messages, downloads, mirror), on 127.0.0.1:
// http on port 80, https on port 4343 with stubs/stubs.p12. stubs/hosts points their names here.
// Serves stubs/data; an uploaded T_SAVEDROUTE goes to target/stub-uploads.
// Run from the project root: java stubs/server/stub/StubServer.java
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    public static final Path DATA = Paths.get("stubs", "data");
    public static final Path UPLOADS = Paths.get("target", "stub-uploads");
    private static boolean started;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stub servers on http://127.0.0.1:80 and https://127.0.0.1:4343");
    }

    /** Starts both servers once for this JVM. */
    public static synchronized void start() throws Exception {
        if (started) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 4343), 0);
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/stubs.p12")) {
            keyStore.load(in, "stubpass".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "stubpass".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer server : new HttpServer[] {http, https}) {
            server.createContext("/", StubServer::handle);
            server.start();
        }
        started = true;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        String tab = query != null && query.startsWith("tab=") ? query.substring(4) : "";
        Path file = null;
        if (path.equals("/track.php") && tab.matches("T_[A-Z]+")) {
            if (exchange.getRequestMethod().equals("POST")) {
                Files.createDirectories(UPLOADS);
                try (InputStream body = exchange.getRequestBody()) {
                    Files.write(UPLOADS.resolve(tab + ".txt"), body.readAllBytes());
                }
                reply(exchange, 200, new byte[0]);
                return;
            }
            file = DATA.resolve(tab + ".txt");
        } else if (path.equals("/getglv.php")) {
            file = DATA.resolve("getglv.txt");
        } else if (path.equals("/mess.php")) {
            file = DATA.resolve("mess.txt");
        } else if (path.matches("/[\\w-]+\\.apk")) {
            file = DATA.resolve(path.substring(1));
        }
        if (file != null && Files.isRegularFile(file)) {
            reply(exchange, 200, Files.readAllBytes(file));
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
