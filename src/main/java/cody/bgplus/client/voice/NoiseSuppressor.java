package cody.bgplus.client.voice;

import cody.bgplus.BlockgamePlus;

import de.maxhenkel.rnnoise4j.Denoiser;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Noise suppression via RNNoise (rnnoise4j). Also yields the voice-activity
 *  probability (0..1) of a frame.
 *
 *  If the rnnoise4j native library can't load on some platform, {@link #process}
 *  permanently disables itself and returns -1 so the caller falls back to the
 *  plain noise gate. */
@Environment(EnvType.CLIENT)
public final class NoiseSuppressor {
    private Denoiser denoiser;
    private boolean unavailable = false;

    /** @param frame mono PCM-16 samples; denoised in place when
     *               {@code suppress} is true.
     *  @return speech probability in 0..1, or -1 if RNNoise is unavailable. */
    public float process(short[] frame, boolean suppress) {
        if (unavailable) return -1f;
        try {
            // Created lazily on the first frame, so a native load failure is raised inside the try
            // below rather than at construction.
            if (denoiser == null) denoiser = new Denoiser();
            return suppress ? denoiser.denoiseInPlace(frame) : denoiser.getSpeechProbability(frame);
        } catch (Throwable t) {
            // Throwable is caught because a native library that fails to load raises an Error, not
            // an Exception. The flag makes every later call return -1 without trying again.
            unavailable = true;
            close();
            BlockgamePlus.LOGGER.warn("[Blockgame+] Voice: RNNoise unavailable ({}) - noise suppression off, using the basic noise gate.", t.toString());
            return -1f;
        }
    }

    public void close() {
        if (denoiser != null) {
            // Close errors are swallowed so close can run safely from the failure path above.
            try { denoiser.close(); } catch (Throwable ignored) {}
            denoiser = null;
        }
    }
}
