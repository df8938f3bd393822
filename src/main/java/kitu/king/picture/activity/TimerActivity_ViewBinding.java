/*
 * Binds TimerActivity's list, time display, set label, start button and top bar by id, and routes
 * clicks on the set label, start button and reset button to its single onClick method, which tells
 * them apart by view id. Each click listener is debouncing, so a click arriving before the
 * previous one is handled is dropped. Missing or wrongly typed views make the lookups fail.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class TimerActivity_ViewBinding implements Unbinder {
  public TimerActivity_ViewBinding(TimerActivity target, View source) {
    target.list1 = Utils.findRequiredViewAsType(source, R.id.list1, "field 'list1'", RecyclerView.class);
    target.showTime = Utils.findRequiredViewAsType(source, R.id.showTime, "field 'showTime'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.tv_set, "field 'tvSet' and method 'onClick'");
    target.tvSet = Utils.castView(view, R.id.tv_set, "field 'tvSet'", TextView.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.qib_start, "field 'qibStart' and method 'onClick'");
    target.qibStart = Utils.castView(view, R.id.qib_start, "field 'qibStart'", QMUIAlphaImageButton.class);
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
    // The reset button gets only a click listener and no field, since the activity declares no
    // field for it.
    view = Utils.findRequiredView(source, R.id.qib_reset, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  public void unbind() {
  }
}
