/*
 * An update record from the server. isUpdate compares the server's versionName with the installed
 * app's version name, numerically and segment by segment, and reports whether the server's version
 * is newer.
 */
package com.jalnoza.doujin.entity

import android.text.TextUtils
import com.blankj.utilcode.util.AppUtils
import java.io.Serializable

data class AppUpdateBean(
	val content: String,
	val fileLen: Int,
	val fileMd5: String,
	val fileName: String,
	val force: Boolean,
	val versionName: String,
	val versionNo: String
) : Serializable {
	fun isUpdate(): Boolean {
		val remote = removeSuffix(versionName)
		if (TextUtils.isEmpty(remote)) {
			return false
		}
		val currentVersionName = removeSuffix(AppUtils.getAppVersionName())
		if (TextUtils.isEmpty(currentVersionName)) {
			return false
		}
		// Returns false when either name is empty after stripping its suffix, and also when the
		// two versions compare as equal.
		return compareTo(remote, currentVersionName) > 0
	}

	private fun compareTo(versionNameOne: String, versionNameTwo: String): Int {
		try {
			val split1 = versionNameOne.split(".")
			val split2 = versionNameTwo.split(".")
			// At most four dot-separated segments are compared, and a missing segment counts as 0.
			// For example, "1.10" against "1.9" gives 10 > 9 at i=1, so the result is 1, and "1.2"
			// equals "1.2.0". A non-numeric segment throws inside the try, and the method falls
			// through to return 0.
			for (i in 0..3) {
				val num1 = if (split1.size > i) {
					Integer.parseInt(split1[i])
				} else 0
				val num2 = if (split2.size > i) {
					Integer.parseInt(split2[i])
				} else 0
				if (num1 > num2) {
					return 1
				} else if (num1 < num2) {
					return -1
				}
			}
		} catch (e: Exception) {
			e.printStackTrace()
		}

		return 0
	}

	private fun removeSuffix(versionName: String): String {
		val index = versionName.indexOf("_")
		// "2.3.1_beta" becomes "2.3.1". A name that begins with "_" has index 0 and is kept whole.
		return if (index > 0) {
			versionName.substring(0, index)
		} else versionName
	}
}
