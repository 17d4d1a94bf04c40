/*
 * Stand-in for the SoulPermission library (not served), with the members this app calls. A
 * granted permission is reported at once; here no system dialog can ask for one that is not, so it
 * is reported denied.
 */
package com.qw.soul.permission;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;

import com.qw.soul.permission.bean.Permission;
import com.qw.soul.permission.callbcak.CheckRequestPermissionListener;

public class SoulPermission {
    private static final SoulPermission instance = new SoulPermission();

    public static SoulPermission getInstance() {
        return instance;
    }

    public void checkAndRequestPermission(String permission, CheckRequestPermissionListener listener) {
        Context context = ActivityThread.currentApplication();
        boolean granted = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        Permission result = new Permission();
        if (granted) {
            listener.onPermissionOk(result);
        } else {
            listener.onPermissionDenied(result);
        }
    }
}
