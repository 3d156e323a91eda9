package cody.bgplus.client.help;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** A guided tour: steps shown one at a time by {@link TourOverlay}. */
@Environment(EnvType.CLIENT)
public class HelpTour {
    public String id = "";
    public String title = "";
    public List<Step> steps = new ArrayList<>();

    /** One step: a heading, its text, and optionally the guide topic that explains it further. */
    @Environment(EnvType.CLIENT)
    public static class Step {
        public String title = "";
        public String text = "";
        /** Guide topic opened by the step's "More" button, or null. */
        public String topic = null;
    }
}
