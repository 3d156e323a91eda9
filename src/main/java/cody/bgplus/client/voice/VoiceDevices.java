package cody.bgplus.client.voice;

import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/** Mic / speaker device discovery + per-device open for voice chat. Devices
 *  are enumerated explicitly so the user can pick a specific one instead of
 *  the system default. Pure static helpers; no instance state. */
@Environment(EnvType.CLIENT)
public final class VoiceDevices {

    /** Sentinel member of every picker list — this one means "use Java's
     *  default line instead of asking for a specific mixer." */
    public static final String DEFAULT = "Default";

    /**
     * Static helpers only.
     */
    private VoiceDevices() {}

    /** Mixers that expose a TargetDataLine matching {@code fmt}, first entry is
     *  {@link #DEFAULT}, then every real device name in enumeration order
     *  (duplicates collapsed). The caller's {@link AudioFormat} matters — a
     *  device that doesn't support the format won't appear, so a picker never
     *  offers something we can't open. */
    public static List<String> inputDeviceNames(AudioFormat fmt) {
        List<String> out = new ArrayList<>();
        // The sentinel is always first, so the list is never empty even if enumeration fails.
        out.add(DEFAULT);
        try {
            DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mx = AudioSystem.getMixer(mi);
                    String name = mi.getName();
                    // A blank or repeated name is skipped, and so is a real mixer named "Default",
                    // which the sentinel covers.
                    if (mx.isLineSupported(info) && name != null && !name.isBlank() && !out.contains(name)) out.add(name);
                } catch (Throwable ignored) { /* skip mixers that fail to query */ }
            }
        } catch (Throwable ignored) { /* graceful: caller still gets [Default] */ }
        return out;
    }

    /** Open a {@link TargetDataLine} on the named mixer (or Java's default if
     *  {@code deviceName} is null/blank/DEFAULT, or if the named device can't
     *  be found or doesn't support the format). Returns the line STARTED. A
     *  {@link LineUnavailableException} on a real failure is left to the
     *  caller. */
    public static TargetDataLine openMic(String deviceName, AudioFormat fmt, int bufBytes) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(TargetDataLine.class, fmt);
        TargetDataLine line = null;
        // Only the first mixer with a matching name is tried. If it lacks a suitable line, the
        // default line is used.
        if (deviceName != null && !deviceName.isBlank() && !deviceName.equals(DEFAULT)) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (deviceName.equals(mi.getName())) {
                    try {
                        Mixer mx = AudioSystem.getMixer(mi);
                        if (mx.isLineSupported(info)) line = (TargetDataLine) mx.getLine(info);
                    } catch (Throwable ignored) { }
                    break;
                }
            }
        }
        // May throw if no line on the system supports fmt.
        if (line == null) line = (TargetDataLine) AudioSystem.getLine(info);      // Java's default
        // bufBytes is a request; the line may choose a different buffer size.
        line.open(fmt, bufBytes);
        // Returned already started; the caller owns stopping and closing it.
        line.start();
        return line;
    }

    /** Same enumeration as {@link #inputDeviceNames} but for output mixers
     *  that expose a {@link SourceDataLine} matching {@code fmt}. */
    public static List<String> outputDeviceNames(AudioFormat fmt) {
        List<String> out = new ArrayList<>();
        out.add(DEFAULT);
        try {
            DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                try {
                    Mixer mx = AudioSystem.getMixer(mi);
                    String name = mi.getName();
                    if (mx.isLineSupported(info) && name != null && !name.isBlank() && !out.contains(name)) out.add(name);
                } catch (Throwable ignored) { }
            }
        } catch (Throwable ignored) { }
        return out;
    }

    /**
     * Mirror of openMic for playback: same name matching, fallback to the default line, and
     * started line returned to the caller.
     */
    public static SourceDataLine openSpeaker(String deviceName, AudioFormat fmt, int bufBytes) throws LineUnavailableException {
        DataLine.Info info = new DataLine.Info(SourceDataLine.class, fmt);
        SourceDataLine line = null;
        if (deviceName != null && !deviceName.isBlank() && !deviceName.equals(DEFAULT)) {
            for (Mixer.Info mi : AudioSystem.getMixerInfo()) {
                if (deviceName.equals(mi.getName())) {
                    try {
                        Mixer mx = AudioSystem.getMixer(mi);
                        if (mx.isLineSupported(info)) line = (SourceDataLine) mx.getLine(info);
                    } catch (Throwable ignored) { }
                    break;
                }
            }
        }
        if (line == null) line = (SourceDataLine) AudioSystem.getLine(info);
        line.open(fmt, bufBytes);
        line.start();
        return line;
    }
}
