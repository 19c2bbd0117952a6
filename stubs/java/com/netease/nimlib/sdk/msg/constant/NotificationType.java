// Stand-in for the NetEase IM SDK (com.netease.nimlib): kinds of team and chat-room notification.
package com.netease.nimlib.sdk.msg.constant;

public enum NotificationType {
    InviteMember, KickMember, LeaveTeam, UpdateTeam, DismissTeam, TransferOwner, ChatRoomMemberIn, ChatRoomMemberExit, ChatRoomMemberBlackAdd, ChatRoomMemberBlackRemove, ChatRoomMemberMuteAdd, ChatRoomMemberMuteRemove, ChatRoomManagerAdd, ChatRoomManagerRemove, ChatRoomCommonAdd, ChatRoomCommonRemove, ChatRoomClose, ChatRoomInfoUpdated, ChatRoomMemberKicked, ChatRoomMemberTempMuteAdd, ChatRoomMemberTempMuteRemove, ChatRoomMyRoomRoleUpdated, ChatRoomQueueChange, ChatRoomRoomMuted, ChatRoomRoomDeMuted, ChatRoomQueueBatchChange
}
