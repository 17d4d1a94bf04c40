package com.evtavan.celloplayer.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

/**
 * One cached dialog per activity class name; cancelable only controls whether the back key is
 * swallowed.
 */
public class LoadingDialog extends ProgressDialog{

    public LoadingDialog(Context context,boolean cancelable) {
        super(context);
        // Runs after super(context), so the field holds the argument even though its declaration
        // comes later.
        this.cancelable = cancelable;
    }

    private static Map<String,LoadingDialog> sInstances = new HashMap<>();
    // 是否可以取消
    private boolean cancelable;
    /**
     * Keyed by getLocalClassName; a dialog cached for another instance of the same activity, such
     * as one that was destroyed and created again, is replaced by one bound to this activity.
     */
    public static LoadingDialog getInstance(Activity activity){
        String activityName = activity.getLocalClassName();
        synchronized (sInstances){
            if (!sInstances.containsKey(activityName) || sInstances.get(activityName).getOwnerActivity() != activity){
                LoadingDialog loadingDialog = new LoadingDialog(activity,true);
                loadingDialog.setOwnerActivity(activity);
                sInstances.put(activityName,loadingDialog);
            }
            LoadingDialog loadingDialog = sInstances.get(activityName);
            return loadingDialog;
        }
    }

    public void showMessage(String msg){
        showMessageWithCancel(msg,null);
    }

    public void showMessageWithCancel(String msg,DialogInterface.OnCancelListener cancelListener) {
        try{
            setMessage(msg);
            // A null listener leaves any earlier one in place, so it can outlast the call that set
            // it.
            if (cancelListener != null)
                setOnCancelListener(cancelListener);
            super.show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Dismisses, invoking the cancel listener if one was set, and clears the cache for every
     * activity, not just this one.
     */
    @Override
    public void cancel() {
        try{
            super.cancel();
            sInstances.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // When not cancelable, BACK is swallowed on both down and up.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
            if (!cancelable)
                return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
