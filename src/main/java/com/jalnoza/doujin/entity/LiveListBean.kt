/*
 * Serializable wrapper around a list of LiveListItem entries.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class LiveListBean(val list: List<LiveListItem>) : Serializable
