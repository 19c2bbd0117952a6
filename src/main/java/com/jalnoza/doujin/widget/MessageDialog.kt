/*
 * A generic two-button message dialog whose content is filled in by a MessageListener. newInstance
 * keeps the listener in a field. initData calls onInit once the view exists, so the caller can use
 * the chaining setters, which look up views with requireView and throw if called before that.
 * Button taps go to onCancel or onConfirm, whose default bodies just dismiss.
 */
package com.jalnoza.doujin.widget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppDialog
import com.jalnoza.doujin.app.AppViewModel

class MessageDialog : AppDialog<AppViewModel>() {

    companion object {

        fun newInstance(listener: MessageListener) = MessageDialog().apply {
            mListener = listener
        }
    }

    /**
     * The listener is held only in memory, not in the arguments; when it is null, both buttons
     * fall back to a plain dismiss.
     */
    private var mListener: MessageListener? = null

    override fun initViewModel(): AppViewModel? {
        return null
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) = inflater.inflate(R.layout.dialog_message, container, false)

    override fun initData() {
        // Only outside taps are blocked; handling of the back key is left to the cancelable flag.
        mDialog.setCanceledOnTouchOutside(false)

        mListener?.onInit(this)
        requireView().findViewById<TextView>(R.id.tvMessageCancel).setOnClickListener {
            if (mListener != null) mListener!!.onCancel(this) else dismiss()
        }
        requireView().findViewById<TextView>(R.id.tvMessageConfirm).setOnClickListener {
            if (mListener != null) mListener!!.onConfirm(this) else dismiss()
        }
    }

    fun getTitleView(): TextView {
        return requireView().findViewById(R.id.tvMessageTitle)
    }

    /**
     * This also makes the title visible, so a title is shown when this is called, whatever
     * visibility the layout gives it.
     */
    fun setTitleText(text: String): MessageDialog {
        getTitleView().let {
            it.visibility = View.VISIBLE
            it.text = text
        }
        return this
    }

    fun getContentView(): TextView {
        return requireView().findViewById(R.id.tvMessageContent)
    }

    fun setContentText(text: String): MessageDialog {
        getContentView().text = text
        return this
    }

    fun setContentGravity(gravity: Int): MessageDialog {
        getContentView().gravity = gravity
        return this
    }

    fun getCancelView(): TextView {
        return requireView().findViewById(R.id.tvMessageCancel)
    }

    fun setCancelText(text: String) = apply {
        getCancelView().text = text
    }

    fun hideCancelView() = apply {
        getCancelView().visibility = View.GONE
    }

    fun getConfirmView(): TextView {
        return requireView().findViewById(R.id.tvMessageConfirm)
    }

    fun setConfirmText(text: String) = apply {
        getConfirmView().text = text
    }

    /**
     * Only onInit must be written. Override onCancel or onConfirm to act before dismissing or in
     * its place, and call dialog.dismiss yourself if the dialog should close.
     */
    abstract class MessageListener {

        abstract fun onInit(dialog: MessageDialog)

        open fun onCancel(dialog: MessageDialog) {
            dialog.dismiss()
        }

        open fun onConfirm(dialog: MessageDialog) {
            dialog.dismiss()
        }
    }
}
