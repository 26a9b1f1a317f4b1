/*
 * Asynchronous HTTP client for the bridge server, built on one shared OkHttpClient and Gson. Each
 * public method reads its URL from Config.getInstance(), enqueues a single request and returns a
 * CompletableFuture that the OkHttp callback completes on its own thread. Network, status and JSON
 * failures are not thrown to callers but turned into fallback values: false, an empty list, a
 * LinkResponse with success false, or null. Sending and fetching messages need a selected bridge,
 * while the linking and health calls take the bridge name as an argument.
 */
package com.example.mcdiscordbridge;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebClient {
    /**
     * One client for all calls lets OkHttp reuse pooled connections and its dispatcher threads
     * across requests.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final Gson gson = new Gson();
    /**
     * Content type for every POST body built below.
     */
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    
    /**
     * One chat message as returned by getMessages; the fields hold whatever strings the server
     * sent, with empty strings where a key was absent.
     */
    public static class DiscordMessage {
        public String author;
        public String content;
        public String timestamp;
        public String avatar;
        public String source;
        
        public DiscordMessage(String author, String content, String timestamp, String avatar, String source) {
            this.author = author;
            this.content = content;
            this.timestamp = timestamp;
            this.avatar = avatar;
            // A null source falls back to "discord", so source is never null after construction.
            this.source = source != null ? source : "discord";
        }
        
        public DiscordMessage(String author, String content, String timestamp, String avatar) {
            this(author, content, timestamp, avatar, "discord"); // Default to discord
        }
    }
    
    /**
     * Posts one chat line to the active bridge's send endpoint and resolves true only for a 2xx
     * reply; it resolves false when no bridge is set, the request fails, or the status is an
     * error.
     */
    public static CompletableFuture<Boolean> sendMessage(String username, String message) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        String sendUrl = Config.getInstance().getSendUrl();
        // Without a selected bridge no request is made and the caller gets false at once.
        if (sendUrl == null) {
            future.complete(false);
            return future;
        }
        
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("message", message);
        jsonBody.addProperty("username", username);
        // The body sent is {"message":…,"username":…,"version":…}, with a fixed version string.
        jsonBody.addProperty("version", "1.0.3");
        
        RequestBody body = RequestBody.create(gson.toJson(jsonBody), JSON);
        // Request.Builder.url throws IllegalArgumentException for a malformed URL, and that
        // exception leaves this method instead of completing the future.
        Request request = new Request.Builder()
                .url(sendUrl)
                .post(body)
                .build();
        
        // enqueue returns immediately; the callback below runs later on an OkHttp thread and is
        // the only place the future is completed.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MCDiscordBridge.LOGGER.error("Failed to send message to {}: {}", request.url(), e.getMessage());
                // The stack trace is logged only when debug logging is on; the one-line error is
                // always logged.
                if (Config.getInstance().enableDebugLogging) {
                    MCDiscordBridge.LOGGER.error("Full stack trace:", e);
                }
                future.complete(false);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                boolean success = response.isSuccessful();
                try {
                    if (!success) {
                        // The error body is read only for logging; on success it is left unread
                        // and discarded by close().
                        String responseBody = response.body() != null ? response.body().string() : "No response body";
                        MCDiscordBridge.LOGGER.error("HTTP error sending message to {}: {} - {}", request.url(), response.code(), responseBody);
                    }
                } finally {
                    // Runs even if reading the error body fails, so the caller still gets false.
                    future.complete(success);
                    response.close();
                }
            }
        });
        
        return future;
    }
    
    /**
     * Fetches pending messages for username from the active bridge and resolves with the parsed
     * list; every failure path resolves with an empty or partial list rather than null.
     */
    public static CompletableFuture<List<DiscordMessage>> getMessages(String username) {
        CompletableFuture<List<DiscordMessage>> future = new CompletableFuture<>();
        String receiveUrl = Config.getInstance().getReceiveUrl();
        if (receiveUrl == null) {
            future.complete(new ArrayList<>());
            return future;
        }
        
        // The username is appended as given, e.g. receive URL ".../alpha/messages" and "Steve"
        // give ".../alpha/messages?username=Steve".
        String urlWithUsername = receiveUrl + "?username=" + username;
        Request request = new Request.Builder()
                .url(urlWithUsername)
                .get()
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MCDiscordBridge.LOGGER.error("Failed to fetch messages from {}: {}", request.url(), e.getMessage());
                if (Config.getInstance().enableDebugLogging) {
                    MCDiscordBridge.LOGGER.error("Full stack trace:", e);
                }
                future.complete(new ArrayList<>());
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Created before parsing, so messages added before a parse error are still
                // returned.
                List<DiscordMessage> messages = new ArrayList<>();
                
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JsonElement element = gson.fromJson(responseBody, JsonElement.class);
                        
                        // A top-level value that is not an array yields an empty list; non-object
                        // elements inside the array are skipped.
                        if (element.isJsonArray()) {
                            JsonArray array = element.getAsJsonArray();
                            for (JsonElement msgElement : array) {
                                if (msgElement.isJsonObject()) {
                                    JsonObject msgObj = msgElement.getAsJsonObject();
                                    // "username" wins over "author"; e.g.
                                    // {"author":"Bob","content":"hi"} gives author Bob, content
                                    // hi, empty timestamp and avatar, and source discord.
                                    String author = msgObj.has("username") ? msgObj.get("username").getAsString() : 
                                                   msgObj.has("author") ? msgObj.get("author").getAsString() : "Unknown";
                                    String content = msgObj.has("content") ? msgObj.get("content").getAsString() : "";
                                    String timestamp = msgObj.has("timestamp") ? msgObj.get("timestamp").getAsString() : "";
                                    String avatar = msgObj.has("avatar") ? msgObj.get("avatar").getAsString() : "";
                                    String source = msgObj.has("source") ? msgObj.get("source").getAsString() : "discord";
                                    
                                    messages.add(new DiscordMessage(author, content, timestamp, avatar, source));
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception while reading the body or fields stops the loop; it is
                        // logged only with debug logging on.
                        if (Config.getInstance().enableDebugLogging) {
                            MCDiscordBridge.LOGGER.error("Failed to parse messages: {}", e.getMessage());
                        }
                    }
                } else {
                    if (Config.getInstance().enableDebugLogging) {
                        MCDiscordBridge.LOGGER.error("HTTP error fetching messages: {}", response.code());
                    }
                }
                
                // Completes on every response, whatever the status, so callers are never left
                // waiting once OkHttp replies.
                future.complete(messages);
                response.close();
            }
        });
        
        return future;
    }
    
    // Health check and link response classes
    public static class HealthInfo {
        public int queueSize;
        public boolean botConnected;
        
        public HealthInfo(int queueSize, boolean botConnected) {
            this.queueSize = queueSize;
            this.botConnected = botConnected;
        }
    }
    
    /**
     * Outcome of a link request or confirmation; error holds server text, a network message, or a
     * fixed parse-failure text, and expires is kept as the server's string.
     */
    public static class LinkResponse {
        public boolean success;
        public String message;
        public String error;
        public String expires;
        
        public LinkResponse(boolean success, String message, String error, String expires) {
            this.success = success;
            this.message = message;
            this.error = error;
            this.expires = expires;
        }
    }
    
    // Account linking methods
    public static CompletableFuture<LinkResponse> requestLink(String bridgeName, String mcUsername) {
        // Asks the bridge named bridgeName, not necessarily currentBridge, to start linking
        // mcUsername; the URL is serverUrl/bridgeName/request-link and the body is
        // {"mcUsername":…}.
        CompletableFuture<LinkResponse> future = new CompletableFuture<>();
        String linkUrl = Config.getInstance().serverUrl + "/" + bridgeName + "/request-link";
        
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("mcUsername", mcUsername);
        
        RequestBody body = RequestBody.create(gson.toJson(jsonBody), JSON);
        Request request = new Request.Builder()
                .url(linkUrl)
                .post(body)
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MCDiscordBridge.LOGGER.error("Failed to request link: {}", e.getMessage());
                future.complete(new LinkResponse(false, null, e.getMessage(), null));
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body is parsed whatever the status, so a non-2xx reply can still supply
                    // message and error text.
                    String responseBody = response.body().string();
                    JsonElement element = gson.fromJson(responseBody, JsonElement.class);
                    if (element.isJsonObject()) {
                        JsonObject obj = element.getAsJsonObject();
                        // success needs a 2xx status and a missing or true "success" key; e.g. 200
                        // with {"success":false,"error":"x"} gives false with error x, and 400
                        // with {"message":"m"} gives false with message m.
                        boolean success = response.isSuccessful() && (!obj.has("success") || obj.get("success").getAsBoolean());
                        String message = obj.has("message") ? obj.get("message").getAsString() : null;
                        String error = obj.has("error") ? obj.get("error").getAsString() : null;
                        String expires = obj.has("expires") ? obj.get("expires").getAsString() : null;
                        future.complete(new LinkResponse(success, message, error, expires));
                    } else {
                        future.complete(new LinkResponse(false, null, "Invalid response format", null));
                    }
                } catch (Exception e) {
                    // Empty or non-JSON bodies and non-string fields end up here, so the caller
                    // still gets a LinkResponse.
                    future.complete(new LinkResponse(false, null, "Failed to parse response", null));
                }
                response.close();
            }
        });
        
        return future;
    }
    
    /**
     * Sends the player's accept or decline, as the confirm flag, to
     * serverUrl/bridgeName/confirm-link and applies the same success rule as requestLink.
     */
    public static CompletableFuture<LinkResponse> confirmLink(String bridgeName, String mcUsername, boolean confirm) {
        CompletableFuture<LinkResponse> future = new CompletableFuture<>();
        String confirmUrl = Config.getInstance().serverUrl + "/" + bridgeName + "/confirm-link";
        
        JsonObject jsonBody = new JsonObject();
        jsonBody.addProperty("mcUsername", mcUsername);
        jsonBody.addProperty("confirm", confirm);
        
        RequestBody body = RequestBody.create(gson.toJson(jsonBody), JSON);
        Request request = new Request.Builder()
                .url(confirmUrl)
                .post(body)
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                MCDiscordBridge.LOGGER.error("Failed to confirm link: {}", e.getMessage());
                future.complete(new LinkResponse(false, null, e.getMessage(), null));
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String responseBody = response.body().string();
                    JsonElement element = gson.fromJson(responseBody, JsonElement.class);
                    if (element.isJsonObject()) {
                        JsonObject obj = element.getAsJsonObject();
                        boolean success = response.isSuccessful() && (!obj.has("success") || obj.get("success").getAsBoolean());
                        String message = obj.has("message") ? obj.get("message").getAsString() : null;
                        String error = obj.has("error") ? obj.get("error").getAsString() : null;
                        // No expiry is read here, so expires is always null in the result.
                        future.complete(new LinkResponse(success, message, error, null));
                    } else {
                        future.complete(new LinkResponse(false, null, "Invalid response format", null));
                    }
                } catch (Exception e) {
                    future.complete(new LinkResponse(false, null, "Failed to parse response", null));
                }
                response.close();
            }
        });
        
        return future;
    }
    
    /**
     * Queries serverUrl/bridgeName/health; null means the call failed, the status was not 2xx, or
     * the body was not a readable JSON object, so callers must check for null before using the
     * result.
     */
    public static CompletableFuture<HealthInfo> testBridgeHealth(String bridgeName) {
        CompletableFuture<HealthInfo> future = new CompletableFuture<>();
        String healthUrl = Config.getInstance().serverUrl + "/" + bridgeName + "/health";
        
        Request request = new Request.Builder()
                .url(healthUrl)
                .get()
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.complete(null);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JsonElement element = gson.fromJson(responseBody, JsonElement.class);
                        if (element.isJsonObject()) {
                            JsonObject obj = element.getAsJsonObject();
                            // Missing keys default to 0 and false, so {} yields HealthInfo(0,
                            // false), the same as a disconnected bot with an empty queue.
                            int queueSize = obj.has("queueSize") ? obj.get("queueSize").getAsInt() : 0;
                            boolean botConnected = obj.has("botConnected") ? obj.get("botConnected").getAsBoolean() : false;
                            future.complete(new HealthInfo(queueSize, botConnected));
                        } else {
                            future.complete(null);
                        }
                    } catch (Exception e) {
                        future.complete(null);
                    }
                } else {
                    future.complete(null);
                }
                response.close();
            }
        });
        
        return future;
    }
    
    /**
     * Checks only that serverUrl/health answers with a 2xx status; no bridge is involved and the
     * body is never read.
     */
    public static CompletableFuture<Boolean> testConnection() {
        CompletableFuture<Boolean> future = new CompletableFuture<>();
        String baseUrl = Config.getInstance().serverUrl;
        Request request = new Request.Builder()
                .url(baseUrl + "/health")
                .get()
                .build();
        
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                future.complete(false);
            }
            
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // close() releases the unread body so the connection can return to the pool.
                future.complete(response.isSuccessful());
                response.close();
            }
        });
        
        return future;
    }
}
