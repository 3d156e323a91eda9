// Stand-in for Minecraft's class_1144 (sound manager): records the sounds it is asked to play; nothing is heard.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_1144 {
    public final List<class_1113> played = new CopyOnWriteArrayList<>();

    public void method_4873(class_1113 sound) {
        played.add(sound);
        System.out.println("[sound] " + sound.method_4775());
    }
}
