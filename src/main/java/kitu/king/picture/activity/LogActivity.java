/*
 * Screen for creating or editing one RecordModel note with title, place, time, person and content
 * fields. initViews reads date, dateLunar and an optional existing record from the intent and
 * prefills the fields from that record. The save button runs saveRecord, which rejects sensitive
 * words and requires all five fields. It then updates the existing row by id or inserts a new one,
 * and finishes.
 */
package kitu.king.picture.activity;

import android.content.ContentValues;
import android.view.View;
import android.widget.EditText;

import butterknife.BindView;

import com.qmuiteam.qmui.widget.QMUITopBarLayout;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.entity.RecordModel;
import kitu.king.picture.transfer.FileUtils;

import org.litepal.LitePal;

public class LogActivity extends AdActivity {
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.et_title)
    EditText etTitle;
    @BindView(R.id.et_place)
    EditText etPlace;
    @BindView(R.id.et_time)
    EditText etTime;
    @BindView(R.id.et_man)
    EditText etMan;
    @BindView(R.id.et_content)
    EditText etContent;
    /**
     * Non-null means edit mode: saving updates this record's row instead of inserting a new one.
     */
    private RecordModel record;
    /**
     * Both come from intent extras and are written as given on every save, including edits.
     */
    private String date, dateLunar;
    private String title, place, time, man, content;

    private void onCancelClick(View view) {
        finish();
    }

    private void onSaveClick(View view) {
        saveRecord();
    }

    private void saveRecord() {
        title = etTitle.getText().toString();
        place = etPlace.getText().toString();
        time = etTime.getText().toString();
        man = etMan.getText().toString();
        content = etContent.getText().toString();
        // The sensitive-word check runs before the empty-field checks and covers only the title
        // and content.
        if (FileUtils.hasSensitiveWord(title) || FileUtils.hasSensitiveWord(content)) {
            showTipDelayed(topBar, "输入有误,敏感词汇");
            return;
        }
        // Fields are checked in order and only the first empty one is reported. Whitespace-only
        // text counts as empty, but the untrimmed text is what gets saved.
        if (title.trim().isEmpty()) {
            showToast("未输入标题");
        } else if (place.trim().isEmpty()) {
            showToast("未输入地点");
        } else if (time.trim().isEmpty()) {
            showToast("未输入约定时间");
        } else if (man.trim().isEmpty()) {
            showToast("未添加相约人员");
        } else if (content.trim().isEmpty()) {
            showToast("笔记内容为空");
        } else {
            // The update writes the same eight columns as the insert below, with timeToday
            // refreshed to the current HH:mm.
            if (record != null) {
                ContentValues values = new ContentValues();
                values.put("title", title);
                values.put("place", place);
                values.put("time", time);
                values.put("man", man);
                values.put("content", content);
                values.put("dateLunar", dateLunar);
                values.put("timeToday", FileUtils.formatNow("HH:mm"));
                values.put("date", date);
                LitePal.update(RecordModel.class, values, record.getId());
            } else {
                RecordModel item = new RecordModel();
                item.setTitle(title);
                item.setPlace(place);
                item.setTime(time);
                item.setMan(man);
                item.setDateLunar(dateLunar);
                item.setTimeToday(FileUtils.formatNow("HH:mm"));
                item.setDate(date);
                item.setContent(content);
                item.save();
            }
            // Reached only after validation passes; any rejected input keeps the screen open.
            finish();
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_memo_edit;
    }

    @Override
    protected void initViews() {
        topBar.setTitle("开始记录");
        topBar.addLeftBackImageButton().setOnClickListener(this::onCancelClick);
        topBar.addRightTextButton("保存", R.id.top_bar_left_image).setOnClickListener(this::onSaveClick);

        dateLunar = getIntent().getStringExtra("dateLunar");
        date = getIntent().getStringExtra("date");
        record = (RecordModel) getIntent().getSerializableExtra("model");
        if (record != null) {
            topBar.setTitle("笔记修改");
            etTitle.setText(record.getTitle());
            etMan.setText(record.getMan());
            etPlace.setText(record.getPlace());
            etTime.setText(record.getTime());
            etContent.setText(record.getContent());
        }
    }
}
