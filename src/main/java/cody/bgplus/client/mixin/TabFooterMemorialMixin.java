package cody.bgplus.client.mixin;

import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.TabFooterDebug;
import cody.bgplus.client.config.ModConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2960;
import net.minecraft.class_355;
import net.minecraft.class_5250;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Rewrites the tab-list footer when the "Made with spite by"
 * phrase appears, swapping in a memorial line and replacing the
 * first private-use-area glyph (U+E000 – U+F8FF) after the phrase,
 * on the same line, with a glyph in the memorial font.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_355.class)
public class TabFooterMemorialMixin {

    private static final String PHRASE = "Made with spite by";
    private static final String MEMORIAL = "Made in memory of Quill";
    private static final String GLYPH = "\ue000";
    private static final class_2960 MEMORIAL_FONT =
            class_2960.method_60655("bgplus", "memorial");

    /**
     * Replaces the footer argument at HEAD, so the method body only ever sees the returned text.
     */
    @ModifyVariable(
            method = "method_1924",
            at = @At("HEAD"),
            argsOnly = true
    )
    private class_2561 bgplus$memorialFooter(class_2561 footer) {
        // A null footer is returned as is, and TabFooterDebug.last is left unchanged.
        if (footer == null) return footer;
        // Capture the raw footer before we touch it, so the
        // TabFooterDebug mode can dump it even while the memorial
        // feature is off.
        TabFooterDebug.last = footer;
        if (!ServerGuard.isAllowed()) return footer;
        if (!ModConfig.get().tabFooterMemorial) return footer;
        // Defensive: never let an exception out of this hook —
        // fall back to the original footer.
        try {
            String flat = footer.getString();
            // Cheap filter on the flattened text. bgplus$rewrite repeats the lookup on its own
            // flattening and returns the footer unchanged on a miss.
            if (flat == null || !flat.contains(PHRASE)) return footer;
            return bgplus$rewrite(footer);
        } catch (Throwable t) {
            return footer;
        }
    }

    /**
     * Walks the visit tree, collects each leaf's char and style
     * into parallel lists, finds the "Made with spite by" marker
     * and the face glyph, then builds the result chunk-by-chunk,
     * coalescing runs of identical styles into a single literal.
     */
    private static class_2561 bgplus$rewrite(class_2561 footer) {
        StringBuilder flat = new StringBuilder();
        List<class_2583> styles = new ArrayList<>();
        // Adds one styles entry per char, so styles.get(k) is the style of text.charAt(k).
        // Returning Optional.empty keeps the visit going to the end.
        footer.method_27658((style, content) -> {
            for (int j = 0; j < content.length(); j++) {
                flat.append(content.charAt(j));
                styles.add(style);
            }
            return Optional.empty();
        }, class_2583.field_24360);

        String text = flat.toString();
        int idx = text.indexOf(PHRASE);
        if (idx < 0) return footer;

        // Find first glyph after the phrase, before any newline.
        int faceIdx = -1;
        // Stops at the first '\n', so a glyph on a later line is never replaced. faceIdx stays -1
        // if none is found.
        for (int j = idx + PHRASE.length(); j < text.length(); j++) {
            char c = text.charAt(j);
            if (c == '\n') break;
            // Compares single chars. Surrogates (U+D800..U+DFFF) fall outside this range, so
            // halves of supplementary characters never match.
            if (c >= 0xE000 && c <= 0xF8FF) {
                faceIdx = j;
                break;
            }
        }

        class_5250 out = class_2561.method_43473();
        int i = 0;
        while (i < text.length()) {
            // MEMORIAL takes the style of the phrase's first character. The styles of the rest of
            // the phrase are dropped.
            if (i == idx) {
                out.method_10852(class_2561.method_43470(MEMORIAL)
                        .method_27696(styles.get(idx)));
                // Skips the whole phrase. The output is rebuilt rather than patched in place, so
                // MEMORIAL can differ in length from PHRASE.
                i += PHRASE.length();
                continue;
            }
            if (i == faceIdx) {
                // The replacement glyph is a fresh literal with only the memorial font set. The
                // original character's style is not applied.
                out.method_10852(class_2561.method_43470(GLYPH)
                        .method_27694(st -> st.method_27704(MEMORIAL_FONT)));
                i++;
                continue;
            }
            int j = i + 1;
            class_2583 style = styles.get(i);
            // Coalesce: extend run until style changes or
            // we hit the phrase / face anchors.
            while (j < text.length()
                    && j != idx
                    && j != faceIdx
                    && styles.get(j).equals(style)) {
                j++;
            }
            out.method_10852(class_2561.method_43470(text.substring(i, j))
                    .method_27696(style));
            i = j;
        }
        return out;
    }

}
