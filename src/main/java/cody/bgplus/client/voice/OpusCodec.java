package cody.bgplus.client.voice;

import cody.bgplus.BlockgamePlus;

import de.maxhenkel.opus4j.OpusDecoder;
import de.maxhenkel.opus4j.OpusEncoder;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusException;

/** Opus encode/decode for voice. Prefers native libopus via opus4j; if the native
 *  library can't load on this platform, falls back to a pure-Java codec (concentus).
 *  Both speak the same Opus format.
 *
 *  Format used: mono (1 channel), 48 kHz, 960-sample frames (20 ms), VOIP app. */
@Environment(EnvType.CLIENT)
public final class OpusCodec {
    private OpusCodec() {}

    public static final int SAMPLE_RATE = 48000;
    public static final int FRAME_SAMPLES = 960;          // 20 ms at 48 kHz, mono
    private static final int MAX_PACKET = 1275;           // Opus' maximum single-frame packet size

    @Environment(EnvType.CLIENT)
    public interface Encoder extends AutoCloseable {
        /** @param pcm 960 mono PCM-16 samples @48 kHz -> an Opus packet, or null on failure. */
        byte[] encode(short[] pcm);
        @Override void close();
    }

    @Environment(EnvType.CLIENT)
    public interface Decoder extends AutoCloseable {
        /** @param packet an Opus packet -> 960 PCM-16 samples, or null on failure. */
        short[] decode(byte[] packet);
        /** Conceal a fully-lost packet (loss recovery) -> 960 PCM-16 samples, or null. */
        short[] conceal();
        @Override void close();
    }

    /** Best available encoder: native if it loads, else pure Java. Logs the fallback once. */
    public static Encoder newEncoder() {
        // Throwable is caught because a native load failure can surface as an Error, which
        // catching Exception would miss.
        try { return new NativeEnc(); } catch (Throwable t) { warnNative(t); }
        return new JavaEnc();
    }

    public static Decoder newDecoder() {
        try { return new NativeDec(); } catch (Throwable t) { warnNative(t); }
        return new JavaDec();
    }

    /**
     * Shared by the encoder and the decoder, so one warning covers both fallbacks.
     */
    private static volatile boolean nativeWarned = false;
    private static void warnNative(Throwable t) {
        if (nativeWarned) return;
        nativeWarned = true;
        BlockgamePlus.LOGGER.warn("[Blockgame+] Voice: native Opus unavailable ({}) - using the pure-Java codec (slower, same audio format).", t.toString());
    }

    // ---- native backend (opus4j -> libopus) -------------------------------------

    @Environment(EnvType.CLIENT)
    private static final class NativeEnc implements Encoder {
        private final OpusEncoder enc;
        NativeEnc() throws Exception {
            enc = new OpusEncoder(SAMPLE_RATE, 1, OpusEncoder.Application.VOIP);
            // Caps each packet at MAX_PACKET, the same size as the Java encoder's output buffer.
            enc.setMaxPayloadSize(MAX_PACKET);
        }
        @Override public byte[] encode(short[] pcm) { return enc.encode(pcm); }
        @Override public void close() { try { enc.close(); } catch (Throwable ignored) {} }
    }

    @Environment(EnvType.CLIENT)
    private static final class NativeDec implements Decoder {
        private final OpusDecoder dec;
        NativeDec() throws Exception {
            dec = new OpusDecoder(SAMPLE_RATE, 1);
            // Fixes the output length, so both decode and concealment yield one 20 ms frame.
            dec.setFrameSize(FRAME_SAMPLES);
        }
        @Override public short[] decode(byte[] packet) { return dec.decode(packet); }
        @Override public short[] conceal() { return dec.decode(null); }   // null packet = PLC
        @Override public void close() { try { dec.close(); } catch (Throwable ignored) {} }
    }

    // ---- pure-Java backend (concentus) -------------------------------------------

    @Environment(EnvType.CLIENT)
    private static final class JavaEnc implements Encoder {
        private final io.github.jaredmdobson.concentus.OpusEncoder enc;
        /**
         * Reused scratch buffer. encode returns a copy of only the bytes written, but one JavaEnc
         * must not be shared between threads.
         */
        private final byte[] out = new byte[MAX_PACKET];
        JavaEnc() {
            try { enc = new io.github.jaredmdobson.concentus.OpusEncoder(SAMPLE_RATE, 1, OpusApplication.OPUS_APPLICATION_VOIP); }
            catch (OpusException e) { throw new IllegalStateException(e); }
        }
        @Override public byte[] encode(short[] pcm) {
            try {
                // pcm must hold at least FRAME_SAMPLES samples, and only the first 960 are read.
                // The result is null when nothing is written or the codec throws.
                int n = enc.encode(pcm, 0, FRAME_SAMPLES, out, 0, out.length);
                return n > 0 ? Arrays.copyOf(out, n) : null;
            } catch (OpusException e) { return null; }
        }
        @Override public void close() {}
    }

    @Environment(EnvType.CLIENT)
    private static final class JavaDec implements Decoder {
        private final io.github.jaredmdobson.concentus.OpusDecoder dec;
        JavaDec() {
            try { dec = new io.github.jaredmdobson.concentus.OpusDecoder(SAMPLE_RATE, 1); }
            catch (OpusException e) { throw new IllegalStateException(e); }
        }
        @Override public short[] decode(byte[] packet) {
            try {
                // A fresh array on every call, because the caller keeps the returned array.
                short[] pcm = new short[FRAME_SAMPLES];
                // packet must be non-null; lost packets go through conceal instead.
                int n = dec.decode(packet, 0, packet.length, pcm, 0, FRAME_SAMPLES, false);
                return n > 0 ? pcm : null;
            } catch (OpusException e) { return null; }
        }
        @Override public short[] conceal() {
            try {
                short[] pcm = new short[FRAME_SAMPLES];
                // A null packet with length 0 makes the decoder synthesise a frame from its own
                // state, and false means no forward error correction data is used.
                int n = dec.decode(null, 0, 0, pcm, 0, FRAME_SAMPLES, false);   // PLC (decode_fec=0)
                return n > 0 ? pcm : null;
            } catch (OpusException e) { return null; }
        }
        @Override public void close() {}
    }

    // ---- small conversion helpers (little-endian PCM-16) -------------------------

    public static short[] bytesToShorts(byte[] b, int len) {
        // len is a byte count and an odd trailing byte is dropped, e.g. len 1921 gives 960
        // samples. b must hold at least len bytes.
        short[] s = new short[len / 2];
        for (int i = 0; i < s.length; i++) {
            // The low byte is masked so its sign does not spread, and the high byte keeps its
            // sign. For example, 0x34,0x12 gives 4660, and 0xFF,0xFF gives -1.
            s[i] = (short) ((b[i * 2] & 0xFF) | (b[i * 2 + 1] << 8));
        }
        return s;
    }

    public static byte[] shortsToBytes(short[] s) {
        byte[] b = new byte[s.length * 2];
        for (int i = 0; i < s.length; i++) {
            // The low byte goes first, matching bytesToShorts. For example, 4660 becomes
            // 0x34,0x12.
            b[i * 2] = (byte) (s[i] & 0xFF);
            b[i * 2 + 1] = (byte) ((s[i] >> 8) & 0xFF);
        }
        return b;
    }
}
