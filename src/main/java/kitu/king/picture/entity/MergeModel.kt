/*
 * Holds one picked media item with its own player, volume, time range and prepared flag for
 * merging.
 */
package kitu.king.picture.entity

import android.media.MediaPlayer

import com.quexin.pickmedialib.MediaModel

/**
 * Description: 多个音频合并的model
 */
class MergeModel(
    val mediaModel: MediaModel
) {
    var mediaPlayer: MediaPlayer? = null
    var volume = 1f
    var startTime = 0
    var endTime = 0
    var isPrepared = false

}
