/*
 * Stand-in for the Android port of the JDK's software synthesizer, which is not served. It hands
 * every call on to the JDK's own synthesizer, has it render into a stream instead of a sound card
 * line, and plays what it renders through android.media.AudioTrack, as the port does on a phone.
 */
package media.sound;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.sampled.AudioInputStream;

public class SoftSynthesizer implements Synthesizer {
    private final Synthesizer synth;
    private volatile Thread renderer;
    private AudioTrack track;

    public SoftSynthesizer() {
        try {
            synth = MidiSystem.getSynthesizer();
        } catch (MidiUnavailableException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void open() throws MidiUnavailableException {
        if (renderer != null) {
            return;
        }
        final AudioInputStream pcm;
        try {
            // com.sun.media.sound.AudioSynthesizer.openStream: rendering without an audio line
            pcm = (AudioInputStream) Class.forName("com.sun.media.sound.AudioSynthesizer")
                    .getMethod("openStream", javax.sound.sampled.AudioFormat.class, Map.class)
                    .invoke(synth, null, Collections.singletonMap("load default soundbank", false));
        } catch (Exception e) {
            MidiUnavailableException error = new MidiUnavailableException("can not render: " + e);
            error.initCause(e);
            throw error;
        }
        javax.sound.sampled.AudioFormat format = pcm.getFormat();
        final int rate = (int) format.getSampleRate();
        final int frameSize = format.getFrameSize();
        int channelMask = format.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        final int bufferSize = Math.max(AudioTrack.getMinBufferSize(rate, channelMask, AudioFormat.ENCODING_PCM_16BIT), rate * frameSize / 50);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, channelMask, AudioFormat.ENCODING_PCM_16BIT,
                bufferSize, AudioTrack.MODE_STREAM);
        track.play();
        final AudioTrack out = track;
        renderer = new Thread("SoftSynthesizer") {
            @Override
            public void run() {
                byte[] buffer = new byte[rate * frameSize / 100];
                long start = System.nanoTime();
                long frames = 0;
                try {
                    while (renderer == this) {
                        int n = pcm.read(buffer, 0, buffer.length);
                        if (n <= 0) {
                            break;
                        }
                        out.write(buffer, 0, n);
                        frames += n / frameSize;
                        // keeps to real time where write does not block
                        long aheadMs = frames * 1000L / rate - (System.nanoTime() - start) / 1000000L;
                        if (aheadMs > 20) {
                            Thread.sleep(aheadMs - 20);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        renderer.setDaemon(true);
        renderer.start();
    }

    @Override
    public void close() {
        Thread running = renderer;
        renderer = null;
        if (running != null) {
            try {
                running.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synth.close();
        if (track != null) {
            track.stop();
            track.release();
            track = null;
        }
    }

    @Override
    public boolean isOpen() {
        return renderer != null;
    }

    @Override
    public MidiChannel[] getChannels() {
        return synth.getChannels();
    }

    @Override
    public boolean loadInstrument(Instrument instrument) {
        return synth.loadInstrument(instrument);
    }

    @Override
    public void unloadInstrument(Instrument instrument) {
        synth.unloadInstrument(instrument);
    }

    @Override
    public int getMaxPolyphony() {
        return synth.getMaxPolyphony();
    }

    @Override
    public long getLatency() {
        return synth.getLatency();
    }

    @Override
    public VoiceStatus[] getVoiceStatus() {
        return synth.getVoiceStatus();
    }

    @Override
    public boolean isSoundbankSupported(Soundbank soundbank) {
        return synth.isSoundbankSupported(soundbank);
    }

    @Override
    public boolean remapInstrument(Instrument from, Instrument to) {
        return synth.remapInstrument(from, to);
    }

    @Override
    public Soundbank getDefaultSoundbank() {
        return synth.getDefaultSoundbank();
    }

    @Override
    public Instrument[] getAvailableInstruments() {
        return synth.getAvailableInstruments();
    }

    @Override
    public Instrument[] getLoadedInstruments() {
        return synth.getLoadedInstruments();
    }

    @Override
    public boolean loadAllInstruments(Soundbank soundbank) {
        return synth.loadAllInstruments(soundbank);
    }

    @Override
    public void unloadAllInstruments(Soundbank soundbank) {
        synth.unloadAllInstruments(soundbank);
    }

    @Override
    public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
        return synth.loadInstruments(soundbank, patchList);
    }

    @Override
    public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
        synth.unloadInstruments(soundbank, patchList);
    }

    @Override
    public MidiDevice.Info getDeviceInfo() {
        return synth.getDeviceInfo();
    }

    @Override
    public long getMicrosecondPosition() {
        return synth.getMicrosecondPosition();
    }

    @Override
    public int getMaxReceivers() {
        return synth.getMaxReceivers();
    }

    @Override
    public int getMaxTransmitters() {
        return synth.getMaxTransmitters();
    }

    @Override
    public Receiver getReceiver() throws MidiUnavailableException {
        return synth.getReceiver();
    }

    @Override
    public List<Receiver> getReceivers() {
        return synth.getReceivers();
    }

    @Override
    public Transmitter getTransmitter() throws MidiUnavailableException {
        return synth.getTransmitter();
    }

    @Override
    public List<Transmitter> getTransmitters() {
        return synth.getTransmitters();
    }
}
