// Stand-in for the app's backend: a small HTTP server on a loopback port that answers the WebProvider endpoints
// from the data it keeps (Store). Each area registers its endpoints from its own file (see AREAS).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One endpoint: answers a request with a JSON object (or any object whose toString is the body), or a PNG's bytes. */
    public interface Endpoint {
        Object handle(Request request) throws Exception;
    }

    /** Area classes, each with a static register(BackendServer); a class not in the build yet is skipped. */
    private static final String[] AREAS = {
            "backend.SignInEndpoints",
            "chatservice.ChatService",
            "backend.AddonEndpoints",
            "backend.AccountEndpoints",
            "backend.ShopEndpoints",
            "backend.MainScreenEndpoints",
            "backend.PaymentEndpoints",
            "backend.PlanEndpoints",
            "backend.HelpCenterEndpoints",
            "backend.SettingsEndpoints",
            "backend.EkycEndpoints",
            "backend.BroadbandEndpoints",
    };

    private static BackendServer running;

    public final Store store = new Store();
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    private HttpServer http;

    /** Starts the stand-in once per JVM on 127.0.0.1:port and points the app at it (the viva.backend setting). */
    public static synchronized BackendServer start(int port) throws IOException {
        if (running == null) {
            BackendServer server = new BackendServer();
            server.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.http.createContext("/", server::serve);
            server.http.setExecutor(Executors.newCachedThreadPool());
            server.http.start();
            running = server;
        }
        System.setProperty("viva.backend", "http://127.0.0.1:" + port);
        return running;
    }

    public static synchronized BackendServer startFromSetting() throws IOException {
        String setting = System.getProperty("viva.backend", "http://127.0.0.1:18080");
        return start(Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1)));
    }

    private BackendServer() {
        for (String area : AREAS) {
            try {
                Class.forName(area).getMethod("register", BackendServer.class).invoke(null, this);
            } catch (ClassNotFoundException notBuiltYet) {
                // the area's file is not in the build
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(area, e);
            }
        }
    }

    /** Registers an endpoint under its path without host, e.g. "login/login" or "selfcareapi/cart"; returns the one it replaces. */
    public Endpoint on(String path, Endpoint endpoint) {
        return endpoints.put(normalise(path), endpoint);
    }

    static String normalise(String path) {
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        while (path.startsWith("/")) path = path.substring(1);
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path.replaceAll("/+", "/");
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The app's request for https://<host>/<path> arrives as /<host>/<path>.
        String raw = exchange.getRequestURI().getRawPath();
        String withoutSlash = raw.startsWith("/") ? raw.substring(1) : raw;
        int slash = withoutSlash.indexOf('/');
        String host = slash < 0 ? withoutSlash : withoutSlash.substring(0, slash);
        String path = normalise(slash < 0 ? "" : withoutSlash.substring(slash + 1));
        byte[] body = readAll(exchange.getRequestBody());
        Request request = new Request(exchange.getRequestMethod(), host, path,
                parseForm(exchange.getRequestURI().getRawQuery()), parseForm(new String(body, StandardCharsets.UTF_8)),
                exchange.getRequestHeaders(), store);
        int status = 200;
        String answer;
        byte[] image = null;
        Endpoint endpoint = endpoints.get(path);
        try {
            if (endpoint == null) {
                status = 404;
                answer = "{\"success\":0,\"errors\":{\"title\":\"Not found\",\"body\":\"" + path + "\"}}";
            } else {
                Object result = endpoint.handle(request);
                answer = String.valueOf(result);
                if (result instanceof byte[]) image = (byte[]) result;
            }
        } catch (Request.HttpStatus e) {
            status = e.status;
            answer = e.getMessage();
        } catch (Exception e) {
            status = 500;
            answer = "{\"success\":0}";
        }
        byte[] out = image != null ? image : answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", image != null ? "image/png" : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    static Map<String, String> parseForm(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) return values;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                values.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            } catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
                values.put(key, value);
            }
        }
        return values;
    }
}
