/*
 * Registers /link <bridgeName> and passes the name to the handler, which requests the link over
 * the web and, on success, stores it as the current bridge.
 */
package com.example.mcdiscordbridge.client.command;

import com.example.mcdiscordbridge.client.handler.ClientMessageHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class LinkClientCommand {
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, ClientMessageHandler messageHandler) {
        // StringArgumentType.string() accepts one unquoted word or a quoted phrase, so a name
        // containing spaces must be quoted, e.g. /link "my bridge".
        dispatcher.register(ClientCommandManager.literal("link")
                .then(ClientCommandManager.argument("bridgeName", StringArgumentType.string())
                        .executes(context -> execute(context, messageHandler))
                )
        );
    }

    private static int execute(CommandContext<FabricClientCommandSource> context, ClientMessageHandler messageHandler) {
        String bridgeName = StringArgumentType.getString(context, "bridgeName");
        messageHandler.linkBridge(bridgeName);
        return 1;
    }
}
