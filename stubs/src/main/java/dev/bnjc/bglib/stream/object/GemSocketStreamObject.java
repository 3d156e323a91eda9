// Stand-in for bglib's GemSocketStreamObject: the gemstones socketed into an item and its empty slots.
package dev.bnjc.bglib.stream.object;

import java.util.List;

public final class GemSocketStreamObject {
    /** One socketed gemstone. */
    public record Gemstone(String name, String id, String type, String color, String history) {}

    private final List<Gemstone> gemstones;
    private final List<String> emptySlots;

    public GemSocketStreamObject(List<Gemstone> gemstones, List<String> emptySlots) {
        this.gemstones = gemstones == null ? List.of() : List.copyOf(gemstones);
        this.emptySlots = emptySlots == null ? List.of() : List.copyOf(emptySlots);
    }

    public List<Gemstone> getGemstones() { return gemstones; }

    public List<String> getEmptySlots() { return emptySlots; }
}
