package cody.bgplus.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;

/** Keeps the last tab-list footer the server sent, for the /bgplus tabfooter dump. */
@Environment(EnvType.CLIENT)
public final class TabFooterDebug {
    /** The raw footer, before any rewrite; null until the server sends one. */
    public static volatile class_2561 last;

    private TabFooterDebug() {}

    /** The footer's text with each private-use glyph shown as its code point. */
    public static String dump() {
        class_2561 footer = last;
        if (footer == null) return "§e[Blockgame+] No tab-list footer received yet.";
        StringBuilder sb = new StringBuilder("§e[Blockgame+] Tab-list footer:§r\n");
        footer.getString().codePoints().forEach(cp -> {
            if (cp >= 0xE000 && cp <= 0xF8FF) sb.append(String.format("<U+%04X>", cp));
            else sb.appendCodePoint(cp);
        });
        return sb.toString();
    }
}
