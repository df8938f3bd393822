/*
 * Looks up the top bar and the RecyclerView by id inside the given root view and assigns them to
 * the target activity's fields. Each lookup fails if the view is missing or has another type, and
 * unbind releases nothing.
 */
package kitu.king.picture.activity;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class NoteActivity_ViewBinding implements Unbinder {
  public NoteActivity_ViewBinding(NoteActivity target, View source) {
    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
    target.list1 = Utils.findRequiredViewAsType(source, R.id.list1, "field 'list1'", RecyclerView.class);
  }

  @Override
  public void unbind() {
  }
}
