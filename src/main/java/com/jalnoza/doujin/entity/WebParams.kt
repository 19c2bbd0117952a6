/*
 * Serializable url and title pair, both defaulting to empty strings.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class WebParams
constructor(
    val url: String = "",
    val title: String = ""
) : Serializable
