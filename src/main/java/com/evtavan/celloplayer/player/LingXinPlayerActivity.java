/*
 * Runs a four-string fingerboard screen. Each of its 32 key views, eight per string, is tagged
 * with a string number and a note id. Finger positions on the panel become pressed keys and
 * note-on, control-change and note-off calls on a NoteController. Touch handling keeps at most one
 * key per string in touchedKeys, releases keys whose ids are no longer touched, and passes the
 * rest to applyTouchedKeys. In easy mode a bottom row of four string bars fills stringPressed,
 * which raises the controller value to 127 and shakes the string lines. Landscape and easy mode
 * are saved through AppSettings, and the controller is built by a task started in onStart and
 * dropped in onStop.
 */
package com.evtavan.celloplayer.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.evtavan.celloplayer.R;
import com.evtavan.celloplayer.setting.PlayerSettingDialog;
import com.evtavan.celloplayer.startup.BaseActivity;
import com.evtavan.celloplayer.widget.ViolinKeyView;

import lib.common.core.account.AppSettings;
import synth.control.NoteController;
import synth.control.SynthEngine;
import app.util.ScreenUtils;
import lib.common.core.util.task.BackgroundTask;
import lib.common.core.util.task.MainThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class LingXinPlayerActivity extends BaseActivity {
    /**
     * The pos8 and pos9 views are kept as fields because the vibrato, easy mode and the bottom-row
     * touch handler use them after initKeyViews; the pos9 views are the four bottom string bars.
     */
    private ViolinKeyView string1Pos1;
    private ViolinKeyView string1Pos8;
    private ViolinKeyView string1Pos9;
    private ViolinKeyView string2Pos1;
    private ViolinKeyView string2Pos8;
    private ViolinKeyView string2Pos9;
    private ViolinKeyView string3Pos1;
    private ViolinKeyView string3Pos8;
    private ViolinKeyView string3Pos9;
    private ViolinKeyView string4Pos1;
    private ViolinKeyView string4Pos8;
    private ViolinKeyView string4Pos9;
    private View stringBottomView;
    /**
     * Mirrors easy mode. While false, the bottom-row listener does not take touches and
     * applyTouchedKeys always sends velocity 0.
     */
    private boolean bottomLineEnabled = false;
    private View backButton;
    private View backButtonLand;
    private View settingsButton;
    private View settingsButtonLand;
    private View panelLayout;
    private View panelLayout2;
    private boolean landscapeMode = false; //横屏模式
    /**
     * Next note id handed out in initKeyViews. It starts at 36 and ends at 65 after all 32 keys
     * are tagged, because three ids are shared between neighbouring strings.
     */
    private int nextTagId = 36;

    /**
     * All 32 fingerboard keys in string order, pos1 to pos8. findKeyViewAt returns the first match
     * in this order, and the landscape rotation applies to every entry.
     */
    private List<ViolinKeyView> keyViews = new ArrayList<>();
    private View violinView;
    /**
     * Keys held right now, keyed by string index 0–3, so it never has more than four entries.
     * applyTouchedKeys replaces it as a whole, and it is cleared when the last finger leaves the
     * panel.
     */
    private HashMap<Integer, ViolinKeyView> touchedKeys = new HashMap<>();
    /**
     * Distances from the portrait back and settings buttons to their landscape counterparts,
     * measured when the rotate animation starts.
     */
    private int landOffsetX;
    private int landOffsetY;
    /**
     * Non-null only while the vibrato loop runs; startVibrato and stopVibrato use null as the
     * running flag.
     */
    ValueAnimator vibratoAnimator;
    /**
     * Which of the four bottom string bars are under a finger. It is rebuilt from scratch on every
     * bottom-row touch event.
     */
    private final boolean[] stringPressed = new boolean[4];
    private View violinPanel;
    /**
     * Null until the background load finishes, and null again after onStop. Every sound call
     * checks it and starts a load instead of playing when it is null.
     */
    private NoteController synth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters here. initKeyViews fills keyViews and the pos8/pos9 fields, and
        // bindButtons finds the buttons and panels, before syncPlayerState rotates keys, swaps
        // button visibility and calls applyLineMode on them.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        initKeyViews();

        bindButtons();

        syncPlayerState();
    }

    //binding the buttons
    private void bindButtons() {
        // One listener serves both the portrait and the landscape settings button. Each dialog
        // callback applies the change on screen first and then saves it.
        View.OnClickListener settingsListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerSettingDialog dialog = new PlayerSettingDialog(LingXinPlayerActivity.this);
                dialog.showDialog(new PlayerSettingDialog.PlayerSettingListener() {
                    @Override
                    public void onLandscapeChanged(boolean open) {
                        animateToggle(open);
                        //save the settings
                        AppSettings.getInstance().setLandscape(open);
                    }

                    @Override
                    public void onEasyModeChanged(boolean open) {
                        // Kept in this field because the bottom-row listener and applyTouchedKeys
                        // read the field, not AppSettings.
                        bottomLineEnabled = open;
                        applyLineMode(open);
                        AppSettings.getInstance().setEasyMode(open);
                    }
                });
            }
        };
        settingsButton = findViewById(R.id.tiaoyinqi_btn_set);
        settingsButton.setOnClickListener(settingsListener);

        settingsButtonLand = findViewById(R.id.tiaoyinqi_btn_set_land);
        settingsButtonLand.setOnClickListener(settingsListener);

        // Both back buttons simply close the activity.
        View.OnClickListener backListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
        backButton = findViewById(R.id.tiaoyinqi_btn_back);
        backButton.setOnClickListener(backListener);
        backButtonLand = findViewById(R.id.tiaoyinqi_btn_back_land);
        backButtonLand.setOnClickListener(backListener);

        // These two panels are shown or hidden by applyLineMode.
        panelLayout = findViewById(R.id.panel_layout);
        panelLayout2 = findViewById(R.id.panel_layout2);

    }

    //sync player state
    private void syncPlayerState() {
        // Applies the saved settings with no animation. In landscape the keys jump straight to 90
        // degrees and the landscape buttons replace the portrait ones, the same key rotation and
        // visibility that animateToggle(true) leaves behind.
        AppSettings settings = AppSettings.getInstance();

        //screen orientation
        landscapeMode = settings.isLandscape();
        if (landscapeMode) {//横屏
            //rotate the key views
            for (View keyView : keyViews) {
                keyView.setRotation(90f);
            }
            backButton.setVisibility(View.INVISIBLE);
            settingsButton.setVisibility(View.INVISIBLE);
            backButtonLand.setVisibility(View.VISIBLE);
            settingsButtonLand.setVisibility(View.VISIBLE);
        }

        //easy mode
        bottomLineEnabled = settings.isEasyMode();
        // Runs in both modes so the pos8 bottom lines, the panels and the violin margin always
        // match the saved easy-mode flag.
        applyLineMode(bottomLineEnabled);
    }

    //执行切换动画
    private void animateToggle(final boolean landscape) {
        // A 0-to-1 fraction over 200 ms drives every property. Each property is mapped from its
        // start value to its end value by ScreenUtils.mapRange.
        landscapeMode = landscape;
        ValueAnimator anim = ValueAnimator.ofFloat(0, 1);
        anim.setDuration(200);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float rate = animation.getAnimatedFraction();
                // Only the visible button set is animated: the portrait buttons slide and spin
                // toward the landscape spots, then onAnimationEnd swaps visibility.
                if (landscape) {
                    float degree = ScreenUtils.mapRange(rate,0,1,0,90);
                    for (View keyView : keyViews) {
                        keyView.setRotation(degree);
                    }
                    //move back button
                    backButton.setTranslationX(ScreenUtils.mapRange(rate,0,1,0,landOffsetX));
                    //rotate 2.25 circle
                    float degree2 = ScreenUtils.mapRange(rate,0,1,0,360 * 2.25f);
                    // 810 degrees is two full turns plus 90, so the portrait back button ends at
                    // the same 90-degree angle the landscape button is given in onAnimationEnd,
                    // and the two angles match at the swap.
                    backButton.setRotation(degree2);
                    //move settings button
                    settingsButton.setTranslationY(ScreenUtils.mapRange(rate,0,1,0,landOffsetY));
                    //rotate 90 degree
                    float degree3 = ScreenUtils.mapRange(rate,0,1,0,90);
                    settingsButton.setRotation(degree3);
                } else {
                    // The reverse path starts from 90 degrees, the angle the keys and landscape
                    // buttons rest at in landscape.
                    float degree = ScreenUtils.mapRange(rate,0,1,90,0);
                    for (View keyView : keyViews) {
                        keyView.setRotation(degree);
                    }
                    //move back button
                    backButtonLand.setTranslationX(ScreenUtils.mapRange(rate,0,1,0,-landOffsetX));
                    //rotate 2.25 circle
                    float degree2 = ScreenUtils.mapRange(rate,0,1,90,360 * -2.0f);
                    // Going from 90 to -720 ends at an upright angle, two full turns back, which
                    // matches the 0 the portrait back button is reset to.
                    backButtonLand.setRotation(degree2);
                    //move settings button
                    settingsButtonLand.setTranslationY(ScreenUtils.mapRange(rate,0,1,0,-landOffsetY));
                    //rotate 90 degree
                    float degree3 = ScreenUtils.mapRange(rate,0,1,90,0);
                    settingsButtonLand.setRotation(degree3);
                }


            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Offsets are read here, once layout exists, from getLeft and getBottom, which
                // ignore translation. For example, a landscape back button at left 900 and a
                // portrait one at 40 give landOffsetX 860, so the portrait button slides 860 px
                // right.
                super.onAnimationStart(animation);

                //save the current location
                landOffsetX = backButtonLand.getLeft() - backButton.getLeft();
                int y2 = settingsButtonLand.getBottom();
                int y1 = settingsButton.getBottom();
                landOffsetY = y2 - y1;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Every translation is zeroed and every rotation reset to its resting angle, 0 for
                // portrait buttons and 90 for landscape ones, so the next toggle starts from
                // layout positions whichever branch ran.
                super.onAnimationEnd(animation);

                //restore the position
                backButton.setTranslationX(0);
                backButtonLand.setTranslationX(0);
                settingsButton.setTranslationY(0);
                settingsButtonLand.setTranslationY(0);

                //set visibility
                if (landscape) {
                    backButton.setVisibility(View.INVISIBLE);
                    settingsButton.setVisibility(View.INVISIBLE);
                    backButtonLand.setVisibility(View.VISIBLE);
                    settingsButtonLand.setVisibility(View.VISIBLE);
                } else {
                    backButton.setVisibility(View.VISIBLE);
                    settingsButton.setVisibility(View.VISIBLE);
                    backButtonLand.setVisibility(View.INVISIBLE);
                    settingsButtonLand.setVisibility(View.INVISIBLE);
                }

                //reset rotation
                backButton.setRotation(0);
                settingsButton.setRotation(0);
                backButtonLand.setRotation(90);
                settingsButtonLand.setRotation(90);
            }
        });
        //start the animation
        anim.start();
    }

    //init all key views
    private void initKeyViews(){
        // Only pos1, pos8 and pos9 go into fields; pos2 to pos7 are reachable only through
        // keyViews after this method.
        string1Pos1 = findViewById(R.id.string1pos1);
        ViolinKeyView string1Pos2 = findViewById(R.id.string1pos2);
        ViolinKeyView string1Pos3 = findViewById(R.id.string1pos3);
        ViolinKeyView string1Pos4 = findViewById(R.id.string1pos4);
        ViolinKeyView string1Pos5 = findViewById(R.id.string1pos5);
        ViolinKeyView string1Pos6 = findViewById(R.id.string1pos6);
        ViolinKeyView string1Pos7 = findViewById(R.id.string1pos7);
        string1Pos8 = findViewById(R.id.string1pos8);

        string2Pos1 = findViewById(R.id.string2pos1);
        ViolinKeyView string2Pos2 = findViewById(R.id.string2pos2);
        ViolinKeyView string2Pos3 = findViewById(R.id.string2pos3);
        ViolinKeyView string2Pos4 = findViewById(R.id.string2pos4);
        ViolinKeyView string2Pos5 = findViewById(R.id.string2pos5);
        ViolinKeyView string2Pos6 = findViewById(R.id.string2pos6);
        ViolinKeyView string2Pos7 = findViewById(R.id.string2pos7);
        string2Pos8 = findViewById(R.id.string2pos8);

        string3Pos1 = findViewById(R.id.string3pos1);
        ViolinKeyView string3Pos2 = findViewById(R.id.string3pos2);
        ViolinKeyView string3Pos3 = findViewById(R.id.string3pos3);
        ViolinKeyView string3Pos4 = findViewById(R.id.string3pos4);
        ViolinKeyView string3Pos5 = findViewById(R.id.string3pos5);
        ViolinKeyView string3Pos6 = findViewById(R.id.string3pos6);
        ViolinKeyView string3Pos7 = findViewById(R.id.string3pos7);
        string3Pos8 = findViewById(R.id.string3pos8);

        string4Pos1 = findViewById(R.id.string4pos1);
        ViolinKeyView string4Pos2 = findViewById(R.id.string4pos2);
        ViolinKeyView string4Pos3 = findViewById(R.id.string4pos3);
        ViolinKeyView string4Pos4 = findViewById(R.id.string4pos4);
        ViolinKeyView string4Pos5 = findViewById(R.id.string4pos5);
        ViolinKeyView string4Pos6 = findViewById(R.id.string4pos6);
        ViolinKeyView string4Pos7 = findViewById(R.id.string4pos7);
        string4Pos8 = findViewById(R.id.string4pos8);

        //set tag
        //the last position of a string shares its note with the first position of the next string
        string1Pos1.setTag(new KeyTag(0,nextTagId++));
        string1Pos2.setTag(new KeyTag(0,nextTagId++));
        string1Pos3.setTag(new KeyTag(0,nextTagId++));
        string1Pos4.setTag(new KeyTag(0,nextTagId++));
        string1Pos5.setTag(new KeyTag(0,nextTagId++));
        string1Pos6.setTag(new KeyTag(0,nextTagId++));
        string1Pos7.setTag(new KeyTag(0,nextTagId++));
        // No increment here. String 1 takes ids 36 to 42 for pos1 to pos7, and pos8 gets 43, the
        // same id string2Pos1 takes next.
        string1Pos8.setTag(new KeyTag(0,nextTagId));

        string2Pos1.setTag(new KeyTag(1,nextTagId++));
        string2Pos2.setTag(new KeyTag(1,nextTagId++));
        string2Pos3.setTag(new KeyTag(1,nextTagId++));
        string2Pos4.setTag(new KeyTag(1,nextTagId++));
        string2Pos5.setTag(new KeyTag(1,nextTagId++));
        string2Pos6.setTag(new KeyTag(1,nextTagId++));
        string2Pos7.setTag(new KeyTag(1,nextTagId++));
        // Same overlap: string 2 runs from 43 to 50 and string 3 starts at 50.
        string2Pos8.setTag(new KeyTag(1,nextTagId));

        string3Pos1.setTag(new KeyTag(2,nextTagId++));
        string3Pos2.setTag(new KeyTag(2,nextTagId++));
        string3Pos3.setTag(new KeyTag(2,nextTagId++));
        string3Pos4.setTag(new KeyTag(2,nextTagId++));
        string3Pos5.setTag(new KeyTag(2,nextTagId++));
        string3Pos6.setTag(new KeyTag(2,nextTagId++));
        string3Pos7.setTag(new KeyTag(2,nextTagId++));
        // String 3 runs from 50 to 57. String 4 then runs from 57 to 64, and its last key does
        // increment, leaving nextTagId at 65.
        string3Pos8.setTag(new KeyTag(2,nextTagId));

        string4Pos1.setTag(new KeyTag(3,nextTagId++));
        string4Pos2.setTag(new KeyTag(3,nextTagId++));
        string4Pos3.setTag(new KeyTag(3,nextTagId++));
        string4Pos4.setTag(new KeyTag(3,nextTagId++));
        string4Pos5.setTag(new KeyTag(3,nextTagId++));
        string4Pos6.setTag(new KeyTag(3,nextTagId++));
        string4Pos7.setTag(new KeyTag(3,nextTagId++));
        string4Pos8.setTag(new KeyTag(3,nextTagId++));

        //add to list
        keyViews.add(string1Pos1);
        // Keys are listed string by string, pos1 to pos8, so when bounds overlap, findKeyViewAt
        // prefers the earlier string and the lower position.
        keyViews.add(string1Pos2);
        keyViews.add(string1Pos3);
        keyViews.add(string1Pos4);
        keyViews.add(string1Pos5);
        keyViews.add(string1Pos6);
        keyViews.add(string1Pos7);
        keyViews.add(string1Pos8);

        keyViews.add(string2Pos1);
        keyViews.add(string2Pos2);
        keyViews.add(string2Pos3);
        keyViews.add(string2Pos4);
        keyViews.add(string2Pos5);
        keyViews.add(string2Pos6);
        keyViews.add(string2Pos7);
        keyViews.add(string2Pos8);

        keyViews.add(string3Pos1);
        keyViews.add(string3Pos2);
        keyViews.add(string3Pos3);
        keyViews.add(string3Pos4);
        keyViews.add(string3Pos5);
        keyViews.add(string3Pos6);
        keyViews.add(string3Pos7);
        keyViews.add(string3Pos8);

        keyViews.add(string4Pos1);
        keyViews.add(string4Pos2);
        keyViews.add(string4Pos3);
        keyViews.add(string4Pos4);
        keyViews.add(string4Pos5);
        keyViews.add(string4Pos6);
        keyViews.add(string4Pos7);
        keyViews.add(string4Pos8);

        //get violin
        violinView = findViewById(R.id.violin);

        //panel gesture
        violinPanel = findViewById(R.id.violin_panel);
        // Every event of the gesture is consumed so that move and pointer events keep arriving.
        // Coordinates are relative to violinPanel.
        violinPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()){
                    // The last finger lifted or the gesture was cancelled. Every key view and
                    // every note is released, but the pos9 bars stay as they are because
                    // releaseAllKeys gets false.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //do stop playing
                        Log.d("1024xyz","ACTION_UP");
                        //reset color
                        releaseAllKeys(false);
                        touchedKeys.clear();
                        return true;
                    // Any other change, including one finger lifting while others stay, rebuilds
                    // the pressed set from all remaining pointers.
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_MOVE:
                        updateTouches(event);
                        return true;
                    default:
                        Log.d("1024xyz","xxxxxxxxxxxxxxx " + event.getAction());
                        return true;
                }


            }
        });



        //bottom line views
        string1Pos9 = findViewById(R.id.string1pos9);
        string2Pos9 = findViewById(R.id.string2pos9);
        string3Pos9 = findViewById(R.id.string3pos9);
        string4Pos9 = findViewById(R.id.string4pos9);

        //bottom line
        View bottomLine = findViewById(R.id.panel_layout2);
        stringBottomView = findViewById(R.id.string_bottom);
        bindStringTouch(bottomLine);
    }

    //更新newTouches的颜色，释放旧的touches
    private void updateTouches(MotionEvent event) {

        // Rebuilds the pressed set on each event: each remaining pointer is mapped to a key and
        // one key is kept per string. Keys whose ids dropped out get a note off, then the new set
        // is pressed.
        try{
            //stringIndex, view tag id
            HashMap<Integer,ViolinKeyView> newTouches = new HashMap<>();
            //only keep the latest fingers
            HashSet<Integer> activeFingers = new HashSet<>();

            for (int i = 0; i < event.getPointerCount(); i++) {
                // During ACTION_POINTER_UP the lifting pointer is still listed at the action
                // index, so it is skipped here to release its key right away.
                if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) {
                    //this pointer is done
                    continue;
                }
                int x = (int) event.getX(i);
                int y = (int) event.getY(i);

                //newly touched key view
                ViolinKeyView becomePressedView = findKeyViewAt(x,y);
                if (becomePressedView != null) {
                    //has new touched view
                    KeyTag tag = (KeyTag) becomePressedView.getTag();
                    // With two fingers on one string, the key with the larger tag id wins,
                    // whichever touched first. For example, string 2 pos2 (44) and pos5 (47) keep
                    // pos5, and 47 replaces 44 in activeFingers.
                    if (newTouches.containsKey(tag.stringIndex)) {//该弦已经有一个按过了，只保留更新的那一个
                        ViolinKeyView oldTouch = newTouches.get(tag.stringIndex);
                        if (oldTouch != null) {
                            KeyTag otherTag = (KeyTag) oldTouch.getTag();
                            if (tag.tagId > otherTag.tagId) {//keep the newest
                                newTouches.put(tag.stringIndex, becomePressedView);
                                //remove the old one
                                activeFingers.remove(otherTag.tagId);
                                //add this new one
                                activeFingers.add(tag.tagId);
                            }
                        } else {
                            newTouches.put(tag.stringIndex, becomePressedView);
                            //add this new one
                            activeFingers.add(tag.tagId);
                        }

                    } else {
                        newTouches.put(tag.stringIndex, becomePressedView);
                        //add this new one
                        activeFingers.add(tag.tagId);
                    }


                }
            }


            //只保留newTouches的颜色，其他颜色都要恢复为原色
            for (Map.Entry<Integer, ViolinKeyView> entry : touchedKeys.entrySet()) {
                // Only keys from the previous event are checked. Keys still held are not released
                // here; applyTouchedKeys presses them again.
                ViolinKeyView keyView = entry.getValue();
                KeyTag tag = (KeyTag) keyView.getTag();
                // Matching is by tag id, not by view, so a key also counts as active when a kept
                // key on another string has the same id, such as 43 on strings 1 and 2.
                if (activeFingers.contains(tag.tagId)) {
                    //activated key view, do nothing
                } else {
                    //release
                    releaseKey(keyView);
                }
            }


            //apply new touches
            applyTouchedKeys(newTouches);

        } catch (Exception e) {
            // Any exception, for example a tag that is not a KeyTag, is only printed; the listener
            // still returns true.
            e.printStackTrace();
        }

    }

    //根据x,y找到torch内的那个view
    private ViolinKeyView findKeyViewAt(int x, int y) {
        // x and y arrive relative to violinPanel. Points outside violinView's rectangle are
        // rejected first; points on its edges count as inside.
        if (x < violinView.getLeft() || x > violinView.getRight() || y < violinView.getTop() || y > violinView.getBottom()) {
            return null;
        }

        // Shifted by violinView's left and top so the point can be compared with the bounds of the
        // views inside it.
        x -= violinView.getLeft();
        y -= violinView.getTop();

        for (ViolinKeyView keyView : keyViews) {
            View contentView = (View) keyView.getParent();
            // x is tested against the key's parent, edges included, and y against the key's own
            // top and bottom, edges excluded. A y exactly on the border between two keys therefore
            // hits neither.
            if (x < contentView.getLeft() || x > contentView.getRight() || y <= keyView.getTop() || y >= keyView.getBottom()) {
                continue;
            }

            return keyView;

        }


        // Null when the point is in a gap between keys or outside every key.
        return null;
    }

    /**
     * Strict bounds in the view's parent coordinates, so a point exactly on an edge counts as
     * outside.
     */
    private boolean isPointInside(View view, int x, int y) {
        return x > view.getLeft() && x < view.getRight() && y > view.getTop() && y < view.getBottom();
    }

    /**
     * Copies stringPressed onto the four bar views, so each bar shows pressed exactly while its
     * flag is set.
     */
    private void refreshStringState() {
        if (stringPressed[0]) {
            string1Pos9.press();
        } else {
            string1Pos9.release();
        }

        if (stringPressed[1]) {
            string2Pos9.press();
        } else {
            string2Pos9.release();
        }

        if (stringPressed[2]) {
            string3Pos9.press();
        } else {
            string3Pos9.release();
        }

        if (stringPressed[3]) {
            string4Pos9.press();
        } else {
            string4Pos9.release();
        }
    }

    //相应底部琴弦事件（琴弦按下，松开）
    private void bindStringTouch(View bottomLine) {
        bottomLine.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false outside easy mode leaves the event to the view's own touch
                // handling instead of this code.
                if (!bottomLineEnabled) {
                    return false;
                }
                int action = event.getActionMasked();
                switch (action){
                    // All fingers are off. The flags are cleared, the vibrato stops and every bar
                    // is shown released.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        //释放所有的
                        Arrays.fill(stringPressed, false);
                        stopVibrato();
                        string1Pos9.release();
                        string2Pos9.release();
                        string3Pos9.release();
                        string4Pos9.release();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_POINTER_DOWN:
                    case MotionEvent.ACTION_POINTER_UP:
                    // The flags are cleared and rebuilt from every remaining pointer, so a finger
                    // sliding off a bar or lifting drops that string at once.
                    case MotionEvent.ACTION_DOWN:
                        //清空数据
                        Arrays.fill(stringPressed, false);
                        //复杂判断
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            // The lifting pointer is skipped in the same way as in updateTouches.
                            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && i == event.getActionIndex()) {
                                //this pointer is done
                                continue;
                            }

                            int x = (int) event.getX(i);
                            int y = (int) event.getY(i);
                            // A point outside stringBottomView presses no bar. The four bar tests
                            // are independent, so one finger sets every bar whose rectangle
                            // contains it.
                            if (isPointInside(stringBottomView, x, y)) {
                                //两个不同的view，xy参数是不一样的
                                int x2 = x - stringBottomView.getLeft();
                                int y2 = y - stringBottomView.getTop();

                                if (isPointInside(string1Pos9, x2, y2)) {
                                    stringPressed[0] = true;
                                }

                                if (isPointInside(string2Pos9, x2, y2)) {
                                    stringPressed[1] = true;
                                }

                                if (isPointInside(string3Pos9, x2, y2)) {
                                    stringPressed[2] = true;
                                }

                                if (isPointInside(string4Pos9, x2, y2)) {
                                    stringPressed[3] = true;
                                }
                            }
                            //end for loop
                        }


                        //刷新颜色
                        refreshStringState();
                        // Re-sends every held key with the new velocities. For example, pressing
                        // string 2's bar while a string-2 key is held raises that key's controller
                        // value to 127 and starts the vibrato.
                        applyTouchedKeys(touchedKeys);

                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    //执行中间数字部分颜色的改变，播放声音
    public void applyTouchedKeys(HashMap<Integer, ViolinKeyView> newTouches) {
        // Called with a fresh map from updateTouches and with touchedKeys itself from the bottom
        // row; in the second case the final assignment leaves the field as it was.
        boolean hasStringPressed = false;

        //press
        for (HashMap.Entry<Integer, ViolinKeyView> entry : newTouches.entrySet()) {
            // This method runs on every move event; a key that is already sounding is not started
            // again, so a held key keeps sounding.
            int velocity = 0;
            // Entry keys are string indexes 0–3, which index stringPressed directly. Velocity is
            // 127 only when easy mode is on and that string's bar is pressed.
            if (bottomLineEnabled && stringPressed[entry.getKey()]) {
                hasStringPressed = true;
                //play note as ya sound
                velocity = 127;
            } else {
                velocity = 0;
            }

            // Sends note on and the controller value for this key's id, then shows the key
            // pressed.
            sendNoteOn(((KeyTag)entry.getValue().getTag()).tagId,velocity);

            entry.getValue().press();
        }


        // One pressed string is enough to run the vibrato. startVibrato does nothing if it is
        // already running, and stopVibrato does nothing if it is stopped.
        if (hasStringPressed) {
            startVibrato();
        } else {
            stopVibrato();
        }

        // The passed map becomes the state that the next updateTouches compares against.
        touchedKeys = newTouches;
    }

    //开始颤音功能颤抖
    private void startVibrato() {
        // Built only when none is running. REVERSE repeat with 50 ms per leg swings the value 0 to
        // 100 and back every 100 ms until stopVibrato cancels it.
        if (vibratoAnimator == null) {
            vibratoAnimator = ValueAnimator.ofInt(0,100);
            vibratoAnimator.setRepeatCount(ValueAnimator.INFINITE);
            vibratoAnimator.setRepeatMode(ValueAnimator.REVERSE);
            vibratoAnimator.setDuration(50);
            vibratoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The 0..100 value is passed to mapRange with a target of -3..3, used as a
                    // pixel shift. Pressed strings are re-read each frame, so only lines of
                    // currently held bars move.
                    float progress = (Integer) animation.getAnimatedValue();
                    progress = ScreenUtils.mapRange(progress,0,100,-3,3);
                    if (stringPressed[0]) {
                        string1Pos8.getBottomLineView().setTranslationX(progress);
                        string1Pos9.getTopLineView().setTranslationX(progress);
                    }
                    if (stringPressed[1]) {
                        string2Pos8.getBottomLineView().setTranslationX(progress);
                        string2Pos9.getTopLineView().setTranslationX(progress);
                    }
                    if (stringPressed[2]) {
                        string3Pos8.getBottomLineView().setTranslationX(progress);
                        string3Pos9.getTopLineView().setTranslationX(progress);
                    }
                    if (stringPressed[3]) {
                        string4Pos8.getBottomLineView().setTranslationX(progress);
                        string4Pos9.getTopLineView().setTranslationX(progress);
                    }
                }
            });
            vibratoAnimator.start();
        }
    }

    //停止颤音功能颤抖
    private void stopVibrato() {
        // Zeroes all eight line offsets, because the update listener moves only lines of pressed
        // strings and leaves the others where they last were.
        if (vibratoAnimator != null) {
            vibratoAnimator.cancel();
            vibratoAnimator = null;
            string1Pos8.getBottomLineView().setTranslationX(0);
            string1Pos9.getTopLineView().setTranslationX(0);
            string2Pos8.getBottomLineView().setTranslationX(0);
            string2Pos9.getTopLineView().setTranslationX(0);
            string3Pos8.getBottomLineView().setTranslationX(0);
            string3Pos9.getTopLineView().setTranslationX(0);
            string4Pos8.getBottomLineView().setTranslationX(0);
            string4Pos9.getTopLineView().setTranslationX(0);
        }
    }

    //播放key的声音
    private void sendNoteOn(int tagId,int velocity){
        // With no controller yet, the note is not sent and a load starts instead; later move
        // events call applyTouchedKeys again and send held keys once it is loaded.
        if (synth == null) {
            startEngineLoad();
        } else {
            synth.noteOn(tagId);
            // The key id is also the first argument of controlChange, with 0 or 127 as the value.
            synth.controlChange(tagId,velocity);
        }
    }

    //释放所有key
    private void releaseAllKeys(boolean releaseStrings){
        // With releaseStrings false, the bottom bars keep their state; this is used when only the
        // fingerboard gesture ends, while onPause passes true.
        resetKeyViews();
        if (releaseStrings) {
            string1Pos9.release();
            string2Pos9.release();
            string3Pos9.release();
            string4Pos9.release();
        }

        if (synth == null) {
            startEngineLoad();
        } else {
            synth.allNotesOff();
        }
    }

    //释放key
    private void releaseKey(ViolinKeyView keyView){
        // The visual release happens first, so the key looks released even when there is no
        // controller to send a note off to.
        keyView.release();

        KeyTag tag = (KeyTag) keyView.getTag();
        if (synth == null) {
            startEngineLoad();
        } else {
            synth.noteOff(tag.tagId);
        }
    }

    private void resetKeyViews(){
        for (ViolinKeyView keyView : keyViews) {
            keyView.release();
        }
    }

    //根据模式显示或隐藏底部琴弦面板
    private void applyLineMode(boolean easyMode) {
        // Easy mode turns on the bottom line of the four pos8 keys, the lines the vibrato shakes,
        // and shows both panels.
        string1Pos8.setLineHasBottom(easyMode);
        string2Pos8.setLineHasBottom(easyMode);
        string3Pos8.setLineHasBottom(easyMode);
        string4Pos8.setLineHasBottom(easyMode);
        panelLayout.setVisibility(easyMode?View.VISIBLE:View.GONE);
        panelLayout2.setVisibility(easyMode?View.VISIBLE:View.GONE);

        //调整琴身底部边距
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) violinView.getLayoutParams();
        // The bottom margin comes from violin_panel_bottom_height in easy mode and from
        // violin_panel_margin_top otherwise. setLayoutParams applies the changed margin.
        lp.bottomMargin = easyMode?ScreenUtils.getDimensionPixelSize(R.dimen.violin_panel_bottom_height):ScreenUtils.getDimensionPixelSize(R.dimen.violin_panel_margin_top);
        violinView.setLayoutParams(lp);
    }

    /**
     * The pending load runnable and its flag together keep at most one load queued at a time.
     */
    private Runnable loadTask;
    private boolean engineLoading = false;
    private void startEngineLoad() {
        // Returns at once when a controller exists or a load is pending, so every sound call can
        // call this freely.
        if (synth != null) {
            return;
        }
        if (engineLoading) {
            return;
        }

        // Any leftover task and flag are cleared before a new task is made.
        cancelLoadTask();

        loadTask = new BackgroundTask<NoteController>() {
            @Override
            protected NoteController doInBackground() {
                return new NoteController();
            }

            @Override
            protected void onResult(NoteController data, Throwable error, boolean isCancelled) {
                // The arriving data is assigned as is; if it is null, synth stays null and the
                // next sound call starts another load.
                synth = data;
                engineLoading = false;
                loadTask = null;
            }
        };
        // The task is posted through MainThread and the flag set right after. cancelLoadTask later
        // passes this same runnable to MainThread.cancel.
        MainThread.getInstance().post(loadTask);
        engineLoading = true;
    }

    private void cancelLoadTask() {
        if (loadTask != null) {
            MainThread.getInstance().cancel(loadTask);
            loadTask = null;
        }
        // The flag is cleared even when there is no task, so a later startEngineLoad is not
        // blocked.
        engineLoading = false;
    }

    @Override
    protected void onPause() {
        // Leaving the screen releases every key view, every bottom bar and every sounding note.
        super.onPause();
        resetKeyViews();
        releaseAllKeys(true);
    }

    @Override
    protected void onStart() {
        // A load begins on each start; startEngineLoad returns early if a controller is already
        // held.
        super.onStart();
        //init engine
        startEngineLoad();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // After SynthEngine.release, synth and any pending load are dropped, so the next onStart
        // builds a new controller. If release throws, both are left as they were and the exception
        // is only printed.
        try {
            SynthEngine.release();
            synth = null;
            cancelLoadTask();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check is needed because onStop clears synth.
        if (synth != null) {
            synth.allSoundOff();
        }
    }
}
