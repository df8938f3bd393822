package kitu.king.picture.view.music

import android.content.Context
import android.util.AttributeSet
import cn.jzvd.JzvdStd

/**
 * JiaoZi's standard player that tells a listener when its video starts, so the page can stop its
 * audio.
 */
class CustomJzvdStd(context: Context, attrs: AttributeSet?) : JzvdStd(context, attrs) {

    interface IVideoStatus {
        fun onStartVideo()
    }

    private var videoStatus: IVideoStatus? = null

    fun setVideoStatusListener(listener: IVideoStatus) {
        videoStatus = listener
    }

    override fun startVideo() {
        super.startVideo()
        videoStatus?.onStartVideo()
    }
}
