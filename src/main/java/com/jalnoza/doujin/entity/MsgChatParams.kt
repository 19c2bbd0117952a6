/*
 * Chat target: an id plus a SessionTypeEnum, which defaults to P2P.
 */
package com.jalnoza.doujin.entity

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import java.io.Serializable

data class MsgChatParams(
    val id: String = "",
    val type: SessionTypeEnum = SessionTypeEnum.P2P
) : Serializable
