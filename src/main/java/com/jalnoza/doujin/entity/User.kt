/*
 * Serializable user profile whose companion keeps one in-memory copy: getUser loads it from
 * AppCache on first use, and updateUser or clearUser change both that copy and AppCache.
 */
package com.jalnoza.doujin.entity

import android.text.TextUtils
import com.jalnoza.doujin.util.AppCache
import java.io.Serializable

data class User
constructor(
    val id: String = "",
    val token: String = "",
    val userLoginMark: String = "",
    val account: String = "",
    val phone: String = "",
    val name: String = "",
    val avatar: String = "",
    val grade: String = "",
    val ifPassword: Boolean = false
) : Serializable {

    companion object {

        private var mUser: User? = null

        /**
         * Login is judged only by a non-empty id, and checking it triggers the lazy load.
         */
        fun isLogin() = TextUtils.isEmpty(getUser().id).not()

        fun getUser(): User {
            if (mUser == null) {
                mUser = AppCache.loadUser()
            }
            return mUser!!
        }

        fun updateUser(user: User) {
            mUser = user
            AppCache.saveUser(user)
        }

        fun clearUser() {
            mUser = null
            AppCache.saveUser(null)
        }
    }
}
