package cody.bgplus.client.voice;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class NoiseSuppressorTest {

    @Test
    void withoutRnnoiseProcessReturnsMinusOneAndGivesUpForGood() {
        NoiseSuppressor ns = new NoiseSuppressor();
        short[] frame = {100, -200, 300, -400};

        PrintStream oldErr = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            // The rnnoise4j stand-in fails like a missing native library: the caller gets -1
            // (fall back to the noise gate) and the frame is left as it was.
            assertEquals(-1f, ns.process(frame, true));
            assertArrayEquals(new short[]{100, -200, 300, -400}, frame);
            // Later frames get -1 too, without another load attempt (each attempt would warn).
            assertEquals(-1f, ns.process(frame, false));
            assertEquals(-1f, ns.process(frame, true));
        } finally {
            System.setErr(oldErr);
        }
        String log = err.toString();
        assertEquals(1, log.split("RNNoise unavailable", -1).length - 1, "expected exactly one load failure: " + log);
        ns.close();   // safe after the failure
    }
}
