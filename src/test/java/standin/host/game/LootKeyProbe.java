package standin.host.game;

import cody.bgplus.client.BlockgamePlusClient;
import cody.bgplus.client.config.ModConfig;

import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3675;

/**
 * Runs inside the stand-in host's class loader, in the started game: binds the add-container key
 * (unbound by default) to G for one press on the open screen, and answers the loot-button titles.
 */
public final class LootKeyProbe {
    private LootKeyProbe() {}

    public static List<String> pressAddContainer() {
        class_304 add = BlockgamePlusClient.lootAddContainerKey;
        add.method_1422(new class_3675.class_306(class_3675.class_307.field_1668, 'G'));
        try {
            class_310.method_1551().field_1755.keyPress('G', 0, 0);
        } finally {
            add.method_1422(class_3675.field_16237);
        }
        return List.copyOf(ModConfig.get().lootContainerTitles);
    }
}
