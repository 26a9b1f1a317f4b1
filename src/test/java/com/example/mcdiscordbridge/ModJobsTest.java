/*
 * Integration tests that start the game with Main.start in a fresh temporary game directory, type
 * commands with Main.runCommand and run client ticks with Main.tick until expected chat lines
 * appear. A BridgeServer with the one bridge "alpha" answers the game's requests over loopback. It
 * is built before each test and stopped after it. Each test then checks three things: the chat
 * lines the client shows, the bridge's in-memory state (links, pending, messages) and the config
 * file as the game left it. The helpers build on one another: requestAnsweredLink runs linkAlpha
 * and then answers the request from the bridge's console side.
 */
package com.example.mcdiscordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bridge.BridgeServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each job of the mod, started as the launcher starts it and run against the stand-in bridge on a
 * free loopback port.
 */
class ModJobsTest {
    /**
     * JUnit gives every test its own directory, so a config file written by one test never reaches
     * the next.
     */
    @TempDir
    Path gameDir;

    private BridgeServer bridgeServer;
    private BridgeServer.Bridge alpha;
    private class_310 client;

    @BeforeEach
    void startBridge() throws Exception {
        // Port 0 lets the system choose a free port, and port() reads it back for the serverUrl
        // that startGame() writes.
        bridgeServer = new BridgeServer(0, List.of("alpha"));
        alpha = bridgeServer.bridges.get("alpha");
    }

    @AfterEach
    void stopBridge() {
        bridgeServer.stop();
    }

    /**
     * A null config writes no file, so the game starts from whatever it does with no config. The
     * file is written before Main.start, and the tests expect start to read it.
     */
    private void startGame(String config) throws Exception {
        if (config != null) {
            Files.createDirectories(gameDir.resolve("config"));
            Files.writeString(gameDir.resolve("config/mcdiscordbridge.json"), config);
        }
        // Each call replaces the client, since one test may start the game several times in the
        // same JVM.
        client = Main.start("Steve", gameDir);
    }

    /** Starts the game with serverUrl pointed at the test's bridge and a short poll interval. */
    private void startGame() throws Exception {
        // With a 50 ms interval, a 300 ms tickFor spans about six polls.
        startGame("{\"serverUrl\": \"http://127.0.0.1:" + bridgeServer.port() + "\", \"messageCheckInterval\": 50}");
    }

    private JsonObject configFile() throws Exception {
        return JsonParser.parseString(Files.readString(gameDir.resolve("config/mcdiscordbridge.json"))).getAsJsonObject();
    }

    private List<String> chat() {
        return client.field_1724.chat;
    }

    private long count(String text) {
        // This matches substrings, so a line such as "hold" would also count toward count("old").
        return chat().stream().filter(line -> line.contains(text)).count();
    }

    /** Runs client ticks until a chat line holds the text. */
    private void tickUntil(String text) throws InterruptedException {
        // The 5 second limit turns a missing line into a failure that prints the whole chat,
        // rather than a hang.
        long deadline = System.currentTimeMillis() + 5000;
        while (count(text) == 0) {
            assertTrue(System.currentTimeMillis() < deadline, "no \"" + text + "\" in " + chat());
            Main.tick(client);
            // The sleep between ticks leaves time for replies that complete on other threads to
            // arrive before the next tick looks at them.
            Thread.sleep(10);
        }
    }

