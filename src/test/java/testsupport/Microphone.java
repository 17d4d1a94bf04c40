package testsupport;

import org.robolectric.shadows.ShadowAudioRecord;

/** Feeds AudioRecord a sine (silence at 0 Hz) in real time, as a microphone would. */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private volatile double frequency;
    private int rate;
    private double phase;
    private long start;
    private long frames;

    public static Microphone install() {
        final Microphone mic = new Microphone();
        ShadowAudioRecord.setSourceProvider(record -> {
            mic.rate = record.getSampleRate();
            mic.start = System.nanoTime();
            mic.frames = 0;
            return mic;
        });
        return mic;
    }

    public static void remove() {
        ShadowAudioRecord.clearSource();
    }

    public void play(double hz) {
        frequency = hz;
    }

    /** How many samples the app has read so far. */
    public synchronized long samplesRead() {
        return frames;
    }

    @Override
    public synchronized int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
        int samples = sizeInBytes / 2;
        double hz = frequency;
        for (int i = 0; i < samples; i++) {
            short v = (short) (hz > 0 ? 12000 * Math.sin(phase) : 0);
            phase += 2 * Math.PI * hz / rate;
            audioData[offsetInBytes + 2 * i] = (byte) v;
            audioData[offsetInBytes + 2 * i + 1] = (byte) (v >> 8);
        }
        frames += samples;
        long aheadMs = frames * 1000L / rate - (System.nanoTime() - start) / 1000000L;
        if (aheadMs > 0) {
            try {
                Thread.sleep(aheadMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return samples * 2;
    }
}
