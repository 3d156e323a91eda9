// Stand-in for opus4j's OpusDecoder (native libopus). The native library is not here, so construction fails the way a missing native library does.
package de.maxhenkel.opus4j;

public class OpusDecoder implements AutoCloseable {
    public OpusDecoder(int sampleRate, int channels) throws java.io.IOException {
        throw new UnsatisfiedLinkError("no opus4j native library on the java.library.path");
    }

    public void setFrameSize(int frameSize) {}

    public short[] decode(byte[] packet) { throw new IllegalStateException("not loaded"); }

    @Override public void close() {}
}
