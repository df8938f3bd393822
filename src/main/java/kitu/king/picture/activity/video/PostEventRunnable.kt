package kitu.king.picture.activity.video

import media.app.base.event.VideoSavedEvent

import org.greenrobot.eventbus.c_2

/**
 * Posts a new VideoSavedEvent each time it runs.
 */
internal object PostEventRunnable : Runnable {
    override fun run() {
        c_2.c().l(VideoSavedEvent())
    }
}
