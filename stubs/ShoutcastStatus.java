// Stand-in for a stream server's status page: serves /7.html in the SHOUTcast v1 form with the song it is given.
// Run: java stubs/ShoutcastStatus.java PORT "Artist - Song"
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ShoutcastStatus {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        byte[] page = ("<html><body>1,1,1,100,1,128," + args[1] + "</body></html>").getBytes(StandardCharsets.UTF_8);
        server.createContext("/7.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
    }
}
