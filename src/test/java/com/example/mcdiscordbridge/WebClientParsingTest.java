/*
 * Tests WebClient's response parsing against OkHttp's MockWebServer, which serves each queued
 * response to the next request. Before each test, the game directory is set, Config.load runs, and
 * then serverUrl and currentBridge are overwritten in memory to point at the mock server.
 */
package com.example.mcdiscordbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The response rules WebClient documents, against a server that answers what each test chooses.
 */
class WebClientParsingTest {
    @TempDir
    Path gameDir;

    private final MockWebServer server = new MockWebServer();

    @BeforeEach
    void pointConfigAtServer() throws Exception {
        // The server is started first so that getHostName and getPort below report the port it is
        // bound to.
        server.start();
        FabricLoader.getInstance().setGameDir(gameDir);
        // Config.load runs after setGameDir so that it reads and writes inside the temporary
        // directory.
        Config.load();
        Config.getInstance().serverUrl = "http://" + server.getHostName() + ":" + server.getPort();
        Config.getInstance().currentBridge = "alpha";
    }

    @AfterEach
    void stopServer() throws Exception {
        server.shutdown();
    }

    private void answer(int status, String body) {
        // Responses queue in order, so each call below consumes the answer queued just before it.
        server.enqueue(new MockResponse().setResponseCode(status).setBody(body));
    }

    @Test
    void messagesTakeUsernameThenAuthorAndSkipNonObjects() throws Exception {
        // Of the five elements, the numbers and strings are skipped, which leaves three. The first
        // has both names and username wins. The second falls back to author. The empty object gets
        // "Unknown" and source "discord".
        answer(200, "[{\"username\": \"u\", \"author\": \"a\", \"content\": \"c\"}, 5, \"text\", {\"author\": \"a\"}, {}]");
        List<WebClient.DiscordMessage> messages = WebClient.getMessages("Steve").get();
        assertEquals(3, messages.size());
        assertEquals("u", messages.get(0).author);
        assertEquals("c", messages.get(0).content);
        assertEquals("a", messages.get(1).author);
        assertEquals("Unknown", messages.get(2).author);
        assertEquals("discord", messages.get(2).source);
    }

    @Test
    void messagesAreEmptyForANonArrayOrAnErrorStatus() throws Exception {
        answer(200, "{\"username\": \"u\"}");
        assertTrue(WebClient.getMessages("Steve").get().isEmpty());
        // A 500 status yields an empty list even though its body is a valid array.
        answer(500, "[{\"username\": \"u\"}]");
        assertTrue(WebClient.getMessages("Steve").get().isEmpty());
    }

    @Test
    void linkAnswersNeedSuccessAndPassTheirError() throws Exception {
        answer(200, "{\"success\": false}");
        assertFalse(WebClient.requestLink("alpha", "Steve").get().success);

        answer(409, "{\"error\": \"taken\"}");
        WebClient.LinkResponse refused = WebClient.requestLink("alpha", "Steve").get();
        assertFalse(refused.success);
        assertEquals("taken", refused.error);

        // The body is cut off mid-object, so parsing fails and the error text comes from WebClient
        // itself.
        answer(200, "{\"success\":");
        WebClient.LinkResponse unparsed = WebClient.confirmLink("alpha", "Steve", true).get();
        assertFalse(unparsed.success);
        assertEquals("Failed to parse response", unparsed.error);
    }
}
