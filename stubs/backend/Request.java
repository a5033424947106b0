// Part of the backend stand-in (see BackendServer): one request as the endpoints see it.
package backend;

import com.sun.net.httpserver.Headers;

import java.util.Map;

public class Request {

    /** Thrown by an endpoint to answer with another HTTP status (the app maps 401 to an expired session). */
    public static class HttpStatus extends RuntimeException {
        final int status;

        public HttpStatus(int status, String body) {
            super(body);
            this.status = status;
        }
    }

    public final String method;
    public final String host;
    public final String path;
    public final Map<String, String> query;
    public final Map<String, String> form;
    public final Headers headers;
    public final Store store;

    Request(String method, String host, String path, Map<String, String> query, Map<String, String> form,
            Headers headers, Store store) {
        this.method = method;
        this.host = host;
        this.path = path;
        this.query = query;
        this.form = form;
        this.headers = headers;
        this.store = store;
    }

    /** A form value, else a query value, else null. */
    public String param(String name) {
        String value = form.get(name);
        return value != null ? value : query.get(name);
    }

    public String header(String name) {
        return headers.getFirst(name);
    }
}
