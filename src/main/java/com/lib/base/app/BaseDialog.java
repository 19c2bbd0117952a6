/*
 * A dialog fragment base that builds a full-width, wrap-height dialog window and ties a view
 * model's loading flags to a LoadingDialog. onCreate fetches the activity and view model, and
 * onCreateView builds the root view once and reuses it on later calls. onViewCreated runs preData
 * and then initData. onCreateDialog makes the dialog with getTheme and getAnim, and onStart
 * applies the size and gravity. The window animation is cleared in onPause and set again 200 ms
 * after onResume. Dismissal is passed on to a single optional listener.
 */
package com.lib.base.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;

import com.lib.base.R;
import com.lib.base.util.TaskUtil;
import com.lib.base.widget.AvoidLeakDialog;
import com.lib.base.widget.LoadingDialog;

/**
 * Dialog 基类
 */
public abstract class BaseDialog<M extends BaseViewModel> extends DialogFragment {

    public FragmentActivity mActivity;
    protected M mViewModel;

    protected Dialog mDialog;
    protected View mRootView;

    private DialogInterface.OnDismissListener mDismissListener;

    private LoadingDialog mLoadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = getActivity();
        mViewModel = initViewModel();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The root view returned by super is ignored; this class supplies its own.
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootView outlives onDestroyView, so a reused view must be detached from its old parent
        // first, because Android throws when a view that already has a parent is added again.
        if (mRootView == null) {
            mRootView = initView(inflater, container, savedInstanceState);
        } else {
            ViewParent viewParent = mRootView.getParent();
            if (viewParent instanceof ViewGroup) {
                ((ViewGroup) viewParent).removeView(mRootView);
            }
        }
        return mRootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // preData registers the loading observers before initData runs, so they are in place when
        // initData starts its requests.
        preData();
        initData();
    }

    protected void preData() {
        if (mViewModel != null) {
            // The view lifecycle owner removes these observers when the view is destroyed, so a
            // reused root view does not gather duplicate observers.
            mViewModel.getPageLoading().observe(getViewLifecycleOwner(), this::pageLoading);
            mViewModel.getDataLoading().observe(getViewLifecycleOwner(), this::dataLoading);
        }
    }

    /**
     * 初始化 ViewModel
     */
    protected abstract M initViewModel();

    /**
     * 初始化控件
     */
    protected abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * 初始化数据
     */
    protected abstract void initData();

    /**
     * The loading dialog goes with the view whose observers drive it; a new view shows it again
     * while loading goes on.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dataLoading(false);
    }

    /**
     * 页面loading
     */
    protected void pageLoading(boolean loading) {
    }

    /**
     * The LoadingDialog is made on the first true and then reused; true while it is showing or
     * false before it exists changes nothing.
     */
    protected void dataLoading(boolean loading) {
        if (loading) {
            if (mLoadingDialog == null) {
                mLoadingDialog = new LoadingDialog(mActivity);
            }
            if (!mLoadingDialog.isShowing()) {
                mLoadingDialog.show();
            }
        } else if (mLoadingDialog != null) {
            if (mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The theme comes from getTheme. Touching outside the dialog or pressing back cancels it,
        // and its first animation is set before it is shown.
        mDialog = new AvoidLeakDialog(mActivity, getTheme());
        mDialog.setCanceledOnTouchOutside(true);
        setCancelable(true);
        updateAnim(getAnim());
        return mDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        // mDialog is only set in onCreateDialog, so the null check covers a fragment whose dialog
        // was never built.
        Window dialogWindow = mDialog != null ? mDialog.getWindow() : null;
        if (dialogWindow != null) {
            WindowManager.LayoutParams attributes = dialogWindow.getAttributes();
            attributes.gravity = getGravity();
            // The window fills the screen width and wraps its content height; where it sits comes
            // from getGravity, which is centred unless overridden.
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            dialogWindow.setAttributes(attributes);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The animation is set back 200 ms after resume through a task tied to this fragment's
        // ON_PAUSE event. With onPause clearing it, the window's return from the background is not
        // animated.
        TaskUtil.runOnUI(() -> updateAnim(getAnim()), 200L)
                .bindLifecycle(this, Lifecycle.Event.ON_PAUSE);
    }

    @Override
    public void onPause() {
        super.onPause();

        updateAnim(0);
    }

    /**
     * An id of 0 means no window animation; without a dialog or window the call does nothing.
     */
    private void updateAnim(int animId) {
        if (mDialog != null && mDialog.getWindow() != null) {
            mDialog.getWindow().setWindowAnimations(animId);
        }
    }

    /**
     * Subclasses override this to use another enter and exit animation style.
     */
    public int getAnim() {
        return R.style.dialogAnimCenter;
    }

    @Override
    public int getTheme() {
        return R.style.common_dialog_no_frame;
    }

    @Override
    public final void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);

        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * @param listener 添加 dialog dismiss 回调监听
     */
    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        // Only one listener is held: a later call replaces the earlier one, and null removes it.
        mDismissListener = listener;
    }

    /**
     * @return dialog 是否正在显示
     */
    public boolean isShowing() {
        // False until onCreateDialog has built the dialog.
        if (mDialog != null) {
            return mDialog.isShowing();
        }
        return false;
    }

    /**
     * 使用 activity 的 FragmentManager 显示
     */
    public void show(FragmentActivity activity) {
        show(activity.getSupportFragmentManager());
    }

    /**
     * 使用 fragment 的子 FragmentManager 显示
     */
    public void show(Fragment fragment) {
        show(fragment.getChildFragmentManager());
    }

    //弹窗在窗口中的位置
    public int getGravity() {
        return Gravity.CENTER;
    }

    public void show(FragmentManager fm) {
        // The tag is the simple class name, so two instances of the same subclass share one tag in
        // the manager.
        super.show(fm, getClass().getSimpleName());
    }
}
