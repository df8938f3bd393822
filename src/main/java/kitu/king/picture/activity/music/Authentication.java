/*
 * Collects a name and an ID number, and keeps the confirm view enabled only while both pass local
 * length, character and check-digit rules. On confirm it shows a loading dialog, waits a random
 * few seconds, stores both values in the "status" key-value store and reports success. Text
 * watchers copy each field into realName or idNumber and re-run updateSureButton on every edit. A
 * non-zero "type" intent extra makes the page open CheckIdCardActivity, which reads the stored
 * values, after it finishes.
 */
package kitu.king.picture.activity.music;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.OnClick;

import com.qmuiteam.qmui.alpha.QMUIAlphaTextView;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.transfer.FileUtils;
import kitu.king.picture.transfer.KeyValueStore;

public class Authentication extends AdActivity {

    @BindView(R.id.topbar)
    QMUITopBarLayout topbar;
    @BindView(R.id.et_name)
    EditText etName;
    @BindView(R.id.et_id)
    EditText etId;
    @BindView(R.id.qtv_sure)
    QMUIAlphaTextView qtv_sure;

    /**
     * Read once in initViews from the "type" intent extra, defaulting to 0; any non-zero value
     * makes submitAuth open CheckIdCardActivity.
     */
    private int authType;
    /**
     * Filled lazily on the first validateIdCard call with keys 0 to 10, so every remainder of a
     * division by 11 has an entry.
     */
    Map<Integer, String> checkCodeMap = new HashMap<>();

    private String idNumber = "";
    private String realName = "";

    private void updateSureButton() {
        // A name needs at least two characters, and an ID must be 15 or 18 long before the
        // costlier checks run; a 17-character ID, for example, stops here without reaching
        // validateIdCard.
        boolean hasName = realName.length() > 1;
        boolean hasId =  idNumber.length() == 15 || idNumber.length() == 18;
        if (hasName && hasId) {
            if(validateIdCard(idNumber) && isChineseName(realName)){
                qtv_sure.setSelected(true);
                qtv_sure.setClickable(true);
            } else {
                qtv_sure.setSelected(false);
                qtv_sure.setClickable(false);
            }
        } else {
            qtv_sure.setSelected(false);
            qtv_sure.setClickable(false);
        }
    }

    /**
     * Weights for the first 17 digits, position by position; they sum to 100, so the weighted
     * total in validateIdCard is at most 900.
     */
    private static final Integer[] ID_WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10,5, 8, 4, 2};
    /* 加权和除以 11 的余数对应的校验码 */
    private static final String[] CHECK_CODES = { "1", "0", "X", "9", "8", "7", "6", "5", "4", "3", "2" };

    public static boolean isChineseName(String name) {
        // Matches the whole string against characters U+4E00 to U+9FA5 only, so a space, Latin
        // letter or digit anywhere makes it fail.
        String regex = "[\\u4e00-\\u9fa5]+";
        return name.matches(regex);
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Runs from the delayed post in onClick. It writes "name" and "id" into the "status" store,
     * the same store and keys CheckIdCardActivity reads.
     */
    private void submitAuth(){
        dismissWaitingDialog();
        KeyValueStore keyValueStore = new KeyValueStore(context, "status");
        keyValueStore.setValue("name", realName);
        keyValueStore.setValue("id", idNumber);
        // 实名认证成功
        Toast.makeText(context, "实名认证成功", Toast.LENGTH_SHORT).show();
        finish();
        if(authType != 0){
            startActivity(new Intent(activity, CheckIdCardActivity.class));
        }
    }

    @Override
    protected void initViews() {
        authType = getIntent().getIntExtra("type", 0);
        topbar.setTitle("实名认证");
        topbar.addLeftBackImageButton().setOnClickListener(view -> {
            onBackClick(view);
        });
        qtv_sure.setSelected(false);
        qtv_sure.setClickable(false);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                realName = editable.toString();
                updateSureButton();
            }
        });
        etId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                Log.d("TAG", "beforeTextChanged: " + s);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d("TAG", "onTextChanged: " + s);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                idNumber = editable.toString();
                updateSureButton();
            }
        });
    }

    /**
     * True when the first 17 characters are digits and their weighted sum modulo 11 picks the
     * final character from CHECK_CODES. For example, a sum of 189 gives 189 % 11 = 2, so the 18th
     * character must be X; uppercasing lets a lowercase x match. A 15-character number is widened
     * by inserting "19" after the six-character prefix, and any remainder is then accepted.
     */
    public Boolean validateIdCard(String idNo) {
        Boolean validateResult = false;
        String inNo = idNo.toUpperCase();
        if (idNo.length() == 15) {
            // With length 15 the 18-character alternative cannot match, so in effect this demands
            // exactly 15 digits.
            if (!idNo.matches("[0-9]{17}[0-9|x]|[0-9]{15}")) {
                System.out.println("请输入正确格式的15位身份证号码");
                return false;
            }
            String areaCode = idNo.substring(0, 6);
            String birthAndOrder = idNo.substring(6, 15);
            inNo = (areaCode + "19" + birthAndOrder).toUpperCase();
        }
        // A 15-digit number widened to 17 digits has no check code, so verifyCode is empty.
        String verifyCode = inNo.substring(17);
        //判断前17位是不是整数
        if(!Pattern.matches("^\\d{17}",inNo.substring(0, 17))){
            return false;
        }
        if (checkCodeMap.isEmpty()) {
            for (int i = 0; i < CHECK_CODES.length; i++) {
                checkCodeMap.put(i, CHECK_CODES[i]);
            }
        }
        char[] ch = inNo.toCharArray();
        Integer tempTotal = 0;
        for (int i = 0; i < 17; i++) {
            Integer checkNum = ID_WEIGHTS[i];
            tempTotal += Character.getNumericValue(ch[i]) * checkNum;
        }
        Integer totalMod11 = tempTotal % 11;
        if (checkCodeMap.containsKey(totalMod11)) {
            String mappingCode = checkCodeMap.get(totalMod11);
            validateResult = verifyCode.isEmpty() || mappingCode.equals(verifyCode);
        }
        return validateResult;
    }

    @OnClick
    public void onClick() {
        showLoadingWithMessage("身份实名认证中");
        // submitAuth runs after FileUtils.randomInt(5, 10) seconds, converted to milliseconds, and
        // the loading dialog stays up until it dismisses it. Posting through topbar queues the
        // call on the main thread.
        topbar.postDelayed(() -> submitAuth(), FileUtils.randomInt(5, 10) * 1000L);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_authentication;
    }
}
