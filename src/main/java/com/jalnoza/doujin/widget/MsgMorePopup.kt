/*
 * A drop-down menu with two entries that open the user search and team creation screens through
 * Navigation and then close the popup. The constructor configures the window and wires both
 * entries, so a caller only creates the popup and calls show with an anchor view.
 */
package com.jalnoza.doujin.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.PopupWindow
import com.blankj.utilcode.util.ConvertUtils
import com.lib.base.nav.Navigation
import com.jalnoza.doujin.R
import com.jalnoza.doujin.modules.msg.MsgCreateTeamFragment
import com.jalnoza.doujin.modules.msg.MsgSearchUserFragment

class MsgMorePopup(val context: Context) : PopupWindow(context) {

    init {
        contentView = View.inflate(context, R.layout.popup_msg_more, null)
        width = WindowManager.LayoutParams.WRAP_CONTENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        isFocusable = true
        isTouchable = true
        isOutsideTouchable = true
        // The transparent drawable keeps just the layout's own look. Together with focus and
        // outside touch, it lets a tap outside close the popup.
        setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        initView()
    }

    fun initView() {
        contentView.findViewById<LinearLayout>(R.id.llAddFriend).setOnClickListener {
            Navigation.jumpFragment(context, MsgSearchUserFragment::class.java)
            dismiss()
        }
        contentView.findViewById<LinearLayout>(R.id.llGroupChat).setOnClickListener {
            Navigation.jumpFragment(context, MsgCreateTeamFragment::class.java)
            dismiss()
        }
    }

    fun show(view: View) {
        // The offsets are converted from dp: the popup sits 85dp left of and 8dp above the
        // anchor's bottom-left corner.
        showAsDropDown(view, ConvertUtils.dp2px(-85f), ConvertUtils.dp2px(-8f))
    }
}
