package com.mojang.brigadier;

/**
 * Stand-in for Brigadier's syntax error, not the real library: input that does not parse.
 */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
