/*
 * Client-side message and link logic. checkForMessages polls WebClient at most once per configured
 * interval, shows only messages it has not seen before, and turns SYSTEM CONFIRM_LINK messages
 * into a pending link request. linkBridge, confirmLink and sendMessage are driven by commands,
 * call WebClient asynchronously and print results into chat. A successful linkBridge stores the
 * bridge in Config and resets the seen set so the next poll rebaselines. A polled CONFIRM_LINK
 * sets pendingLinkDiscordUser, which confirmLink requires before it sends anything.
 */
package com.example.mcdiscordbridge.client.handler;

import com.example.mcdiscordbridge.Config;
import com.example.mcdiscordbridge.MCDiscordBridge;
import com.example.mcdiscordbridge.WebClient;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

public class ClientMessageHandler {

    /**
     * Epoch milliseconds at which the last poll started; 0 lets the first eligible tick pass the
     * interval check.
     */
    private long lastMessageCheck = 0;
    /**
     * Ids built by createMessageId for messages already handled; membership alone decides whether
     * a polled message is shown.
     */
    private final Set<String> seenMessages = new HashSet<>();
    /**
     * False until one poll has recorded the current history; a successful linkBridge sets it back
     * to false so the new bridge's backlog is recorded, not shown.
     */
    private boolean isInitialized = false;
    /**
     * Discord user named by the last CONFIRM_LINK message; it is cleared only after the server
     * accepts a confirm or reject.
     */
    private String pendingLinkDiscordUser = null;

    /**
     * Called every client tick; the interval check throttles actual requests, e.g. with a 2000 ms
     * interval, a tick 1500 ms after the last poll returns early and one at 2100 ms polls.
     */
    public void checkForMessages(class_310 client) {
        if (client.field_1724 == null || client.field_1687 == null) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        if (currentTime - lastMessageCheck < Config.getInstance().messageCheckInterval) {
            return;
        }

        // The next poll is timed from this request's start, not from when its response arrives.
        lastMessageCheck = currentTime;
        String username = client.field_1724.method_5477().getString();

        // The callback may run on whichever thread completes the future, so chat output in
        // displayDiscordMessage goes through client.execute.
        WebClient.getMessages(username).thenAccept(messages -> {
            // First poll only records existing messages so old history is not replayed
            if (!isInitialized) {
                for (WebClient.DiscordMessage msg : messages) {
                    seenMessages.add(createMessageId(msg));
                }
                isInitialized = true;
                return;
            }

            // Later polls record and show only new ids, so a message returned by several polls
            // appears once.
            for (WebClient.DiscordMessage msg : messages) {
                String messageId = createMessageId(msg);
                if (!seenMessages.contains(messageId)) {
                    seenMessages.add(messageId);
                    displayDiscordMessage(client, msg);
                }
            }

            // Keep the seen set from growing without bound
            if (seenMessages.size() > 1000) {
                // Past 1000 ids the set is rebuilt from just this response, so the messages it
                // holds stay marked as seen if they are returned again.
                seenMessages.clear();
                for (WebClient.DiscordMessage msg : messages) {
                    seenMessages.add(createMessageId(msg));
                }
            }
        }).exceptionally(throwable -> {
            // Poll failures are silent unless debug logging is on; returning null completes the
            // chain normally, and lastMessageCheck was already advanced, so the retry waits a full
            // interval.
            if (Config.getInstance().enableDebugLogging) {
                MCDiscordBridge.LOGGER.error("Error checking for messages: {}", throwable.getMessage());
            }
            return null;
        });
    }

    private String createMessageId(WebClient.DiscordMessage message) {
        // Author, timestamp and content hash joined with colons, e.g. author "A", timestamp 100
        // and content "hi" give "A:100:3329"; messages equal in all three count as one.
        return message.author + ":" + message.timestamp + ":" + message.content.hashCode();
    }

