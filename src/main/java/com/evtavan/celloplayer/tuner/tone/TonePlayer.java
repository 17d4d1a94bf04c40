package com.evtavan.celloplayer.tuner.tone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.ArrayList;
import java.util.List;

public class TonePlayer {

    /**
     * Uses the highest rate that recording accepts, and may be -1 if none.
     */
    private final int sampleRate = SampleRateFinder.getSampleRate();

    private volatile AudioTrack track;

    private volatile List<Double> samples = new ArrayList<>();

    private volatile int periodLength;

    private volatile int bufferLength;

    private Thread worker;

    //生成正弦波函数
    private List<Double> generateSine(double frequency, double sampleRate) {
        List<Double> samples = new ArrayList<>();
        for (int i = 0; i < bufferLength; ++i) {
            samples.add(Math.sin(2.0 * Math.PI * i / (sampleRate / frequency)));
        }
        return samples;
    }

    //播放音频
    private void playTone(double frequency) {
        // Number of samples in one period, e.g. 48000 Hz and 440 Hz give round(109.09) = 109.
        periodLength = (int) Math.round(sampleRate / frequency);
        double pidx = periodLength * frequency;
        // Algebraically this comes back to about periodLength, so the buffer holds roughly one
        // sine period.
        bufferLength = (int) (pidx / sampleRate * (sampleRate / frequency));

        samples = generateSine(frequency, sampleRate);

        byte[] buffer = new byte[samples.size() * 2];
        int i = 0;
        for (double data : samples) {
            // Full-scale conversion: samples in [-1, 1] map onto the range of a 16-bit short.
            short value = (short) (data * Short.MAX_VALUE);
            // Little-endian 16-bit PCM: low byte first, then high byte.
            buffer[i ++] = (byte) (value & 0xff);
            buffer[i ++] = (byte) ((value & 0xff00) >>> 8);
        }

        // The static buffer is sized for the whole period, two bytes per sample.
        track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, samples.size() * 2, AudioTrack.MODE_STATIC);
        // Only the first bufferLength bytes are written and looped: half a period, which repeats at
        // twice the given frequency, so callers pass half the pitch they want to hear.
        track.write(buffer, 0, bufferLength);
        track.reloadStaticData();
        // A loop count of -1 repeats the clip until stop() is called.
        track.setLoopPoints(0, bufferLength / 2, -1);
        track.play();
    }

    //加个线程播放音频
    public void play(final double frequency) {
        // A tone still playing is stopped first, so each call leaves only its own track.
        stop();
        // Each call starts a new thread and replaces the reference to the previous one.
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    playTone(frequency);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        worker.start();
    }


    public void stop() {
        try {
            // Waits for a play that has not made its track yet, so that track is stopped too.
            if (worker != null) {
                worker.join();
            }
            if (track != null) {
                // The track is only released after pausing and flushing, and the field is cleared
                // so a second stop() does nothing.
                track.pause();
                track.flush();
                track.stop();
                track.release();
                track = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
