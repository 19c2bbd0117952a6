/*
 * A bottom sheet offering three ways to pass on a live room's share link: two share targets
 * through ShareUtil and a copy action. The LiveInfoBean comes from the arguments under KEY_OBJECT.
 * Every action reads roomInfo.shareUrl from it and then dismisses the sheet.
 */
package com.jalnoza.doujin.widget

import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import com.lib.base.util.ShareUtil
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppDialog
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.entity.LiveInfoBean

class LiveShareDialog : AppDialog<AppViewModel>() {

    companion object {

        fun newInstance(bean: LiveInfoBean) = LiveShareDialog().apply {
            arguments = Bundle().apply {
                putSerializable("KEY_OBJECT", bean)
            }
        }
    }

    override fun initViewModel(): AppViewModel? {
        return null
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.dialog_live_share, container, false)

    override fun initData() {
        // The cast is nullable: when there are no arguments or no stored bean, no click listeners
        // are attached here and the icons do nothing.
        val liveBean = arguments?.getSerializable("KEY_OBJECT") as LiveInfoBean?
        if (liveBean != null) {
            requireView().findViewById<ImageView>(R.id.ivShareWechatFriend).setOnClickListener {
                ShareUtil.shareWechatFriend(mActivity, liveBean.roomInfo.shareUrl, null)
                dismiss()
            }
            requireView().findViewById<ImageView>(R.id.ivShareWechatMoment).setOnClickListener {
                // Only this target also receives a bitmap decoded from the launcher icon; the
                // other share call passes null in its place.
                ShareUtil.shareWechatMoment(mActivity, liveBean.roomInfo.shareUrl, BitmapFactory.decodeResource(resources, R.mipmap.gold_ic_launcher))
                dismiss()
            }
            requireView().findViewById<ImageView>(R.id.ivShareCopyLink).setOnClickListener {
                ShareUtil.copy(mActivity, liveBean.roomInfo.shareUrl)
                // A toast confirms the copy to the user before the sheet closes.
                ToastUtil.show("复制成功")
                dismiss()
            }
        }
    }

    override fun getGravity() = Gravity.BOTTOM

    override fun getAnim() = R.style.dialogAnimBottom
}
