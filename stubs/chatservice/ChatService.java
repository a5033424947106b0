// Stand-in for the chat vendor's cloud service: serves deployment configurations over HTTP and a websocket session whose agent answers from what the user sent.
package chatservice;

import backend.BackendServer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat service on this machine: HTTP on the port of the {@code viva.chat} setting (deployment configurations at
 * {@code /<host>/webdeployments/v1/deployments/<id>/config.json}) and the websocket sessions on the next port.
 * A session is kept by its token, so a new connection with the same token resumes the conversation. Frames are JSON
 * objects: the client sends an "action" (configureSession, onMessage, onTyping, getHistory), the service answers with
 * a "type" (SessionResponse, Message, Typing, History, Error).
 */
public class ChatService {

    public static final String DEFAULT_SETTING = "http://127.0.0.1:18090";
    private static final Pattern CONFIG_PATH = Pattern.compile("/[^/]+/webdeployments/v1/deployments/([^/]+)/config\\.json");
    private static ChatService running;

    /** Deployments by id, as served (the configuration's JSON). */
    private final Map<String, JsonObject> deployments = new ConcurrentHashMap<>();
    /** Conversations by session token. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final ScheduledExecutorService agent = Executors.newSingleThreadScheduledExecutor();
    private HttpServer http;
    private Sockets sockets;

    static class Session {
        final String deploymentId;
        final List<JsonObject> messages = new ArrayList<>();
        Map<String, String> customAttributes = new ConcurrentHashMap<>();
        long lastTyping;

        Session(String deploymentId) {
            this.deploymentId = deploymentId;
        }
    }

    /** Started with the backend stand-in (listed in its areas). */
    public static void register(BackendServer backend) throws IOException {
        startFromSetting();
    }

    /** On the port of viva.chat; without it, 10 above the backend's port (viva.backend), else 18090. */
    public static synchronized ChatService startFromSetting() throws IOException {
        String setting = System.getProperty("viva.chat");
        if (setting == null) {
            String backend = System.getProperty("viva.backend");
            setting = backend == null ? DEFAULT_SETTING
                    : "http://127.0.0.1:" + (Integer.parseInt(backend.substring(backend.lastIndexOf(':') + 1)) + 10);
        }
        return start(Integer.parseInt(setting.substring(setting.lastIndexOf(':') + 1)));
    }

    /** Starts the service once per JVM on 127.0.0.1 (HTTP on port, websocket on port + 1) and points the app at it. */
    public static synchronized ChatService start(int port) throws IOException {
        if (running == null) {
            ChatService service = new ChatService();
            service.addDeployment("DALDARIO_DEPLOYMENT_ID", true);
            service.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            service.http.createContext("/", service::serveConfig);
            service.http.setExecutor(Executors.newCachedThreadPool());
            service.http.start();
            service.sockets = service.new Sockets(new InetSocketAddress("127.0.0.1", port + 1));
            service.sockets.setReuseAddr(true);
            service.sockets.start();
            running = service;
        }
        System.setProperty("viva.chat", "http://127.0.0.1:" + port);
        return running;
    }

    /** Adds (or replaces) a deployment: English, typing shown both ways, no attachments, no auto start. */
    public JsonObject addDeployment(String id, boolean active) {
        JsonObject conversations = new JsonObject();
        conversations.addProperty("displayName", "Support");
        conversations.addProperty("showAgentTypingIndicator", true);
        conversations.addProperty("showUserTypingIndicator", true);
        JsonObject autoStart = new JsonObject();
        autoStart.addProperty("enabled", false);
        conversations.add("autoStart", autoStart);
        JsonObject apps = new JsonObject();
        apps.add("conversations", conversations);
        JsonObject styles = new JsonObject();
        styles.addProperty("primaryColor", "#4F008C");
        JsonObject messenger = new JsonObject();
        messenger.addProperty("enabled", true);
        messenger.add("apps", apps);
        messenger.add("styles", styles);
        JsonObject config = new JsonObject();
        config.addProperty("id", id);
        config.addProperty("version", "1");
        config.addProperty("defaultLanguage", "en-us");
        JsonArray languages = new JsonArray();
        languages.add("en-us");
        config.add("languages", languages);
        config.addProperty("status", active ? "Active" : "Inactive");
        config.add("messenger", messenger);
        deployments.put(id, config);
        return config;
    }

    /** Number of websocket connections open now. */
    public int openConnections() {
        return sockets.getConnections().size();
    }