    /**
     * System messages from SYSTEM act as control messages and never get the chat format,
     * minecraft-source messages by the local player are dropped, and the rest are printed with an
     * [MC] or [Discord] prefix.
     */
    private void displayDiscordMessage(class_310 client, WebClient.DiscordMessage message) {
        if (client.field_1724 == null) return;

        // Handle system messages (like link confirmations)
        if ("system".equals(message.source) && "SYSTEM".equals(message.author)) {
            // Other system messages reach the return below and are ignored.
            if (message.content.startsWith("CONFIRM_LINK:")) {
                // e.g. content "CONFIRM_LINK:user123" leaves "user123" as the user to confirm.
                String discordUser = message.content.substring("CONFIRM_LINK:".length());
                // Stored before the prompt is queued, so a /confirm typed after the prompt appears
                // already finds it.
                pendingLinkDiscordUser = discordUser;

                // field_1724 is rechecked inside the task because it may have become null before
                // the task runs.
                client.execute(() -> {
                    if (client.field_1724 != null) {
                        client.field_1724.method_7353(class_2561.method_43470("🔗 Link Confirmation Required!").method_27695(class_124.field_1065, class_124.field_1067), false);
                        client.field_1724.method_7353(class_2561.method_43470("Discord user " + discordUser + " wants to link with your account.").method_27692(class_124.field_1054), false);
                        client.field_1724.method_7353(class_2561.method_43470("Use /confirm to accept or /deny to reject this link.").method_27692(class_124.field_1075), false);
                    }
                });
            }
            return;
        }

        // Skip Minecraft messages from ourselves
        if ("minecraft".equals(message.source) && message.author.equals(client.field_1724.method_5477().getString())) {
            // sendMessage already echoes the player's own successful /dc messages locally, so
            // skipping the polled copy avoids a duplicate line.
            return;
        }

        class_2561 prefix;
        // Any other source, including a null one, is labelled Discord, since the constant is the
        // receiver of equals.
        if ("minecraft".equals(message.source)) {
            prefix = class_2561.method_43470("[MC] ").method_27695(class_124.field_1060, class_124.field_1067);
        } else {
            prefix = class_2561.method_43470("[Discord] ").method_27695(class_124.field_1078, class_124.field_1067);
        }

        class_2561 authorName = class_2561.method_43470("<" + message.author + "> ").method_27692(class_124.field_1080);
        class_2561 messageContent = class_2561.method_43470(message.content).method_27692(class_124.field_1068);

        // The parts are appended in this order, giving e.g. "[Discord] <name> hello".
        class_2561 fullMessage = class_2561.method_43473()
                .method_10852(prefix)
                .method_10852(authorName)
                .method_10852(messageContent);

        client.execute(() -> {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(fullMessage, false);
            }
        });
    }

    /**
     * Refuses when Config has no current bridge; otherwise it sends the text under the local
     * username and, on success, echoes it with the [MC] prefix, since polling skips this player's
     * own minecraft messages.
     */
    public void sendMessage(String message) {
        class_310 client = class_310.method_1551();

        if (Config.getInstance().currentBridge.isEmpty()) {
            if (client.field_1724 != null) {
                client.field_1724.method_7353(class_2561.method_43470("No Discord bridge connected! Use /link <bridgeName> first.").method_27692(class_124.field_1061), false);
            }
            return;
        }

        if (client.field_1724 == null) return;

        String username = client.field_1724.method_5477().getString();

        // A false result prints a generic failure, while an exception prints its own message.
        WebClient.sendMessage(username, message).thenAccept(success -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                if (success) {
                    class_2561 mcPrefix = class_2561.method_43470("[MC] ").method_27695(class_124.field_1060, class_124.field_1067);
                    class_2561 playerName = class_2561.method_43470("<" + username + "> ").method_27692(class_124.field_1068);
                    class_2561 messageContent = class_2561.method_43470(message).method_27692(class_124.field_1068);

                    class_2561 fullMessage = class_2561.method_43473()
                            .method_10852(mcPrefix)
                            .method_10852(playerName)
                            .method_10852(messageContent);

                    mc.field_1724.method_7353(fullMessage, false);
                } else {
                    mc.field_1724.method_7353(class_2561.method_43470("❌ Failed to send message to Discord!").method_27692(class_124.field_1061), false);
                }
            }
        }).exceptionally(throwable -> {
            class_310 mc = class_310.method_1551();
            if (mc.field_1724 != null) {
                mc.field_1724.method_7353(class_2561.method_43470("❌ Error sending message: " + throwable.getMessage()).method_27692(class_124.field_1061), false);
            }
            return null;
        });
    }

    /**
     * On success it makes the bridge current, resets polling so the next poll only records
     * existing messages, and fetches a health summary showing queue size and bot status.
     */
    public void linkBridge(String bridgeName) {
        class_310 client = class_310.method_1551();

        if (client.field_1724 == null) return;

        String username = client.field_1724.method_5477().getString();

        // Printed before the request, so the user gets feedback even while the response is
        // pending.
        client.field_1724.method_7353(class_2561.method_43470("🔗 Requesting link to Discord bridge: " + bridgeName + "...").method_27692(class_124.field_1054), false);

        WebClient.requestLink(bridgeName, username).thenAccept(response -> {
            client.execute(() -> {
                if (client.field_1724 != null) {
                    // A null response counts as failure, and its error text becomes "Unknown
                    // error".
                    if (response != null && response.success) {
                        // sendMessage and confirmLink both read this value later.
                        Config.getInstance().setCurrentBridge(bridgeName);

                        client.field_1724.method_7353(class_2561.method_43470("✅ Link request sent to Discord!").method_27692(class_124.field_1060), false);
                        client.field_1724.method_7353(class_2561.method_43470("📢 Go to Discord and use /link " + username + " to confirm the link").method_27692(class_124.field_1075), false);
                        client.field_1724.method_7353(class_2561.method_43470("⏰ Link expires in 5 minutes").method_27692(class_124.field_1080), false);

                        // Together these make the next poll a baseline poll for the newly linked
                        // bridge.
                        seenMessages.clear();
                        isInitialized = false;

                        // The health result is informational only; a null result prints nothing.
                        WebClient.testBridgeHealth(bridgeName).thenAccept(healthInfo -> {
                            client.execute(() -> {
                                if (client.field_1724 != null && healthInfo != null) {
                                    client.field_1724.method_7353(class_2561.method_43470("📊 Bridge Status - Queue: " + healthInfo.queueSize + " | Bot: " + (healthInfo.botConnected ? "✅ Online" : "❌ Offline")).method_27692(class_124.field_1080), false);
                                }
                            });
                        });
                    } else {
                        String error = response != null ? response.error : "Unknown error";
                        // Matched by substring, so any error text containing "already linked" gets
                        // the unlink hint instead of the raw error.
                        if (error.contains("already linked")) {
                            client.field_1724.method_7353(class_2561.method_43470("❌ Your account is already linked to this bridge!").method_27692(class_124.field_1061), false);
                            client.field_1724.method_7353(class_2561.method_43470("💡 Use /unlink in Discord to unlink first").method_27692(class_124.field_1054), false);
                        } else {
                            client.field_1724.method_7353(class_2561.method_43470("❌ Failed to request link: " + error).method_27692(class_124.field_1061), false);
                        }
                    }
                }
            });
        }).exceptionally(throwable -> {
            client.execute(() -> {
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("❌ Error connecting to bridge: " + throwable.getMessage()).method_27692(class_124.field_1061), false);
                }
            });
            return null;
        });
    }

    /**
     * Sends accept or reject for the pending link, using Config's current bridge and the local
     * username; failed attempts leave the pending user set, so /confirm or /deny can be retried.
     */
    public void confirmLink(boolean confirm) {
        class_310 client = class_310.method_1551();

        if (client.field_1724 == null) return;

        // Without a CONFIRM_LINK seen by polling, no request is sent.
        if (pendingLinkDiscordUser == null) {
            client.field_1724.method_7353(class_2561.method_43470("❌ No pending link confirmation found!").method_27692(class_124.field_1061), false);
            return;
        }

        String bridgeName = Config.getInstance().currentBridge;
        String username = client.field_1724.method_5477().getString();

        WebClient.confirmLink(bridgeName, username, confirm).thenAccept(response -> {
            client.execute(() -> {
                if (client.field_1724 != null) {
                    if (response != null && response.success) {
                        if (confirm) {
                            client.field_1724.method_7353(class_2561.method_43470("✅ Successfully linked with Discord user: " + pendingLinkDiscordUser).method_27692(class_124.field_1060), false);
                            client.field_1724.method_7353(class_2561.method_43470("🎮 You can now use /dc <message> to send messages to Discord!").method_27692(class_124.field_1075), false);
                        } else {
                            client.field_1724.method_7353(class_2561.method_43470("❌ Link request rejected").method_27692(class_124.field_1054), false);
                        }
                        pendingLinkDiscordUser = null;
                    } else {
                        // As in linkBridge, a null response is reported as "Unknown error".
                        String error = response != null ? response.error : "Unknown error";
                        client.field_1724.method_7353(class_2561.method_43470("❌ Failed to " + (confirm ? "confirm" : "reject") + " link: " + error).method_27692(class_124.field_1061), false);
                    }
                }
            });
        }).exceptionally(throwable -> {
            client.execute(() -> {
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470("❌ Error processing confirmation: " + throwable.getMessage()).method_27692(class_124.field_1061), false);
                }
            });
            return null;
        });
    }
}
