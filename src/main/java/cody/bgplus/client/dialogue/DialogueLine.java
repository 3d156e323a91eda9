/*
 * Holds one line's text with the Emotion it is spoken with. Both fields are public and mutable,
 * and the constructor accepts nulls.
 */
package cody.bgplus.client.dialogue;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** One spoken line of a dialogue node. */
@Environment(EnvType.CLIENT)
public final class DialogueLine {
    public String text;
    public Emotion emotion;

    public DialogueLine(String text, Emotion emotion) {
        this.text = text;
        this.emotion = emotion;
    }
}
