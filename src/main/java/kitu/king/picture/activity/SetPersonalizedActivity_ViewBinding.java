/*
 * Binds the top bar and the ad toggle image to SetPersonalizedActivity and routes taps on that
 * image to its viewClick method. The lookups fail if a view is missing or has the wrong type.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;

public class SetPersonalizedActivity_ViewBinding implements Unbinder {
  public SetPersonalizedActivity_ViewBinding(SetPersonalizedActivity target, View source) {
    target.topBar = Utils.findRequiredViewAsType(source, R.id.topBar, "field 'topBar'", QMUITopBarLayout.class);
    View view;
    view = Utils.findRequiredView(source, R.id.qib_personalized_ad, "field 'qibPersonalizedAd' and method 'viewClick'");
    target.qibPersonalizedAd = Utils.castView(view, R.id.qib_personalized_ad, "field 'qibPersonalizedAd'", ImageView.class);
    // ButterKnife's debouncing listener drops a click that arrives before the previous click has
    // been handled, so a fast double tap flips the flag only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.viewClick(v);
      }
    });
  }

  @Override
  public void unbind() {
  }
}
