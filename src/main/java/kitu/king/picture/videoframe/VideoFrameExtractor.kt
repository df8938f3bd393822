/*
 * Pulls evenly spaced video frames on a new thread, passes each bitmap to the callback and then
 * signals completion; DataSourceSetter opens the retriever before the handler runs.
 */
package kitu.king.picture.videoframe

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever

import kotlin.concurrent.thread

object VideoFrameExtractor {
    interface FrameCallback {
        fun loadItemFrame(frame: Bitmap)
        fun loadOver()
    }


    @JvmStatic
    fun extractFrames(videoPath: String, frameCount: Int, callback: FrameCallback) {
        val extract = object : (MediaMetadataRetriever) -> Unit {
            override fun invoke(retriever: MediaMetadataRetriever) {
                val durationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                if (durationStr != null) {
                    val videoDuration = durationStr.toLong()
                    // Dividing by frameCount + 1 keeps samples off both ends: 10000 ms with 4
                    // frames gives 2000, sampling 2000, 4000, 6000 and 8000 ms.
                    val interval = videoDuration / (frameCount + 1)
                    for (i in 1..frameCount) {
                        val mic = i * interval
                        if (mic >= videoDuration) break

                        // Milliseconds are scaled to microseconds, and the nearest earlier sync
                        // frame is returned.
                        val frame = retriever.getFrameAtTime(mic * 1000, MediaMetadataRetriever.OPTION_PREVIOUS_SYNC)
                        if (frame != null) {
                            callback.loadItemFrame(frame)
                        }
                    }
                }
                // Release and loadOver run even without a duration, and the callbacks arrive on
                // the worker thread.
                retriever.release()
                callback.loadOver()
            }
        }
        retrieveAsync(videoPath, extract)

    }


    private fun retrieveAsync(
        path: String, callback: (mmr: MediaMetadataRetriever) -> Unit
    ) {
        thread(
            block = DataSourceSetter(
                path,
                callback))
    }
}
