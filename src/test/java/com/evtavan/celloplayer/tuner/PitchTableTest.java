/*
 * Checks PitchTable's note lookup and the tuning presets from TuningRepository. nearestNote takes
 * a frequency and a reference pitch for a1 and returns the nearest note's name with an offset. The
 * offset is scaled so that ±90 marks halfway to the neighbouring note, and it is clamped to ±90
 * beyond the ends of the table. Further checks cover frequencyOf, resolveFlat, and the shape of
 * one preset's key groups.
 */
package com.evtavan.celloplayer.tuner;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.evtavan.celloplayer.tuner.pitch.PitchTable;
import com.evtavan.celloplayer.tuner.tuning.TuningPreset;
import com.evtavan.celloplayer.tuner.tuning.TuningRepository;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PitchTableTest {
    /**
     * PitchTable is a singleton that the tests only read, so they share one instance.
     */
    private final PitchTable table = PitchTable.getInstance();

    @Test
    public void nearestNoteFindsNoteAndOffset() {
        Pair<String, Float> a = table.nearestNote(440f, 440f);
        assertEquals("a1", a.first);
        assertEquals(0f, a.second, 0.01f);
        // 450 Hz lies between a1 (440) and ♯a1 (466.2): nearer a1, sharp
        Pair<String, Float> sharp = table.nearestNote(450f, 440f);
        assertEquals("a1", sharp.first);
        // Worked value: half the gap up to ♯a1 is (466.16 − 440) / 2 = 13.08 Hz, so 10 Hz sharp
        // gives 90 × 10 / 13.08 ≈ 68.8.
        assertEquals(90f * 10f / ((466.16f - 440f) / 2f), sharp.second, 0.5f);
        // 460 Hz is past the midpoint of 453.08 Hz, so the nearer note is ♯a1, and the offset is
        // negative because 460 lies below 466.16.
        Pair<String, Float> flat = table.nearestNote(460f, 440f);
        assertEquals("♯a1", flat.first);
        assertEquals(true, flat.second < 0);
        // the reference pitch moves the whole table
        assertEquals("a1", table.nearestNote(435f, 435f).first);
    }

    @Test
    public void nearestNoteClampsAtTableEnds() {
        Pair<String, Float> low = table.nearestNote(10f, 440f);
        assertEquals("A2", low.first);
        // Exactly −90 with no tolerance, so the low end clamps rather than extrapolating an
        // offset.
        assertEquals(-90f, low.second, 0f);
        Pair<String, Float> high = table.nearestNote(5000f, 440f);
        assertEquals("c5", high.first);
        assertEquals(90f, high.second, 0f);
        // A2 sits four octaves below a1: 440 / 2⁴ = 27.5 Hz.
        assertEquals(27.5f, table.frequencyOf("A2", 440f), 0.01f);
        // a flat is the sharp one semitone below
        assertEquals("♯c", table.resolveFlat("♭d"));
    }

    @Test
    public void celloPresetHasFifteenFourStringTunings() {
        TuningPreset preset = TuningRepository.instance.getPreset("ukelele");
        // Fifteen groups match the fifteen rows of the mode menu in the tuner test, and each group
        // holds one entry per string, four in all.
        assertEquals(15, preset.keyGroups.size());
        assertEquals("C-G-D-A", preset.keyGroups.get(0).first);
        for (Pair<String, ?> group : preset.keyGroups) {
            assertEquals(4, ((java.util.List<?>) group.second).size());
        }
        assertEquals("a", preset.keyGroups.get(0).second.get(0).second);
        assertEquals(0, preset.pitches.size());
    }
}
