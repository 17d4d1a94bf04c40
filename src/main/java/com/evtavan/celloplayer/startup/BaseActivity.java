/*
 * Makes each activity's window fullscreen on creation and lets content draw under the status bar.
 * On Android 9 and later it also draws into the short-edge display cutout, then hands the window
 * to ImmersiveHelper. restoreWindow detaches that helper and switches to a translucent status bar.
 */
package com.evtavan.celloplayer.startup;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.util.StatusBarUtils;
import lib.common.core.util.immersive.ImmersiveHelper;

public class BaseActivity extends AppCompatActivity {
    protected void setupFullscreen() {
        // Any exception is printed and swallowed, so a failing step leaves the window partly
        // configured rather than stopping the activity.
        try {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

            // On android p, we allow drawing in display cutout area
            if (Build.VERSION.SDK_INT >= 28) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                getWindow().setAttributes(params);
            }

            ImmersiveHelper.getInstance().attach(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void restoreWindow() {
        // Lets subclasses undo setupFullscreen by detaching from the same singleton helper.
        ImmersiveHelper.getInstance().detach(this);
        StatusBarUtils.setTranslucentStatus(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFullscreen();
    }
}
