package kitu.king.picture.activity;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;

public class AdviceActivity extends AdActivity {
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.etContent)
    EditText etContent;
    @BindView(R.id.etContent2)
    EditText etContent2;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_advice;
    }

    private void closePage(View view) {
        finish();
    }

    @Override
    protected void initViews() {
        topBar.setTitle("意见反馈").setTextColor(Color.BLACK);
        // The back arrow only finishes this activity, which returns to whichever screen launched
        // it.
        topBar.addLeftImageButton(R.mipmap.icon_black_back, R.id.top_bar_left_image).setOnClickListener(ignore -> {closePage(ignore);});
    }

    @OnClick({R.id.btnSubmit})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btnSubmit:
                String content = etContent.getText().toString();
                String content2 = etContent2.getText().toString();
                // Submitting needs only one of the two boxes to hold non-whitespace text. For
                // example, "  " with "" gives the empty warning, while "" with "a" confirms and
                // finishes. Both values are trimmed first, so whitespace alone counts as empty.
                if (content.trim().isEmpty() && content2.trim().isEmpty()) {
                    Toast.makeText(context, "未输入内容", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "提交成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }
}
