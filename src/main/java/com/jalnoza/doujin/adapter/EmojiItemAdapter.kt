/*
 * Shows emoji characters in a RecyclerView and reports a tapped one to a selection listener. The
 * owner fills dataSource and then notifies the adapter. Each bound row shows its Emojicon's emoji
 * text, and a tap forwards that Emojicon to the listener that setSelectListener last stored.
 */
package com.jalnoza.doujin.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.jalnoza.doujin.R
import com.jalnoza.doujin.modules.comm.EmojiFragment
import com.jalnoza.doujin.util.emoji.Emojicon
import kotlinx.android.synthetic.main.adapter_emoji_item.view.*

class EmojiItemAdapter(private val mContext: Context) : RecyclerView.Adapter<CommonViewHolder>(){

	val dataSource: MutableList<Emojicon> = ArrayList()
	// Null until setSelectListener is called, so taps before then do nothing; passing null turns
	// reporting off again.
	private var mSelectListener: EmojiFragment.OnEmojiSelectListener? = null

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommonViewHolder {
		val v = LayoutInflater.from(mContext).inflate(R.layout.adapter_emoji_item, parent, false)
		return CommonViewHolder(v)
	}

	override fun onBindViewHolder(holder: CommonViewHolder, position: Int) {
		val bean = dataSource[position]

		holder.itemView?.let(){
			it.tvEmoji.text = bean.emoji
			// The listener is set again on every bind, so a recycled row reports the emoji at its
			// current position.
			it.setOnClickListener(object: View.OnClickListener{
				override fun onClick(v: View?) {
					if(mSelectListener != null){
						mSelectListener?.onEmojiSelect(bean)
					}
				}
			})
		}

	}

	override fun getItemCount():Int{
		return dataSource.size
	}

	fun setSelectListener(listener: EmojiFragment.OnEmojiSelectListener?) {
		mSelectListener = listener
	}
}
