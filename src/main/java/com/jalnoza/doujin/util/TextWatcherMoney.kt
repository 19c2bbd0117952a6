/*
 * Checks money input after each edit: a decimal point typed first is removed, and text past two
 * decimal places is trimmed. The class is open so subclasses can override its callbacks.
 */
package com.jalnoza.doujin.util

import android.text.Editable
import android.text.TextWatcher

open class TextWatcherMoney: TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable) {
        val index = s.indexOf(".")
        if (index == 0) {
            // Only the leading point is removed; e.g. ".5" becomes "5".
            s.delete(0,1)
        }else if (index > 0){
            // 最多保留两位小数
            if (s.length - index - 1 > 2) {
                // Removes the single character three places after the point; e.g. "1.234" has
                // index 1 and 3 decimals, so position 4 is deleted and the text becomes "1.23".
                s.delete(index + 3, index + 3 + 1)
            }
        }
    }
}
