package cody.bgplus.client.voice;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OpusCodecTest {

    /** One continuous 440 Hz sine; sample n of the whole stream. */
    private static double sine(int n) {
        return 8000 * Math.sin(2 * Math.PI * 440 * n / OpusCodec.SAMPLE_RATE);
    }

    /** The 20 ms frame number {@code frameIndex} of that sine, so consecutive frames join up. */
    private static short[] sineFrame(int frameIndex) {
        short[] pcm = new short[OpusCodec.FRAME_SAMPLES];
        for (int i = 0; i < pcm.length; i++) pcm[i] = (short) sine(frameIndex * OpusCodec.FRAME_SAMPLES + i);
        return pcm;
    }

    private static double rms(short[] s) {
        double sum = 0;
        for (short v : s) sum += (double) v * v;
        return Math.sqrt(sum / s.length);
    }

    /** Best normalised correlation of a decoded frame with the input sine, allowing the codec up to 10 ms delay. */
    private static double correlationWithSine(short[] out, int frameIndex) {
        double best = -1;
        for (int lag = 0; lag < 480; lag++) {
            double xy = 0, xx = 0, yy = 0;
            for (int i = 0; i < out.length; i++) {
                double x = sine(frameIndex * OpusCodec.FRAME_SAMPLES + i - lag), y = out[i];
                xy += x * y; xx += x * x; yy += y * y;
            }
            best = Math.max(best, xy / Math.sqrt(xx * yy));
        }
        return best;
    }

    @Test
    void roundTripFallsBackToJavaCodecAndKeepsTheSignal() {
        // The native opus4j stand-in fails to load, so these must be the pure-Java fallbacks.
        OpusCodec.Encoder enc = OpusCodec.newEncoder();
        OpusCodec.Decoder dec = OpusCodec.newDecoder();
        assertNotNull(enc);
        assertNotNull(dec);

        short[] in = null, out = null;
        for (int f = 0; f < 10; f++) {          // let the codec settle past its start-up frames
            in = sineFrame(f);
            byte[] packet = enc.encode(in);
            assertNotNull(packet, "frame " + f + " produced no packet");
            assertTrue(packet.length > 0 && packet.length <= 1275, "packet size " + packet.length);
            out = dec.decode(packet);
            assertNotNull(out);
            assertEquals(OpusCodec.FRAME_SAMPLES, out.length);
        }
        double ratio = rms(out) / rms(in);
        assertTrue(ratio > 0.5 && ratio < 2.0, "energy ratio " + ratio);
        double corr = correlationWithSine(out, 9);
        assertTrue(corr > 0.9, "decoded audio does not follow the input sine: " + corr);
        enc.close();
        dec.close();
    }

    @Test
    void lostPacketIsConcealedAndBadPacketGivesNull() {
        OpusCodec.Encoder enc = OpusCodec.newEncoder();
        OpusCodec.Decoder dec = OpusCodec.newDecoder();
        for (int f = 0; f < 5; f++) assertNotNull(dec.decode(enc.encode(sineFrame(f))));

        short[] concealed = dec.conceal();
        assertNotNull(concealed);
        assertEquals(OpusCodec.FRAME_SAMPLES, concealed.length);
        // Loss concealment continues the voice rather than dropping to silence.
        assertTrue(rms(concealed) > 100, "concealed frame is silent: rms " + rms(concealed));

        // A corrupt packet is reported as null, not thrown.
        assertNull(dec.decode(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}));
    }

    @Test
    void pcmBytesAreLittleEndianAndRoundTrip() {
        short[] samples = {0x1234, -1, Short.MIN_VALUE, Short.MAX_VALUE, 0};
        byte[] bytes = OpusCodec.shortsToBytes(samples);
        assertArrayEquals(new byte[]{0x34, 0x12, (byte) 0xFF, (byte) 0xFF, 0x00, (byte) 0x80, (byte) 0xFF, 0x7F, 0, 0}, bytes);
        assertArrayEquals(samples, OpusCodec.bytesToShorts(bytes, bytes.length));

        // A trailing odd byte is dropped; len limits how much of the buffer is read.
        byte[] odd = java.util.Arrays.copyOf(bytes, 5);
        assertArrayEquals(new short[]{0x1234, -1}, OpusCodec.bytesToShorts(odd, 5));
        assertArrayEquals(new short[]{0x1234}, OpusCodec.bytesToShorts(bytes, 2));
    }
}
