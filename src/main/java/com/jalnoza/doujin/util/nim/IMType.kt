/*
 * Sorts an IMMessage into one integer-coded category, and splits most content types by whether the
 * message is outgoing.
 */
package com.jalnoza.doujin.util.nim

import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.jalnoza.doujin.entity.IMTimeMsg

/**
 * Send codes are odd and receive codes even in 101–112; value is a var, so it can be reassigned at
 * runtime.
 */
enum class IMType(var value: Int) {
    TIME(201),
    NOTIFICATION(202),
    TEXT_SEND(101),
    TEXT_RECEIVE(102),
    IMAGE_SEND(103),
    IMAGE_RECEIVE(104),
    AUDIO_SEND(105),
    AUDIO_RECEIVE(106),
    VIDEO_SEND(107),
    VIDEO_RECEIVE(108),
    CALL_SEND(109),
    CALL_RECEIVE(110),
    FILE_SEND(111),
    FILE_RECEIVE(112),
    EMPTY(0);

    companion object {
        fun getType(bean: IMMessage): IMType {
            // This check comes before msgType is read, so IMTimeMsg instances are always TIME.
            if (bean is IMTimeMsg) {
                return TIME
            }
            return when {
                // Notification and tip messages share one category regardless of direction.
                bean.msgType == MsgTypeEnum.notification || bean.msgType == MsgTypeEnum.tip -> NOTIFICATION
                // Any direction other than Out counts as received.
                bean.msgType == MsgTypeEnum.text -> if (bean.direct == MsgDirectionEnum.Out) TEXT_SEND else TEXT_RECEIVE
                bean.msgType == MsgTypeEnum.image -> if (bean.direct == MsgDirectionEnum.Out) IMAGE_SEND else IMAGE_RECEIVE
                bean.msgType == MsgTypeEnum.audio -> if (bean.direct == MsgDirectionEnum.Out) AUDIO_SEND else AUDIO_RECEIVE
                bean.msgType == MsgTypeEnum.video -> if (bean.direct == MsgDirectionEnum.Out) VIDEO_SEND else VIDEO_RECEIVE
                // Both call message types map to the same pair.
                bean.msgType == MsgTypeEnum.avchat || bean.msgType == MsgTypeEnum.nrtc_netcall -> if (bean.direct == MsgDirectionEnum.Out) CALL_SEND else CALL_RECEIVE
                // Unlisted message types fall through to EMPTY with value 0.
                bean.msgType == MsgTypeEnum.file -> if (bean.direct == MsgDirectionEnum.Out) FILE_SEND else FILE_RECEIVE
                else -> EMPTY
            }
        }
    }


}
