/*
 * Settings screen with a single image toggle for the ad flag kept by AdSdkHelper. initViews shows
 * the open or closed icon for the current flag, and each tap flips both the icon and the flag
 * together.
 */
package kitu.king.picture.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.advert.AdSdkHelper;

public class SetPersonalizedActivity extends AdActivity {

    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.qib_personalized_ad)
    ImageView qibPersonalizedAd;

    private void onBackClick(View v) {
        finish();
    }

    @Override
    protected void initViews() {
        // setTitle returns the title view, so the colour applies to the title text only.
        topBar.setTitle("设置").setTextColor(Color.BLACK);
        topBar.addLeftImageButton(R.mipmap.feed_black_back, R.id.top_bar_right_image)
                .setOnClickListener(this::onBackClick);

        // The icon is chosen from the stored flag at each start, so it matches whatever value an
        // earlier tap saved.
        if (AdSdkHelper.isAdEnabled()) {
            qibPersonalizedAd.setImageResource(R.mipmap.icon_set_notice_open);
        } else {
            qibPersonalizedAd.setImageResource(R.mipmap.icon_set_notice_close);
        }
    }


    @OnClick({R.id.qib_personalized_ad})
    public void viewClick(View view) {
        // Only one id is routed here; any other id falls through the switch and does nothing.
        switch (view.getId()) {
            case R.id.qib_personalized_ad:
                // 广告开关
                if (AdSdkHelper.isAdEnabled()) {
                    qibPersonalizedAd.setImageResource(R.mipmap.icon_set_notice_close);
                    AdSdkHelper.setAdEnabled(false);
                } else {
                    qibPersonalizedAd.setImageResource(R.mipmap.icon_set_notice_open);
                    AdSdkHelper.setAdEnabled(true);
                }
                break;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_set_personalized;
    }
}
