/*
 * List of LogModel notes, newest id first, with add, tap-to-edit and long-press delete. Add and
 * item taps only record what to open in pendingAction or selectedLog and call showFullScreenAd.
 * onAdPassed then posts openPendingEditor, which opens NoteEditActivity and clears both values.
 * onResume reloads the list so changes made in the editor show on return.
 */
package kitu.king.picture.activity;

import android.view.View;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.qmuiteam.qmui.widget.QMUITopBarLayout;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.List;

import kitu.king.picture.R;
import kitu.king.picture.adapter.NoteAdapter;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.entity.LogModel;

import org.litepal.LitePal;

public class NoteActivity extends AdActivity {
    @BindView(R.id.topBar)
    QMUITopBarLayout topBar;
    @BindView(R.id.list1)
    RecyclerView list1;
    private List<LogModel> logs;
    private NoteAdapter adapter;
    /**
     * When this is 1, openPendingEditor opens an empty editor, and this takes precedence over
     * selectedLog.
     */
    private int pendingAction = -1; // -1:无, 1:新建
    /**
     * The note tapped before the ad; it is opened for editing once the ad has passed.
     */
    private LogModel selectedLog = null;

    private void openPendingEditor() {
        if (pendingAction == 1) {
            NoteEditActivity.start(context, null);
        } else if (selectedLog != null) {
            NoteEditActivity.start(context, selectedLog);
        }
        // Reset after every pass, so a later ad pass with nothing pending opens nothing.
        selectedLog = null;
        pendingAction = -1;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_note;
    }

    private void onBackClick(View view) {
        finish();
    }

    private void onAddClick(View view) {
        pendingAction = 1;
        showFullScreenAd();
    }

    private void onItemClick(BaseQuickAdapter<?, ?> adapter, View view, int position) {
        selectedLog = this.adapter.getItem(position);
        showFullScreenAd();
    }

    /**
     * Deletes the row by the id of the item at this position, then removes that same position from
     * the adapter, so the list and the table stay aligned.
     */
    private void deleteLog(final int position, QMUIDialog dialog, final int index) {
        LitePal.delete(LogModel.class, adapter.getItem(position).getId());
        adapter.removeAt(position);
        Toast.makeText(activity, "删除成功", Toast.LENGTH_SHORT).show();
        dialog.dismiss();
    }

    /**
     * Returns true to consume the long press, so the delete prompt replaces the normal tap
     * handling.
     */
    private boolean onItemLongClick(BaseQuickAdapter<?, ?> adapter, View view, final int position) {
        QMUIDialog.MessageDialogBuilder builder = new QMUIDialog.MessageDialogBuilder(activity);
        builder.setMessage("是否删除这该条记录吗？");
        builder.addAction("否", (dialog, index) -> {
            dialog.dismiss();
        });
        builder.addAction(0, "是", 2, (dialog, index) -> deleteLog(position, dialog, index));
        builder.show();
        return true;
    }

    private void loadLogs() {
        // Loads every note ordered by id descending and replaces the adapter's whole data set.
        logs = LitePal.order("id desc").find(LogModel.class);
        adapter.setNewInstance(logs);
    }

    @Override
    protected void initViews() {
        topBar.setTitle("记事本");
        topBar.addLeftBackImageButton().setOnClickListener(this::onBackClick);
        topBar.addRightTextButton("添加", R.id.top_bar_right_text).setOnClickListener(this::onAddClick);

        list1.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new NoteAdapter();
        list1.setAdapter(adapter);
        adapter.setOnItemClickListener(this::onItemClick);
        adapter.setOnItemLongClickListener(this::onItemLongClick);
        // Set before the first load, so an empty table shows the empty layout right away.
        adapter.setEmptyView(R.layout.empty_view);
        loadLogs();
    }

    @Override
    protected void onAdPassed() {
        super.onAdPassed();
        // Posted, so openPendingEditor runs on a later main-loop turn, after onAdPassed has
        // returned.
        list1.post(this::openPendingEditor);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume to pick up notes saved in the editor; on first show this follows
        // the load in initViews.
        loadLogs();
    }
}
