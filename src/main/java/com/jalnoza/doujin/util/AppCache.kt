/*
 * Persists the current user, an account string, a version string and a dev flag in one
 * SharedPreferences file, reached through SPUtils under a name built from the package name. The
 * user is stored as Gson JSON, and null strings or flags are saved as their defaults. Every call
 * fetches the store again, so the object keeps no state of its own.
 */
package com.jalnoza.doujin.util

import android.text.TextUtils
import com.blankj.utilcode.util.SPUtils
import com.google.gson.Gson
import com.lib.base.app.BaseApplication
import com.jalnoza.doujin.entity.User

object AppCache {
    private val KEY_USER = "user_v1"
    private val KEY_ACCOUNT = "account_v1"
    private val KEY_VERSION = "version_v1"
    private val KEY_DEV = "dev_v1"

    private fun getSPUtils() : SPUtils {
        return SPUtils.getInstance("${BaseApplication.getInstance().packageName}_v1")
    }

    fun saveUser(value: User?) {
        // A null user is saved as "{}", so loadUser later parses an empty User instead of finding
        // nothing.
        val json = if (value != null) Gson().toJson(value) else "{}"
        getSPUtils().put(KEY_USER, json)
    }
    fun  loadUser() : User {
        val json = getSPUtils().getString(KEY_USER)
        // Missing, empty or unparseable JSON falls through to a fresh User(), so callers never get
        // null.
        if (!TextUtils.isEmpty(json)) {
            try {
                return Gson().fromJson(json, User::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return User()
    }

    fun saveAccount(value: String?) {
        getSPUtils().put(KEY_ACCOUNT, value ?: "")
    }
    fun loadAccount() : String {
        return getSPUtils().getString(KEY_ACCOUNT, "")
    }

    fun saveVersion(value: String?) {
        getSPUtils().put(KEY_VERSION, value ?: "")
    }
    fun loadVersion() : String {
        return getSPUtils().getString(KEY_VERSION, "")
    }

    fun saveDev(value: Boolean?) {
        getSPUtils().put(KEY_DEV, value ?: false)
    }
    fun loadDev() : Boolean? {
        // Returns null when the flag was never saved, so callers can tell "unset" from a stored
        // false.
        if (!getSPUtils().contains(KEY_DEV)){
            return null
        }
        return getSPUtils().getBoolean(KEY_DEV, false)
    }
}
