// Stand-in for Brigadier's StringReader: a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public boolean canRead() { return cursor < string.length(); }

    public String getRemaining() { return string.substring(cursor); }

    public int getCursor() { return cursor; }

    public void setCursor(int cursor) { this.cursor = cursor; }

    public void skipWhitespace() {
        while (canRead() && string.charAt(cursor) == ' ') cursor++;
    }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Takes any non-space character; Brigadier allows only letters, digits and _ - . + here.
        int start = cursor;
        while (canRead() && string.charAt(cursor) != ' ') cursor++;
        return string.substring(start, cursor);
    }

    /** A quoted string, or a word. */
    public String readString() throws CommandSyntaxException {
        // Double quotes only, without escapes, unlike Brigadier.
        if (!canRead() || string.charAt(cursor) != '"') return readUnquotedString();
        int end = string.indexOf('"', cursor + 1);
        if (end < 0) throw new CommandSyntaxException("Unclosed quoted string");
        String s = string.substring(cursor + 1, end);
        cursor = end + 1;
        return s;
    }

    public String readRest() {
        String s = string.substring(cursor);
        cursor = string.length();
        return s;
    }
}
