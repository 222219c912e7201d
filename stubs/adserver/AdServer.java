/*
 * Stand-in for the SDK's ad server (ApiUrls.BASE_URL), which can't be had here. It is not the real
 * server: a plain HTTP server on the JDK's com.sun.net.httpserver that answers the paths the SDK
 * calls and keeps every request it gets.
 *   GET  /api/android/v1/init    {"code":200,"msg":"ok","data":{"token":<a new random token>}}
 *   POST /api/android/v1/events  keeps the posted form fields, {"code":200,"msg":"ok","data":{}}
 *   GET  ....png                 a small solid-colour PNG (the placeholder ad creative)
 *   any other path               200, kept as a ping
 * Run on its own: java stubs/adserver/AdServer.java PORT, then point the app's JVM at it with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT. Tests start it in-process.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer implements HttpHandler {
    public static final String INIT_PATH = "/api/android/v1/init";
    public static final String EVENTS_PATH = "/api/android/v1/events";
    public static final int IMAGE_SIZE = 16;

    /** One request as received: its method, path, query fields and form fields. */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> form;

        Request(String method, String path, Map<String, String> query, Map<String, String> form) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.form = form;
        }
    }

    public final List<Request> requests = new CopyOnWriteArrayList<>();
    public final List<String> tokens = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                parse(exchange.getRequestURI().getRawQuery()),
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        requests.add(request);
        answer(exchange, request);
    }

    protected void answer(HttpExchange exchange, Request request) throws IOException {
        if (request.path.equals(INIT_PATH) && request.method.equals("GET")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":{\"token\":\"" + token + "\"}}");
        } else if (request.path.equals(EVENTS_PATH) && request.method.equals("POST")) {
            reply(exchange, 200, "{\"code\":200,\"msg\":\"ok\",\"data\":{}}");
        } else if (request.path.endsWith(".png")) {
            BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = image.getGraphics();
            graphics.setColor(Color.ORANGE);
            graphics.fillRect(0, 0, IMAGE_SIZE, IMAGE_SIZE);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(image, "png", png);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            reply(exchange, 200, png.toByteArray());
        } else {
            reply(exchange, 200, "");
        }
    }

    protected static void reply(HttpExchange exchange, int status, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Decodes k=v&k=v, as a query string or a form body. */
    static Map<String, String> parse(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return params;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]));
        System.out.println("AdServer stand-in on 127.0.0.1:" + server.port());
    }
}
