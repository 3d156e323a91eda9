package cody.bgplus.client.stats;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One looted chest: when, where, what it held and the structure it belonged to. */
@Environment(EnvType.CLIENT)
public class LootRecord {
    public long timestamp;
    public String dimensionId;
    public int chestX, chestY, chestZ;
    public List<ItemEntry> items = new ArrayList<>();
    /** The structure the chest stood in, or null when unknown. */
    public String structureType;

    /** One stack of the chest. */
    @Environment(EnvType.CLIENT)
    public static class ItemEntry {
        public String id;
        public String displayName;
        public int count;
    }
}
