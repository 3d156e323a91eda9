package cody.bgplus.client.voice;

import cody.bgplus.BlockgamePlus;
import cody.bgplus.client.ServerGuard;
import cody.bgplus.client.community.CommunityClient;
import cody.bgplus.client.config.ModConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import me.shedaniel.autoconfig.AutoConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_642;

/**
 * Blockgame+ Voice Chat feature.
 *
 * <h3>Capture (mic → wire)</h3>
 * A capture thread pulls 20 ms frames (16‑bit / 48 kHz / mono, little‑endian) from the
 * microphone, applies mic gain and {@link NoiseSuppressor noise suppression}, encodes each frame
 * with <b>Opus</b> (see {@link OpusCodec}) and sends the resulting packet through
 * {@link VoiceClient} only while transmitting.
 *
 * <h3>Playback (wire → speakers)</h3>
 * Every incoming voice frame is demultiplexed into a per‑speaker Opus decoder + jitter buffer. A
 * dedicated <b>mixer thread</b> pulls at a fixed 20 ms frame cadence, blending all active speakers
 * into a single PCM line. Per‑player muting, per‑player volume and quadratic distance falloff are
 * applied at ingest.
 *
 * <h3>Channel modes</h3>
 * <ul>
 *   <li><b>Proximity (default)</b> — you hear nearby players on the same server and in the same
 *       dimension, attenuated by distance.</li>
 *   <li><b>Global</b> — when a voice channel or {@link ModConfig#voiceGroup} is set, every frame on
 *       that route is heard regardless of position/dimension.</li>
 * </ul>
 */
@Environment(EnvType.CLIENT)
public final class VoiceChatFeature {

    private VoiceChatFeature() {}

    /** 48 kHz 16-bit mono — native Opus rate. */
    private static final AudioFormat FORMAT = new AudioFormat(OpusCodec.SAMPLE_RATE, 16, 1, true, false);
    /** samples per 20 ms frame at 48 kHz. */
    private static final int FRAME_SAMPLES = OpusCodec.FRAME_SAMPLES;
    private static final int FRAME_BYTES = OpusCodec.FRAME_SAMPLES * 2;

    /* ── lifecycle / state ────────────────────────────────────────── */

    private static volatile boolean started = false;
    private static volatile boolean transmitting = false; // push-to-talk down
    private static volatile boolean micWarned = false;
    /** Mic-test mode: run capture to the meter + local monitor even with transmit off. */
    private static volatile boolean monitor = false;
    /** Mic input level, 0..1, updated each capture frame (read by the UI meter). */
    private static volatile float lastInputLevel = 0f;

    /** Enable mic-test monitoring. Turning it off clears the meter. */
    public static void setMonitor(boolean on) {
        monitor = on;
        if (!on) lastInputLevel = 0f;
    }

    public static boolean monitoring() { return monitor; }

    /** Current mic input level 0..1 (0 while not capturing/testing). */
    public static float inputLevel() { return lastInputLevel; }

    /** This client's identity + position (updated by the client tick). */
    private static volatile String selfName = "";
    private static volatile String selfDim = "";
    /** Server identity: the multiplayer server address (or "sp" for singleplayer). The
     *  proximity room is keyed only by this, so each server is separate. */
    private static volatile String serverKey = "sp";
    private static volatile int selfX, selfY, selfZ;

    private static volatile String lastSpeaker = "";
    private static volatile long lastSpeakerMs = 0;

    /** The name of whoever was last heard, if within the last ~600 ms, else "". */
    public static String currentSpeaker() {
        return System.currentTimeMillis() - lastSpeakerMs < 600 ? lastSpeaker : "";
    }

    /** name → last time they were heard. Entries are pruned by age when read. */
    private static final Map<String, Long> recent = new ConcurrentHashMap<>();

    /** Everyone heard within {@code windowMs}, sorted case-insensitively by name. */
    public static List<String> recentSpeakers(long windowMs) {
        long cut = System.currentTimeMillis() - windowMs;
        recent.values().removeIf(t -> t < cut - 60_000); // housekeeping
        List<String> out = new ArrayList<>();
        for (var e : recent.entrySet()) if (e.getValue() >= cut) out.add(e.getKey());
        out.sort(String.CASE_INSENSITIVE_ORDER);
        return out;
    }

