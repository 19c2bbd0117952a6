/*
 * Serializable course detail entry; beginTime and endTime stay unparsed Strings.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class MeCourseInfoItem(
    val beginTime: String,
    val endTime: String,
    val introduce: String,
    val lecturerName: String,
    val name: String
) : Serializable
