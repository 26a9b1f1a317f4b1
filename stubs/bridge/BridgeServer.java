package bridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the bridge server and the Discord channel behind it, not the real server: a small
 * working replacement that keeps everything in memory and answers from what it was sent. Its
 * console plays the Discord users in each bridge's channel.
 * Start: --port 8080 --bridges alpha,beta
 */
public class BridgeServer {
    private static final Gson GSON = new Gson();
    private static final Duration LINK_TIMEOUT = Duration.ofMinutes(5);
    private static final String USAGE = "Commands: say BRIDGE USER TEXT... | link BRIDGE DISCORDUSER MCNAME | unlink BRIDGE MCNAME";

    /** One bridge: its channel's messages, its links and the link requests waiting on Discord. */
    public static class Bridge {
        public final List<JsonObject> messages = new CopyOnWriteArrayList<>();
        /** Minecraft name to the Discord user it is linked with. */
        public final Map<String, String> links = new ConcurrentHashMap<>();
        public final Map<String, PendingLink> pending = new ConcurrentHashMap<>();
        /** System messages by the Minecraft name they are meant for. */
        final Map<String, List<JsonObject>> systemMessages = new ConcurrentHashMap<>();
    }

    public static class PendingLink {
        final Instant expires = Instant.now().plus(LINK_TIMEOUT);
        /** The Discord user who answered the request, or null while none has. */
        public volatile String discordUser;

        boolean expired() {
            return Instant.now().isAfter(expires);
        }
    }

    private record Reply(int status, JsonElement body) {
    }

    public final Map<String, Bridge> bridges = new ConcurrentHashMap<>();
    private final HttpServer server;
    private volatile boolean consoleReading = false;

