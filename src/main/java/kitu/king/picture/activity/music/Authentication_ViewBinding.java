/*
 * Binds Authentication's four view fields from the inflated layout by id and sends debounced
 * clicks on the confirm view to Authentication.onClick. A missing or wrongly typed view makes
 * binding throw, and the error names the field.
 */
package kitu.king.picture.activity.music;

import android.view.View;
import android.widget.EditText;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class Authentication_ViewBinding implements Unbinder {
    public Authentication_ViewBinding(Authentication authentication, View view) {
        authentication.topbar = Utils.findRequiredViewAsType(view, R.id.topbar, "field 'topbar'", QMUITopBarLayout.class);
        authentication.etName = Utils.findRequiredViewAsType(view, R.id.et_name, "field 'etName'", EditText.class);
        authentication.etId = Utils.findRequiredViewAsType(view, R.id.et_id, "field 'etId'", EditText.class);
        // One lookup serves both the qtv_sure field and the click listener, so the field and the
        // click target are always the same view.
        View onClick = Utils.findRequiredView(view, R.id.qtv_sure, "field 'qtv_sure' and method 'onClick'");
        authentication.qtv_sure = Utils.castView(onClick, R.id.qtv_sure, "field 'qtv_sure'", QMUIAlphaTextView.class);
        onClick.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View view) {
                authentication.onClick();
            }
        });
    }

    @Override
    public void unbind() {
    }
}
