/*
 * A plain stand-in for the statistics pages of the running web server that the admin beans
 * administer; that server is not part of this project. It serves a given statistics file at
 * /stats-xml and iwsstats.dtd from the same folder at /stats-xml/iwsstats.dtd, on 127.0.0.1 only,
 * and 404 for anything else. It serves what it is given; the beans compute the rest.
 *
 * Start: java stubs/StatsServer.java PORT STATS_XML
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StatsServer {

    public static void main(String[] args) throws IOException {
        final File xml = new File(args[1]);
        final File dtd = new File(xml.getAbsoluteFile().getParentFile(), "iwsstats.dtd");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = null;
                if (path.equals("/stats-xml")) {
                    file = xml;
                } else if (path.equals("/stats-xml/iwsstats.dtd")) {
                    file = dtd;
                }
                if (file == null || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", "text/xml");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.out.println("statistics of " + xml + " at http://127.0.0.1:" + args[0] + "/stats-xml");
    }
}