    public BridgeServer(int port, List<String> names) throws IOException {
        names.forEach(name -> bridges.put(name, new Bridge()));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        List<String> names = List.of("alpha");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--bridges")) {
                names = Arrays.asList(args[i + 1].split(","));
            }
        }
        BridgeServer bridgeServer = new BridgeServer(port, names);
        System.out.println("Bridge server on port " + port + " serving " + names + ". " + USAGE);

        // The bot is online while the console, the Discord side, reads input.
        bridgeServer.consoleReading = true;
        BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            System.out.println(bridgeServer.command(line));
        }
        bridgeServer.consoleReading = false;
        System.out.println("Console closed: the bot is offline. The server runs until stopped.");
    }

    /** Runs one console line as a Discord user in a bridge's channel and says what came of it. */
    public String command(String line) {
        String[] words = line.trim().split("\\s+", 4);
        int wanted = switch (words[0]) {
            case "say", "link" -> 4;
            case "unlink" -> 3;
            default -> 0;
        };
        if (words.length != wanted) {
            return USAGE;
        }
        Bridge bridge = bridges.get(words[1]);
        if (bridge == null) {
            return "Unknown bridge: " + words[1];
        }
        switch (words[0]) {
            case "say":
                bridge.messages.add(message(words[2], words[3], "discord"));
                return "[#" + words[1] + "] " + words[2] + ": " + words[3];
            case "link":
                PendingLink pendingLink = bridge.pending.get(words[3]);
                if (pendingLink == null || pendingLink.expired()) {
                    return "No pending link request from " + words[3] + " on " + words[1];
                }
                pendingLink.discordUser = words[2];
                bridge.systemMessages.computeIfAbsent(words[3], name -> new CopyOnWriteArrayList<>())
                        .add(message("SYSTEM", "CONFIRM_LINK:" + words[2], "system"));
                return words[2] + " answered the link request of " + words[3] + "; waiting for /confirm or /deny";
            default:
                return bridge.links.remove(words[2]) != null
                        ? words[2] + " is unlinked on " + words[1]
                        : words[2] + " is not linked on " + words[1];
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                    body.isBlank() ? new JsonObject() : GSON.fromJson(body, JsonObject.class));
        } catch (RuntimeException e) {
            reply = failure(400, "Bad request: " + e.getMessage());
        }
        byte[] bytes = GSON.toJson(reply.body()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status(), bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, String query, JsonObject request) {
        if (path.equals("/health")) {
            return new Reply(200, answer(true, "status", "ok"));
        }
        String[] parts = path.substring(1).split("/", 2);
        String name = parts[0];
        Bridge bridge = bridges.get(name);
        if (bridge == null) {
            return failure(404, "Unknown bridge: " + name);
        }
        String mcUsername = text(request, "mcUsername");
        switch (method + " " + (parts.length > 1 ? parts[1] : "")) {
            case "GET health": {
                JsonObject health = new JsonObject();
                health.addProperty("queueSize", bridge.messages.size());
                health.addProperty("botConnected", consoleReading);
                return new Reply(200, health);
            }
            case "GET messages": {
                String username = query != null && query.startsWith("username=")
                        ? URLDecoder.decode(query.substring("username=".length()), StandardCharsets.UTF_8) : "";
                JsonArray messages = new JsonArray();
                bridge.messages.forEach(messages::add);
                bridge.systemMessages.getOrDefault(username, List.of()).forEach(messages::add);
                return new Reply(200, messages);
            }
            case "POST minecraft-to-discord": {
                String username = text(request, "username");
                String message = text(request, "message");
                if (username == null || !bridge.links.containsKey(username)) {
                    return failure(403, "Minecraft account " + username + " is not linked on bridge " + name);
                }
                if (message == null) {
                    return failure(400, "message is required");
                }
                JsonObject stored = message(username, message, "minecraft");
                stored.addProperty("version", text(request, "version"));
                bridge.messages.add(stored);
                System.out.println("[#" + name + "] [MC] " + username + ": " + message);
                return new Reply(200, answer(true, "message", "Sent to Discord"));
            }
            case "POST request-link": {
                if (mcUsername == null || mcUsername.isEmpty()) {
                    return failure(400, "mcUsername is required");
                }
                if (bridge.links.containsKey(mcUsername)) {
                    return failure(409, mcUsername + " is already linked to Discord user " + bridge.links.get(mcUsername));
                }
                PendingLink pendingLink = new PendingLink();
                bridge.pending.put(mcUsername, pendingLink);
                System.out.println("[#" + name + "] " + mcUsername + " asks to link. Answer with: link " + name + " DISCORDUSER " + mcUsername);
                JsonObject answer = answer(true, "message", "Link request for " + mcUsername + " sent to Discord");
                answer.addProperty("expires", pendingLink.expires.toString());
                return new Reply(200, answer);
            }
            case "POST confirm-link": {
                PendingLink pendingLink = mcUsername == null ? null : bridge.pending.get(mcUsername);
                if (pendingLink == null || pendingLink.discordUser == null || pendingLink.expired()) {
                    return failure(404, "No answered link request for " + mcUsername + " on bridge " + name);
                }
                bridge.pending.remove(mcUsername);
                bridge.systemMessages.remove(mcUsername);
                boolean confirm = request.has("confirm") && request.get("confirm").getAsBoolean();
                if (confirm) {
                    bridge.links.put(mcUsername, pendingLink.discordUser);
                }
                String outcome = mcUsername + (confirm ? " is linked with " : " rejected the link with ") + pendingLink.discordUser;
                System.out.println("[#" + name + "] " + outcome);
                return new Reply(200, answer(true, "message", outcome));
            }
            default:
                return failure(404, "No such endpoint: " + method + " " + path);
        }
    }

    private static JsonObject message(String username, String content, String source) {
        JsonObject message = new JsonObject();
        message.addProperty("username", username);
        message.addProperty("content", content);
        message.addProperty("timestamp", Instant.now().toString());
        message.addProperty("source", source);
        return message;
    }

    private static JsonObject answer(boolean success, String key, String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", success);
        answer.addProperty(key, value);
        return answer;
    }

    private static Reply failure(int status, String error) {
        return new Reply(status, answer(false, "error", error));
    }

    private static String text(JsonObject request, String key) {
        return request.has(key) && !request.get(key).isJsonNull() ? request.get(key).getAsString() : null;
    }
}
