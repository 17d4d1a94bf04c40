/*
 * Stand-in for TarsosDSP's Android input, which the served TarsosDSP (com.github.axet:TarsosDSP)
 * lacks: it records from android.media.AudioRecord and hands the samples on to the served
 * AudioDispatcher.
 */
package be.tarsos.dsp.io.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import be.tarsos.dsp.AudioDispatcher;
import be.tarsos.dsp.io.TarsosDSPAudioFormat;
import be.tarsos.dsp.io.TarsosDSPAudioInputStream;

public class AudioDispatcherFactory {

    /**
     * 16-bit mono from the microphone; bufferSize and overlap are in samples.
     */
    public static AudioDispatcher fromDefaultMicrophone(int sampleRate, int bufferSize, int overlap) {
        int minBytes = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(minBytes, bufferSize * 2));
        TarsosDSPAudioFormat format = new TarsosDSPAudioFormat(sampleRate, 16, 1, true, false);
        record.startRecording();
        return new AudioDispatcher(new RecordStream(record, format), bufferSize, overlap);
    }

    private static final class RecordStream implements TarsosDSPAudioInputStream {
        private final AudioRecord record;
        private final TarsosDSPAudioFormat format;

        RecordStream(AudioRecord record, TarsosDSPAudioFormat format) {
            this.record = record;
            this.format = format;
        }

        @Override
        public long skip(long bytesToSkip) {
            throw new UnsupportedOperationException("a live recording can not skip");
        }

        /** -1, the end of the stream, once recording has stopped. */
        @Override
        public int read(byte[] b, int off, int len) {
            if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return -1;
            }
            int read = record.read(b, off, len);
            return read < 0 ? -1 : read;
        }

        @Override
        public void close() {
            record.stop();
            record.release();
        }

        @Override
        public TarsosDSPAudioFormat getFormat() {
            return format;
        }

        @Override
        public long getFrameLength() {
            return -1;
        }
    }
}
