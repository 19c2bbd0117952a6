/*
 * Groups MeCourseInfoItem entries; count is stored apart from list.size.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class MeCourseItem(
    val count: Int,
    val image: String,
    val list: List<MeCourseInfoItem>,
    val name: String
) : Serializable
