/*
 * Binds LogActivity's top bar and five edit fields from the inflated view and sets all of them to
 * null on unbind. Each lookup uses findRequiredViewAsType, so a missing or wrongly typed view
 * fails at bind time instead of later in the activity.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class LogActivity_ViewBinding implements Unbinder {
    private LogActivity target;

    /**
     * Must run after the layout is inflated, because every field is looked up inside the given
     * view.
     */
    public LogActivity_ViewBinding(final LogActivity logActivity, View view) {
        this.target = logActivity;
        logActivity.topBar = Utils.findRequiredViewAsType(view, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
        logActivity.etTitle = Utils.findRequiredViewAsType(view, R.id.et_title, "field 'etTitle'", EditText.class);
        logActivity.etPlace = Utils.findRequiredViewAsType(view, R.id.et_place, "field 'etPlace'", EditText.class);
        logActivity.etTime = Utils.findRequiredViewAsType(view, R.id.et_time, "field 'etTime'", EditText.class);
        logActivity.etMan = Utils.findRequiredViewAsType(view, R.id.et_man, "field 'etMan'", EditText.class);
        logActivity.etContent = Utils.findRequiredViewAsType(view, R.id.et_content, "field 'etContent'", EditText.class);
    }

    @Override
    public void unbind() {
        LogActivity logActivity = this.target;
        // Once target has been cleared, repeated unbind calls leave the activity untouched.
        if (logActivity == null) return;
        this.target = null;
        logActivity.topBar = null;
        logActivity.etTitle = null;
        logActivity.etPlace = null;
        logActivity.etTime = null;
        logActivity.etMan = null;
        logActivity.etContent = null;
    }
}
