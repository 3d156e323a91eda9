// Stand-in for Brigadier's StringArgumentType: a word, a quotable string or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private final int kind;

    private StringArgumentType(int kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() { return new StringArgumentType(0); }

    public static StringArgumentType string() { return new StringArgumentType(1); }

    public static StringArgumentType greedyString() { return new StringArgumentType(2); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        return switch (kind) {
            case 0 -> reader.readUnquotedString();
            // Takes only double-quoted text without escapes, where Brigadier's string() also takes
            // single quotes.
            case 1 -> reader.readString();
            default -> reader.readRest();
        };
    }
}
