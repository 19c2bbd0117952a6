/*
 * One live room entry; all nine fields, online and status included, are plain Strings.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class LiveListItem(
    val id: String,
    val chatroomId: String,
    val image: String,
    val lecturerName: String,
    val name: String,
    val online: String,
    val roomId: String,
    val status: String,
    val type: String
) : Serializable
