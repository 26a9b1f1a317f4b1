/*
 * Registers a no-argument /deny client command that calls confirmLink(false) to reject the pending
 * link, mirroring /confirm except for the flag.
 */
package com.example.mcdiscordbridge.client.command;

import com.example.mcdiscordbridge.client.handler.ClientMessageHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class DenyClientCommand {
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, ClientMessageHandler messageHandler) {
        dispatcher.register(ClientCommandManager.literal("deny")
                .executes(context -> execute(context, messageHandler, false))
        );
    }

    /**
     * The lambda above fixes confirm to false; returning 1 reports success even if the rejection
     * request later fails.
     */
    private static int execute(CommandContext<FabricClientCommandSource> context, ClientMessageHandler messageHandler, boolean confirm) {
        messageHandler.confirmLink(confirm);
        return 1;
    }
}
