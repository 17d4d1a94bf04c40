/*
 * Runs the launch screen. On a first launch, with no sync time and no recorded privacy consent, it
 * shows a privacy dialog after 200 ms and waits for the agree, refuse or quit callbacks. On later
 * launches it fades in the logo, starts a 5 s timeout and unpacks audio files on a background
 * task; whichever finishes first opens LingXinMainActivity. enterMain's finished flag limits that
 * switch to one time, and each exit path cancels the pending timeout.
 */
package com.evtavan.celloplayer.startup;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

import com.evtavan.celloplayer.R;

import app.privacy.PrivacyDialog;
import app.privacy.SmallPrivacyDialog;
import app.context.AppContextHolder;
import app.util.ClipboardUtils;
import app.util.FileUtils;
import app.util.PathUtils;
import app.util.PreferenceStore;
import lib.common.core.util.task.BackgroundTask;
import lib.common.core.util.task.TaskManager;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.IOException;
import java.util.Locale;

import net.lingala.zip4j.ZipFile;

public class LingXinStartupActivity extends BaseActivity implements PrivacyDialog.PrivacyListener,
        SmallPrivacyDialog.SmallPrivacyListener {
    private View entireView;

    /**
     * Set only on the splash path; on the privacy path it stays null, so cancelSplashTimeout does
     * nothing.
     */
    private Runnable splashRunnable;

    /**
     * Lets only the first of the timeout and the background result start the main activity.
     */
    private boolean finished = false;

    private PrivacyDialog privacyDialog;

    private int tapCount = 0;

    // Unpacks the password-protected archive into the files directory on first run
    private void extractAudioAssets() throws IOException {
        // The whole block is skipped once d.mp3 exists in the files directory; while it is absent,
        // the copy and extraction repeat on each later launch.
        String pathRoot = getFilesDir().getAbsolutePath();
        if (!PathUtils.exists(PathUtils.joinPath(pathRoot, "d.mp3"))) {
            String zipFilePath = PathUtils.joinPath(pathRoot, "b.mp3");
            // The asset d.mp3 is copied to b.mp3 and read from there as a password-protected zip;
            // extractAll writes its entries into the files directory.
            FileUtils.getInstance().copyAsset("d.mp3", zipFilePath);
            // The password is assembled with a fixed locale, so 32 is written in the same digits
            // whatever the phone's language.
            char[] passwd = String.format(Locale.ROOT, "%s%s%d", "ZIP_PASSWORD_PART_1", "ZIP_PASSWORD_PART_2", 32)
                    .toCharArray();
            ZipFile zipFile = new ZipFile(zipFilePath, passwd);
            zipFile.extractAll(pathRoot);

            // g.mp3 and a.mp3 are plain asset copies made only in the same pass.
            String gPath = PathUtils.joinPath(pathRoot, "g.mp3");
            FileUtils.getInstance().copyAsset("g.mp3", gPath);
            String aPath = PathUtils.joinPath(pathRoot, "a.mp3");
            FileUtils.getInstance().copyAsset("a.mp3", aPath);
        }
    }

    private boolean isFirstLaunch() {
        long lastSync = PreferenceStore.getInstance().getLong("lingxintech_last_sync", 0);
        // True only when both values are unset; either a stored sync time or recorded consent
        // skips the privacy dialog.
        return lastSync == 0 && !PreferenceStore.getInstance().getBoolean("lingxintech_violin_tuner_privacy_agreemment", false);
    }

    private void cancelSplashTimeout() {
        if (splashRunnable != null) {
            // removeCallbacks drops the timeout if it has not run yet, and clearing the field
            // makes repeated calls do nothing.
            entireView.removeCallbacks(splashRunnable);
            splashRunnable = null;
        }
    }

    private void enterMain() {
        try {
            if (finished) {
                return;
            }

            finished = true;

            cancelSplashTimeout();

            startActivity(new Intent(this,
                    LingXinMainActivity.class));
            finish();
            // Called after startActivity and finish so the fade and hold animations replace the
            // default transition.
            overridePendingTransition(R.anim.fade, R.anim.hold);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();

        // Placed after super.finish so every exit through finish, onQuit included, also drops the
        // pending timeout.
        cancelSplashTimeout();
    }

    @Override
    public void onAgree(View contentView) {
        // Consent is stored before leaving, so isFirstLaunch returns false next time and the
        // splash path runs.
        PreferenceStore.getInstance().putBoolean("lingxintech_violin_tuner_privacy_agreemment", true);
        enterMain();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the privacy dialog shows, so the user has to answer through its
        // buttons.
        if (privacyDialog != null && privacyDialog.isShowing()) {
            return;
        }

        super.onBackPressed();

        cancelSplashTimeout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFullscreen();
        setContentView(R.layout.activity_welcome);
        entireView = findViewById(R.id.entire_view);

        if (isFirstLaunch()) {
            entireView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    privacyDialog = new PrivacyDialog(LingXinStartupActivity.this, entireView);
                    privacyDialog.show(LingXinStartupActivity.this);
                }
            }, 200);
        } else {
            final View splashLogo = findViewById(R.id.splash_logo);
            splashLogo.setVisibility(View.INVISIBLE);

            ValueAnimator animator = ValueAnimator.ofFloat(0.f, 1.f);
            animator.setInterpolator(new AccelerateInterpolator());
            animator.setDuration(500);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The alpha follows the accelerated fraction from 0 to 1 over 500 ms.
                    splashLogo.setAlpha(animation.getAnimatedFraction());
                }
            });

            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    splashLogo.setAlpha(0.f);
                    splashLogo.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    splashLogo.setAlpha(1.f);
                    splashLogo.setVisibility(View.VISIBLE);
                }
            });

            animator.start();

            // Repeated taps on the splash screen copy the device id to the clipboard
            entireView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The post-increment compares the old value: taps one to three see 0, 1 and 2
                    // and do nothing, and every tap from the fourth on copies the id. The id is
                    // copied unchanged, without the "#" replacement done in the user info dialog.
                    if (tapCount++ >= 3) {
                        ClipboardUtils.copyToClipboard(AppContextHolder.getContext().getDeviceInfo().getDeviceId(), LingXinStartupActivity.this);
                    }
                }
            });

            splashRunnable = new Runnable() {
                @Override
                public void run() {
                    enterMain();
                }
            };
            // Opens the main screen after 5 s even if the background task has not finished.
            entireView.postDelayed(splashRunnable, 5000);

            final long startTime = System.currentTimeMillis();
            AppContextHolder.getContext().getService(TaskManager.class).execute(new BackgroundTask<Void>() {
                @Override
                protected Void doInBackground() throws IOException, InterruptedException {
                    extractAudioAssets();

                    long duration = System.currentTimeMillis() - startTime;
                    // Keeps the splash at least 1000 ms in total and always adds at least 500 ms:
                    // 200 ms of extraction sleeps 800 ms, and 700 ms sleeps 500 ms.
                    Thread.sleep(Math.max(500, 1000 - duration));
                    return null;
                }

                @Override
                protected void onResult(Void result, Throwable exception, boolean cancelled) {
                    // The player unpacks the sound font again if it is missing; the failure is
                    // reported.
                    if (exception != null) {
                        CrashReport.postCatchedException(exception);
                    }
                    // Runs on success and failure alike, so an extraction error still leads to the
                    // main screen.
                    enterMain();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Exceptions are printed so super.onDestroy still runs.
            cancelSplashTimeout();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onQuit(View contentView) {
        finish();
    }

    @Override
    public void onRefuse(View contentView) {
        // Refusing records no consent and keeps the activity open behind the smaller dialog.
        new SmallPrivacyDialog(this, entireView)
                .show(this);
    }
}
