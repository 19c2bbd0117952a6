/*
 * Declares no members of its own; only AppViewModel behavior is inherited.
 */
package com.jalnoza.doujin.model

import com.jalnoza.doujin.app.AppViewModel

class MsgMyTeamViewModel : AppViewModel()
