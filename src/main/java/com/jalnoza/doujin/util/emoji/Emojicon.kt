/*
 * Turns a fixed list of Unicode code points into Emojicon values, each holding its code point as a
 * String. getEmojicons builds a new array in list order for a supported type and throws
 * IllegalArgumentException for any other.
 */
package com.jalnoza.doujin.util.emoji

/**
 * One emoji character. getEmojicons(TYPE_PEOPLE) gives the People set: faces, cats and monkeys,
 * gestures and hands, and people.
 */
class Emojicon private constructor(val emoji: String) {

    companion object {
        const val TYPE_PEOPLE = 1

        /**
         * The inclusive range gives 80 code points, followed by the listed ones in written order.
         */
        private val PEOPLE: IntArray = (0x1F600..0x1F64F).toList().toIntArray() + intArrayOf(
            0x1F910, 0x1F911, 0x1F912, 0x1F913, 0x1F914, 0x1F915, 0x1F916, 0x1F917,
            0x1F47F, 0x1F479, 0x1F47A, 0x1F480, 0x1F47B, 0x1F47D, 0x1F4A9,
            0x1F44D, 0x1F44E, 0x1F44C, 0x1F44A, 0x270A, 0x270C, 0x1F44B, 0x270B,
            0x1F450, 0x1F446, 0x1F447, 0x1F448, 0x1F449, 0x261D, 0x1F44F, 0x1F4AA,
            0x1F485, 0x1F442, 0x1F443, 0x1F440, 0x1F445, 0x1F444, 0x1F48B,
            0x1F476, 0x1F466, 0x1F467, 0x1F468, 0x1F469, 0x1F471, 0x1F474, 0x1F475,
            0x1F472, 0x1F473, 0x1F46E, 0x1F477, 0x1F482, 0x1F385, 0x1F47C, 0x1F478,
            0x1F470, 0x1F6B6, 0x1F3C3, 0x1F483, 0x1F46F, 0x1F46B, 0x1F46C, 0x1F46D,
            0x1F48F, 0x1F491, 0x1F46A, 0x1F486, 0x1F487
        )

        /**
         * Character.toChars gives one char below 0x10000 and a surrogate pair above it, so 0x270A
         * becomes a one-char String and 0x1F600 a two-char one.
         */
        fun fromCodePoint(codePoint: Int) = Emojicon(String(Character.toChars(codePoint)))

        fun getEmojicons(type: Int): Array<Emojicon> = when (type) {
            TYPE_PEOPLE -> Array(PEOPLE.size) { fromCodePoint(PEOPLE[it]) }
            else -> throw IllegalArgumentException("Invalid emojicon type: $type")
        }
    }
}
