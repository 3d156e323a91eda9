/*
 * Checks that HelpEntry.hasContent is true only when media is non-blank or the body holds a
 * non-blank line, treating a null body, null lines and null media as empty.
 */
package cody.bgplus.client.help;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class HelpEntryTest {

    @Test
    void hasContentNeedsMediaOrANonBlankLine() {
        HelpEntry e = new HelpEntry();
        assertFalse(e.hasContent());

        e.body = Arrays.asList(null, "", "   ");
        e.media = "  ";
        assertFalse(e.hasContent(), "blank media and blank lines are not content");

        e.body = null;
        e.media = "tour.png";
        assertTrue(e.hasContent());

        e.media = null;
        e.body = List.of("", "How to sell items");
        assertTrue(e.hasContent());
    }
}
