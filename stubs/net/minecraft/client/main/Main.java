package net.minecraft.client.main;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ClientPlayer;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * Stand-in for the game's launcher, not the real game. It does the host's part and no more: calls
 * the entry points that fabric.mod.json names, as Fabric Loader does, puts the player into a
 * world, registers the client commands, then runs the client loop at 20 ticks a second. Each line
 * on standard input is a command, leading / optional; end of input ends the game.
 */
public class Main {
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    public static void main(String[] args) throws Exception {
        String username = "Player";
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--username")) {
                username = args[i + 1];
            } else if (args[i].equals("--gameDir")) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        class_310 client = start(username, gameDir);

        AtomicBoolean running = new AtomicBoolean(true);
        Thread input = new Thread(() -> {
            BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    String command = line;
                    client.execute(() -> runCommand(client, command));
                }
            } catch (IOException ignored) {
                // Ends the game as end of input does.
            }
            client.execute(() -> running.set(false));
        });
        input.setDaemon(true);
        input.start();

        while (running.get()) {
            tick(client);
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Starts a new game with the mod loaded and the player in a world. */
    public static class_310 start(String username, Path gameDir) throws Exception {
        FabricLoader.getInstance().setGameDir(gameDir);
        ClientCommandRegistrationCallback.EVENT.clear();
        ClientTickEvents.END_CLIENT_TICK.clear();
        class_310 client = new class_310();

        JsonObject entrypoints;
        try (Reader reader = new InputStreamReader(Main.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement name : entrypoints.getAsJsonArray("main")) {
            ((ModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitialize();
        }
        for (JsonElement name : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) Class.forName(name.getAsString()).getConstructor().newInstance()).onInitializeClient();
        }

        // The mod only checks that a world is loaded, so any object stands for it.
        client.field_1687 = new Object();
        client.field_1724 = new ClientPlayer(username);
        dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        return client;
    }

    /** One client tick: the queued work, then the end-of-tick event. */
    public static void tick(class_310 client) {
        client.runTasks();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    /** Runs a typed command on the calling (client) thread; a parse error is shown in chat. */
    public static void runCommand(class_310 client, String line) {
        try {
            dispatcher.execute(line.startsWith("/") ? line.substring(1) : line);
        } catch (CommandSyntaxException e) {
            client.field_1724.method_7353(class_2561.method_43470(e.getMessage()), false);
        }
    }
}
