/*
 * Shows the name and ID number that Authentication.submitAuth saved in the "status" key-value
 * store, with a back button that closes the page. A missing value shows as empty text after its
 * label.
 */
package kitu.king.picture.activity.music;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.transfer.KeyValueStore;

public class CheckIdCardActivity extends AdActivity {

    @BindView(R.id.topbar)
    QMUITopBarLayout topbar;
    @BindView(R.id.tv_name)
    TextView tvName;
    @BindView(R.id.tv_id)
    TextView tvId;

    private void onBackClick(View view) {
        finish();
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void initViews() {
        topbar.setTitle("实名查看");
        topbar.addLeftBackImageButton().setOnClickListener(view -> onBackClick(view));
        // Both keys are read once at setup, so values saved later appear only when the page is
        // opened again.
        KeyValueStore keyValueStore = new KeyValueStore(activity,  "status");
        tvName.setText("姓名：" + keyValueStore.getValue("name", ""));
        tvId.setText("身份证号码：" + keyValueStore.getValue("id", ""));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_check;
    }
}
