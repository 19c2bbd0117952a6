package com.jalnoza.doujin.entity

import java.io.Serializable

/**
 * 我的课程列表
 */
data class MeCourseBean(
    val list: List<MeCourseItem>
) : Serializable
