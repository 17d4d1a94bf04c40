/*
 * Glide request listener that writes the model and exception of a failed load to Logger and
 * otherwise leaves Glide's handling alone. The activity passed to the constructor is not kept.
 */
package com.evtavan.celloplayer.widget;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import app.util.Logger;

/**
 * Logs a failed image load; Glide.with(activity) already drops a load once its activity is gone.
 */
public class ImageLoadListener implements RequestListener<Drawable> {
    public ImageLoadListener(Activity activity) {
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
        Logger.log("image " + model + " failed: " + e);
        // Returning false lets Glide go on with its own failure handling for the target.
        return false;
    }

    @Override
    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource,
                                   boolean isFirstResource) {
        // Returning false lets Glide deliver the resource to the target as usual.
        return false;
    }
}
