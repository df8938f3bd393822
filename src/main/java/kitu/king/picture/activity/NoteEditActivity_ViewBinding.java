/*
 * Looks up the six views NoteEditActivity binds by id in the given root view and assigns them to
 * its fields. Each lookup fails if the view is missing or has a different type, and unbind does
 * nothing.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class NoteEditActivity_ViewBinding implements Unbinder {
  public NoteEditActivity_ViewBinding(NoteEditActivity target, View source) {
    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
    // The field names differ from the ids: et_title is bound to R.id.title and et_content to
    // R.id.content.
    target.et_title = Utils.findRequiredViewAsType(source, R.id.title, "field 'et_title'", EditText.class);
    target.et_content = Utils.findRequiredViewAsType(source, R.id.content, "field 'et_content'", EditText.class);
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", TextView.class);
    target.add = Utils.findRequiredViewAsType(source, R.id.add, "field 'add'", ImageView.class);
    target.bannerView = Utils.findRequiredViewAsType(source, R.id.bannerView, "field 'bannerView'", FrameLayout.class);
  }

  @Override
  public void unbind() {
  }
}
