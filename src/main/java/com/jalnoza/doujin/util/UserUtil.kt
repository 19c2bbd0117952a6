/*
 * Handles the session lifecycle: login stores the user and starts IM, logout saves the account,
 * clears the user and stops IM, and both can then route to the next screen. Membership grade
 * strings, taken directly or from an IM user's JSON extension, map to badge drawables.
 */
package com.jalnoza.doujin.util

import android.content.Context
import android.text.TextUtils
import com.blankj.utilcode.util.ActivityUtils
import com.lib.base.nav.Navigation
import com.lib.base.util.JsonUtil
import com.jalnoza.doujin.R
import com.jalnoza.doujin.app.ConfigIM
import com.jalnoza.doujin.entity.User
import com.jalnoza.doujin.modules.login.LoginFragment
import com.jalnoza.doujin.modules.login.SetPasswordFragment
import com.jalnoza.doujin.modules.login.SetPhoneFragment
import com.jalnoza.doujin.modules.tab.TabActivity
import com.jalnoza.doujin.util.nim.IMUser

object UserUtil {

    fun login(context: Context, user: User, isJump: Boolean = true) {
        User.updateUser(user)
        ConfigIM.login()
        if (isJump) {
            // A missing phone is checked before a missing password, so a user lacking both goes to
            // SetPhoneFragment first.
            when {
                TextUtils.isEmpty(user.phone) -> Navigation.jumpFragment(context, SetPhoneFragment::class.java)
                !user.ifPassword -> Navigation.jumpFragment(context, SetPasswordFragment::class.java)
                else -> TabActivity.start(context)
            }
        }
    }

    fun logout(context: Context, isJump: Boolean = true) {
        if (User.isLogin()) {
            // The account is read before clearUser runs, while the logged-in user is still
            // available.
            AppCache.saveAccount(User.getUser().account)
            User.clearUser()
        }
        // IM logout runs even when no user was logged in.
        ConfigIM.logout()
        if (isJump) {
            Navigation.jumpFragment(context, LoginFragment::class.java)
            ActivityUtils.finishAllActivities()
        }
    }

    fun getGradeImage(grade: String): Int {
        // Matching is exact and case-sensitive, so "vip" or "" fall through to the normal badge.
        return when (grade) {
            "VIP" -> R.drawable.me_member_vip
            "SVIP" -> R.drawable.me_member_svip
            else -> R.drawable.me_member_normal
        }
    }

    fun getGradeImage(imUser: IMUser): Int {
        val extension = imUser.userOrigin?.extension
        val json = JsonUtil.parseJsonObject(extension)
        // When parsing yields null, the empty grade selects the normal badge.
        return getGradeImage(if (json != null) JsonUtil.getString(json, "grade") else "")
    }

}
