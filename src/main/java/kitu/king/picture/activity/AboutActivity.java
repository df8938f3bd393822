/*
 * Shows the about screen: a titled top bar with a back arrow, a fixed version label, and entries
 * that open the privacy page in one of two modes or the filing lookup screen. The matching binding
 * class fills the view fields and routes taps to onClick.
 */
package kitu.king.picture.activity;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.base.BaseActivity;

public class AboutActivity extends BaseActivity {

    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.version)
    TextView version;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_about;
    }

    private void goBack(View view) {
        finish();
    }

    @Override
    protected void initViews() {
        topBar.setTitle("关于我们").setTextColor(Color.BLACK);
        topBar.addLeftImageButton(R.mipmap.feed_black_back, R.id.top_bar_right_image).setOnClickListener(ignore ->{goBack(ignore);});
        version.setText("V2.2");
    }

    /**
     * One handler serves all four bound views and picks its action by view id.
     * PrivacyActivity.start receives 0 for the privacy entry and 1 for the user entry. tv_icp and
     * tv fall through to the same case, so both open IcpActivity.
     */
    @OnClick({R.id.qib_user, R.id.qib_private, R.id.tv_icp, R.id.tv})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.qib_private:
                PrivacyActivity.start(context, 0);
                break;
            case R.id.qib_user:
                PrivacyActivity.start(context, 1);
                break;
            case R.id.tv_icp:
            case R.id.tv:
                startActivity(new Intent(context, IcpActivity.class));
                break;
        }
    }
}
