/*
 * Serializable record of an ad's id, image, name and link.
 */
package com.jalnoza.doujin.entity

import java.io.Serializable

data class LiveAdBean(val adId: String, val image: String, val name: String, val url: String) :
    Serializable
