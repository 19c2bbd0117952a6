/*
 * An abstract activity base that ties a view model's loading flags to the screen and sets up an
 * optional status bar spacer and toolbar. onCreate runs initViewModel, initView, preData and
 * initData in that order. preData looks views up by id on the activity, so it only finds them once
 * initView has put them in place. The data-loading flag drives one lazily created LoadingDialog
 * that is reused for the activity's life.
 */
package com.lib.base.app;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.blankj.utilcode.util.BarUtils;
import com.lib.base.R;
import com.lib.base.widget.LoadingDialog;

/**
 * app activity 基类
 */
public abstract class BaseActivity<M extends BaseViewModel> extends AppCompatActivity {

    public FragmentActivity mActivity;
    protected M mViewModel;

    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;
        // initViewModel may return null; preData then skips the observers and dataLoading is never
        // called from the view model.
        mViewModel = initViewModel();
        initView(savedInstanceState);
        preData();
        initData();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The home id is the toolbar's up arrow, which is handled here as a back press.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * 初始化 ViewModel
     */
    protected abstract M initViewModel();

    /**
     * 初始化 View
     */
    protected abstract void initView(Bundle savedInstanceState);

    /**
     * 请求之前的赋值
     */
    protected void preData() {
        if (mViewModel != null) {
            // Both observers are bound to the activity's lifecycle; pageLoading does nothing
            // unless a subclass overrides it.
            mViewModel.getPageLoading().observe(this, this::pageLoading);
            mViewModel.getDataLoading().observe(this, this::dataLoading);
        }
        // Status bar work only runs on API 21 and up; the optional v_statusBar view is given the
        // status bar's height so it sits under the transparent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BarUtils.transparentStatusBar(this);
            View statusBar = findViewById(R.id.v_statusBar);
            if (statusBar != null) {
                statusBar.getLayoutParams().height = BarUtils.getStatusBarHeight();
                Drawable drawable = statusBar.getBackground();
                // Below API 23 a plain white spacer is swapped for color_status_bar_dark, since
                // the bar's light icons could not be made dark there.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M && drawable instanceof ColorDrawable) {
                    if (((ColorDrawable) drawable).getColor() == Color.WHITE) {
                        statusBar.setBackgroundColor(ContextCompat.getColor(this, R.color.color_status_bar_dark));
                    }
                }
            }
        }
        Toolbar toolbar = findViewById(R.id.v_titleBar);
        if (toolbar != null) {
            // The title is cleared before setSupportActionBar so the toolbar shows no label.
            toolbar.setTitle("");
            setSupportActionBar(toolbar);
        }
    }

    /**
     * 初始化数据.
     */
    protected abstract void initData();

    /**
     * 页面loading
     */
    protected void pageLoading(boolean loading) {
    }

    /**
     * A repeated true leaves one dialog showing, and a false before any true does nothing, because
     * the dialog is only made on the first true.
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
