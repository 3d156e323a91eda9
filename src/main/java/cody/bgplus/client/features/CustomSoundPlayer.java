package cody.bgplus.client.features;

import cody.bgplus.BlockgamePlus;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1109;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3414;

import org.lwjgl.openal.AL10;
import org.lwjgl.stb.STBVorbis;
import org.lwjgl.stb.STBVorbisInfo;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Plays OGG (Vorbis) or WAV sound files from sound folders via OpenAL.
 *
 * OGG path: LWJGL STBVorbis decodes to interleaved 16-bit PCM.
 * WAV path: javax.sound.sampled reads and converts to 16-bit PCM if needed.
 */
@Environment(EnvType.CLIENT)
public final class CustomSoundPlayer {
    private CustomSoundPlayer() {}

    /** Home subfolder under {@code bgplus/sounds/} for the given sound category. */
    public static Path soundDir(String name) {
        return FabricLoader.getInstance().getGameDir()
            .resolve("bgplus").resolve("sounds").resolve(name);
    }

    /** Legacy category folders stored directly under the game dir, now
     *  consolidated under {@code bgplus/sounds/<name>}. */
    private static final String[] LEGACY_FOLDERS = {
        "fishing-sounds", "hunger-pings", "loot-pings", "party-sounds", "structure-sounds"
    };

    /**
     * Moves the sound folders out of the game-dir root into
     * {@code bgplus/sounds/}. A file whose name already exists in the target
     * is left in place; the old folder is removed only once it's empty.
     */
    public static void migrateLegacyFolders() {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        for (String name : LEGACY_FOLDERS) {
            Path newDir = soundDir(name);
            // If the new folder can't be created, that category is skipped and its old folder is
            // left untouched.
            try { Files.createDirectories(newDir); } catch (IOException ignored) { continue; }
            Path oldDir = gameDir.resolve(name);
            if (!Files.isDirectory(oldDir)) continue;
            try {
                try (Stream<Path> files = Files.list(oldDir)) {
                    // Subdirectories are never moved, so an old folder that contains one is never
                    // deleted.
                    for (Path f : (Iterable<Path>) files::iterator) {
                        if (Files.isDirectory(f)) continue;
                        Path target = newDir.resolve(f.getFileName());
                        if (Files.exists(target)) continue;     // same name already placed
                        // A failed move leaves the file behind, which keeps the old folder
                        // non-empty so it is kept.
                        try { Files.move(f, target); } catch (IOException ignored) {}
                    }
                }
                // Remove the legacy folder only if it's now empty.
                try (Stream<Path> rem = Files.list(oldDir)) {
                    if (rem.findAny().isEmpty()) Files.delete(oldDir);
                }
            } catch (IOException ignored) {}
        }
    }

    /**
     * Plays an alert: {@code filename} is a single sound or a chained list
     * (see {@link #parseLayers}), so "ding;bloop@150*0.5" plays a sound, then a
     * quieter second one 150 ms later.
     *
     * @param folder   dir to look in for the sound files
     * @param filename "name;name@ms*vol;..." (no extension needed)
     * @param volume   0.0 (silent) to 1.0 (full); layers scale from this
     */
    public static void play(Path folder, String filename, float volume) {
        // Each layer's volume is the base volume times its multiplier, e.g. 0.8 with "*0.5" plays
        // at 0.4.
        if (volume <= 0.00f || filename == null) return;
        for (Layer ly : parseLayers(filename)) {
            float v = volume * ly.volMul();
            scheduleLayer(ly.delayMs(), () -> playFile(folder, ly.name(), v, false, null));
        }
    }

    // ===== Looping playback =====
    // A looped source is kept alive and keyed by a caller-chosen id, so a
    // specific track can be stopped without stopping the others.

    /** key → {source, buffer} of every currently-looping sound. */
    private static final Map<String, int[]> LOOPING = new ConcurrentHashMap<>();

    /**
     * Start (or replace) a looped sound with {@code AL_LOOPING} set. Any
     * existing loop under {@code key} is stopped first, so it never stacks
     * a duplicate.
     */
    public static void playLooping(Path folder, String filename, float volume, String key) {
        if (volume <= 0.00f || filename == null || key == null) return;
        // The old loop is stopped before the new one starts. Both steps queue their OpenAL work on
        // the client thread.
        stopLooping(key);                                    // replace, never stack
        playFile(folder, filename, volume, true, key);
    }

    /** Stop the looping sound for {@code key}, if any. Safe to call anytime. */
    public static void stopLooping(String key) {
        if (key == null) return;
        // Removing the key first means concurrent stops for the same key release the handles only
        // once.
        int[] h = LOOPING.remove(key);
        if (h == null) return;
        // All OpenAL calls in this class run on the client thread.
        class_310.method_1551().execute(() -> {
            try {
                AL10.alSourceStop(h[0]);
                AL10.alDeleteSources(h[0]);
                AL10.alDeleteBuffers(h[1]);
            } catch (Throwable ignored) {}
        });
    }

