package testsupport;

import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Feeds AudioRecord a sine (silence at 0 Hz) in real time, as a microphone would. Robolectric asks
 * the source provider on every read, so the clock starts again only for a new AudioRecord.
 */
public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    private volatile double frequency;
    private Object record;
    private int rate;
    private double phase;
    private long start;
    private long frames;
    private long total;

    public static Microphone install() {
        final Microphone mic = new Microphone();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (mic) {
                if (mic.record != record) {
                    mic.record = record;
                    mic.rate = record.getSampleRate();
                    mic.start = System.nanoTime();
                    mic.frames = 0;
                }
            }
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

    /** How many samples the app has read so far, from every AudioRecord. */
    public synchronized long samplesRead() {
        return total;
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
        total += samples;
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
