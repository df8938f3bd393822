package kitu.king.picture.view.marquee

import android.view.LayoutInflater
import android.view.View
import android.widget.ViewFlipper

/**
 * Feeds a ViewFlipper that shows one row at a time, moving to the next every 3 seconds.
 */
abstract class MarqueeLayoutAdapter<T>(private val data: List<T>) {
    abstract fun getItemLayoutId(): Int

    abstract fun initView(view: View, position: Int, item: T)

    fun bind(flipper: ViewFlipper) {
        flipper.removeAllViews()
        data.forEachIndexed { position, item ->
            val view = LayoutInflater.from(flipper.context).inflate(getItemLayoutId(), flipper, false)
            initView(view, position, item)
            flipper.addView(view)
        }
        flipper.flipInterval = 3000
        if (data.size > 1) flipper.startFlipping()
    }
}
