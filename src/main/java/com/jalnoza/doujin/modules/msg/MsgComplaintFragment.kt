/*
 * Lets the user write a complaint about a chat and submit it through the view model. When the view
 * model reports success, it closes the host activity. newInstance stores the MsgChatParams under
 * "KEY_OBJECT" and initData reads them back under the same key, so the fragment must be built
 * through newInstance. The confirm button sends the trimmed text with those params, and the
 * observer on isComplaintSuccessLiveData hides the keyboard, shows a toast and finishes.
 */
package com.jalnoza.doujin.modules.msg

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.nav.FragmentParams
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.entity.MsgChatParams
import com.jalnoza.doujin.model.MsgComplaintViewModel
import kotlinx.android.synthetic.main.fragment_msg_complaint.*

class MsgComplaintFragment : AppFragment<MsgComplaintViewModel>() {

    companion object {
        fun newInstance(params: FragmentParams<MsgChatParams>): MsgComplaintFragment {
            val args = Bundle()
            args.putSerializable("KEY_OBJECT", params.params)
            val fragment = MsgComplaintFragment()
            fragment.arguments = args
            return fragment
        }
    }

    private lateinit var mChatParams: MsgChatParams

    override fun initViewModel(): MsgComplaintViewModel {
        return ViewModelProvider(this).get(MsgComplaintViewModel::class.java)
    }

    override fun initView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_msg_complaint, container, false)
    }


    override fun initData() {

        mChatParams = arguments?.getSerializable("KEY_OBJECT") as MsgChatParams

        // Posting defers the keyboard request until the view's queued work runs, after the view
        // has been attached.
        etContent.post {
            KeyboardUtils.showSoftInput(etContent)
        }

        tvConfirm.setOnClickListener {
            val textInput = etContent.text.toString().trim()
            // Because the text was trimmed first, input of only spaces counts as empty and never
            // reaches the view model.
            if (TextUtils.isEmpty(textInput)) {
                ToastUtil.show("请输入举报内容")
                return@setOnClickListener
            }

            mViewModel.complaint(mChatParams, textInput)
        }


        mViewModel.isComplaintSuccessLiveData.observe(this, Observer {
            KeyboardUtils.hideSoftInput(etContent)

            ToastUtil.show("提交成功")
            // Finishing is queued so it runs after this observer callback has returned.
            etContent.post {
                mActivity.finish()
            }

        })
    }

}
