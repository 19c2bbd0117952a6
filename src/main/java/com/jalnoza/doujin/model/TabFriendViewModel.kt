/*
 * Declares a view model type that adds no members to AppViewModel.
 */
package com.jalnoza.doujin.model

import com.jalnoza.doujin.app.AppViewModel

class TabFriendViewModel : AppViewModel()
