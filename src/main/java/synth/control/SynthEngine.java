package synth.control;

import android.content.Context;

import c.a.a.a.a.a.d0;
import c.a.a.a.a.a.k0;
import c.a.a.a.a.a.m1;

import app.context.AppContextHolder;
import app.util.FileUtils;
import app.util.PathUtils;

import e.a.a.a.a.b_2;
import e.a.a.a.a.e_2;
import e.a.a.a.a.k;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

/**
 * Process-wide synthesizer with a single sound font, driving only the voice at index channel.
 */
public class SynthEngine {
    private int channel;

    private b_2[] voices;
    private k synthesizer;
    private e.a.a.a.a.a_2 soundFont;
    private static volatile SynthEngine instance;

    private SynthEngine() throws e_2 {
        this(AppContextHolder.getContext().getContext(), 0);
    }

    /**
     * Double-checked locking; the volatile field makes a fully built instance visible to other
     * threads.
     */
    public static SynthEngine getInstance() throws e_2 {
        if (instance == null) {
            synchronized (SynthEngine.class) {
                if (instance == null) {
                    instance = new SynthEngine();
                }
            }
        }
        return instance;
    }

    private d0[] loadSoundFont(Context context) throws IOException {
        String soundFontPath = getSoundFontPath(context);
        File file = new File(soundFontPath);
        // On first use the sound font is unpacked from the bundled archive
        if (!file.exists()) {
            extractSoundFont(context);
        }
        // The font file must exist after extraction; if it still does not, construction of k0
        // fails and the caller sees the exception.
        return new k0(file).a();
    }

    // Password of the bundled sound font archive
    private char[] getKey() {
        // Built at run time from two parts and the number 32, giving
        // "ZIP_PASSWORD_PART_1ZIP_PASSWORD_PART_232".
        return String.format(Locale.getDefault(), "%s%s%d", "ZIP_PASSWORD_PART_1", "ZIP_PASSWORD_PART_2", 32).toCharArray();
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
        this.voices[this.channel].c();
        this.voices[this.channel].h();
        this.voices[this.channel].e();
        this.synthesizer.b(this.soundFont);
        this.synthesizer.close();
        this.synthesizer = null;
        this.soundFont = null;
        instance = null;
    }

    /**
     * The asset is copied to b.mp3, then that archive is unpacked into the files directory, which
     * is expected to yield d.mp3.
     */
    private void extractSoundFont(Context context) throws f.a.a.c.a_2 {
        String absolutePath = context.getFilesDir().getAbsolutePath();
        String joinPath = PathUtils.joinPath(absolutePath, "b.mp3");
        FileUtils.getInstance().copyAsset("d.mp3", joinPath);
        new f.a.a.a_2(joinPath, getKey()).d(absolutePath);
    }

    void allNotesOff() {
        this.voices[this.channel].c();
    }

    void allSoundOff() {
        this.voices[this.channel].h();
    }

    void noteOff(int i) {
        this.voices[this.channel].b(i, 127);
    }

    void noteOn(int i, int i2) {
        this.voices[this.channel].a(i, i2);
    }

    void controlChange(int i, int i2) {
        this.voices[this.channel].i(i, i2);
    }

    /**
     * The synthesizer is opened before its voices are read; i selects the voice used for all
     * events.
     */
    private SynthEngine(Context context, int i) throws e_2 {
        this.channel = i;
        this.synthesizer = new m1();
        this.synthesizer.c();
        this.voices = this.synthesizer.a();
        d0[] soundFonts = null;
        try {
            soundFonts = loadSoundFont(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A missing or unreadable sound font is deleted and extracted again
        if (soundFonts == null || soundFonts.length <= 0) {
            PathUtils.deletePath(getSoundFontPath(context));
            try {
                soundFonts = loadSoundFont(context);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        // Throws if both load attempts failed or returned an empty array.
        this.soundFont = soundFonts[0];
        this.synthesizer.d(this.soundFont);
        this.voices[i].f(this.soundFont.e().b());
    }
}