    /** True if this player's voice was heard in the last ~600 ms. */
    public static boolean isSpeaking(String user) {
        Long t = recent.get(user);
        return t != null && System.currentTimeMillis() - t < 600;
    }

    /** Wire VoiceClient + start the capture/mixer threads. */
    public static void register() {
        if (started) return;
        started = true;

        // Incoming frames from the voice socket are decoded into the per-speaker streams.
        VoiceClient.setFrameSink(VoiceChatFeature::handleIncoming);

        Thread cap = new Thread(VoiceChatFeature::captureLoop, "bgplus-voice-capture");
        Thread mix = new Thread(VoiceChatFeature::mixerLoop, "bgplus-voice-playback");
        cap.setDaemon(true); mix.setDaemon(true);
        cap.start(); mix.start();
    }

    /* ── public toggles ───────────────────────────────────────────── */

    public static void setTransmitting(boolean tx) { transmitting = tx; }
    public static boolean isTransmitting() { return transmitting && active(); }

    /** Whether voice chat is enabled, allowed on the current server and a community token is set. */
    public static boolean active() {
        return ModConfig.get().voiceChatEnabled && ServerGuard.isAllowed()
                && !ModConfig.get().communityToken.isBlank();
    }

    /** Is a global voice route set (selected channel / group)? When true everyone on that
     *  route is heard at full gain — no proximity/dimension rules. */
    private static boolean globalMode() {
        ModConfig c = ModConfig.get();
        boolean chan = c.voiceActiveChannel != null && !c.voiceActiveChannel.isBlank();
        boolean grp  = c.voiceGroup != null && !c.voiceGroup.isBlank();
        return chan || grp;
    }

    /* ── per-player mute + volume (persisted in the config) ── */

    private static boolean isMuted(ModConfig cfg, String user) {
        var list = cfg.voiceMutedPlayers;
        if (list == null) return false;
        for (String m : list) if (m.equalsIgnoreCase(user)) return true; // case-insensitive
        return false;
    }
    /** 0..200 percent; missing key = 100 (unity). */
    private static int playerVolume(ModConfig cfg, String user) {
        var map = cfg.voicePlayerVolumes;
        if (map == null) return 100;
        Integer v = map.get(user);
        if (v == null) for (var e : map.entrySet())
            if (e.getKey().equalsIgnoreCase(user)) { v = e.getValue(); break; }
        return v == null ? 100 : Math.max(0, Math.min(200, v));
    }

    public static boolean muted(String user) { return isMuted(ModConfig.get(), user); }
    public static int volumeOf(String user)   { return playerVolume(ModConfig.get(), user); }

    /** Toggle a player's mute (case-insensitive) and save; returns whether they are now muted. */
    public static boolean toggleMute(String user) {
        ModConfig cfg = ModConfig.get();
        ArrayList<String> list = new ArrayList<>(cfg.voiceMutedPlayers == null ? List.of() : cfg.voiceMutedPlayers);
        boolean nowMuted;
        if (list.removeIf(m -> m.equalsIgnoreCase(user))) {
            nowMuted = false;
        } else {
            list.add(user);
            nowMuted = true;
        }
        cfg.voiceMutedPlayers = list;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        return nowMuted;
    }

    /** Set a player's volume (clamped to 0..200) and save; 100 removes the entry. */
    public static void setVolume(String user, int pct) {
        ModConfig cfg = ModConfig.get();
        HashMap<String, Integer> map = new HashMap<>(cfg.voicePlayerVolumes == null ? Map.of() : cfg.voicePlayerVolumes);
        map.entrySet().removeIf(e -> e.getKey().equalsIgnoreCase(user));
        int v = Math.max(0, Math.min(200, pct));
        if (v != 100) map.put(user, v);
        cfg.voicePlayerVolumes = map;
        AutoConfig.getConfigHolder(ModConfig.class).save();
    }

    /**
     * Voice channels. The active channel id is a global route (its members are heard at full
     * gain). Empty id = leave.
     */
    public static void joinChannel(String id, String name) {
        ModConfig c = ModConfig.get();
        c.voiceActiveChannel     = id == null ? "" : id.trim();
        c.voiceActiveChannelName = name == null ? "" : name;
        AutoConfig.getConfigHolder(ModConfig.class).save();
        // Route changed → reconnect so the next tick handshakes on the new channel.
        VoiceClient.close();
        clearStreams(true);
    }
    public static void leaveChannel() { joinChannel("", ""); }
    public static String activeChannelId() { return ModConfig.get().voiceActiveChannel; }
    public static String activeChannelName() { return ModConfig.get().voiceActiveChannelName; }
    public static boolean inChannel() {
        String id = ModConfig.get().voiceActiveChannel;
        return id != null && !id.isBlank();
    }

