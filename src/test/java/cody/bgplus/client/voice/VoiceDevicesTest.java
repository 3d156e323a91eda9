/*
 * Checks that the input and output device name lists from VoiceDevices each start with
 * VoiceDevices.DEFAULT and hold no repeated or blank names.
 */
package cody.bgplus.client.voice;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;

import javax.sound.sampled.AudioFormat;

import org.junit.jupiter.api.Test;

class VoiceDevicesTest {

    @Test
    void devicePickersAlwaysOfferDefaultFirstWithoutDuplicates() {
        // 16-bit signed mono, little-endian (last argument false), at the codec's sample rate.
        AudioFormat fmt = new AudioFormat(OpusCodec.SAMPLE_RATE, 16, 1, true, false);
        for (List<String> names : List.of(VoiceDevices.inputDeviceNames(fmt), VoiceDevices.outputDeviceNames(fmt))) {
            // Whatever sound hardware there is (possibly none), the picker is never empty.
            assertFalse(names.isEmpty());
            assertEquals(VoiceDevices.DEFAULT, names.get(0));
            assertEquals(names.size(), new HashSet<>(names).size(), "duplicate device names: " + names);
            assertTrue(names.stream().noneMatch(String::isBlank), "blank device name: " + names);
        }
    }
}
