/*
 * Looks up a numeric channel id for the channel string resource in a fixed name-to-id table.
 */
package kitu.king.picture.entity

import kitu.king.picture.App
import kitu.king.picture.R

object ChannelIdConfig {
    private val values = hashMapOf<String, Int>().apply {
        this["huawei"] = 8  //华为渠道
        this["vivo"] = 9  //VIVO渠道
        this["xiaomi"] = 11  //小米渠道
        this["oppo"] = 12  //OPPO渠道
        this["tecent"] = 13  //腾讯渠道
        this["wandoujia"] = 14  //豌豆荚渠道
        this["three"] = 15
        this["baidu"] = 16  //百度渠道
        this["meizu"] = 17  //魅族渠道

    }

    @JvmStatic
    fun getValue(): Int? {
        // Keys match exactly and case-sensitively, and an unmatched string yields null.
        return values[App.getContext().getString(R.string.channel)]
    }
}
