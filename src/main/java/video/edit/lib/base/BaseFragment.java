/*
 * Abstract QMUI fragment base that inflates the subclass's layout from getLayoutId, binds
 * ButterKnife fields to it, calls initViews and then calls lazyLoad on the first onViewCreated
 * only. Activity results with request code 1025 go to the turnSystemPermissionBack hook, and
 * onDestroy removes the fragment from the default EventBus.
 */
package video.edit.lib.base;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import butterknife.ButterKnife;

import com.qmuiteam.qmui.arch.QMUIFragment;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseFragment extends QMUIFragment {

    protected FragmentActivity mActivity;
    private QMUITipDialog tipDialog;
    private QMUITipDialog loadingDialog;

    private boolean firstLoad = true;//是否第一次加载

    @Override
    protected View onCreateView() {
        // The inflater is taken from mActivity, so it is set first; subclasses can use it from
        // initViews on.
        mActivity = getActivity();
        getContext();

        View view = LayoutInflater.from(mActivity).inflate(getLayoutId(), null);
        // Fields bound here are ready before the subclass's initViews runs.
        ButterKnife.bind(this, view);

        initViews();
        return view;
    }

    @Override
    protected void onViewCreated(View view) {
        super.onViewCreated(view);
        // The flag makes lazyLoad run at most once per instance, however often onViewCreated is called.
        if (firstLoad) {
            lazyLoad();
            firstLoad = false;
        }
    }

    /**
     * Each subclass names the layout resource that onCreateView inflates.
     */
    protected abstract int getLayoutId();

    protected void initViews() {
    }

    protected void lazyLoad() {
    }


    protected void turnSystemPermissionBack() {
        System.out.println("BaseFragment-turnSystemPermissionBack");
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with other request codes are left to the superclass alone.
        if (requestCode == 1025) {//返回系统权限
            turnSystemPermissionBack();
        }
    }

    @Override
    public void onDestroy() {
        // The registration check means subclasses that never subscribed pass through, and
        // subscribers need no unregister of their own.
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
}
