package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

import java.text.ParsePosition;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Brigadier's dispatcher, not the real library: parses the input node by node, one
 * space between them, and runs the command of the last node when the input is used up.
 */
public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        ParsePosition position = new ParsePosition(0);
        ArgumentBuilder<S> node = parseChild(root, input, position, arguments);
        while (position.getIndex() < input.length()) {
            if (input.charAt(position.getIndex()) != ' ' || node.children.isEmpty()) {
                throw new CommandSyntaxException("Incorrect argument for command at position " + position.getIndex() + ": " + input);
            }
            position.setIndex(position.getIndex() + 1);
            node = parseChild(node, input, position, arguments);
        }
        if (node.command == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.command.applyAsInt(new CommandContext<>(arguments));
    }

    /** A literal child matching the next word wins; otherwise the first argument child parses. */
    private ArgumentBuilder<S> parseChild(ArgumentBuilder<S> node, String input, ParsePosition position, Map<String, Object> arguments) throws CommandSyntaxException {
        int start = position.getIndex();
        int end = input.indexOf(' ', start);
        String word = input.substring(start, end < 0 ? input.length() : end);
        for (ArgumentBuilder<S> child : node.children) {
            if (child.type == null && child.name.equals(word)) {
                position.setIndex(start + word.length());
                return child;
            }
        }
        for (ArgumentBuilder<S> child : node.children) {
            if (child.type != null) {
                arguments.put(child.name, child.type.parse(input, position));
                return child;
            }
        }
        throw new CommandSyntaxException("Unknown command: " + word);
    }
}