    /** Stop every looping sound. */
    public static void stopAllLooping() {
        // Iterates over a snapshot of the keys, because stopLooping removes entries from the map.
        for (String k : new java.util.ArrayList<>(LOOPING.keySet())) stopLooping(k);
    }

    /** Every OGG/WAV file in {@code folder} as {@code "name"} (no extension),
     *  sorted case-insensitively. */
    public static List<String> listSounds(Path folder) {
        List<String> out = new ArrayList<>();
        try {
            if (!Files.isDirectory(folder)) return out;
            try (Stream<Path> files = Files.list(folder)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String n = f.getFileName().toString();
                    String lo = n.toLowerCase();
                    // Only formats the OpenAL path can decode.
                    if (!lo.endsWith(".ogg") && !lo.endsWith(".wav")) continue;
                    // Drops the 4-character extension, e.g. "Ding.OGG" becomes "Ding". If both
                    // a.ogg and a.wav exist, "a" is listed twice.
                    out.add(n.substring(0, n.length() - 4));
                }
            }
        } catch (IOException ignored) {}
        Collections.sort(out, String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /**
     * Plays one or more Minecraft sound events through the vanilla sound manager,
     * no file needed. {@code idSpec} is a single id or a ";"-separated list,
     * optionally delayed/quieter per layer like file layers ("a;b@150*0.5").
     * Any id that fails to resolve or play is silently skipped.
     */
    public static void playVanilla(String idSpec, float volume) {
        if (volume <= 0.00f || idSpec == null) return;
        for (Layer ly : parseLayers(idSpec)) {
            float v = volume * ly.volMul();
            // Resolve and play on the client thread.
            scheduleLayer(ly.delayMs(), () -> class_310.method_1551().execute(() -> {
                try {
                    class_2960 id = class_2960.method_60654(ly.name());
                    class_3414 ev = class_3414.method_47908(id);
                    class_310.method_1551().method_1483().method_4873(
                        class_1109.method_4757(ev, 1f, v));
                } catch (Exception ignored) {}
            }));
        }
    }

    // ===== Alert layers =====
    // ";"-separated chain, each optionally "@<delayMs>" (sound delay) and
    // "*<volMul>" (volume multiplier). Shared by the file and vanilla paths.

    /** One sound in an alert chain. */
    @Environment(EnvType.CLIENT)
    public record Layer(String name, int delayMs, float volMul) {}

    /** Small shared scheduler for layer delays (daemon, so it never blocks JVM exit). */
    private static final java.util.concurrent.ScheduledExecutorService LAYER_SCHED =
        java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "bgplus-alert-layers");
            // There is one daemon thread, and each delay counts from the play call, not from the
            // end of the previous layer.
            t.setDaemon(true);
            return t;
        });

    /** Parse "name@ms*vol;name@ms;..." into {@link Layer}s. Delay clamps to
     *  [0, 8000]ms, volume to [0,1]; malformed numbers fall back to defaults. */
    public static List<Layer> parseLayers(String spec) {
        List<Layer> out = new ArrayList<>();
        if (spec == null) return out;
        for (String raw : spec.split(";")) {
            String tok = raw.trim();
            if (tok.isEmpty()) continue;
            float volMul = 1.0f;
            // The volume suffix is parsed before the delay, so "a@150*0.5" yields a, 150 ms, 0.5.
            // In "a*0.5@150" the float parse of "0.5@150" fails, volume stays 1, and the name
            // becomes "a*0.5". On a failed parse the suffix stays in the name. Because star must
            // be above 0, a leading '*' is part of the name.
            int star = tok.lastIndexOf('*');
            if (star > 0) {
                try { volMul = Math.max(0f, Math.min(1f,
                        Float.parseFloat(tok.substring(star + 1).trim())));
                      tok = tok.substring(0, star).trim(); }
                catch (NumberFormatException ignored) {}
            }
            int delayMs = 0;
            int at = tok.lastIndexOf('@');
            if (at > 0) {
                // Out-of-range delays are clamped: "@20000" becomes 8000 and "@-5" becomes 0.
                try { delayMs = Math.max(0, Math.min(8000,
                        Integer.parseInt(tok.substring(at + 1).trim())));
                      tok = tok.substring(0, at).trim(); }
                catch (NumberFormatException ignored) {}
            }
            if (!tok.isEmpty()) out.add(new Layer(tok, delayMs, volMul));
        }
        return out;
    }

    private static void scheduleLayer(int delayMs, Runnable r) {
        // A zero delay runs on the caller's thread right away. Both play paths then hand off to
        // the client thread themselves.
        if (delayMs <= 0) r.run();
        else LAYER_SCHED.schedule(r, delayMs, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static void playFile(Path folder, String filename, float volume,
                                 boolean loop, String key) {
        // The file lookup runs on the caller's thread; decoding and playback are queued on the
        // client thread.
        File file = resolveFile(folder, filename);
        if (file == null) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Custom sound not found: {} (searched in {})", filename, folder);
            return;
        }

        class_310.method_1551().execute(() -> {
            String lower = file.getName().toLowerCase();
            // Anything not ending in .wav goes to the OGG decoder, including a file matched by an
            // exact name without an extension.
            if (lower.endsWith(".wav")) {
                playWav(file, volume, loop, key);
            } else {
                playOgg(file, volume, loop, key);
            }
        });
    }

    /** Resolve filename to an on-disk audio File, trying .ogg then .wav extensions. */
    private static File resolveFile(Path folder, String filename) {
        File f = folder.resolve(filename).toFile();
        // The exact name is tried first, so a name that includes its extension matches directly.
        // Otherwise .ogg wins over .wav when both exist. A name that already ends in .ogg or .wav
        // gets no fallback.
        if (f.exists()) return f;

        String lower = filename.toLowerCase();
        if (!lower.endsWith(".ogg") && !lower.endsWith(".wav")) {
            f = folder.resolve(filename + ".ogg").toFile();
            if (f.exists()) return f;
            f = folder.resolve(filename + ".wav").toFile();
            if (f.exists()) return f;
        }
        return null;
    }

    // ===== OGG / Vorbis =====

    private static void playOgg(File file, float volume, boolean loop, String key) {
        ByteBuffer fileBuffer = null;
        ShortBuffer pcm = null;
        try {
            byte[] bytes = Files.readAllBytes(file.toPath());
            // STBVorbis reads native memory, so the bytes are copied into a memAlloc buffer that
            // is freed in finally unless already released.
            fileBuffer = MemoryUtil.memAlloc(bytes.length);
            fileBuffer.put(bytes).flip();

            long decoder;
            try (MemoryStack stack = MemoryStack.stackPush()) {
                decoder = STBVorbis.stb_vorbis_open_memory(fileBuffer, stack.mallocInt(1), null);
            }

            if (decoder == 0) {
                warnPlayer(file.getName(), "Couldn't open OGG - must be OGG Vorbis (not OGG Opus). " +
                    "Re-export from Audacity as OGG Vorbis.");
                return;
            }

            int channels, sampleRate;
            try (STBVorbisInfo info = STBVorbisInfo.malloc()) {
                STBVorbis.stb_vorbis_get_info(decoder, info);
                channels = info.channels();
                sampleRate = info.sample_rate();
            }

            int numSamples = STBVorbis.stb_vorbis_stream_length_in_samples(decoder);
            // This early return must close the decoder itself, because the normal path closes it
            // only after decoding.
            if (numSamples <= 0) {
                STBVorbis.stb_vorbis_close(decoder);
                warnPlayer(file.getName(), "OGG reported 0 samples - " +
                    "re-export at 44100 or 48000 Hz as OGG Vorbis Quality 5.");
                return;
            }

            // numSamples is per channel and the output is interleaved, so the buffer holds samples
            // × channels shorts. For example, 44100 samples in stereo is 88200 shorts.
            pcm = MemoryUtil.memAllocShort(numSamples * channels);
            STBVorbis.stb_vorbis_get_samples_short_interleaved(decoder, channels, pcm);
            // The decoder is closed on each path that opened it. Here decoding is done, so the
            // encoded bytes can be freed too.
            STBVorbis.stb_vorbis_close(decoder);
            MemoryUtil.memFree(fileBuffer); fileBuffer = null;

            submitToAL(pcm, channels, sampleRate, volume, file.getName(), loop, key);
            // submitToAL frees pcm, so the local is cleared to stop the finally block from freeing
            // it a second time.
            pcm = null;

        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to read OGG '{}': {}", file.getName(), e.getMessage());
        } finally {
            if (pcm != null) MemoryUtil.memFree(pcm);
            if (fileBuffer != null) MemoryUtil.memFree(fileBuffer);
        }
    }

    // ===== WAV (via javax.sound.sampled) =====

    private static void playWav(File file, float volume, boolean loop, String key) {
        try (AudioInputStream raw = AudioSystem.getAudioInputStream(file)) {
            AudioFormat original = raw.getFormat();

            // Convert to 16-bit signed little-endian PCM if needed
            AudioFormat target = new AudioFormat(
                AudioFormat.Encoding.PCM_SIGNED,
                original.getSampleRate(),
                16,
                original.getChannels(),
                original.getChannels() * 2,
                original.getSampleRate(),
                false // little-endian
            );

            // Sample rate isn't compared because the target keeps the source's rate. A 16-bit
            // signed little-endian source with the same channel count is used as is.
            AudioInputStream pcmStream = formatsCompatible(original, target)
                ? raw
                : AudioSystem.getAudioInputStream(target, raw);

            byte[] pcmBytes = pcmStream.readAllBytes();
            int channels = target.getChannels();
            int sampleRate = (int) target.getSampleRate();

            ByteBuffer buf = MemoryUtil.memAlloc(pcmBytes.length);
            try {
                buf.put(pcmBytes).flip();

                int alFormat = (channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
                int alBuffer = AL10.alGenBuffers();
                // alBufferData copies the data, so buf can be freed in the finally block right
                // after.
                AL10.alBufferData(alBuffer, alFormat, buf, sampleRate);
                launchSource(alBuffer, volume, file.getName(), loop, key);
            } finally {
                MemoryUtil.memFree(buf);
            }

        } catch (UnsupportedAudioFileException e) {
            warnPlayer(file.getName(), "Not a supported WAV format. " +
                "Try re-saving as standard PCM WAV (16-bit, 44100 Hz, stereo or mono).");
        } catch (IllegalArgumentException e) {
            // Format conversion not supported by javax.sound
            warnPlayer(file.getName(), "WAV conversion failed - try re-saving as 16-bit PCM WAV at 44100 Hz.");
            BlockgamePlus.LOGGER.warn("[Blockgame+] WAV conversion failed for '{}': {}", file.getName(), e.getMessage());
        } catch (IOException e) {
            BlockgamePlus.LOGGER.warn("[Blockgame+] Failed to read WAV '{}': {}", file.getName(), e.getMessage());
        }
    }

    /** Returns true if src already matches target so we can skip AudioSystem conversion. */
    private static boolean formatsCompatible(AudioFormat src, AudioFormat target) {
        return src.getEncoding() == AudioFormat.Encoding.PCM_SIGNED
            && src.getSampleSizeInBits() == 16
            && !src.isBigEndian()
            && src.getChannels() == target.getChannels();
    }

    // ===== OpenAL submit =====

    private static void submitToAL(ShortBuffer pcm, int channels, int sampleRate,
                                   float volume, String label, boolean loop, String key) {
        int alFormat = (channels == 1) ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        int alBuffer = AL10.alGenBuffers();
        AL10.alBufferData(alBuffer, alFormat, pcm, sampleRate);
        MemoryUtil.memFree(pcm); // copied into AL driver memory - safe to free now
        launchSource(alBuffer, volume, label, loop, key);
    }

    private static void launchSource(int alBuffer, float volume, String label,
                                     boolean loop, String key) {
        int source = AL10.alGenSources();
        // A relative source at the default origin plays at the listener, whatever the player's
        // position.
        AL10.alSourcei(source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
        // AL_MAX_GAIN defaults to 1, so it is raised to the requested volume; otherwise a gain
        // above 1 would be clamped.
        AL10.alSourcef(source, AL10.AL_MAX_GAIN, Math.max(1, volume));
        AL10.alSourcef(source, AL10.AL_GAIN, volume);
        AL10.alSourcei(source, AL10.AL_BUFFER, alBuffer);

        if (loop && key != null) {
            // Loop indefinitely - leave the source + buffer alive (not reclaimed by
            // the one-shot cleanup thread) until stopLooping(key) kills them.
            AL10.alSourcei(source, AL10.AL_LOOPING, AL10.AL_TRUE);
            AL10.alSourcePlay(source);
            // Looping handles are registered only after playback starts. Only stopLooping ever
            // frees them.
            LOOPING.put(key, new int[]{source, alBuffer});
            return;
        }

        AL10.alSourcePlay(source);

        // Background thread reclaims the OpenAL source + buffer once playback ends.
        Thread cleanup = new Thread(() -> {
            // Polls every 50 ms on this daemon thread; the deletion itself is queued back on the
            // client thread.
            while (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) == AL10.AL_PLAYING) {
                try { Thread.sleep(50); } catch (InterruptedException ignored) {}
            }
            class_310.method_1551().execute(() -> {
                AL10.alDeleteSources(source);
                AL10.alDeleteBuffers(alBuffer);
            });
        }, "bgplus-sound-cleanup-" + label);
        cleanup.setDaemon(true);
        cleanup.start();
    }

    // ===== Helpers =====

    private static void warnPlayer(String filename, String hint) {
        BlockgamePlus.LOGGER.warn("[Blockgame+] Sound '{}': {}", filename, hint);
        class_310 mc = class_310.method_1551();
        // Always logged; the chat message is shown only while a player exists.
        if (mc.field_1724 != null) {
            mc.field_1724.method_7353(
                class_2561.method_43470("§c[Blockgame+] '" + filename + "': " + hint), false);
        }
    }
}
