/*
 * Binds MemoEditActivity's top bar and its title, place, time, person and content fields from the
 * inflated view, and clears them on unbind. Lookups go through findRequiredViewAsType, so a
 * missing view or a wrong view type stops binding at once.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class MemoEditActivity_ViewBinding implements Unbinder {
    private MemoEditActivity target;

    /**
     * The view passed in must already contain the inflated layout, since every field is resolved
     * from it.
     */
    public MemoEditActivity_ViewBinding(final MemoEditActivity memoEditActivity, View view) {
        this.target = memoEditActivity;
        memoEditActivity.topBar = Utils.findRequiredViewAsType(view, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
        memoEditActivity.etTitle = Utils.findRequiredViewAsType(view, R.id.et_title, "field 'etTitle'", EditText.class);
        memoEditActivity.etPlace = Utils.findRequiredViewAsType(view, R.id.et_place, "field 'etPlace'", EditText.class);
        memoEditActivity.etTime = Utils.findRequiredViewAsType(view, R.id.et_time, "field 'etTime'", EditText.class);
        memoEditActivity.etMan = Utils.findRequiredViewAsType(view, R.id.et_man, "field 'etMan'", EditText.class);
        memoEditActivity.etContent = Utils.findRequiredViewAsType(view, R.id.et_content, "field 'etContent'", EditText.class);
    }

    @Override
    public void unbind() {
        MemoEditActivity memoEditActivity = this.target;
        // target is nulled on the first unbind, so any later call returns here without touching
        // the activity.
        if (memoEditActivity == null) return;
        this.target = null;
        memoEditActivity.topBar = null;
        memoEditActivity.etTitle = null;
        memoEditActivity.etPlace = null;
        memoEditActivity.etTime = null;
        memoEditActivity.etMan = null;
        memoEditActivity.etContent = null;
    }
}