    /** On connect, re-enter the stored channel if the rejoin toggle is on — verifying the join
     *  with the community server first and leaving the channel if rejected. Leaves the channel
     *  when the toggle is off. No-op when nothing is stored or voice is inactive. */
    public static void autoRejoinOnConnect() {
        ModConfig c = ModConfig.get();
        String id = c.voiceActiveChannel;
        if (id == null || id.isBlank()) return;
        if (!active()) return;
        if (!c.voiceRejoinOnConnect) { leaveChannel(); return; }
        String nm = c.voiceActiveChannelName;
        class_310 mc = class_310.method_1551();
        CommunityClient.joinVoiceChannel(
                c.communityEndpointUrl, c.communityToken, c.communityUsername, id,
                r -> mc.execute(() -> {
                    if (r.ok()) PartyVoice.refreshMembers(true);
                    else leaveChannel(); // rejected → drop the stored channel
                }));
    }

    /** Called from the client tick: track our own position/dimension + (re)connect the relay as
     *  needed. */
    public static void tick() {
        class_310 mc = class_310.method_1551();
        if (!active() || mc.field_1724 == null) {
            VoiceClient.close();
            return;
        }
        try {
            selfX = (int) Math.round(mc.field_1724.method_23317());
            selfY = (int) Math.round(mc.field_1724.method_23318());
            selfZ = (int) Math.round(mc.field_1724.method_23321());
            selfDim = mc.field_1724.method_37908().method_27983().method_29177().toString();
            // Prefer the community account name as the voice identity; fall back to the MC name.
            String cu = ModConfig.get().communityUsername;
            selfName = cu != null && !cu.isBlank() ? cu : mc.field_1724.method_7334().getName();
            class_642 srv = mc.method_1558();
            serverKey = srv != null && srv.field_3761 != null
                    ? srv.field_3761.toLowerCase().replaceAll("[^a-z0-9._-]", "_") : "sp";
        } catch (Throwable ignored) {}

        // Route: vc:CHANNEL, g:GROUP, or p:SERVER for proximity.
        ModConfig cfg = ModConfig.get();
        String voiceUrl = cfg.partyRelayUrl.replaceFirst("/party/?$", "/voice");
        String chan;
        if (cfg.voiceActiveChannel != null && !cfg.voiceActiveChannel.isBlank())
            chan = "vc:" + cfg.voiceActiveChannel.trim();   // selected channel
        else if (cfg.voiceGroup != null && !cfg.voiceGroup.isBlank())
            chan = "g:" + cfg.voiceGroup.trim().toLowerCase(); // global group
        else chan = "p:" + serverKey;                        // nearby, this server only
        VoiceClient.ensure(voiceUrl, chan,
                cfg.communityUsername, cfg.communityToken);
    }

    /* ── capture ──────────────────────────────────────────────────── */

