/*
 * Assigns the top bar and the two text views, looked up by id, to CheckIdCardActivity's fields; a
 * missing or wrongly typed view throws with the field name. unbind leaves the fields as they are.
 */
package kitu.king.picture.activity.music;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class CheckIdCardActivity_ViewBinding implements Unbinder {
    public CheckIdCardActivity_ViewBinding(CheckIdCardActivity checkIdCardActivity, View view) {
        checkIdCardActivity.topbar = Utils.findRequiredViewAsType(view, R.id.topbar, "field 'topbar'", QMUITopBarLayout.class);
        checkIdCardActivity.tvName = Utils.findRequiredViewAsType(view, R.id.tv_name, "field 'tvName'", TextView.class);
        checkIdCardActivity.tvId = Utils.findRequiredViewAsType(view, R.id.tv_id, "field 'tvId'", TextView.class);
    }

    @Override
    public void unbind() {
    }
}