    /** Runs client ticks for a while, long enough for several polls. */
    private void tickFor(long millis) throws InterruptedException {
        // Thread.sleep is the loop's update step, so 200 ms gives roughly twenty ticks.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(10)) {
            Main.tick(client);
        }
    }

    /** Runs a command that must answer with this one line and send nothing. */
    private void assertOnlyAnswer(String command, String line) throws InterruptedException {
        Main.runCommand(client, command);
        tickFor(200);
        // Comparing the whole chat list only holds while the chat is otherwise empty, as it is
        // right after startGame.
        assertEquals(List.of(line), chat());
    }

    /** /link alpha, then the first poll, which takes in the bridge's history. */
    private void linkAlpha() throws InterruptedException {
        Main.runCommand(client, "/link alpha");
        tickUntil("⏰ Link expires in 5 minutes");
        // The extra 300 ms lets the first polls finish, so later assertions see only messages
        // added after them.
        tickFor(300);
    }

    /** After /link alpha, Discord user alice answers and the game asks to confirm. */
    private void requestAnsweredLink() throws InterruptedException {
        linkAlpha();
        // The console command answers Steve's pending request as alice and queues a CONFIRM_LINK
        // system message that the next poll delivers.
        bridgeServer.command("link alpha alice Steve");
        tickUntil("🔗 Link Confirmation Required!");
    }

    @Test
    void startWritesDefaultsKeepsThemAndRepairsTheUrl() throws Exception {
        startGame(null);
        JsonObject defaults = configFile();
        assertEquals("https://bridge.example", defaults.get("serverUrl").getAsString());
        assertEquals("", defaults.get("currentBridge").getAsString());
        assertEquals(2000, defaults.get("messageCheckInterval").getAsInt());
        assertFalse(defaults.get("enableDebugLogging").getAsBoolean());

        // Only serverUrl is given, so the checks below expect the other fields to come from the
        // defaults.
        startGame("{\"serverUrl\": \"http://bridge.test\"}");
        assertEquals("http://bridge.test", Config.getInstance().serverUrl);
        assertEquals(2000, Config.getInstance().messageCheckInterval);
        assertEquals("", Config.getInstance().currentBridge);

        startGame("{\"serverUrl\": \"http://bridge.test/volcanism\"}");
        assertEquals("https://bridge.example", configFile().get("serverUrl").getAsString());

        // An empty file and broken JSON both start with the defaults, written over the file.
        for (String broken : List.of("", "{\"serverUrl\": ")) {
            startGame(broken);
            assertEquals("https://bridge.example", configFile().get("serverUrl").getAsString());
        }
    }

    @Test
    void linkStoresTheBridgeOrSaysWhyNot() throws Exception {
        startGame();
        Main.runCommand(client, "/link alpha");
        // The bot shows offline because the console loop in BridgeServer.main never runs in tests,
        // so consoleReading stays false.
        tickUntil("📊 Bridge Status - Queue: 0 | Bot: ❌ Offline");
        assertEquals(1, count("✅ Link request sent to Discord!"));
        assertEquals("alpha", configFile().get("currentBridge").getAsString());

        Main.runCommand(client, "/link nosuch");
        // The bridge answers 404 with this error text. The stored currentBridge must not change to
        // the failed name.
        tickUntil("❌ Failed to request link: Unknown bridge: nosuch");
        assertEquals("alpha", configFile().get("currentBridge").getAsString());

        // A link set directly makes request-link answer 409, and the game shows its own message
        // for that case.
        alpha.links.put("Steve", "alice");
        Main.runCommand(client, "/link alpha");
        tickUntil("❌ Your account is already linked to this bridge!");
    }

    @Test
    void pollShowsEachNewMessageOnceAndNoHistory() throws Exception {
        // This is said before the game starts. The final count of 0 proves that history taken in
        // by the first poll is never shown.
        bridgeServer.command("say alpha alice old");
        startGame();
        linkAlpha();

        alpha.links.put("Steve", "alice");
        // POST minecraft-to-discord answers 403 for any name without a link, so both senders need
        // one.
        alpha.links.put("Alex", "bob");
        bridgeServer.command("say alpha alice hi");
        assertTrue(WebClient.sendMessage("Alex", "yo").get());
        Main.runCommand(client, "/dc mine");
        tickUntil("[Discord] <alice> hi");
        tickUntil("[MC] <Alex> yo");
        // Every poll gets the full message list again, so counts of exactly 1 after more polls
        // show that the game shows each message only once.
        tickFor(300);
        assertEquals(1, count("<alice> hi"));
        assertEquals(1, count("<Alex> yo"));
        assertEquals(1, count("<Steve> mine"));
        assertEquals(0, count("old"));
    }

    @Test
    void confirmLinksOnlyWhatDiscordAnswered() throws Exception {
        startGame();
        // Nothing has been requested yet, so only the error line may appear.
        assertOnlyAnswer("/confirm", "❌ No pending link confirmation found!");

        requestAnsweredLink();
        assertEquals(1, count("Discord user alice wants to link with your account."));
        Main.runCommand(client, "/confirm");
        tickUntil("✅ Successfully linked with Discord user: alice");
        assertEquals("alice", alpha.links.get("Steve"));
    }

    @Test
    void denyDropsTheRequest() throws Exception {
        startGame();
        requestAnsweredLink();
        Main.runCommand(client, "/deny");
        tickUntil("❌ Link request rejected");
        // Deny sends confirm false: the bridge drops the pending request and stores no link.
        assertTrue(alpha.links.isEmpty());
        assertTrue(alpha.pending.isEmpty());
    }

    @Test
    void dcSendsToTheLinkedBridge() throws Exception {
        startGame();
        assertOnlyAnswer("/dc early", "No Discord bridge connected! Use /link <bridgeName> first.");

        linkAlpha();
        // Steve has no link entry yet, so the bridge refuses with 403 and the game reports the
        // failure.
        Main.runCommand(client, "/dc refused");
        tickUntil("❌ Failed to send message to Discord!");

        alpha.links.put("Steve", "alice");
        Main.runCommand(client, "/dc hello there");
        tickUntil("[MC] <Steve> hello there");
        // Only the accepted message is stored; the refused one left nothing.
        assertEquals(1, alpha.messages.size());
        JsonObject received = alpha.messages.get(0);
        assertEquals("Steve", received.get("username").getAsString());
        assertEquals("hello there", received.get("content").getAsString());
        assertEquals("1.0.3", received.get("version").getAsString());
    }

    @Test
    void testConnectionFollowsTheServer() throws Exception {
        startGame();
        assertTrue(WebClient.testConnection().get());
        // With the server stopped, the same check must report false rather than fail or hang.
        bridgeServer.stop();
        assertFalse(WebClient.testConnection().get());
    }
}