    private static void captureLoop() {
        TargetDataLine mic = null;
        NoiseSuppressor suppressor = new NoiseSuppressor();
        OpusCodec.Encoder encoder = null;
        byte[] buf = new byte[FRAME_BYTES];
        int seq = 0, shortReads = 0;
        while (true) {
            try {
                ModConfig cfg = ModConfig.get();
                boolean tx = active() && VoiceClient.isConnected()
                        && !cfg.voiceSelfMuted && !cfg.voiceDeafened
                        && (cfg.voiceActivation || transmitting); // voice activation or PTT held
                boolean want = tx || monitor;                     // mic test captures even without transmit
                if (!want) { // idle: release the mic + encoder when not needed
                    lastInputLevel = 0f;
                    if (mic != null) { try { mic.stop(); mic.close(); } catch (Throwable ignored) {} mic = null; suppressor.close(); if (encoder != null) { encoder.close(); encoder = null; } }
                    Thread.sleep(20); continue;
                }
                if (mic == null) mic = openMic();
                if (mic == null) { Thread.sleep(60); continue; }

                int n = mic.read(buf, 0, buf.length);
                if (n != FRAME_BYTES) {
                    // Short read — count consecutive ones and rebuild the line after too many,
                    // so a revoked/absent mic can't busy-loop here.
                    Thread.sleep(10);
                    if (++shortReads > 100) {
                        try { mic.close(); } catch (Throwable ignored) {}
                        mic = null; shortReads = 0;
                    }
                    continue;
                }
                shortReads = 0;
                short[] frame = OpusCodec.bytesToShorts(buf, n); // 960 samples

                applyMicGain(frame, cfg.voiceMicGain);           // mic input sensitivity
                // Noise suppression; returns the voice probability used for VAD (negative when off).
                float prob = suppressor.process(frame, cfg.voiceNoiseSuppression);

                lastInputLevel = rms01(frame); // drives the mic-test meter
                // Encode + send only while transmitting; monitor alone stays local.
                if (tx && shouldSend(cfg, frame, prob)) {
                    if (encoder == null) encoder = OpusCodec.newEncoder();
                    byte[] packet = encoder.encode(frame);
                    if (packet != null && packet.length > 0)
                        VoiceClient.sendFrame(buildFrame(packet, seq++));
                }

                if (monitor) enqueueMonitor(frame); // local hear-yourself (mic test)
            } catch (InterruptedException ie) { return;
            } catch (Throwable t) {
                if (mic != null) { try { mic.close(); } catch (Throwable ignored) {} mic = null; }
                suppressor.close();
                if (encoder != null) { encoder.close(); encoder = null; }
                try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
            }
        }
    }

    /**
     * Activation decision. VAD: open when the voice probability (or, when noise suppression is
     * off, a plain RMS loudness) clears the threshold, and stay open for a short hangover so
     * trailing syllables + brief pauses aren't clipped. PTT: send whenever held.
     */
    private static volatile long vadOpenUntil = 0;
    private static boolean shouldSend(ModConfig cfg, short[] frame, float prob) {
        if (transmitting && !cfg.voiceActivation) return true; // PTT held
        long now = System.currentTimeMillis();
        boolean speech;
        if (prob >= 0f) speech = prob >= VAD_THRESHOLD;        // suppression on → probability
        else speech = passesRmsGate(cfg, frame);               // suppression off → RMS loudness
        if (speech) { vadOpenUntil = now + VAD_HANGOVER_MS; return true; }
        return now < vadOpenUntil;
    }

    /** Plain noise-gate fallback when noise suppression is off. A gate ≤ 0 is always open. */
    private static boolean passesRmsGate(ModConfig cfg, short[] frame) {
        int gate = cfg.voiceNoiseGate;
        if (gate <= 0) return true;
        long sumSq = 0;
        for (short s : frame) sumSq += (long) s * s;
        double rms = Math.sqrt((double) sumSq / frame.length);
        return rms >= gate * 30.0;
    }

    private static final float VAD_THRESHOLD = 0.5f;  // voice-probability open point
    private static final long  VAD_HANGOVER_MS = 300; // keep sending after the last speech

    /** Pack one Opus packet into the wire frame:
     *  [proto u8][codec u8][seq i32][nameLen u8][name][dimLen u8][dim][x i32][y i32][z i32]
     *  [opus…], little-endian. The position is the sender's own. */
    private static byte[] buildFrame(byte[] opus, int seq) {
        byte[] name = selfName.getBytes(StandardCharsets.UTF_8);
        byte[] dim = selfDim.getBytes(StandardCharsets.UTF_8);
        int nl = Math.min(name.length, 255), dl = Math.min(dim.length, 255);
        ByteBuffer bb = ByteBuffer.allocate(7 + nl + 1 + dl + 12 + opus.length).order(ByteOrder.LITTLE_ENDIAN);
        bb.put((byte) PROTO_VERSION).put((byte) CODEC_OPUS).putInt(seq);
        bb.put((byte) nl).put(name, 0, nl);
        bb.put((byte) dl).put(dim, 0, dl);
        bb.putInt(selfX).putInt(selfY).putInt(selfZ);
        bb.put(opus);
        return bb.array();
    }

    /** Wire protocol version and payload codec id; frames with other values are dropped. */
    static final int PROTO_VERSION = 2;
    static final int CODEC_OPUS = 1;

