package cody.bgplus.client.help;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One article in the in-game Help Center.
 */
@Environment(EnvType.CLIENT)
public class HelpEntry {

    public String id = "";
    public String title = "";
    /** Parent topic id, or null for a top-level entry. */
    public String parent = null;
    /** Domain this entry belongs to, or null. */
    public String domain = null;
    public int order = 0;
    /** Body text, one element per line. */
    public List<String> body = new ArrayList<>();

    /** Optional media shown with the article, or null when the entry has none. */
    public String media = null;

    /** Ids of other help articles shown as a "Related" list. */
    public List<String> related = new ArrayList<>();

    /** id of the setting to jump to in the config screen, or null. */
    public String settingKey = null;

    /** id of a guided tour to launch, or null. */
    public String tour = null;

    /** True if this entry has media or at least one non-blank body line. */
    public boolean hasContent() {
        // Media or body lines that are null or whitespace-only do not count as content. A null
        // body is treated as having no lines.
        if (media != null && !media.isBlank()) return true;
        if (body != null) for (String p : body) if (p != null && !p.isBlank()) return true;
        return false;
    }
}
