// Stand-in for rnnoise4j's Denoiser (native RNNoise). The native library is not here, so construction fails the way a missing native library does.
package de.maxhenkel.rnnoise4j;

public class Denoiser implements AutoCloseable {
    public Denoiser() throws java.io.IOException {
        throw new UnsatisfiedLinkError("no rnnoise4j native library on the java.library.path");
    }

    public float denoiseInPlace(short[] frame) { throw new IllegalStateException("not loaded"); }

    public float getSpeechProbability(short[] frame) { throw new IllegalStateException("not loaded"); }

    @Override public void close() {}
}
