package com.jalnoza.doujin.util.nim

import com.blankj.utilcode.util.EncryptUtils
import com.jalnoza.doujin.app.ConfigIM
import com.lib.base.http.interceptor.ParamsInterceptor
import java.util.UUID

/**
 * Signs requests to the IM server API: CheckSum is the lowercase SHA1 of secret + Nonce + CurTime.
 */
class NimParamsInterceptor : ParamsInterceptor() {

    override fun getHeaders(): Map<String, String> {
        // A new 32-hex-character nonce is used for each request, so no two checksums repeat.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // Seconds since the epoch, not milliseconds. The server compares it with its own clock.
        val curTime = (System.currentTimeMillis() / 1000).toString()
        return mapOf(
            "AppKey" to ConfigIM.IM_KEY,
            "Nonce" to nonce,
            "CurTime" to curTime,
            "CheckSum" to EncryptUtils.encryptSHA1ToString(ConfigIM.IM_SECRET + nonce + curTime).lowercase()
        )
    }
}
