/*
 * Base for the app's fragments. onCreateView inflates getLayoutId with no parent, binds it with
 * ButterKnife and calls initViews each time a view is created. initData runs only on the first
 * onViewCreated of the instance. Request code 1025 goes to onSystemPermissionBack and other
 * results go to onOtherActivityResult. onDestroy leaves EventBus and cancels any dialog still
 * held.
 */
package kitu.king.picture.base;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

/**
 * Fragment的基类
 */
public abstract class BaseFragment extends QMUIFragment {

    private QMUITipDialog tipDialog;
    private QMUITipDialog loadingDialog;

    @Override
    protected View onCreateView() {
        // Refreshed on every view creation and before initViews runs, so subclasses can use these
        // fields there.
        activity = getActivity();
        appContext = getContext();
        View rootView = LayoutInflater.from(activity).inflate(getLayoutId(), null);
        ButterKnife.bind(this,rootView);
        // 初始化
        initViews();
        // 返回View
        return rootView;
    }

    @Override
    protected void onViewCreated(View rootView) {
        super.onViewCreated(rootView);
        // 只在第一次创建视图时加载数据
        if (needInit) {
            initData();
            needInit = false;
        }
    }

    protected FragmentActivity activity;
    protected Context appContext;
    private boolean needInit = true;

    protected abstract int getLayoutId();
    protected void initViews(){}
    protected void initData(){}
    /**
     * Guarded because EventBus throws when the same subscriber registers twice.
     */
    protected void registerEventBus() {
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * 跳转系统权限回调
     */
    protected void onSystemPermissionBack() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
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
     * Unregisters before teardown so no events arrive during it, then cancels and clears both
     * dialog fields if set.
     */
    @Override
    public void onDestroy() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();

        if (loadingDialog != null) {
            loadingDialog.cancel();
            loadingDialog = null;
        }
        if (tipDialog != null) {
            tipDialog.cancel();
            tipDialog = null;
        }
    }

    /**
     * Empty hook that subclasses override to handle results other than 1025.
     */
    protected void onOtherActivityResult(int requestCode, int resultCode, Intent data) {

    }
}
