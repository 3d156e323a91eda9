/*
 * A button that draws its own flat background and a 1-pixel border, with colours chosen by
 * field_22763 and, for the background, by method_25367. It then draws the label about the button
 * centre at the given scale, leaving the button's position and size unchanged. The pose changes
 * are made between method_22903 and method_22909, so they are limited to this label.
 */
package cody.bgplus.client.gui;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;
import net.minecraft.class_4587;

/** A flat dark-slate button that draws its label at a given scale,
 * centred in the button, keeping the layout slot unchanged. */
@Environment(EnvType.CLIENT)
public class ScaledFlatButton extends class_4185 {

    private final float scale;

    public ScaledFlatButton(int x, int y, int w, int h, float scale, class_2561 label, class_4185.class_4241 onPress) {
        super(x, y, w, h, label, onPress, class_4185.field_40754);
        this.scale = scale;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float delta) {
        int x0 = method_46426(), y0 = method_46427();
        int x1 = x0 + field_22758, y1 = y0 + field_22759;
        // When field_22763 is false, the darkest fill is used whatever method_25367 returns.
        int bg = !field_22763 ? 0xFF17171B : (method_25367() ? 0xFF2A2A32 : 0xFF1E1E24);
        int border = field_22763 ? 0xFF404040 : 0xFF303030;
        g.method_25294(x0, y0, x1, y1, bg);
        g.method_25294(x0, y0, x1, y0 + 1, border);
        g.method_25294(x0, y1 - 1, x1, y1, border);
        g.method_25294(x0, y0, x0 + 1, y1, border);
        g.method_25294(x1 - 1, y0, x1, y1, border);

        int color = field_22763 ? 0xFFE8E8E8 : 0xFF707070;
        class_327 font = class_310.method_1551().field_1772;
        class_2561 label = method_25369();
        class_4587 pose = g.method_51448();
        pose.method_22903();
        // The move to the centre is applied before the scale, so scaling happens about the centre.
        // The label is offset by half of its unscaled width and height, and the scale is applied
        // to that offset too, so the label stays centred: a 40-pixel label at scale 0.5 is drawn
        // from -20 and ends up spanning -10 to 10 around the centre.
        pose.method_46416(x0 + field_22758 / 2f, y0 + field_22759 / 2f, 0);
        pose.method_22905(scale, scale, 1f);
        g.method_51439(font, label, -font.method_27525(label) / 2, -font.field_2000 / 2, color, false);
        pose.method_22909();
    }
}
