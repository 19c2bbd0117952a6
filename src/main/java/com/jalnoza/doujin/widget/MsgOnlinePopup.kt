/*
 * Shows a small drop-down popup for choosing an online, offline or hidden presence status. Each of
 * the three cards passes its status code to the observer given through setObserver and then closes
 * the popup. The online and hidden choices first start an IM login when the NIM client reports it
 * is not logged in. If no observer has been set, a tap only dismisses the popup.
 */
package com.jalnoza.doujin.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import androidx.cardview.widget.CardView
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ConvertUtils
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.StatusCode
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.ConfigIM

class MsgOnlinePopup(context: Context) : PopupWindow(context) {

    private var mObserver: Observer<Int>? = null

    init {
        contentView = View.inflate(context, R.layout.popup_msg_online, null)
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        width = ViewGroup.LayoutParams.WRAP_CONTENT
        // Being focusable and outside-touchable with a non-null background lets a tap outside the
        // popup dismiss it.
        isFocusable = true
        isTouchable = true
        isOutsideTouchable = true
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        initView()
    }

    fun initView() {
        contentView.findViewById<CardView>(R.id.llStatusOnLine).setOnClickListener{
            if (NIMClient.getStatus() == StatusCode.UNLOGIN) {
                ConfigIM.login()
            }
            mObserver?.onChanged(STATUS_ONLINE)
            dismiss()
        }
        contentView.findViewById<CardView>(R.id.llStatusOffLine).setOnClickListener{
            mObserver?.onChanged(STATUS_OFFLINE)
            dismiss()
        }
        contentView.findViewById<CardView>(R.id.llStatusHide).setOnClickListener{
            if (NIMClient.getStatus() == StatusCode.UNLOGIN) {
                ConfigIM.login()
            }
            mObserver?.onChanged(STATUS_HIDE)
            dismiss()
        }
    }

    fun show(view: View?) {
        // Anchors the popup below the view, shifted 14dp right and 8dp up.
        this.showAsDropDown(view, ConvertUtils.dp2px(14f), ConvertUtils.dp2px(-8f))
    }

    /**
     * Returns this so that creating the popup, setting the observer and calling show can be
     * chained.
     */
    fun setObserver(observer: Observer<Int>): MsgOnlinePopup {
       mObserver = observer
        return this
    }

    companion object {
        /********* 在线 *********/
        const val STATUS_ONLINE = 0

        /********* 离线 *********/
        const val STATUS_OFFLINE = 1

        /********* 隐身 *********/
        const val STATUS_HIDE = 2
    }

}
