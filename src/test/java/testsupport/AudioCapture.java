/*
 * Records every buffer that the app writes to any AudioTrack, appending all of them to one byte
 * stream through a ShadowAudioTrack listener registered by start and removed by stop. samples()
 * decodes the first channel of what has been written so far, and next waits for fresh samples. The
 * static peak and power helpers measure loudness and the strength of one frequency. The methods
 * that share the stream are synchronized, because writes come from audio threads while the test
 * thread reads.
 */
package testsupport;

import java.io.ByteArrayOutputStream;

import org.robolectric.shadows.ShadowAudioTrack;

/** Collects what the app writes to any AudioTrack (16-bit little-endian PCM). */
public final class AudioCapture implements ShadowAudioTrack.OnAudioDataWrittenListener {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    /**
     * Taken from the latest write's format, so samples() decodes all data as if every write used
     * the same channel count.
     */
    private int channels = 1;

    public AudioCapture start() {
        ShadowAudioTrack.addAudioDataListener(this);
        return this;
    }

    public void stop() {
        ShadowAudioTrack.removeAudioDataListener(this);
    }

    @Override
    public synchronized void onAudioDataWritten(android.media.AudioTrack track, byte[] audioData, android.media.AudioFormat format) {
        channels = format.getChannelCount();
        written.write(audioData, 0, audioData.length);
    }

    /** Samples of the first channel written so far. */
    public synchronized short[] samples() {
        byte[] b = written.toByteArray();
        // For example, with two channels a frame is 4 bytes, and sample i comes from bytes 4i
        // (low) and 4i + 1 (high).
        int frame = 2 * channels;
        // A trailing partial frame is dropped by the integer division.
        short[] s = new short[b.length / frame];
        for (int i = 0; i < s.length; i++) {
            // The high byte keeps its sign when shifted, and the low byte is masked, so bytes
            // 0x34, 0x12 decode to 0x1234 = 4660.
            s[i] = (short) ((b[i * frame + 1] << 8) | (b[i * frame] & 0xff));
        }
        return s;
    }

    public synchronized int size() {
        return written.size();
    }

    /** Waits for more samples, then returns the newest ones. */
    public short[] next(int count) throws InterruptedException {
        // Once the total has grown by at least count, the last count samples all came after this
        // call. The wait gives up after 10 s of real time.
        int start = samples().length;
        long end = System.currentTimeMillis() + 10000;
        while (samples().length < start + count) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no audio written");
            }
            Thread.sleep(20);
        }
        short[] all = samples();
        short[] tail = new short[count];
        System.arraycopy(all, all.length - count, tail, 0, count);
        return tail;
    }

    public static int peak(short[] s) {
        int peak = 0;
        for (short v : s) {
            // v is widened to int before abs, so −32768 gives 32768 rather than overflowing.
            peak = Math.max(peak, Math.abs(v));
        }
        return peak;
    }

    /** Relative strength of one frequency in the samples (Goertzel, Hann window against leakage from near notes). */
    public static double power(short[] s, double freq, double rate) {
        // This is the Goertzel recurrence coefficient for freq at the given sample rate; a tone at
        // exactly freq builds up in q1 and q2.
        double coeff = 2 * Math.cos(2 * Math.PI * freq / rate);
        double q1 = 0;
        double q2 = 0;
        for (int i = 0; i < s.length; i++) {
            // The weight 1 − cos runs from 0 to 2 across the block, a Hann window at twice the
            // usual height, which tapers the ends so neighbouring notes leak less.
            double q0 = coeff * q1 - q2 + s[i] * (1 - Math.cos(2 * Math.PI * i / s.length));
            q2 = q1;
            q1 = q0;
        }
        // This is the magnitude of the frequency bin, divided by the sample count so that blocks
        // of different lengths can be compared.
        return Math.sqrt(q1 * q1 + q2 * q2 - coeff * q1 * q2) / s.length;
    }
}
