// Stand-in for Brigadier's CommandDispatcher: the command tree and running a line against it (a matching literal alone, else the arguments, backtracking).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() { return root; }

    /** Runs {@code input} (without its slash); throws when no node path matches it fully. */
    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> end = match(root, new StringReader(input), source, args);
        if (end == null || end.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return end.getCommand().run(new CommandContext<>(source, args));
    }

    private CommandNode<S> match(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        // Any run of spaces is skipped here, so extra spaces between words are accepted; Brigadier
        // expects exactly one space between arguments.
        reader.skipWhitespace();
        if (!reader.canRead()) return node;
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof LiteralCommandNode<S> lit) || !child.canUse(source)) continue;
            String word = reader.readUnquotedString();
            if (word.equals(lit.getLiteral())) return match(child, reader, source, args);
            reader.setCursor(start);
        }
        // The first argument child whose whole remaining path matches wins; Brigadier parses every
        // child and ranks the results instead.
        for (CommandNode<S> child : node.getChildren()) {
            if (!(child instanceof ArgumentCommandNode<S, ?> arg) || !child.canUse(source)) continue;
            try {
                Object value = arg.getType().parse(reader);
                Map<String, Object> tried = new HashMap<>(args);
                tried.put(arg.getName(), value);
                CommandNode<S> end = match(child, reader, source, tried);
                if (end != null) {
                    args.putAll(tried);
                    return end;
                }
            } catch (CommandSyntaxException ignored) {
            }
            reader.setCursor(start);
        }
        return null;
    }
}
