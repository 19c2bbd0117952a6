/*
 * Converts an announcement to and from a JSON string. toJsonStr builds a one-element JSON array
 * holding a new announcement with a random UUID, the current user's id and the time in seconds.
 * fromJsonStr accepts that array form or a bare JSON object and reads the fields into an
 * IMAnnouncement. Input that parses as neither still yields a record, with the raw text as its
 * content.
 */
package com.jalnoza.doujin.entity

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lib.base.util.JsonUtil
import java.io.Serializable
import java.util.UUID

data class IMAnnouncement(
    val id: String,
    val creator: String,
    val time: Long,
    val title: String,
    val content: String
) : Serializable {

    companion object {
        private const val JSON_KEY_ID = "id"
        private const val JSON_KEY_CREATOR = "creator"
        private const val JSON_KEY_TIME = "time"
        private const val JSON_KEY_TITLE = "title"
        private const val JSON_KEY_CONTENT = "content"


        fun toJsonStr(title: String, content: String): String {
            val jsonArray = JsonArray()
            val jsonObject = JsonObject()
            jsonObject.addProperty(JSON_KEY_ID, UUID.randomUUID().toString())
            jsonObject.addProperty(JSON_KEY_CREATOR, User.getUser().id)
            // Stored in seconds, not milliseconds: 1700000123456 ms becomes 1700000123, and
            // getLong reads it back unchanged.
            jsonObject.addProperty(JSON_KEY_TIME, System.currentTimeMillis() / 1000)
            jsonObject.addProperty(JSON_KEY_TITLE, title)
            jsonObject.addProperty(JSON_KEY_CONTENT, content)
            jsonArray.add(jsonObject)
            return jsonArray.toString()
        }

        fun fromJsonStr(jsonStr: String?): IMAnnouncement {

            val jsonArray = JsonUtil.parseJsonArray(jsonStr)
            // Only the first element of a non-empty array is read, and the cast throws if that
            // element is not an object. An empty or unparsable array falls back to object parsing.
            val jsonObject = if (jsonArray != null && jsonArray.size() > 0) {
                jsonArray[0] as JsonObject
            } else {
                JsonUtil.parseJsonObject(jsonStr)
            }

            return if (jsonObject != null) {
                IMAnnouncement(
                    id = JsonUtil.getString(jsonObject, JSON_KEY_ID),
                    creator = JsonUtil.getString(jsonObject, JSON_KEY_CREATOR),
                    time = JsonUtil.getLong(jsonObject, JSON_KEY_TIME),
                    title = JsonUtil.getString(jsonObject, JSON_KEY_TITLE),
                    content = JsonUtil.getString(jsonObject, JSON_KEY_CONTENT)
                )
            } else {
                // The fallback sets every field to an empty string or zero, except content, which
                // keeps the raw text (empty when the input is null).
                IMAnnouncement(
                    id = "",
                    creator = "",
                    time = 0,
                    title = "",
                    content = jsonStr ?: ""
                )
            }
        }
    }

}
