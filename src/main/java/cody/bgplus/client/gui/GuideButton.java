package cody.bgplus.client.gui;

import cody.bgplus.client.help.HelpScreen;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_437;

/** The small "Guide" button screens put in a corner: opens the guide on their topic, and Esc there comes back. */
@Environment(EnvType.CLIENT)
public final class GuideButton {
    private GuideButton() {}

    public static final int WIDTH = 52, HEIGHT = 16;

    public static FlatButton create(class_437 screen, String helpTopicId, int x, int y) {
        return new FlatButton(x, y, WIDTH, HEIGHT, class_2561.method_43470("? Guide"),
                b -> class_310.method_1551().method_1507(new HelpScreen(screen, helpTopicId)));
    }
}
