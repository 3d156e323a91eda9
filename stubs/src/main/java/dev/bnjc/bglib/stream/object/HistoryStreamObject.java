// Stand-in for bglib's HistoryStreamObject: how a stat's value came about (original rolls, gems, modifiers).
package dev.bnjc.bglib.stream.object;

import java.util.List;

public final class HistoryStreamObject {
    /** One contribution: a name and its value (usually a number). */
    public record HistoryEntry(String key, Object value) {}

    /** A named group of contributions (one gem, one modifier). */
    public record Story(String key, List<HistoryEntry> entries) {}

    private final List<HistoryEntry> ogStories;
    private final List<Story> gemStories;
    private final List<Story> modStories;

    public HistoryStreamObject(List<HistoryEntry> ogStories, List<Story> gemStories, List<Story> modStories) {
        this.ogStories = ogStories == null ? List.of() : List.copyOf(ogStories);
        this.gemStories = gemStories == null ? List.of() : List.copyOf(gemStories);
        this.modStories = modStories == null ? List.of() : List.copyOf(modStories);
    }

    public boolean hasOGStories() { return !ogStories.isEmpty(); }

    public List<HistoryEntry> getOgStories() { return ogStories; }

    public List<Story> getGemStories() { return gemStories; }

    public List<Story> getModStories() { return modStories; }
}
