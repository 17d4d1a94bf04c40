/*
 * Builds the app-wide service registry when the process starts. It publishes an AppContextImpl
 * through AppContextHolder, then registers task, settings, analytics and account services by
 * interface and sets up Bugly with the device's channel and version. Activities and dialogs fetch
 * these services from AppContextHolder, so they rely on onCreate having run. A crash handler is
 * added afterwards only for debuggable builds.
 */
package com.evtavan.celloplayer.startup;

import android.app.Application;
import android.content.Context;

import com.tencent.bugly.Bugly;
import com.tencent.bugly.BuglyStrategy;

import com.evtavan.celloplayer.crash.CrashHandler;
import com.evtavan.celloplayer.setting.SettingsStore;
import com.evtavan.celloplayer.setting.SharedPrefsStore;

import lib.common.core.account.AppSettings;
import lib.common.core.account.AppSettings2;
import lib.common.core.account.ConfigSettings;
import app.context.AndroidDeviceInfo;
import app.context.AppContextHolder;
import app.context.AppContextImpl;
import app.context.DebugFlags;
import lib.common.core.util.analytics.AnalyticsService;
import lib.common.core.util.analytics.DefaultAnalyticsService;
import lib.common.core.util.task.DefaultTaskService;
import lib.common.core.util.task.TaskManager;

public class LingXinApplication extends Application {
    private AndroidDeviceInfo deviceInfo;
    private AppContextImpl serviceManager;
    private TaskManager taskService;
    private SettingsStore settingsStore;
    private AnalyticsService analyticsService;

    private void initServices() {
        // Created first because the registry constructor and the Bugly strategy both read it.
        deviceInfo = new AndroidDeviceInfo(getApplicationContext());
        serviceManager = new AppContextImpl(getApplicationContext(), deviceInfo);
        // Published before registration; later services are added to this same instance, so
        // lookups through the holder find them.
        AppContextHolder.set(serviceManager);

        taskService = new DefaultTaskService();
        serviceManager.registerService(TaskManager.class, taskService);

        // Settings live in the private preferences file "AppSettingPre", and each write there
        // commits synchronously.
        settingsStore = new SharedPrefsStore(this, "AppSettingPre", Context.MODE_PRIVATE);
        serviceManager.registerService(SettingsStore.class, settingsStore);

        analyticsService = new DefaultAnalyticsService();
        serviceManager.registerService(AnalyticsService.class, analyticsService);

        AppSettings appSettings = new AppSettings();
        // One AppSettings instance is registered under both AppSettings2 and ConfigSettings, so
        // both lookups share its state.
        serviceManager.registerService(AppSettings2.class, appSettings);
        serviceManager.registerService(ConfigSettings.class, appSettings);

        BuglyStrategy strategy = new BuglyStrategy();
        strategy.setAppChannel(deviceInfo.getChannel());
        strategy.setAppVersion(deviceInfo.getVersionName());
        // DebugFlags.enabled is passed as Bugly's debug-mode flag.
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", DebugFlags.enabled, strategy);
    }

    private void installCrashHandler() {
        // Reads deviceInfo, so it must run after initServices; before that the field is null.
        if (deviceInfo.isDebuggable()) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        initServices();

        installCrashHandler();
    }
}
