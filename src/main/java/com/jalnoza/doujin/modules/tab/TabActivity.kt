package com.jalnoza.doujin.modules.tab

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.ActivityUtils
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.PermissionUtils
import com.lib.base.util.ToastUtil
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.CommonFragmentPagerAdapter
import com.jalnoza.doujin.app.AppActivity
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.model.TabViewModel
import com.jalnoza.doujin.util.AppCache
import com.jalnoza.doujin.util.JumpUtil
import com.jalnoza.doujin.util.WebViewSettings
import com.jalnoza.doujin.util.nim.NimMsgUtil
import com.jalnoza.doujin.widget.AppUpdateDialog
import com.jalnoza.doujin.widget.MessageDialog
import com.jalnoza.doujin.widget.NoSwipeViewPager

class TabActivity : AppActivity<TabViewModel>(){

    companion object{

        /**
         * Holds the one live instance for the static helpers. It is cleared in onDestroy and on
         * double-back exit so isAlive reports false afterwards.
         */
        private var sTabActivity: TabActivity? = null

        fun isAlive():Boolean{
            return sTabActivity != null
        }

        fun setTabIndex(index:Int){
            // With no live instance this does nothing.
            val viewPager = sTabActivity?.findViewById<NoSwipeViewPager>(R.id.viewPager)
            viewPager?.setCurrentItem(index,false)
        }

        fun getTabIndex():Int{
            val viewPager = sTabActivity?.findViewById<NoSwipeViewPager>(R.id.viewPager)
            return viewPager?.currentItem ?: 0
        }

        fun start(context: Context){
            context.startActivity(Intent(context, TabActivity::class.java))
        }

        fun start(context: Context,index:Int){
            val intent = Intent(context, TabActivity::class.java)
                .putExtra("index",index)
            context.startActivity(intent)
        }

        /**
         * Single message: open its chat, in the running instance if there is one. More than one:
         * always start a new activity on the message tab (index 2). Otherwise the current tab
         * index is kept.
         */
        fun startFromSplash(context: Context, msgList: List<IMMessage>?){
            val intent = Intent(context, TabActivity::class.java)
            // Read before any new instance exists, so a live instance keeps its current tab; with
            // none alive this is 0.
            intent.putExtra("index",getTabIndex())
            var isNewIntent = !isAlive()
            if (msgList?.size == 1){
                intent.putExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT",msgList[0])
                ConfigIM.notifyCloseChat()
            }else if(msgList?.size ?:0 >1){//两条消息以上的表示要跳转到消息列表页面
                intent.putExtra("index",2)
                isNewIntent = true
            }
            if (isNewIntent){//activity不存活或有多条消息时新建activity
                context.startActivity(intent)
            }else{
                // Reuses the live instance instead of stacking a second one; initNewIntent
                // switches the tab and opens the chat itself.
                sTabActivity?.initNewIntent(intent)//如果activity还存活用新intent刷新
            }
        }
    }

    private var mExitTime: Long = 0
    private var mPermissionFailureDialog: MessageDialog? = null
    private var isRequestPermission = true

    override fun initViewModel(): TabViewModel {
        return ViewModelProvider(this).get(TabViewModel::class.java)
    }

