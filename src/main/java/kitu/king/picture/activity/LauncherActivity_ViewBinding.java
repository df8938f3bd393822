/*
 * Binds LauncherActivity's splash container from the inflated view when constructed and clears it
 * in unbind; after the first unbind, target is null and later calls return at once.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.FrameLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import kitu.king.picture.R;

public class LauncherActivity_ViewBinding implements Unbinder {
    private LauncherActivity target;

    public LauncherActivity_ViewBinding(final LauncherActivity launcherActivity, View view) {
        this.target = launcherActivity;
        // findRequiredViewAsType fails at bind time if splash_container is missing or is not a
        // FrameLayout.
        launcherActivity.mSplashContainer = Utils.findRequiredViewAsType(view, R.id.splash_container, "field 'mSplashContainer'", FrameLayout.class);
    }

    @Override
    public void unbind() {
        LauncherActivity launcherActivity = this.target;
        if (launcherActivity == null) return;
        this.target = null;
        launcherActivity.mSplashContainer = null;
    }
}
