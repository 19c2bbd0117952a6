/*
 * View model base; each instance builds its GoldApiStores through Http.api.
 */
package com.jalnoza.doujin.app

import com.lib.base.app.BaseViewModel
import com.lib.base.http.Http

open class AppViewModel : BaseViewModel() {
    val mApiStores: GoldApiStores = Http.api(GoldApiStores::class.java)
}
