/*
 * Lets the user type feedback and send it through MeFeedbackViewModel. initData opens the keyboard
 * on the text field and checks the input on the confirm click before calling feedBack. It also
 * observes isFeedbackSuccessLiveData to hide the keyboard, show a success toast and close the host
 * activity.
 */
package com.jalnoza.doujin.modules.me

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.blankj.utilcode.util.KeyboardUtils
import com.lib.base.util.ToastUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.model.MeFeedbackViewModel

class MeFeedbackFragment : AppFragment<MeFeedbackViewModel>()
{
    companion object
    {
        fun newInstance(): MeFeedbackFragment
        {
            return MeFeedbackFragment()
        }
    }

    override fun initViewModel(): MeFeedbackViewModel
    {
        return ViewModelProvider(this).get(MeFeedbackViewModel::class.java)
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View
    {
        return inflater.inflate(R.layout.fragment_me_feedback, container, false)
    }

    override fun initData()
    {
        // Posted so the keyboard request runs on a later main-thread pass rather than inside
        // initData itself.
        view!!.findViewById<EditText>(R.id.etContent).post {
            KeyboardUtils.showSoftInput(view!!.findViewById<EditText>(R.id.etContent))
        }

        view!!.findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            val etContent = view!!.findViewById<EditText>(R.id.etContent)
            var feedbackStr = etContent.text.toString()
            // Trimming means input made only of spaces counts as empty. For example, "   " becomes
            // "", which shows the prompt toast and sends nothing.
            feedbackStr = feedbackStr.trim()
            if (TextUtils.isEmpty(feedbackStr)) {
                ToastUtil.show("请输入反馈内容")
                return@setOnClickListener
            }
            mViewModel.feedBack(feedbackStr)
        }

        // The emitted value is not read, so any emission, whatever it holds, runs the success
        // path.
        mViewModel.isFeedbackSuccessLiveData.observe(this) {
            KeyboardUtils.hideSoftInput(view!!.findViewById<EditText>(R.id.etContent))
            ToastUtil.show("提交成功")
            // Finishing is posted so the keyboard hide and the toast are issued before the
            // activity closes.
            view!!.findViewById<EditText>(R.id.etContent).post{
                mActivity.finish()
            }
        }
    }
}
