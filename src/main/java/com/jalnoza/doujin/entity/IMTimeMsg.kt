/*
 * Data class carrying one Long time value, extending class c.
 */
package com.jalnoza.doujin.entity

import com.netease.nimlib.session.c

data class IMTimeMsg(val imTime: Long) : c()
