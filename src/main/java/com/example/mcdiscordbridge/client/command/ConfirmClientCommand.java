/*
 * Registers a no-argument /confirm client command that calls confirmLink(true) on the shared
 * handler, accepting the link request most recently announced by polling.
 */
package com.example.mcdiscordbridge.client.command;

import com.example.mcdiscordbridge.client.handler.ClientMessageHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class ConfirmClientCommand {
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, ClientMessageHandler messageHandler) {
        dispatcher.register(ClientCommandManager.literal("confirm")
                .executes(context -> execute(context, messageHandler, true))
        );
    }

    /**
     * Always returns 1 as the Brigadier success count; the outcome is reported later in chat by
     * the handler, not through this value.
     */
    private static int execute(CommandContext<FabricClientCommandSource> context, ClientMessageHandler messageHandler, boolean confirm) {
        messageHandler.confirmLink(confirm);
        return 1;
    }
}
