package com.jalnoza.doujin.entity

import java.io.Serializable

/**
 * 新闻tab  id name
 */
data class NewsTabBean(
    val id: String,
    val name: String
) : Serializable