    /** Mic input sensitivity in place. Unity (100) is a no-op; otherwise scale each sample and
     *  hard-clip so loud mics don't wrap. */
    private static void applyMicGain(short[] frame, int gainPct) {
        if (gainPct == 100) return;
        double g = Math.max(0, gainPct) / 100.0;
        for (int i = 0; i < frame.length; i++) {
            double v = frame[i] * g;
            frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
        }
    }

    /** Approximate RMS loudness of a frame normalised to 0..1 (≈8000 amplitude → 1.0). */
    private static float rms01(short[] frame) {
        long sq = 0;
        for (short s : frame) sq += (long) s * s;
        double rms = Math.sqrt((double) sq / Math.max(1, frame.length));
        return (float) Math.min(1.0, rms / 8000.0);
    }

    /** Feed our own processed mic frame into a dedicated monitor stream → speakers (mic test).
     *  Reuses the per-speaker mixer so it gets the same pacing; the sweep prunes it. */
    private static final String MONITOR_KEY = "\u0000monitor";
    private static void enqueueMonitor(short[] frame) {
        SpeakerStream st = streams.computeIfAbsent(MONITOR_KEY, k -> new SpeakerStream());
        st.lastMs = System.currentTimeMillis();
        enqueue(st, frame.clone());
    }

    /* ── playback: per-speaker streams + fixed-cadence mixer ───────── */

    /**
     * One remote speaker: its Opus decoder and a small frame queue. The <b>mixer</b> pulls at most
     * one 20 ms frame per tick from each stream, so pacing is driven by the mixer thread rather
     * than by packet arrival.
     */
    @Environment(EnvType.CLIENT)
    private static final class SpeakerStream {
        final OpusCodec.Decoder dec = OpusCodec.newDecoder(); // kept for the stream's lifetime (PLC)
        boolean closed = false;        // set by the sweep/clear under the stream's lock
        int lastSeq = Integer.MIN_VALUE; // loss detection
        final ArrayDeque<short[]> queue = new ArrayDeque<>();
        boolean playing = false;       // hysteresis so the mixer doesn't chatter on empty/stutter
        long emptySinceMs = 0;         // when the queue first ran dry this stall
        volatile long lastMs = System.currentTimeMillis();
    }
    private static final Map<String, SpeakerStream> streams = new ConcurrentHashMap<>();
    /** Per-speaker queue cap: a slow drain keeps only the newest few frames (low latency).
     *  8×20 ms = 160 ms of burst headroom. */
    private static final int QUEUE_CAP = 8;
    /** Frames to accumulate per speaker before playback starts (40 ms), absorbing arrival jitter. */
    private static final int PREBUFFER = 2;
    private static final long IDLE_CLOSE_MS = 220;

    /** If a playing speaker's queue stays empty for longer than this, return them to
     *  prebuffering. */
    private static final long UNDERRUN_MS = 60;

