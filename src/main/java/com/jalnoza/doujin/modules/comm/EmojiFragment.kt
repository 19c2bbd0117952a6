/*
 * Shows a grid of emoji and forwards a tap to an OnEmojiSelectListener set by the host. The
 * listener reaches the adapter only once, in initData. setSelectListener must therefore be called
 * before the view is built; a later call is stored but never handed to the adapter.
 */
package com.jalnoza.doujin.modules.comm

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import com.jalnoza.doujin.R
import com.jalnoza.doujin.adapter.EmojiItemAdapter
import com.jalnoza.doujin.app.AppFragment
import com.jalnoza.doujin.app.AppViewModel
import com.jalnoza.doujin.util.emoji.Emojicon
import kotlinx.android.synthetic.main.fragment_emoji.*

class EmojiFragment : AppFragment<AppViewModel>() {

    override fun initViewModel(): AppViewModel ? = null

    private var mSelectListener : OnEmojiSelectListener ? = null

    companion object {
        fun newInstance(): EmojiFragment {
            return EmojiFragment()
        }
    }

    override fun initView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_emoji, container, false)
    }

    override fun initData() {
        val gridLayoutManager = GridLayoutManager(mActivity, 7)
        val adapter = EmojiItemAdapter(mActivity)
        // Fills the grid with the people emoji set, laid out seven per row.
        adapter.dataSource.addAll(Emojicon.getEmojicons(Emojicon.TYPE_PEOPLE).toMutableList())
        listEmoji.layoutManager = gridLayoutManager
        listEmoji.adapter = adapter
        // With nested scrolling off, the grid's scrolling is not passed on to a nested-scrolling
        // parent.
        listEmoji.isNestedScrollingEnabled = false
        // Hands over the current value, which is null if setSelectListener was not called first.
        adapter.setSelectListener(mSelectListener)
    }

    fun setSelectListener(listener : OnEmojiSelectListener) {
        mSelectListener = listener
    }

    interface OnEmojiSelectListener {
        fun onEmojiSelect(emojicon: Emojicon)
    }
}
