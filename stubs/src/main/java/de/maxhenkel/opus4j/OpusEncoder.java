// Stand-in for opus4j's OpusEncoder (native libopus). The native library is not here, so construction fails the way a missing native library does.
package de.maxhenkel.opus4j;

public class OpusEncoder implements AutoCloseable {
    public enum Application { VOIP, AUDIO, LOW_DELAY }

    public OpusEncoder(int sampleRate, int channels, Application application) throws java.io.IOException {
        throw new UnsatisfiedLinkError("no opus4j native library on the java.library.path");
    }

    public void setMaxPayloadSize(int size) {}

    public byte[] encode(short[] pcm) { throw new IllegalStateException("not loaded"); }

    @Override public void close() {}
}
