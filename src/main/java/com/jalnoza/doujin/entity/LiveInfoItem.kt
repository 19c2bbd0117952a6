/*
 * Serializable details of one live room: its chatroom addresses, announcement and ids, HLS, HTTP
 * and RTMP pull URLs, share link, status and type, all held as strings.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class LiveInfoItem(
    val chatroomAddr: MutableList<String>,
    val chatroomAnnouncement: String,
    val chatroomId: String,
    val cid: String,
    val hlsPullUrl: String,
    val httpPullUrl: String,
    val image: String,
    val name: String,
    val roomId: String,
    val rtmpPullUrl: String,
    val shareUrl: String,
    val status: String,
    val type: String
) : Serializable
