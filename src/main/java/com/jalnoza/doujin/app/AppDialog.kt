/*
 * Dialog base bound to an AppViewModel whose preData only defers to BaseDialog.
 */
package com.jalnoza.doujin.app

import com.lib.base.app.BaseDialog

abstract class AppDialog<M : AppViewModel> : BaseDialog<M>() {
    override fun preData() {
        super.preData()
    }
}
