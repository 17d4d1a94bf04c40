package synth.control;

import android.content.Context;

import app.context.AppContextHolder;
import app.util.FileUtils;
import app.util.PathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Synthesizer;

import media.sound.SoftSynthesizer;
import net.lingala.zip4j.ZipFile;

/**
 * Process-wide synthesizer with a single sound font, driving only the voice at index channel.
 */
public class SynthEngine {
    private int channel;

    private MidiChannel[] voices;
    private Synthesizer synthesizer;
    private Instrument instrument;
    private static volatile SynthEngine instance;

    private SynthEngine() throws MidiUnavailableException {
        this(AppContextHolder.getContext().getContext(), 0);
    }

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static SynthEngine getInstance() throws MidiUnavailableException {
        if (instance == null) {
            synchronized (SynthEngine.class) {
                if (instance == null) {
                    instance = new SynthEngine();
                }
            }
        }
        return instance;
    }

    private Instrument[] loadSoundFont(Context context) throws IOException, InvalidMidiDataException {
        String soundFontPath = getSoundFontPath(context);
        File file = new File(soundFontPath);
        // On first use the sound font is unpacked from the bundled archive
        if (!file.exists()) {
            extractSoundFont(context);
        }
        // The font file must exist after extraction; if it still does not, reading it fails and
        // the caller sees the exception.
        return MidiSystem.getSoundbank(file).getInstruments();
    }

    // Password of the bundled sound font archive
    private char[] getKey() {
        // Built at run time from two parts and the number 32, giving
        // "ZIP_PASSWORD_PART_1ZIP_PASSWORD_PART_232".
        return String.format(Locale.ROOT, "%s%s%d", "ZIP_PASSWORD_PART_1", "ZIP_PASSWORD_PART_2", 32).toCharArray();
    }

    private String getSoundFontPath(Context context) {
        return PathUtils.joinPath(context.getFilesDir().getAbsolutePath(), "d.mp3");
    }

    /**
     * After this, the next getInstance builds a new engine and reloads the sound font.
     */
    public static void release() {
        if (instance != null) {
            instance.close();
        }
    }

    private void close() {
        this.voices[this.channel].allNotesOff();
        this.voices[this.channel].allSoundOff();
        this.voices[this.channel].resetAllControllers();
        this.synthesizer.unloadInstrument(this.instrument);
        this.synthesizer.close();
        this.synthesizer = null;
        this.instrument = null;
        instance = null;
    }

    /**
     * The asset is copied to b.mp3, then that archive is unpacked into the files directory, which
     * is expected to yield d.mp3.
     */
    private void extractSoundFont(Context context) throws IOException {
        String filesDir = context.getFilesDir().getAbsolutePath();
        String zipPath = PathUtils.joinPath(filesDir, "b.mp3");
        FileUtils.getInstance().copyAsset("d.mp3", zipPath);
        new ZipFile(zipPath, getKey()).extractAll(filesDir);
    }

    void allNotesOff() {
        this.voices[this.channel].allNotesOff();
    }

    void allSoundOff() {
        this.voices[this.channel].allSoundOff();
    }

    void noteOff(int note) {
        this.voices[this.channel].noteOff(note, 127);
    }

    void noteOn(int note, int velocity) {
        this.voices[this.channel].noteOn(note, velocity);
    }

    void controlChange(int controller, int value) {
        this.voices[this.channel].controlChange(controller, value);
    }

    /**
     * The synthesizer is opened before its voices are read; channel selects the voice used for
     * all events.
     */
    private SynthEngine(Context context, int channel) throws MidiUnavailableException {
        this.channel = channel;
        this.synthesizer = new SoftSynthesizer();
        this.synthesizer.open();
        this.voices = this.synthesizer.getChannels();
        Instrument[] instruments = null;
        try {
            instruments = loadSoundFont(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unreadable sound font is deleted and extracted again
        if (instruments == null || instruments.length <= 0) {
            PathUtils.deletePath(getSoundFontPath(context));
            try {
                instruments = loadSoundFont(context);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If both load attempts failed or returned an empty array, the opened synthesizer is
        // closed and the failure is reported as the MidiUnavailableException callers handle.
        if (instruments == null || instruments.length <= 0) {
            this.synthesizer.close();
            throw new MidiUnavailableException("no sound font");
        }
        this.instrument = instruments[0];
        this.synthesizer.loadInstrument(this.instrument);
        this.voices[channel].programChange(this.instrument.getPatch().getProgram());
    }
}