    /**
     * Parse an incoming frame, drop it if we shouldn't hear the sender, then decode it into that
     * speaker's stream. The listener-side range filter also covers relays that forward everything.
     */
    private static void handleIncoming(byte[] pkt) {
        try {
            ModConfig cfg = ModConfig.get();
            if (!cfg.voiceChatEnabled || cfg.voiceDeafened) return;
            if (pkt == null || pkt.length < 21) return;
            ByteBuffer bb = ByteBuffer.wrap(pkt).order(ByteOrder.LITTLE_ENDIAN);
            int proto = bb.get() & 0xFF;
            if (proto != PROTO_VERSION) return;
            int codec = bb.get() & 0xFF;
            if (codec != CODEC_OPUS) return;
            int seq = bb.getInt();
            int nl = bb.get() & 0xFF; byte[] nb = new byte[nl]; bb.get(nb);
            int dl = bb.get() & 0xFF; byte[] db = new byte[dl]; bb.get(db);
            String name = new String(nb, StandardCharsets.UTF_8);
            String dim = new String(db, StandardCharsets.UTF_8);
            int sx = bb.getInt(), sy = bb.getInt(), sz = bb.getInt();
            byte[] opus = new byte[bb.remaining()]; bb.get(opus);
            if (opus.length == 0) return;

            // Hearing filter. Global mode = no dimension or range rules;
            // proximity = same dimension + distance falloff.
            double gain = 1.0;
            if (!globalMode()) {
                if (!dim.equals(selfDim)) return; // never hear across dimensions
                double dx = sx - selfX, dy = sy - selfY, dz = sz - selfZ;
                double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
                int range = Math.max(8, cfg.voiceProximityRange);
                if (dist >= range) return;
                gain = 1.0 - dist / (double) range;
                gain *= gain; // quadratic falloff
            }
            recent.put(name, System.currentTimeMillis()); // who's talking
            if (isMuted(cfg, name)) return;                     // per-player mute
            gain *= playerVolume(cfg, name) / 100.0;            // per-player volume
            if (gain <= 0.001) return;

            while (true) {
                SpeakerStream st = streams.computeIfAbsent(name, k -> new SpeakerStream());
                synchronized (st) { // guards against the sweep + seq state
                    if (st.closed) {
                        // The sweep closed this decoder between computeIfAbsent and the lock:
                        // remove it and retry with a fresh stream.
                        streams.remove(name, st);
                        continue;
                    }
                    // A sequence jump means frames were lost — conceal up to a few missing frames
                    // via the decoder's PLC; a duplicate/old packet is dropped. Larger jumps just
                    // re-sync, and a sequence back at 0 means the sender restarted its numbering.
                    if (st.lastSeq != Integer.MIN_VALUE) {
                        if (seq <= st.lastSeq && seq != 0) return; // duplicate or already past this point
                        if (seq > st.lastSeq + 1 && seq - st.lastSeq <= 3) {
                            for (int i = st.lastSeq + 1; i < seq; i++) {
                                short[] plc = st.dec.conceal();
                                if (plc != null) enqueue(st, applyGain(plc, gain));
                            }
                        }
                    }
                    st.lastMs = System.currentTimeMillis();
                    st.lastSeq = seq;
                    short[] pcm = st.dec.decode(opus);
                    if (pcm == null) return;
                    enqueue(st, applyGain(pcm, gain));
                }
                lastSpeaker = name; lastSpeakerMs = System.currentTimeMillis();
                return;
            }
        } catch (Throwable t) { /* malformed voice frame — skip */ }
    }

    /** Push a frame onto a speaker's queue, dropping the oldest past the cap (keeps latency low). */
    private static void enqueue(SpeakerStream st, short[] frame) {
        synchronized (st.queue) {
            if (st.queue.size() >= QUEUE_CAP) st.queue.poll();
            st.queue.add(frame);
        }
    }

