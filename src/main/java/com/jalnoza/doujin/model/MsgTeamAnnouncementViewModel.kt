package com.jalnoza.doujin.model

import com.jalnoza.doujin.app.AppViewModel

// 讨论组公告
class MsgTeamAnnouncementViewModel : AppViewModel() {

}
