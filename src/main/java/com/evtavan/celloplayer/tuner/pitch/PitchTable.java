/*
 * Maps note names to equal-tempered frequencies and finds the nearest note to a measured frequency
 * for a tuner needle. The names sit in one ordered list of 88 semitones, and a name's position in
 * that list is its only link to pitch. frequency() turns a position into hertz and indexOf() turns
 * a name into a position. nearestNote() binary-searches positions by frequency and scales the
 * leftover error with needleRotation(). The list is filled when the eager singleton is built,
 * before getInstance() can return it.
 */
package com.evtavan.celloplayer.tuner.pitch;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

public class PitchTable {

    private static PitchTable instance = new PitchTable();
    /**
     * Ordered from lowest to highest pitch, one entry per semitone, so an index is the number of
     * semitones above the first entry; all frequency and distance math depends on this order.
     */
    public ArrayList<String> notes = null;

    private PitchTable() {

        ensureLoaded();

    }

    /**
     * Scales an offset against half the gap to the neighbouring note. An offset equal to that
     * half-gap gives 90, and the result is clamped to the range -90 to 90. For example, offset 2
     * with halfGap 4 gives 45.
     */
    private float needleRotation(final float offset, final float halfGap) {

        float c = 90.0f * offset / halfGap;

        if (c > 90.0f)
            c = 90.0f;
        if (c < -90.0f)
            c = -90.0f;

        return c;

    }

    public static PitchTable getInstance() {

        return instance;

    }

    /**
     * Each index step multiplies by the twelfth root of two, and index 0 sits four octaves (a
     * factor of 16) below ref. With ref 440, index 0 gives 27.5, index 12 gives 55 and index 48
     * ("a1") gives 440.
     */
    private float frequency(final int idx, final float ref) {

        return (float) (ref * Math.pow(2.0, idx/12.0f)/16f);

    }

    private void ensureLoaded() {

        if (notes == null)
            loadNotes();

    }

    private void loadNotes() {
        notes = new ArrayList<String>();
        notes.add("A2");
        notes.add("♯A2");
        notes.add("B2");
        notes.add("C1");
        notes.add("♯C1");
        notes.add("D1");
        notes.add("♯D1");
        notes.add("E1");
        notes.add("F1");
        notes.add("♯F1");
        notes.add("G1");
        notes.add("♯G1");
        notes.add("A1");
        notes.add("♯A1");
        notes.add("B1");
        notes.add("C");
        notes.add("♯C");
        notes.add("D");
        notes.add("♯D");
        notes.add("E");
        notes.add("F");
        notes.add("♯F");
        notes.add("G");
        notes.add("♯G");
        notes.add("A");
        notes.add("♯A");
        notes.add("B");
        notes.add("c");
        notes.add("♯c");
        notes.add("d");
        notes.add("♯d");
        notes.add("e");
        notes.add("f");
        notes.add("♯f");
        notes.add("g");
        notes.add("♯g");
        notes.add("a");
        notes.add("♯a");
        notes.add("b");
        notes.add("c1");
        notes.add("♯c1");
        notes.add("d1");
        notes.add("♯d1");
        notes.add("e1");
        notes.add("f1");
        notes.add("♯f1");
        notes.add("g1");
        notes.add("♯g1");
        notes.add("a1");
        notes.add("♯a1");
        notes.add("b1");
        notes.add("c2");
        notes.add("♯c2");
        notes.add("d2");
        notes.add("♯d2");
        notes.add("e2");
        notes.add("f2");
        notes.add("♯f2");
        notes.add("g2");
        notes.add("♯g2");
        notes.add("a2");
        notes.add("♯a2");
        notes.add("b2");
        notes.add("c3");
        notes.add("♯c3");
        notes.add("d3");
        notes.add("♯d3");
        notes.add("e3");
        notes.add("f3");
        notes.add("♯f3");
        notes.add("g3");
        notes.add("♯g3");
        notes.add("a3");
        notes.add("♯a3");
        notes.add("b3");
        notes.add("c4");
        notes.add("♯c4");
        notes.add("d4");
        notes.add("♯d4");
        notes.add("e4");
        notes.add("f4");
        notes.add("♯f4");
        notes.add("g4");
        notes.add("♯g4");
        notes.add("a4");
        notes.add("♯a4");
        notes.add("b4");
        notes.add("c5");
    }

    /**
     * The distance is the gap between list positions, so an unknown name counts as position 0.
     */
    public int semitoneDistance(final String note1, final String note2) {

        return Math.abs(indexOf(note1) - indexOf(note2));

    }

    /**
     * Returns the nearest name and a needle angle in -90 to 90, which is 0 on an exact hit;
     * refFreq is the frequency given to index 48.
     */
    public Pair<String, Float> nearestNote(float freq, float refFreq) {

        ensureLoaded();

        int top = notes.size() - 1;
        int bottom = 0;

        // Narrows until the bounds are adjacent. A frequency below or above the table ends with
        // bounds 0 and 1 or with the last two indices, and needleRotation() caps the angle.
        while (bottom < top && bottom + 1 < top) {

            int mid = (top + bottom) / 2;

            float midFreq = frequency(mid, refFreq);

            if (freq < midFreq)
                top = mid;
            else if (freq > midFreq)
                bottom = mid;
            else
                return new Pair<String, Float>(notes.get(mid), 0.0f);

        }

        // With ref 440 and freq 28 the bounds are 27.5 and about 29.14, so diffBottom 0.5 beats
        // diffTop -1.14, halfDiff is about 0.82, and "A2" is returned with an angle of about 55.
        float bottomFreq = frequency(bottom, refFreq);
        float diffBottom = freq - frequency(bottom, refFreq);

        float topFreq = frequency(top, refFreq);
        float diffTop = freq - frequency(top, refFreq);

        float halfDiff;
        // Keeps the divisor passed to needleRotation() from being zero when both bounds are the
        // same index.
        if (topFreq == bottomFreq)
            halfDiff = bottomFreq;
        else
            halfDiff = (topFreq - bottomFreq)/2.0f;

        // A tie goes to the upper note.
        if (Math.abs(diffBottom) < Math.abs(diffTop)) {
            return new Pair<String, Float>(notes.get(bottom), needleRotation(diffBottom, halfDiff));
        } else {
            return new Pair<String, Float>(notes.get(top), needleRotation(diffTop, halfDiff));
        }
    }

    /**
     * Linear search with TextUtils.equals; when nothing matches the result is 0, the same as for
     * the first entry.
     */
    public int indexOf(final String note) {
        int idx = 0;
        for (int i = 0; i < notes.size(); i++) {
            if (TextUtils.equals(note, notes.get(i))) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * Unknown names get the first entry's frequency, because indexOf() falls back to 0.
     */
    public float frequencyOf(final String note, final float ref) {

        return frequency(indexOf(note), ref);

    }

    /**
     * Names containing the flat sign are looked up with their first character dropped, and the
     * sharp one semitone below is returned. Names without it, and null or empty input, are
     * returned unchanged.
     */
    public String resolveFlat(final String note) {

        if (TextUtils.isEmpty(note))
            return note;

        if (note.contains("♭")) {
            String flatName = note.substring(1, note.length());

            // indexOf never returns a negative value, so an unmatched name (or the first entry's
            // flat) resolves to the first entry.
            int flat2Sharp = indexOf(flatName) - 1;

            int nameIdx = Math.max(0, flat2Sharp);
            return notes.get(nameIdx);
        }

        return note;
    }

}
