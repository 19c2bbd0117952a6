/*
 * Holds NewsSubItem entries alongside two Int fields, current and eIndex.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class NewsSubBean(
    val current: Int,
    val eIndex: Int,
    val news: List<NewsSubItem>
) : Serializable
