/*
 * Parses an embedded JSON document once, when the shared instance is built, into TuningPreset
 * objects stored by their top-level key, which getPreset then reads. Each entry of a preset's
 * pitches array becomes either a single name-key pair, when it has a string key field, or a named
 * group built from its keys array. Any parse failure is caught and printed, so the map holds only
 * the presets completed before it.
 */
package com.evtavan.celloplayer.tuner.tuning;

import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TuningRepository {

    /**
     * Created eagerly at class initialisation, so the JSON is parsed the first time the class is
     * used; the map is only written during that construction.
     */
    public static TuningRepository instance = new TuningRepository();

    private Map<String, TuningPreset> presets = new HashMap<>();

    private TuningRepository() {
        loadPresets();
    }

    private void loadPresets() {
        try {
            String json = getRawJson();

            // Only the keys listed here are read from the JSON, and other top-level entries are
            // ignored; a listed key that is absent from the JSON throws and ends loading.
            List<String> keys = new ArrayList<>();
            keys.add("ukelele");

            JSONObject config = new JSONObject(json);
            for (String key : keys) {
                TuningPreset preset = new TuningPreset();

                JSONObject cf = config.getJSONObject(key);
                JSONArray pitches = cf.getJSONArray("pitches");
                for (int i = 0; i < pitches.length(); ++i) {
                    JSONObject it = pitches.getJSONObject(i);
                    String name = it.getString("name");
                    // An entry without a string key field makes getString throw JSONException,
                    // which sends it to the group branch; in the embedded data each of the fifteen
                    // entries has a keys array instead, so all of them land in keyGroups and
                    // pitches stays empty.
                    try {
                        String value = it.getString("key");
                        if (value == null) {
                            throw new JSONException("");
                        }
                        preset.pitches.add(new Pair<>(name, value));
                    } catch (JSONException e) {
                        List<Pair<String, String>> group = new ArrayList<>();
                        // If an entry has neither key nor keys, this throws out of the catch block
                        // and the outer handler ends loading.
                        JSONArray groupKeys = it.getJSONArray("keys");
                        for (int j = 0; j < groupKeys.length(); ++j) {
                            JSONObject keyObject = groupKeys.getJSONObject(j);
                            group.add(new Pair<>(keyObject.getString("name"), keyObject.getString("key")));
                        }
                        preset.keyGroups.add(new Pair<>(name, group));
                    }
                }

                // Required fields; a missing one aborts loading
                cf.getString("tips");
                cf.getString("name");

                // The preset is stored only after every read has succeeded, so a half-built preset
                // never reaches the map.
                presets.put(key, preset);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for any key that was never loaded, including when parsing failed.
     */
    public TuningPreset getPreset(String key) {
        return presets.get(key);
    }

    /**
     * The document holds one top-level object per preset, with tips, id, pitches and name fields;
     * id is never read.
     */
    private String getRawJson() {
        return "{\"ukelele\":{\"tips\":\"<b>认识空弦</b><br/>把尤克里里正对自己，从右边数第一根简谱是6，音名是A。第二根简谱是3，音名是E。第三根简谱是1，音名是C，它也是最粗的一根。第四根简谱是5，音名是G。从右到左也就是从第一根到第四根依次为6、3、1、5 。<br/><br/><b>正确拿起</b><br/>抱起尤克里里琴头，握住琴颈，便于按弦，吉他后方贴紧肚皮，另一只手臂略夹住尤克里里尾部。由前面介绍的可知，从上到下弹起依次是5、1、3、6 。<br/><br/><b>开始调音</b><br/>确保周围环境安静打开调音器，并弹奏任意空弦。调音器的指针偏左且音准提示为偏低时，音偏低了。指针偏右且音准提示为偏高时，音偏高了。即刻旋转调音手柄使指针居中，这时指针指在中央，且音准提示为正常时，音即调准。\",\"id\":\"ukelele\",\"pitches\":[\n{\"name\":\"C-G-D-A\",\"keys\":[{\"name\":\"一弦\",\"key\":\"a\"},{\"name\":\"二弦\",\"key\":\"d\"},{\"name\":\"三弦\",\"key\":\"G\"},{\"name\":\"四弦\",\"key\":\"C\"}]},\n{\"name\":\"G-D-A-E\",\"keys\":[{\"name\":\"一弦\",\"key\":\"e1\"},{\"name\":\"二弦\",\"key\":\"a\"},{\"name\":\"三弦\",\"key\":\"d\"},{\"name\":\"四弦\",\"key\":\"G\"}]},\n{\"name\":\"♯F-♯C-♯G-♯D\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯d1\"},{\"name\":\"二弦\",\"key\":\"♯G\"},{\"name\":\"三弦\",\"key\":\"♯c\"},{\"name\":\"四弦\",\"key\":\"♯F\"}]},\n{\"name\":\"F-C-G-D\",\"keys\":[{\"name\":\"一弦\",\"key\":\"d1\"},{\"name\":\"二弦\",\"key\":\"G\"},{\"name\":\"三弦\",\"key\":\"c\"},{\"name\":\"四弦\",\"key\":\"F\"}]},\n{\"name\":\"E-B-♯F-♯C\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯c1\"},{\"name\":\"二弦\",\"key\":\"♯f\"},{\"name\":\"三弦\",\"key\":\"B\"},{\"name\":\"四弦\",\"key\":\"E\"}]},\n{\"name\":\"♯D-♯A-F-C\",\"keys\":[{\"name\":\"一弦\",\"key\":\"c1\"},{\"name\":\"二弦\",\"key\":\"f\"},{\"name\":\"三弦\",\"key\":\"♯A\"},{\"name\":\"四弦\",\"key\":\"♯D\"}]},\n{\"name\":\"D-A-E-B\",\"keys\":[{\"name\":\"一弦\",\"key\":\"b\"},{\"name\":\"二弦\",\"key\":\"e\"},{\"name\":\"三弦\",\"key\":\"A\"},{\"name\":\"四弦\",\"key\":\"D\"}]},\n{\"name\":\"♯C-♯G-♯D-♯A\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯a\"},{\"name\":\"二弦\",\"key\":\"♯d\"},{\"name\":\"三弦\",\"key\":\"♯G\"},{\"name\":\"四弦\",\"key\":\"♯C\"}]},\n{\"name\":\"B-♯F-♯C-♯G\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯G\"},{\"name\":\"二弦\",\"key\":\"♯c\"},{\"name\":\"三弦\",\"key\":\"♯F\"},{\"name\":\"四弦\",\"key\":\"B1\"}]},\n{\"name\":\"♯A-F-C-G\",\"keys\":[{\"name\":\"一弦\",\"key\":\"G\"},{\"name\":\"二弦\",\"key\":\"c\"},{\"name\":\"三弦\",\"key\":\"F\"},{\"name\":\"四弦\",\"key\":\"♯A1\"}]},\n{\"name\":\"A-E-B-♯F\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯f\"},{\"name\":\"二弦\",\"key\":\"B\"},{\"name\":\"三弦\",\"key\":\"E\"},{\"name\":\"四弦\",\"key\":\"A1\"}]},\n{\"name\":\"♯G-♯D-♯A-F\",\"keys\":[{\"name\":\"一弦\",\"key\":\"f\"},{\"name\":\"二弦\",\"key\":\"♯A\"},{\"name\":\"三弦\",\"key\":\"♯D\"},{\"name\":\"四弦\",\"key\":\"♯G1\"}]},\n{\"name\":\"G1-D-A-E\",\"keys\":[{\"name\":\"一弦\",\"key\":\"e\"},{\"name\":\"二弦\",\"key\":\"A\"},{\"name\":\"三弦\",\"key\":\"D\"},{\"name\":\"四弦\",\"key\":\"G1\"}]},\n{\"name\":\"♯F1-♯C-♯G-♯D\",\"keys\":[{\"name\":\"一弦\",\"key\":\"♯d\"},{\"name\":\"二弦\",\"key\":\"♯G\"},{\"name\":\"三弦\",\"key\":\"♯C\"},{\"name\":\"四弦\",\"key\":\"♯F1\"}]},\n{\"name\":\"F1-C-G-D\",\"keys\":[{\"name\":\"一弦\",\"key\":\"d\"},{\"name\":\"二弦\",\"key\":\"G\"},{\"name\":\"三弦\",\"key\":\"C\"},{\"name\":\"四弦\",\"key\":\"F1\"}]}],\"name\":\"大提琴\"}}";
    }

}
