/*
 * Client entry point that creates one ClientMessageHandler and shares it with the four client
 * commands and the per-tick poll. Link state and seen-message tracking written by one path are
 * therefore visible to the others. The tick hook passes the client to the handler only when
 * field_1687 and field_1724 are both non-null.
 */
package com.example.mcdiscordbridge.client;

import com.example.mcdiscordbridge.MCDiscordBridge;
import com.example.mcdiscordbridge.client.command.ConfirmClientCommand;
import com.example.mcdiscordbridge.client.command.DCClientCommand;
import com.example.mcdiscordbridge.client.command.DenyClientCommand;
import com.example.mcdiscordbridge.client.command.LinkClientCommand;
import com.example.mcdiscordbridge.client.handler.ClientMessageHandler;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

public class MCDiscordBridgeClient implements ClientModInitializer {

    /**
     * Assigned in onInitializeClient before either callback is registered, so the command lambdas
     * and onClientTick never see it null.
     */
    private ClientMessageHandler messageHandler;

    @Override
    public void onInitializeClient() {
        MCDiscordBridge.LOGGER.info("MC Discord Bridge client initialized");

        // Initialize client-side components
        messageHandler = new ClientMessageHandler();

        // Register client commands
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> {
            // Every command receives the same handler instance, because /confirm and /deny act on
            // the pending link that polling stored in it.
            DCClientCommand.register(dispatcher, messageHandler);
            LinkClientCommand.register(dispatcher, messageHandler);
            ConfirmClientCommand.register(dispatcher, messageHandler);
            DenyClientCommand.register(dispatcher, messageHandler);
        });

        // Register client-side tick event for checking messages
        ClientTickEvents.END_CLIENT_TICK.register(this::onClientTick);

        MCDiscordBridge.LOGGER.info("MC Discord Bridge client commands registered");
    }

    private void onClientTick(class_310 client) {
        // Only run when a player is in a world
        if (client.field_1687 == null || client.field_1724 == null) {
            return;
        }

        // Check for new messages periodically
        messageHandler.checkForMessages(client);
    }
}
