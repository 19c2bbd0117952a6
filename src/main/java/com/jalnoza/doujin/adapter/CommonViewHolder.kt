/*
 * Plain RecyclerView holder shared by the adapters below; it keeps only the inflated row view.
 */
package com.jalnoza.doujin.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class CommonViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
