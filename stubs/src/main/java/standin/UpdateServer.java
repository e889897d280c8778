// Stand-in for the agent's update server (an outside program): serves one agent jar over HTTP on
// the loopback address, with its Last-Modified time.
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class UpdateServer implements AutoCloseable {
    private final HttpServer server;
    private final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Serves the jar at /downloads/hotcode2.jar on the loopback port given, or a free one for 0.
     */
    public UpdateServer(final File jar, int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/downloads/hotcode2.jar", exchange -> {
            requests.incrementAndGet();
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().add("Last-Modified", http.format(new Date(jar.lastModified())));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : jar.length());
            if (!head) {
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(jar.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * How many requests were answered so far.
     */
    public int requests() {
        return requests.get();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port() + "/downloads/hotcode2.jar";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
