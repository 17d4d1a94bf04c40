/*
 * Probes the candidate recording rates in ascending order against AudioRecord's minimum-buffer
 * query for 16-bit PCM input; getSampleRate asks for the highest rate that passes.
 */
package com.evtavan.celloplayer.tuner.tone;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class SampleRateFinder {
    public static final int[] SAMPLE_RATES = new int[] {
            8000, 11025, 16000, 22050, 32000, 37800, 44056, 44100, 47250, 48000
    };

    public static final int getSampleRate() {
        return findSampleRate(false);
    }

    // true returns the lowest supported rate, false the highest
    public static final int findSampleRate(boolean lowest) {
        int res =  -1;
        for (int rate : SAMPLE_RATES) {
            int buffSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_DEFAULT,
                    AudioFormat.ENCODING_PCM_16BIT);

            // getMinBufferSize returns a negative error code for an unsupported rate, so only
            // positive sizes count; if no rate is supported, the result stays -1.
            if (buffSize > 0) {
                res = rate;
                if (lowest) {
                    break;
                }
            }
        }
        return res;
    }
}
