/*
 * News entry whose image, imageType, title and url are Strings.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class NewsSubItem(
    val image: String,
    val imageType: String,
    val title: String,
    val url: String
) : Serializable
