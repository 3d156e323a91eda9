/*
 * Shows one step of a tour at a time as a centred card, with the step index as the screen's only
 * state. go moves the index only within the tour's steps and re-runs init, so Back's enabled
 * state, the Next or Finish label and the More button always match the step shown. current gives
 * null for an index outside the steps, such as step 0 of an empty tour, and both init and render
 * allow for that. Finishing, skipping or Escape all return to the parent screen.
 */
package cody.bgplus.client.help;

import cody.bgplus.client.gui.FlatButton;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_5481;

/**
 * Steps through a {@link HelpTour}: one card per step with Back / Next (Finish on the last step),
 * Skip, and "More" when the step names a guide topic. Finishing or skipping returns to the parent.
 */
@Environment(EnvType.CLIENT)
public class TourOverlay extends class_437 {
    private static final int CARD_W = 300;
    private final class_437 parent;
    private final HelpTour tour;
    private int step = 0;

    public TourOverlay(class_437 parent, HelpTour tour) {
        super(class_2561.method_43470(tour.title == null || tour.title.isBlank() ? "Tour" : tour.title));
        this.parent = parent;
        this.tour = tour;
    }

    /** The step shown, 0-based. */
    public int step() { return step; }

    @Override
    protected void method_25426() {
        // The button row sits 40 pixels below the vertical centre, inside the card that render
        // draws down to height/2+66.
        int x = (field_22789 - CARD_W) / 2, y = field_22790 / 2 + 40;
        // With no steps, size-1 is -1, so step 0 counts as last and the right button finishes the
        // tour.
        boolean last = step >= tour.steps.size() - 1;
        FlatButton back = method_37063(new FlatButton(x, y, 70, 18, class_2561.method_43470("◀ Back"), b -> go(step - 1)));
        // Back is disabled on the first step.
        back.field_22763 = step > 0;
        method_37063(new FlatButton(x + CARD_W - 80, y, 80, 18,
                class_2561.method_43470(last ? "Finish ✓" : "Next ▶"), b -> { if (last) method_25419(); else go(step + 1); }));
        method_37063(new FlatButton(x + 80, y, 50, 18, class_2561.method_43470("Skip"), b -> method_25419()));
        HelpTour.Step s = current();
        // More is added only when the step's topic exists in the guide, so an unknown topic gives
        // no button.
        if (s != null && s.topic != null && HelpContent.byId(s.topic) != null)
            method_37063(new FlatButton(x + 140, y, 60, 18, class_2561.method_43470("More…"),
                    b -> field_22787.method_1507(new HelpScreen(this, s.topic))));
    }

    private HelpTour.Step current() {
        return step >= 0 && step < tour.steps.size() ? tour.steps.get(step) : null;
    }

    private void go(int to) {
        // Moves outside the steps are ignored, which keeps current non-null for any tour with
        // steps.
        if (to < 0 || to >= tour.steps.size()) return;
        step = to;
        // Re-running init rebuilds the buttons for the new step.
        method_41843();
    }

    /** The backdrop is drawn first by render below, so the base render draws none over the content. */
    @Override
    public void method_25420(class_332 g, int mx, int my, float delta) {}

    @Override
    public void method_25394(class_332 g, int mx, int my, float delta) {
        super.method_25420(g, mx, my, delta);
        int x = (field_22789 - CARD_W) / 2, top = field_22790 / 2 - 70;
        // The card background reaches 8 pixels past the content on each side and ends at
        // height/2+66, behind the button row at height/2+40 to +58.
        g.method_25294(x - 8, top - 8, x + CARD_W + 8, field_22790 / 2 + 66, 0xEE181820);
        HelpTour.Step s = current();
        // The 0-based step is shown 1-based: step 1 of a five-step tour reads "step 2 of 5".
        g.method_51433(field_22793, "§7" + field_22785.getString() + " · step " + (step + 1) + " of " + tour.steps.size(), x, top, 0xFF9A9AA8, false);
        if (s != null) {
            g.method_51433(field_22793, "§l" + s.title, x, top + 14, 0xFFFFD479, true);
            int y = top + 30;
            // The step's text is wrapped to the card's width, and a null text draws no lines.
            for (class_5481 line : field_22793.method_1728(class_2561.method_43470(s.text == null ? "" : s.text), CARD_W)) {
                g.method_51430(field_22793, line, x, y, 0xFFD8D8D8, false);
                y += field_22793.field_2000 + 1;
            }
        }
        super.method_25394(g, mx, my, delta);
    }

    @Override
    public void method_25419() { field_22787.method_1507(parent); }

    @Override
    public boolean method_25421() { return false; }
}
