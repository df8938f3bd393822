/*
 * Runnable that posts a new VideoSavedEvent on the default EventBus each time it runs.
 */
package kitu.king.picture.activity.video

import media.app.base.event.VideoSavedEvent

import org.greenrobot.eventbus.EventBus

internal object PostEventRunnable : Runnable {
    override fun run() {
        EventBus.getDefault().post(VideoSavedEvent())
    }
}
