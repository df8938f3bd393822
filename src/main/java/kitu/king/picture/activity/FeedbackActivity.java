package kitu.king.picture.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;

public class FeedbackActivity extends AdActivity {
    @BindView(R.id.et_problem)
    EditText et_problem;
    @BindView(R.id.et_tel)
    EditText et_tel;
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feedback;
    }

    /**
     * 判断手机号码是否合法
     */
    public static boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone)) return false;
        // Accepts exactly eleven digits that start with 1 and have 3 to 9 as the second digit. For
        // example, 13912345678 matches, 12912345678 fails on the 2, and 1391234567 fails with only
        // ten digits.
        String phoneRegex = "^1[3-9]\\d{9}$";
        return phone.matches(phoneRegex);
    }

    private void goBack(View view) {
        finish();
    }

    @Override
    protected void initViews() {
        topBar.setTitle("问题反馈");
        topBar.addLeftBackImageButton().setOnClickListener(ignore ->{goBack(ignore);});
    }

    @OnClick({R.id.btn_commit})
    public void onViewClick(View view) {
        switch (view.getId()) {
            case R.id.btn_commit:
                String problem = et_problem.getText().toString();
                String tel = et_tel.getText().toString();
                // The checks run in order: problem text, empty number, then number format, so each
                // tap shows at most one toast. The format check gets the untrimmed text. A number
                // with a trailing space therefore passes the empty test but is rejected as
                // incorrect.
                if (problem.trim().isEmpty()) {
                    Toast.makeText(activity, "反馈的内容不能为空", Toast.LENGTH_SHORT).show();
                } else if (tel.trim().isEmpty()) {
                    Toast.makeText(activity, "手机号码不能为空", Toast.LENGTH_SHORT).show();
                } else if (!isValidPhone(tel)) {
                    Toast.makeText(activity, "联系的手机号码不正确", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "问题提交成功", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
        }
    }
}