    override fun initView(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_tab)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        initNewIntent(intent)
    }

    private fun initNewIntent(intent:Intent?){
        if (intent != null) {
            setTabIndex(intent.getIntExtra("index", 0))
            val message = intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT") as IMMessage?
            if (message != null) {
                JumpUtil.toChat(mActivity,message.sessionId,message.sessionType)
            }
        }
    }

    override fun initData() {
        sTabActivity=this
        val versionName = AppUtils.getAppVersionName()
        // The WebView cache is cleared once per version change, the first launch after an install
        // or upgrade.
        if (AppCache.loadVersion() != versionName){
            AppCache.saveVersion(versionName)
            WebViewSettings.clearCache(WebView(mActivity))
        }
        val commonFragmentPagerAdapter = CommonFragmentPagerAdapter(supportFragmentManager)
        commonFragmentPagerAdapter.fragmentList.add(TabLiveFragment())
        commonFragmentPagerAdapter.fragmentList.add(TabFriendFragment())
        commonFragmentPagerAdapter.fragmentList.add(TabMsgFragment())
        commonFragmentPagerAdapter.fragmentList.add(TabMeFragment())
        val viewPager = findViewById<NoSwipeViewPager>(R.id.viewPager)
        viewPager.adapter = commonFragmentPagerAdapter
        // Keeps all four tab fragments alive (current plus 3), so switching tabs never rebuilds
        // one.
        viewPager.offscreenPageLimit = 3
        findViewById<TextView>(R.id.tabLive).isSelected = true
        findViewById<TextView>(R.id.tabLive).setOnClickListener {
            findViewById<NoSwipeViewPager>(R.id.viewPager).setCurrentItem(0,false)
        }
        findViewById<TextView>(R.id.tabNews).setOnClickListener {
            findViewById<NoSwipeViewPager>(R.id.viewPager).setCurrentItem(1,false)
        }
        findViewById<TextView>(R.id.tabMsg).setOnClickListener {
            findViewById<NoSwipeViewPager>(R.id.viewPager).setCurrentItem(2,false)
        }
        findViewById<TextView>(R.id.tabMe).setOnClickListener {
            findViewById<NoSwipeViewPager>(R.id.viewPager).setCurrentItem(3,false)
        }
        // Tab highlight follows the pager, so programmatic changes through setTabIndex also update
        // the selected tab text.
        findViewById<NoSwipeViewPager>(R.id.viewPager).addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener(){
            override fun onPageSelected(position: Int) {
                findViewById<TextView>(R.id.tabLive).isSelected = position == 0
                findViewById<TextView>(R.id.tabNews).isSelected = position == 1
                findViewById<TextView>(R.id.tabMsg).isSelected = position == 2
                findViewById<TextView>(R.id.tabMe).isSelected = position == 3
            }
        })
        mViewModel.versionChecking()
        initObserve()
        // Handles the launch intent the same way as onNewIntent: tab index and an optional chat to
        // open.
        initNewIntent(intent)
        ConfigIM.initG2(application)
    }

    override fun onResume() {
        super.onResume()
        updateMsgUnreadNum()
        // The first resume asks for storage permission without a prompt. Later resumes re-check
        // and, if still denied, show the settings dialog.
        checkSysPermission(!isRequestPermission)
    }

    private fun initObserve(){
        mViewModel.versionLiveData.observe(this, Observer{
            if (it.isUpdate()){
                AppUpdateDialog.newInstance(it).show(mActivity)
            }
        })
    }

    private fun checkSysPermission(isTip:Boolean):Boolean{
        // The request is made only once per activity instance; isRequestPermission is never set
        // back to true.
        if (isRequestPermission){
            isRequestPermission = false
            PermissionUtils.permission(PermissionConstants.STORAGE).request()
        }
        val permissionResult = PermissionUtils.isGranted(android.Manifest.permission.READ_EXTERNAL_STORAGE,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (isTip){
            // Any earlier dialog is dismissed first, so repeated resumes never stack several
            // dialogs.
            if (mPermissionFailureDialog != null && mPermissionFailureDialog!!.isShowing) {
                mPermissionFailureDialog?.dismiss()
            }
            if (!permissionResult){
                mPermissionFailureDialog = JumpUtil.toSetting(mActivity, "需要读写手机存储权限，请去系统设置页面开启")
            }
        }

        return permissionResult
    }

    override fun onDestroy() {
        super.onDestroy()
        sTabActivity=null
    }

    override fun onBackPressed() {
        // A second back press within 2000 ms closes every activity; otherwise it only shows the
        // hint and restarts the window.
        if (System.currentTimeMillis() - mExitTime > 2000) {
            ToastUtil.show("再按一次退出程序")
            mExitTime = System.currentTimeMillis()
        } else {
            ActivityUtils.finishAllActivities()
            sTabActivity = null
        }
    }

    fun updateMsgUnreadNum(){
        // Unread total across all sessions; zero or less hides the badge.
        val count =  NimMsgUtil.getMsgService().totalUnreadCount
        if (count >0){
            findViewById<TextView>(R.id.tvNum).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvNum).text = count.toString()
        }else{
            findViewById<TextView>(R.id.tvNum).visibility = View.GONE
        }
    }

}
