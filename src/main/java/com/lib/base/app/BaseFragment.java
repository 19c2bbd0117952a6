/*
 * An abstract fragment base that keeps one root view across view recreation and ties a view
 * model's loading flags to a LoadingDialog. onCreate fetches the host activity and view model.
 * onCreateView builds the root view once and reuses it, and onViewCreated runs preData and then
 * initData. preData searches mRootView for an optional status bar spacer and toolbar. The toolbar
 * becomes the action bar only when the host is an AppCompatActivity.
 */
package com.lib.base.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.BarUtils;
import com.lib.base.R;
import com.lib.base.widget.LoadingDialog;

/**
 * app fragment 基类
 */
public abstract class BaseFragment<M extends BaseViewModel> extends Fragment {

    public FragmentActivity mActivity;
    public M mViewModel;
    protected View mRootView;

    private LoadingDialog mLoadingDialog;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mActivity is taken once in onCreate and used later as the context for the loading dialog
        // and the status bar colour.
        mActivity = getActivity();
        mViewModel = initViewModel();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // mRootView outlives onDestroyView, so a reused view is removed from its old parent,
        // because Android throws when a view with a parent is added again.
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

        // preData runs before initData, so the observers and toolbar are set up before initData
        // starts any requests.
        preData();
        initData();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow is sent to the host activity's back handling rather than handled here.
            mActivity.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 返回true，表示当前fragment onBackPressed, 消费了该事件
     */
    public boolean onBackPressed() {
        // False means the back press was not consumed; subclasses return true when they handled
        // it.
        return false;
    }

    /**
     * 初始化 ViewModel
     */
    protected abstract M initViewModel();

    /**
     * 初始化 控件
     */
    protected abstract View initView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    /**
     * 初始化数据.
     */
    protected abstract void initData();

    /**
     * 请求之前的赋值
     */
    protected void preData() {
        if (mViewModel != null) {
            // The view lifecycle owner drops these observers in onDestroyView, so a reused root
            // view does not collect duplicates.
            mViewModel.getPageLoading().observe(getViewLifecycleOwner(), this::pageLoading);
            mViewModel.getDataLoading().observe(getViewLifecycleOwner(), this::dataLoading);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Views are searched within this fragment's root; unlike the activity base, the status
            // bar is not made transparent here.
            View statusBar = mRootView.findViewById(R.id.v_statusBar);
            if (statusBar != null) {
                statusBar.getLayoutParams().height = BarUtils.getStatusBarHeight();
                Drawable drawable = statusBar.getBackground();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && drawable instanceof ColorDrawable) {
                    if (((ColorDrawable) drawable).getColor() == Color.WHITE) {
                        // Below API 23 a plain white spacer is swapped for color_status_bar_dark,
                        // since the bar's light icons could not be made dark there.
                        statusBar.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.color_status_bar_dark));
                    }
                }
            }
        }
        Toolbar toolbar = mRootView.findViewById(R.id.v_titleBar);
        // setSupportActionBar exists only on AppCompatActivity, so with any other host the toolbar
        // stays a plain view.
        if (toolbar != null && mActivity instanceof AppCompatActivity) {
            toolbar.setTitle("");
            ((AppCompatActivity) mActivity).setSupportActionBar(toolbar);
        }
    }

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
     * The dialog belongs to this fragment and is made on the first true; repeated true keeps one
     * dialog, and false before any true does nothing.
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
}
