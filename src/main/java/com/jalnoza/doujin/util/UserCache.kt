/*
 * Resolves a per-user preferences store on every access, so it follows whoever is logged in.
 */
package com.jalnoza.doujin.util

import com.blankj.utilcode.util.SPUtils
import com.jalnoza.doujin.entity.User

object UserCache {

    private val spUtils: SPUtils
        get() = SPUtils.getInstance((if (User.isLogin()) "user_" + User.getUser().id else "user_not_login") + "_v1")

}
