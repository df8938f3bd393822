/*
 * Fills ToolFrame's four bound fields with views looked up by id under the given root.
 * findRequiredViewAsType fails if any view is missing or has the wrong type. unbind clears the
 * same four fields.
 */
package kitu.king.picture.fragment;

import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;

import kitu.king.picture.R;

public class ToolFrame_ViewBinding implements Unbinder {
    private ToolFrame target;

    public ToolFrame_ViewBinding(ToolFrame target, View view) {
        this.target = target;
        target.fl_feed = Utils.findRequiredViewAsType(view, R.id.fl_feed, "field 'fl_feed'", FrameLayout.class);
        target.funList = Utils.findRequiredViewAsType(view, R.id.funList, "field 'funList'", RecyclerView.class);
        target.qib1 = Utils.findRequiredViewAsType(view, R.id.qib1, "field 'qib1'", QMUIAlphaImageButton.class);
        target.qib2 = Utils.findRequiredViewAsType(view, R.id.qib2, "field 'qib2'", QMUIAlphaImageButton.class);
    }

    @Override
    public void unbind() {
        // After unbind the fragment keeps no references to these views, so any later use of the
        // fields hits null.
        target.fl_feed = null;
        target.funList = null;
        target.qib1 = null;
        target.qib2 = null;
    }
}
