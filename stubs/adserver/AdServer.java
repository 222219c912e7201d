/*
 * Stand-in for the SDK's ad server (ApiUrls.BASE_URL), which can't be had here. It is not the real
 * server: an HTTP server on the JDK's com.sun.net.httpserver that answers the paths the SDK calls
 * and keeps every request it gets. HTTPS reaches it through a proxy port that answers CONNECT and
 * speaks TLS for the service's hosts with a self-signed certificate that keytool makes.
 *   GET  /api/android/v1/init    {"code":200,"msg":"ok","data":{"token":<a new random token>}}
 *   POST /api/android/v1/events  keeps the posted form fields, {"code":200,"msg":"ok","data":{}}
 *   GET  ....png                 a small solid-colour PNG (the placeholder ad creative)
 *   any other path               200, kept as a ping
 * Run on its own: java stubs/adserver/AdServer.java PORT, then point the app's JVM at it with
 * -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=<the proxy port it prints> and its printed trust
 * store. Tests start it in-process.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

public class AdServer implements HttpHandler {
    public static final String INIT_PATH = "/api/android/v1/init";
    public static final String EVENTS_PATH = "/api/android/v1/events";
    public static final int IMAGE_SIZE = 16;
    public static final String STORE_PASSWORD = "adserver";
    private static File store;
    private static SSLContext tls;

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
    private final ServerSocket proxy;

    public AdServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
        proxy = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                }
            } catch (IOException closed) {
            }
        });
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The HTTPS proxy port. */
    public int proxyPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        server.stop(0);
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
    }

    /** The TLS context of the service's hosts; a client that uses it trusts the stand-in. */
    public static synchronized SSLContext tls() throws IOException {
        if (tls == null) {
            try {
                store = File.createTempFile("adserver", ".p12");
                store.delete();
                store.deleteOnExit();
                int exit = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-keystore", store.getPath(), "-storepass", STORE_PASSWORD, "-keyalg", "EC",
                        "-dname", "CN=api.service.example",
                        "-ext", "san=dns:api.service.example,dns:static.service.example")
                        .redirectErrorStream(true).start().waitFor();
                if (exit != 0) {
                    throw new IOException("keytool exited with " + exit);
                }
                KeyStore keys = KeyStore.getInstance(store, STORE_PASSWORD.toCharArray());
                KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                keyManagers.init(keys, STORE_PASSWORD.toCharArray());
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagers.init(keys);
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
                tls = context;
            } catch (InterruptedException | GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return tls;
    }

    /** Answers one CONNECT, then speaks TLS on it and hands the requests inside to the HTTP server. */
    private void tunnel(Socket client) {
        try (Socket http = new Socket(InetAddress.getLoopbackAddress(), port())) {
            InputStream in = client.getInputStream();
            int matched = 0;
            while (matched < 4) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(client, "127.0.0.1", client.getPort(), true);
            secure.setUseClientMode(false);
            daemon(() -> pipe(secure, http));
            pipe(http, secure);
        } catch (IOException e) {
        } finally {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException closed) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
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
        tls();
        System.out.println("AdServer stand-in on 127.0.0.1:" + server.port() + ", HTTPS proxy port "
                + server.proxyPort() + ", trust store " + store + " (PKCS12, password " + STORE_PASSWORD + ")");
    }
}
