/*
 * Registers /dc <message>, whose greedy argument takes the rest of the line, spaces included, and
 * forwards it to the handler for sending to the linked bridge.
 */
package com.example.mcdiscordbridge.client.command;

import com.example.mcdiscordbridge.client.handler.ClientMessageHandler;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;

public class DCClientCommand {

    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher, ClientMessageHandler messageHandler) {
        dispatcher.register(ClientCommandManager.literal("dc")
                .then(ClientCommandManager.argument("message", StringArgumentType.greedyString())
                        .executes(context -> execute(context, messageHandler))
                )
        );
    }

    private static int execute(CommandContext<FabricClientCommandSource> context, ClientMessageHandler messageHandler) {
        // With greedyString, "/dc hello there" yields "hello there"; "/dc" alone cannot run,
        // because only the argument node has executes.
        String message = StringArgumentType.getString(context, "message");

        messageHandler.sendMessage(message);

        return 1;
    }
}
