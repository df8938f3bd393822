/*
 * Base for the app's activities that fixes their startup order, shared dialogs and cleanup.
 * onCreate sets the status bar style and stores the activity in context and activity, then plays
 * the enter animation. It then calls beforeSetContentView, sets the getLayoutId layout and binds
 * views with ButterKnife, and only after that calls initViews. At most one tip dialog and one
 * loading dialog are held at a time. Request code 1025 goes to onSystemPermissionBack and all
 * other results go to onOtherActivityResult. On destroy the activity leaves EventBus and cancels
 * both dialogs.
 */
package kitu.king.picture.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import com.qmuiteam.qmui.util.QMUIStatusBarHelper;

import org.greenrobot.eventbus.EventBus;

import kitu.king.picture.R;

public abstract class BaseActivity extends com.qmuiteam.qmui.arch.b {

    /**
     * Set to this activity in onCreate, so it is null before super.onCreate has run.
     */
    protected Context context;

    protected BaseActivity activity;

    protected BaseActivity activityRef;

    private QMUITipDialog waitingDialog;

    private QMUITipDialog toastDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // isImmersive defaults to true, and a subclass returns false to get a light-mode status
        // bar instead of a translucent one.
        if (isImmersive()) {
            // 沉浸
            QMUIStatusBarHelper.translucent(this);
        } else {
            // 不沉浸
            QMUIStatusBarHelper.setStatusBarLightMode(this);
        }

        context = this;
        activity = this;
        // Pairs with the back_enter/back_exit animation that finish plays when leaving.
        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        // Runs before the layout is set, for work that must precede setContentView.
        beforeSetContentView();
        setContentView(getLayoutId());
        // Binding must follow setContentView and precede initViews, or the bound view fields would
        // still be null when initViews uses them.
        ButterKnife.bind(this);
        initViews();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
    }

    protected abstract int getLayoutId();

    public boolean isImmersive() { return true; }

    protected void beforeSetContentView() { }

    protected abstract void initViews();

    private void dismissToast() {
        if (toastDialog != null && toastDialog.isShowing()) {
            toastDialog.dismiss();
        }
    }

    protected void dismissWaitingDialog() {
        if (waitingDialog!=null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Guarded because EventBus throws when the same subscriber registers twice.
     */
    protected void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Shows a fail-icon tip immediately, with the same result as showErrorTip.
     */
    protected void showTipDelayed(View bringView, String message) {
        showTip(bringView, message, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    /**
     * Only the latest tip is held in toastDialog; a new tip closes the one before it. Each tip is
     * closed 1000 ms later through bringView's handler.
     */
    private void showTip(View bringView, String message, int iconType) {
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(iconType);
        builder.setTipWord(message);
        dismissToast();
        toastDialog = builder.create();
        toastDialog.show();
        bringView.postDelayed(toastDialog::dismiss, 1000);
    }

    protected void showLoading() {
        // Shows a cancelable spinner with no text.
        showLoadingWithMessage("");
    }

    protected void showLoadingWithMessage(String message) {
        showWaiting(message, true);
    }

    protected void showLoadingNotCancelable(String message) {
        showWaiting(message, false);
    }

    /** Only the latest loading dialog is tracked, so the one before it is closed first. */
    private void showWaiting(String message, boolean cancelable) {
        dismissWaitingDialog();
        QMUITipDialog.Builder builder = new QMUITipDialog.Builder(this);
        builder.setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING);
        builder.setTipWord(message);
        waitingDialog = builder.create(cancelable);
        waitingDialog.show();
    }

    protected void showSuccessTip(View bringView, String message) {
        showTip(bringView, message, QMUITipDialog.Builder.ICON_TYPE_INFO);
    }

    protected void showErrorTip(View bringView, String message) {
        showTip(bringView, message, QMUITipDialog.Builder.ICON_TYPE_FAIL);
    }

    public void showToast(String content) {
        Toast.makeText(context, content,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * 跳转系统权限回调
     */
    protected void onSystemPermissionBack() {
        System.out.println("BaseActivity-turnSystemPermissionBack");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1025 is routed to onSystemPermissionBack, and every other code is forwarded with
        // its result code and data.
        switch (requestCode) {
            case 1025: {
                onSystemPermissionBack();
            } break;
            default: {
                onOtherActivityResult(requestCode, resultCode, data);
                break;
            }
        }
    }

    /**
     * Leaves EventBus before teardown so no events arrive during it, then cancels and clears
     * whichever dialogs are still held.
     */
    @Override
    protected void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

        if (toastDialog != null) {
            toastDialog.cancel();
            toastDialog = null;
        }
        if (waitingDialog != null) {
            waitingDialog.cancel();
            waitingDialog = null;
        }
    }

    /**
     * Empty hook that subclasses override to handle results other than 1025.
     */
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
