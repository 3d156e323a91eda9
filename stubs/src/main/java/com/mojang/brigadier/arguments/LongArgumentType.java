// Stand-in for Brigadier's LongArgumentType: a long number within bounds.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long min, max;

    private LongArgumentType(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public static LongArgumentType longArg() { return new LongArgumentType(Long.MIN_VALUE, Long.MAX_VALUE); }

    public static LongArgumentType longArg(long min) { return new LongArgumentType(min, Long.MAX_VALUE); }

    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) {
        return context.getArgument(name, Long.class);
    }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        String s = reader.readUnquotedString();
        long v;
        try { v = Long.parseLong(s); } catch (NumberFormatException e) { throw new CommandSyntaxException("Expected long: " + s); }
        // As in the integer stub, one message covers both bounds, where Brigadier has separate
        // too-low and too-high errors.
        if (v < min || v > max) throw new CommandSyntaxException("Long must be between " + min + " and " + max + ", found " + v);
        return v;
    }
}
