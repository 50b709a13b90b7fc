// Replacement for the app's cloud server, which can't be had here: the protocol that
// CloudAPIService and the Firebase Storage replacement speak, over the JDK's HTTP server, with
// every record in memory. A user is named by the claims of the Google ID token sent as a bearer
// token; its expiry is checked, its signature is not (Google's keys can't be had).
// Run: java -cp <classes and Jackson> cloudserver.CloudServer [port]
package cloudserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class CloudServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** One user's records. Subscription and super-user state start false; nothing here sets them. */
    public static class User {
        public volatile boolean subscribed;
        public volatile boolean superUser;
        public volatile String name;
        public volatile String email;
        /** Newest first. */
        public final List<ObjectNode> clipboard = new ArrayList<>();
    }

    private final HttpServer server;
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public CloudServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The records of the user that a token's "sub" names, or null for a user never added. */
    public User user(String id) {
        return users.get(id);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            if (method.equals("GET") && path.startsWith("/files/")) {
                byte[] bytes = files.get(path);
                if (bytes == null) {
                    reply(exchange, 404, null);
                } else {
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                }
                return;
            }

            String id = userId(exchange);
            if (id != null && method.equals("POST") && path.equals("/user")) {
                JsonNode body = MAPPER.readTree(exchange.getRequestBody());
                User user = users.computeIfAbsent(id, key -> new User());
                user.name = body.path("name").asText(null);
                user.email = body.path("email").asText(null);
                reply(exchange, 200, MAPPER.createObjectNode());
                return;
            }
            User user = id == null ? null : users.get(id);
            if (user == null) {
                reply(exchange, 401, null);
                return;
            }

            switch (method + " " + (path.startsWith("/files/") ? "/files/" : path)) {
                case "POST /session":
                    reply(exchange, 200, MAPPER.createObjectNode());
                    break;
                case "POST /clipboard":
                    JsonNode item = MAPPER.readTree(exchange.getRequestBody());
                    if (item.path("data").asText("").isEmpty()) {
                        reply(exchange, 400, null);
                        break;
                    }
                    ObjectNode stored = MAPPER.createObjectNode()
                            .put("data", item.path("data").asText())
                            .put("device", item.path("device").asText())
                            .put("timeStamp", System.currentTimeMillis())
                            .put("type", item.path("type").asText())
                            .put("extra", item.path("extra").asText(null));
                    synchronized (user.clipboard) {
                        user.clipboard.add(0, stored);
                    }
                    reply(exchange, 200, stored);
                    break;
                case "GET /clipboard":
                    synchronized (user.clipboard) {
                        reply(exchange, 200, MAPPER.valueToTree(user.clipboard));
                    }
                    break;
                case "DELETE /clipboard":
                    synchronized (user.clipboard) {
                        user.clipboard.clear();
                    }
                    reply(exchange, 200, MAPPER.createObjectNode());
                    break;
                case "GET /subscription":
                    reply(exchange, 200, MAPPER.createObjectNode().put("subscribed", user.subscribed));
                    break;
                case "GET /permission":
                    reply(exchange, 200, MAPPER.createObjectNode().put("superUser", user.superUser));
                    break;
                case "PUT /files/":
                    files.put(path, exchange.getRequestBody().readAllBytes());
                    reply(exchange, 200, MAPPER.createObjectNode());
                    break;
                default:
                    reply(exchange, 404, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** The token's "sub", or null when the token is missing, unreadable or past its "exp". */
    private static String userId(HttpExchange exchange) {
        try {
            String token = exchange.getRequestHeaders().getFirst("Authorization").substring("Bearer ".length());
            JsonNode claims = MAPPER.readTree(Base64.getUrlDecoder().decode(token.split("\\.")[1]));
            boolean valid = claims.path("exp").asLong() > System.currentTimeMillis() / 1000;
            return valid ? claims.path("sub").asText(null) : null;
        } catch (RuntimeException | IOException e) {
            return null;
        }
    }

    private static void reply(HttpExchange exchange, int status, JsonNode body) throws IOException {
        byte[] bytes = body == null ? new byte[0] : MAPPER.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Cloud server listening on http://localhost:" + server.port());
    }
}
