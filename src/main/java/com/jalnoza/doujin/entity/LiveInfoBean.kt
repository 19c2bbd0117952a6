/*
 * Serializable wrapper around the single roomInfo entry of a live room.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class LiveInfoBean(val roomInfo: LiveInfoItem) : Serializable
