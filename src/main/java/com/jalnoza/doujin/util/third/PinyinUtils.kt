package com.jalnoza.doujin.util.third

import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType

object PinyinUtils {

    /**
     * One shared format. Every call uses these three settings.
     */
    private val mFormat = HanyuPinyinOutputFormat().apply {
        setCaseType(HanyuPinyinCaseType.LOWERCASE)
        setToneType(HanyuPinyinToneType.WITHOUT_TONE)
        // ü is written as v, e.g. "lv".
        setVCharType(HanyuPinyinVCharType.WITH_V)
    }

    /**
     * Full pinyin without tones, taking the first reading of each character; other characters pass
     * through, e.g. "123王" gives "123wang".
     */
    fun ccs2Pinyin(s: String): String {
        val sb = StringBuilder()
        for (c in s) {
            val pinyin = PinyinHelper.toHanyuPinyinStringArray(c, mFormat)
            // Characters with several readings take the first. Characters that are not Chinese
            // give null or empty and are kept as they are.
            if (pinyin.isNullOrEmpty()) sb.append(c) else sb.append(pinyin[0])
        }
        return sb.toString()
    }

    /**
     * First character of the pinyin, or "" for an empty string.
     */
    fun getPinyinFirstLetter(s: String): String = ccs2Pinyin(s).take(1)
}
