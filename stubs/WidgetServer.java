package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the widget server (https://widget-server.example/), which can't be had here: a
 * small HTTPS server on 127.0.0.1:443 that serves the files of one folder, query strings ignored,
 * 404 for what is missing. Its key is the JVM's javax.net.ssl.keyStore (target/widget-server.p12,
 * made by the build); a hosts file (stubs/hosts) points widget-server.example at this machine.
 *
 * Run: java -Djavax.net.ssl.keyStore=target/widget-server.p12 -Djavax.net.ssl.keyStorePassword=changeit stubs/WidgetServer.java [folder]
 */
public final class WidgetServer {
    private final HttpsServer server;

    public WidgetServer(Path root) throws Exception {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        // The JVM's default context, keyed by javax.net.ssl.keyStore (Conscrypt's under Robolectric).
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(root) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        new WidgetServer(Paths.get(args.length > 0 ? args[0] : "stubs/widget-server").toAbsolutePath().normalize());
    }
}
