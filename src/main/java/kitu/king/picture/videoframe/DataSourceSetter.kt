package kitu.king.picture.videoframe

import android.media.MediaMetadataRetriever
import android.net.Uri

import kitu.king.picture.App

internal class DataSourceSetter(private val path: String, val callback: (MediaMetadataRetriever) -> Unit) : () -> Unit {

    override fun invoke() {
        val mmr = MediaMetadataRetriever()
        // Remote paths use the header-map overload; anything else is parsed as a Uri.
        try {
            if (path.startsWith("http:") || path.startsWith("https:")) {
                mmr.setDataSource(path, HashMap())
            } else {
                mmr.setDataSource(App.getContext(), Uri.parse(path))
            }
        } catch (e: RuntimeException) {
            // A path that can't be opened leaves the retriever without a source; the callback
            // still runs and finds no metadata.
            e.printStackTrace()
        }
        callback(mmr)
    }
}
