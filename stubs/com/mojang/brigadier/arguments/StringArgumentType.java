package com.mojang.brigadier.arguments;

import com.mojang.brigadier.CommandSyntaxException;
import com.mojang.brigadier.context.CommandContext;

import java.text.ParsePosition;

/**
 * Stand-in for Brigadier's string argument, not the real library: string() reads one word or a
 * quoted phrase, greedyString() the rest of the input.
 */
public class StringArgumentType {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) {
        this.greedy = greedy;
    }

    public static StringArgumentType string() {
        return new StringArgumentType(false);
    }

    public static StringArgumentType greedyString() {
        return new StringArgumentType(true);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    /** Reads the value at the position and moves the position past it. */
    public String parse(String input, ParsePosition position) throws CommandSyntaxException {
        int start = position.getIndex();
        if (!greedy && input.startsWith("\"", start)) {
            int close = input.indexOf('"', start + 1);
            if (close < 0) {
                throw new CommandSyntaxException("Unclosed quoted string at position " + start + ": " + input);
            }
            position.setIndex(close + 1);
            return input.substring(start + 1, close);
        }
        int space = input.indexOf(' ', start);
        int end = greedy || space < 0 ? input.length() : space;
        if (end == start) {
            throw new CommandSyntaxException("Expected a value at position " + start + ": " + input);
        }
        position.setIndex(end);
        return input.substring(start, end);
    }
}
