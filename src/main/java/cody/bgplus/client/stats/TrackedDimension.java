package cody.bgplus.client.stats;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Dimensions whose drops we track. Myrk is matched by the {@code minecraft:resource}
 * dimension; Krognar's Bastion and Sunken Cells are matched by their id path.
 */
@Environment(EnvType.CLIENT)
public enum TrackedDimension {
    MYRK("minecraft:resource", "Myrk"),
    KROGNARS_BASTION("krognars_bastion", "Krognar's Bastion"),
    SUNKEN_CELLS("sunken_cells", "Sunken Cells");

    /** The dimension id, or id suffix, to match against. */
    public final String id;
    public final String displayName;

    TrackedDimension(String id, String displayName) { this.id = id; this.displayName = displayName; }

    /** The TrackedDimension whose {@link #id} equals or ends the given dimension id, or {@code null}. */
    public static TrackedDimension from(String dimId) {
        for (TrackedDimension d : values()) {
            // endsWith also covers exact equality. The suffix is not tied to a separator, so any
            // id ending in that text matches, and the first declared constant that matches wins. A
            // null id throws.
            if (dimId.equals(d.id) || dimId.endsWith(d.id)) return d;
        }
        return null;
    }

    public boolean isMyrk() { return this == MYRK; }
    public boolean isDungeon() { return this == KROGNARS_BASTION || this == SUNKEN_CELLS; }
}