    /** Apply a gain to a frame in place (≈1.0 = passthrough). Clamps to the short range. */
    private static short[] applyGain(short[] pcm, double g) {
        if (g > 0.999 && g < 1.001) return pcm;
        for (int i = 0; i < pcm.length; i++)
            pcm[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, pcm[i] * g));
        return pcm;
    }

    private static TargetDataLine openMic() {
        try {
            return VoiceDevices.openMic(ModConfig.get().voiceMicDevice, FORMAT, FRAME_BYTES * 8);
        } catch (Throwable t) {
            if (!micWarned) { micWarned = true;
                BlockgamePlus.LOGGER.warn("[Blockgame+] Voice: no usable microphone ({}). You can still hear others.", t.toString()); }
            return null;
        }
    }

    /**
     * The single playback clock. Pulls at most one 20 ms frame from every active stream each
     * tick, sums them, applies the master volume with clipping and writes the result to a
     * {@link SourceDataLine}, sleeping toward a fixed 20 ms grid.
     */
    private static void mixerLoop() {
        SourceDataLine spk = null;
        String spkDevice = null;
        long lastWrite = 0, lastSweep = 0;
        // Absolute-deadline pacer: sleep toward a fixed 20 ms grid.
        final long FRAME_NS = 20_000_000L;
        long nextFrameNs = System.nanoTime();
        final int[] mix = new int[FRAME_SAMPLES];
        while (true) {
            try {
                ModConfig cfg = ModConfig.get();
                long now = System.currentTimeMillis();
                if ((!cfg.voiceChatEnabled && !monitor) || cfg.voiceDeafened) {
                    // Disabled/deafened: drop the streams and the output line.
                    if (!streams.isEmpty()) clearStreams(true);
                    if (spk != null) { try { spk.flush(); spk.close(); } catch (Throwable ignored) {} spk = null; }
                    Thread.sleep(50); nextFrameNs = System.nanoTime(); continue; // idle: no ticks to pace
                }

                // 1) Pull one frame per stream. Hold playback until PREBUFFER frames accumulate
                //    ("playing"), then drain one per tick; only return to prebuffering after the
                //    queue has stayed empty for more than UNDERRUN_MS. Silent streams contribute
                //    nothing.
                Arrays.fill(mix, 0);
                int voices = 0;
                for (SpeakerStream st : streams.values()) {
                    short[] frame = null;
                    synchronized (st.queue) {
                        // start (and resume) only once we have a prebuffer of frames
                        if (!st.playing && st.queue.size() >= PREBUFFER) st.playing = true;
                        if (st.playing) {
                            frame = st.queue.poll();
                            if (frame == null) {
                                if (st.emptySinceMs == 0) st.emptySinceMs = now;   // stall began
                                else if (now - st.emptySinceMs > UNDERRUN_MS) {     // real underrun
                                    st.playing = false; st.emptySinceMs = 0;        // re-buffer
                                }
                            } else st.emptySinceMs = 0;
                        }
                    }
                    if (frame != null) {
                        for (int i = 0; i < FRAME_SAMPLES; i++) mix[i] += frame[i];
                        voices++;
                    }
                }

                // 2) Write whenever there is audio to play, applying the master volume.
                if (voices > 0) {
                    double master = Math.max(0, cfg.voiceVolume) / 100.0;
                    byte[] out = new byte[FRAME_BYTES];
                    for (int i = 0; i < FRAME_SAMPLES; i++) {
                        int v = (int) (mix[i] * master);
                        v = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
                        out[i * 2]     = (byte) (v & 0xFF);
                        out[i * 2 + 1] = (byte) ((v >> 8) & 0xFF);
                    }
                    if (spk == null) { spk = openSpeaker(); spkDevice = cfg.voiceOutputDevice; }
                    if (spk != null) {
                        spk.write(out, 0, out.length);
                        lastWrite = now;
                    }
                }

                // close the output when nothing has been written for a moment
                if (spk != null && now - lastWrite > IDLE_CLOSE_MS) {
                    try { spk.flush(); spk.close(); } catch (Throwable ignored) {}
                    spk = null;
                }
                // Output-device switch: if the selected device changed, close so the next write
                // re-opens the line on the new device.
                if (spk != null && !Objects.equals(spkDevice, cfg.voiceOutputDevice)) {
                    try { spk.flush(); spk.close(); } catch (Throwable ignored) {}
                    spk = null;
                }
                // Sweep streams idle for over 10 s. The `closed` flag is set under the stream's
                // lock, so a concurrent handleIncoming sees it and replaces the stream.
                if (now - lastSweep > 1000) { lastSweep = now;
                    final long cutNow = now;
                    streams.entrySet().removeIf(e -> {
                        SpeakerStream st = e.getValue();
                        if (cutNow - st.lastMs <= 10_000) return false;
                        synchronized (st) {
                            if (cutNow - st.lastMs <= 10_000) return false; // a packet won the lock
                            st.closed = true;
                            st.dec.close();
                            return true;
                        }
                    });
                }

                // 3) Pace to the absolute grid; resync (no catch-up burst) if we fell behind.
                nextFrameNs += FRAME_NS;
                long waitNs = nextFrameNs - System.nanoTime();
                if (waitNs > 0) Thread.sleep(waitNs / 1_000_000L, (int) (waitNs % 1_000_000L));
                else nextFrameNs = System.nanoTime(); // behind: resync, don't burst to catch up
            } catch (InterruptedException ie) { return;
            } catch (Throwable t) {
                if (spk != null) { try { spk.close(); } catch (Throwable ignored) {} spk = null; }
                try { Thread.sleep(200); } catch (InterruptedException ie) { return; }
                nextFrameNs = System.nanoTime(); // restart pacing grid
            }
        }
    }

    private static void clearStreams(boolean closeDecoders) {
        for (SpeakerStream st : streams.values()) {
            synchronized (st.queue) { st.queue.clear(); st.playing = false; st.emptySinceMs = 0; }
            if (closeDecoders) synchronized (st) { st.closed = true; st.dec.close(); }
        }
        if (closeDecoders) streams.clear();
    }

    private static SourceDataLine openSpeaker() {
        try { return VoiceDevices.openSpeaker(ModConfig.get().voiceOutputDevice, FORMAT, FRAME_BYTES * 8); }
        catch (Throwable t) { return null; }
    }
}
