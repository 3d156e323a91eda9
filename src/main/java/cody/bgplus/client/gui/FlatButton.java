package cody.bgplus.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** The mod's flat dark-slate button, its label centred; {@link ScaledFlatButton} at scale 1. */
@Environment(EnvType.CLIENT)
public class FlatButton extends class_4185 {

    public FlatButton(int x, int y, int w, int h, class_2561 label, class_4185.class_4241 onPress) {
        super(x, y, w, h, label, onPress, class_4185.field_40754);
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        int x0 = method_46426(), y0 = method_46427();
        int x1 = x0 + field_22758, y1 = y0 + field_22759;
        int bg = !field_22763 ? 0xFF17171B : (method_25367() ? 0xFF2A2A32 : 0xFF1E1E24);
        int border = field_22763 ? 0xFF404040 : 0xFF303030;
        g.method_25294(x0, y0, x1, y1, bg);
        g.method_25294(x0, y0, x1, y0 + 1, border);
        g.method_25294(x0, y1 - 1, x1, y1, border);
        g.method_25294(x0, y0, x0 + 1, y1, border);
        g.method_25294(x1 - 1, y0, x1, y1, border);
        class_327 font = class_310.method_1551().field_1772;
        int color = field_22763 ? 0xFFE8E8E8 : 0xFF707070;
        g.method_51439(font, method_25369(), x0 + (field_22758 - font.method_27525(method_25369())) / 2,
                y0 + (field_22759 - font.field_2000) / 2 + 1, color, false);
    }
}
