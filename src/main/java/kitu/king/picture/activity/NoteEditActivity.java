/*
 * Screen for creating or editing one LogModel note with a title, a text body and a single picked
 * image, stored through LitePal. initViews wires the top bar's back and save buttons. It reads the
 * optional "model" extra that start puts in, which switches the screen into edit mode and prefills
 * the fields. It also registers the image picker and shows the current time. A picked image
 * replaces imagePath and is previewed in the add view. Saving validates the input, then either
 * updates the existing row by id or inserts a new note, and closes the screen.
 */
package kitu.king.picture.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;

import butterknife.BindView;

import com.bumptech.glide.Glide;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.quexin.pickmedialib.PickMediaContract;
import com.quexin.pickmedialib.PickerRequest;
import com.quexin.pickmedialib.PickResult;

import java.text.SimpleDateFormat;
import java.util.Date;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.entity.LogModel;
import kitu.king.picture.transfer.FileUtils;

import org.litepal.LitePal;

public class NoteEditActivity extends AdActivity {

    /**
     * Non-null only when the screen was opened with a "model" extra; saveNote uses it to choose
     * between update and insert.
     */
    private LogModel editingNote;
    private String titleText;
    private String contentText;
    /**
     * Comes either from the note being edited or from the latest successful pick; saveNote refuses
     * to save while it is empty.
     */
    private String imagePath;
    private ActivityResultLauncher<PickerRequest> pickImageLauncher;

    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.title)
    EditText et_title;
    @BindView(R.id.content)
    EditText et_content;
    @BindView(R.id.time)
    TextView time;
    @BindView(R.id.add)
    ImageView add;
    @BindView(R.id.bannerView)
    FrameLayout bannerView;

    private void onBackClick(View v) {
        finish();
    }

    private void onSaveClick(View v) {
        saveNote();
    }

    /**
     * Only the first returned item is used; on a failed or cancelled pick, imagePath and the
     * preview keep their previous values.
     */
    private void onImagePicked(PickResult result) {
        if (result.isSuccess()) {
            imagePath = result.getData().get(0).getPath();

            Glide.with(activity).load(imagePath).into(add);
        }
    }

    private void onAddImageClick(View v) {
        PickerRequest request = new PickerRequest();
        request.pickImage();
        pickImageLauncher.launch(request);
    }


    private void saveNote() {
        titleText = et_title.getText().toString();
        contentText = et_content.getText().toString();

        // The checks run in order: sensitive words first, then a body that is empty after trimming
        // (whitespace only counts as empty), then a missing image. The title alone may be empty.
        if (FileUtils.hasSensitiveWord(titleText) || FileUtils.hasSensitiveWord(contentText)) {
            showTipDelayed(topBar, "输入有误,敏感词汇");
            return;
        }

        if (contentText.trim().isEmpty()) {
            showToast("事情内容为空");
        } else if (TextUtils.isEmpty(imagePath)) {
            showToast("未选择图片");
        } else {
            Date date = new Date();
            // The date is set only on inserts; an edit rewrites just the content, title and img
            // columns and keeps the note's original date.
            if (editingNote != null) {
                // 编辑
                ContentValues values = new ContentValues();
                values.put("content", contentText);
                values.put("title", titleText);
                values.put("img", imagePath);
                LitePal.update(LogModel.class, values, editingNote.getId());
            } else {
                LogModel note = new LogModel();
                note.setImg(imagePath);
                note.setDate(date);
                note.setTitle(titleText);
                note.setContent(contentText);
                note.save();
            }
            finish();
        }
    }

    /**
     * Passing a null model starts the screen in create mode, because the extra then reads back as
     * null.
     */
    public static void start(Context context, LogModel model) {
        Intent intent = new Intent(context, NoteEditActivity.class);
        intent.putExtra("model", model);
        context.startActivity(intent);
    }

    @Override
    protected void initViews() {
        topBar.setTitle("开始记事");
        topBar.addLeftBackImageButton().setOnClickListener(this::onBackClick);
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).setOnClickListener(this::onSaveClick);


        editingNote = (LogModel) getIntent().getSerializableExtra("model");
        if (editingNote != null) {
            topBar.setTitle("修改");
            et_title.setText(editingNote.getTitle());
            et_content.setText(editingNote.getContent());
            imagePath = editingNote.getImg();

            Glide.with(activity).load(imagePath).into(add);
        }

        // AndroidX requires the launcher to be registered before the activity reaches STARTED, and
        // onAddImageClick depends on this field being set.
        pickImageLauncher = registerForActivityResult(new PickMediaContract(), this::onImagePicked);
        add.setOnClickListener(this::onAddImageClick);

        // Shows the moment the screen opened as year.month.day - hour:minute:second on a 24-hour
        // clock; this value is display-only and is not the saved date.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd - HH:mm:ss");
        String now = simpleDateFormat.format(System.currentTimeMillis());
        time.setText(now);

    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_note_edit;
    }
}
