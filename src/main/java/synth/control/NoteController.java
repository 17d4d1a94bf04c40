/*
 * Sends note and controller events to the shared SynthEngine and tracks which notes are sounding.
 * Repeated note-on or note-off calls for the same note reach the engine only once. Engine failures
 * are printed, not passed on.
 */
package synth.control;

import java.util.Arrays;

import javax.sound.midi.MidiUnavailableException;

public class NoteController {
    // Tracks which notes are currently sounding so on/off events are sent only once
    private final boolean[] activeNotes = new boolean[100];

    public NoteController() {
        try {
            // Builds the engine at construction so the sound font loads then. If building fails,
            // getInstance tries again on each later call.
            SynthEngine.getInstance();
        } catch (MidiUnavailableException ex) {
            ex.printStackTrace();
        }
    }

    public void allNotesOff() {
        // Flags are cleared before the engine call, so the tracked state resets even when the
        // engine is unavailable.
        Arrays.fill(activeNotes, false);
        try {
            SynthEngine.getInstance().allNotesOff();
        } catch (MidiUnavailableException ex) {
            ex.printStackTrace();
        }
    }

    public void allSoundOff() {
        Arrays.fill(activeNotes, false);
        try {
            SynthEngine.getInstance().allSoundOff();
        } catch (MidiUnavailableException ex) {
            ex.printStackTrace();
        }
    }

    public void controlChange(int controller, int value) {
        try {
            SynthEngine.getInstance().controlChange(controller, value);
        } catch (MidiUnavailableException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Note numbers outside 0 to 99 throw ArrayIndexOutOfBoundsException from the flag array.
     */
    public void noteOn(int note) {
        if (!this.activeNotes[note]) {
            try {
                SynthEngine.getInstance().noteOn(note, 127);
            } catch (MidiUnavailableException ex) {
                ex.printStackTrace();
            }
            // Marked active even if the engine call failed, so this note is not sent again until
            // noteOff.
            this.activeNotes[note] = true;
        }
    }

    public void noteOff(int note) {
        if (this.activeNotes[note]) {
            try {
                SynthEngine.getInstance().noteOff(note);
            } catch (MidiUnavailableException ex) {
                ex.printStackTrace();
            }
            this.activeNotes[note] = false;
        }
    }
}
