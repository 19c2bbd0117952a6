/*
 * Serializable holder for a phone and updatePwdSign, both defaulting to empty strings.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class SetPasswordParams
constructor(
    val phone: String = "",
    val updatePwdSign: String = ""
) : Serializable
