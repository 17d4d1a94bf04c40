/*
 * Holds one tuning preset: single name-key pitch pairs, and named groups of name-key pairs.
 */
package com.evtavan.celloplayer.tuner.tuning;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class TuningPreset {

    public List<Pair<String, String>> pitches = new ArrayList<>();

    public List<Pair<String, List<Pair<String, String>>>> keyGroups = new ArrayList<>();

}