    private void serveConfig(HttpExchange exchange) throws IOException {
        Matcher matcher = CONFIG_PATH.matcher(exchange.getRequestURI().getPath());
        JsonObject config = matcher.matches() && "GET".equals(exchange.getRequestMethod()) ? deployments.get(matcher.group(1)) : null;
        byte[] body = (config != null ? config.toString() : "{\"message\":\"Deployment not found\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(config != null ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** What the agent answers to a user's text: it greets by name on the first message and answers what was sent. */
    static String agentReply(Session session, String text) {
        long userMessages = session.messages.stream().filter(m -> "Inbound".equals(m.get("direction").getAsString())).count();
        StringBuilder reply = new StringBuilder();
        if (userMessages == 1) {
            String name = session.customAttributes.get("Customer_Name");
            reply.append("Hello").append(name == null || name.isEmpty() ? "" : " " + name).append(". ");
        }
        String trimmed = text.trim();
        if (trimmed.endsWith("?")) {
            reply.append("You asked: \"").append(trimmed).append("\". Let me look into it for you.");
        } else {
            reply.append("I have noted: \"").append(trimmed).append("\".");
        }
        int words = trimmed.isEmpty() ? 0 : trimmed.split("\\s+").length;
        reply.append(" (").append(words).append(words == 1 ? " word" : " words").append(", message ").append(userMessages).append(" of this conversation)");
        return reply.toString();
    }

    private static JsonObject message(String id, String direction, String text) {
        JsonObject message = new JsonObject();
        message.addProperty("id", id);
        message.addProperty("direction", direction);
        message.addProperty("type", "Text");
        message.addProperty("text", text);
        message.addProperty("timestamp", System.currentTimeMillis());
        return message;
    }

    private static String frame(String type, String key, JsonObject value) {
        JsonObject frame = new JsonObject();
        frame.addProperty("type", type);
        if (key != null) frame.add(key, value);
        return frame.toString();
    }

    private class Sockets extends WebSocketServer {
        Sockets(InetSocketAddress address) {
            super(address);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String text) {
            JsonObject request = JsonParser.parseString(text).getAsJsonObject();
            String action = request.has("action") ? request.get("action").getAsString() : "";
            String token = request.has("token") ? request.get("token").getAsString() : null;
            if ("configureSession".equals(action)) {
                String deploymentId = request.has("deploymentId") ? request.get("deploymentId").getAsString() : "";
                JsonObject deployment = deployments.get(deploymentId);
                if (deployment == null || token == null || !"Active".equals(deployment.get("status").getAsString())) {
                    error(conn, 4000, "Deployment " + deploymentId + " is not active");
                    return;
                }
                boolean newSession = !sessions.containsKey(token) || !sessions.get(token).deploymentId.equals(deploymentId);
                if (newSession) sessions.put(token, new Session(deploymentId));
                JsonObject answer = new JsonObject();
                answer.addProperty("type", "SessionResponse");
                answer.addProperty("connected", true);
                answer.addProperty("newSession", newSession);
                conn.send(answer.toString());
                return;
            }
            Session session = token == null ? null : sessions.get(token);
            if (session == null) {
                error(conn, 4007, "No session for this token; configure the session first");
                return;
            }
            switch (action) {
                case "onMessage":
                    onUserMessage(conn, session, request.getAsJsonObject("message"));
                    break;
                case "onTyping":
                    // The user's typing only sets this timestamp here, and no typing event goes on
                    // to any agent, unlike the hosted service, which passes it to the agent
                    // handling the conversation.
                    session.lastTyping = System.currentTimeMillis();
                    break;
                case "getHistory":
                    history(conn, session, request.get("pageNumber").getAsInt(), request.get("pageSize").getAsInt());
                    break;
                default:
                    error(conn, 4001, "Unknown action " + action);
            }
        }

        private void onUserMessage(WebSocket conn, Session session, JsonObject sent) {
            String text = sent.has("text") ? sent.get("text").getAsString() : "";
            String id = sent.has("id") ? sent.get("id").getAsString() : UUID.randomUUID().toString();
            JsonObject metadata = sent.has("channel") ? sent.getAsJsonObject("channel").getAsJsonObject("metadata") : null;
            if (metadata != null && metadata.has("customAttributes")) {
                metadata.getAsJsonObject("customAttributes").entrySet()
                        .forEach(e -> session.customAttributes.put(e.getKey(), e.getValue().getAsString()));
            }
            JsonObject echo = message(id, "Inbound", text);
            String reply;
            synchronized (session) {
                session.messages.add(echo);
                reply = agentReply(session, text);
            }
            conn.send(frame("Message", "message", echo));
            JsonObject typing = new JsonObject();
            typing.addProperty("type", "Typing");
            typing.addProperty("durationMs", 3000);
            agent.schedule(() -> send(conn, typing.toString()), 100, TimeUnit.MILLISECONDS);
            // The reply comes from agentReply and is sent on a single scheduled thread a fixed 400
            // ms after the message (the Typing frame at 100 ms, with durationMs fixed at 3000),
            // rather than from a live agent as in the hosted service.
            agent.schedule(() -> {
                JsonObject answer = message(UUID.randomUUID().toString(), "Outbound", reply);
                synchronized (session) {
                    session.messages.add(answer);
                }
                send(conn, frame("Message", "message", answer));
            }, 400, TimeUnit.MILLISECONDS);
        }

        private void history(WebSocket conn, Session session, int pageNumber, int pageSize) {
            JsonArray page = new JsonArray();
            boolean hasMore;
            synchronized (session) {
                int size = session.messages.size();
                int from = Math.max(0, (pageNumber - 1) * pageSize);
                for (int i = from; i < Math.min(size, from + pageSize); i++) {
                    page.add(session.messages.get(size - 1 - i));
                }
                hasMore = from + pageSize < size;
            }
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "History");
            answer.add("messages", page);
            answer.addProperty("hasMore", hasMore);
            conn.send(answer.toString());
        }

        private void send(WebSocket conn, String text) {
            if (conn.isOpen()) conn.send(text);
        }

        private void error(WebSocket conn, int code, String message) {
            JsonObject answer = new JsonObject();
            answer.addProperty("type", "Error");
            answer.addProperty("code", code);
            answer.addProperty("message", message);
            conn.send(answer.toString());
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    }
}
