/*
 * Stand-in for the two web servers the game asks (the rules page and the
 * update check), which cannot be had. It runs on this machine and the game's
 * Java is pointed at it as HTTP proxy, so requests arrive with absolute URIs;
 * it routes on the path only, never on the host.
 *
 *   /regulamin.txt              -> 200, the text of stubs/regulamin.txt
 *   /catalogue/IsUpdate.aspx    -> 400 without id; else 200, empty body
 *                                  (latest version) or the newer-version text
 *   anything else               -> 404
 *   (and 500 if stubs/regulamin.txt cannot be read)
 *
 * Usage: java -cp <classes> standin.HttpStandIn <port> [<newer-version>]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class HttpStandIn implements HttpHandler {

    /** The rules text, relative to the working directory (the project root). */
    static final String RULES_FILE = "stubs/regulamin.txt";

    private final String newerVersion;

    HttpStandIn(String newerVersion) {
        this.newerVersion = newerVersion;
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns it. */
    public static HttpServer start(int port, String newerVersion) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpStandIn(newerVersion));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java standin.HttpStandIn <port> [<newer-version>]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null);
        System.out.println("HttpStandIn listening on " + server.getAddress().getPort());
        System.out.flush();
        // The server's own threads keep the process alive until it is killed.
    }

    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            if ("/regulamin.txt".equals(path)) {
                byte[] rules;
                try {
                    rules = readFile(RULES_FILE);
                } catch (IOException e) {
                    System.err.println("HttpStandIn: cannot read " + RULES_FILE + ": " + e);
                    send(exchange, 500, new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                send(exchange, 200, rules);
            } else if ("/catalogue/IsUpdate.aspx".equals(path)) {
                String id = queryParameter(uri.getRawQuery(), "id");
                if (id == null || id.length() == 0) {
                    send(exchange, 400, new byte[0]);
                } else if (newerVersion == null) {
                    send(exchange, 200, new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                    send(exchange, 200, newerVersion.getBytes("UTF-8"));
                }
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    /** Sends the status and body; an empty body is sent as "no body" (-1). */
    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** The decoded value of the first parameter called name, or null. */
    static String queryParameter(String rawQuery, String name) throws UnsupportedEncodingException {
        if (rawQuery == null) {
            return null;
        }
        String[] pairs = rawQuery.split("&");
        for (int i = 0; i < pairs.length; i++) {
            String pair = pairs[i];
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (URLDecoder.decode(key, "UTF-8").equals(name)) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readFile(String name) throws IOException {
        InputStream in = new FileInputStream(name);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }
}
