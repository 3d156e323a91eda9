package cody.bgplus.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

/** The mod's flat dark-slate button: a {@link ScaledFlatButton} whose label is drawn at full size. */
@Environment(EnvType.CLIENT)
public class FlatButton extends ScaledFlatButton {

    public FlatButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        super(x, y, w, h, 1f, label, onPress);
    }
}
