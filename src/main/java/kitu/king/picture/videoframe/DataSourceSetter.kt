package kitu.king.picture.videoframe

import android.media.MediaMetadataRetriever
import android.net.Uri

import kitu.king.picture.App

internal class DataSourceSetter(private val path: String, val callback: (MediaMetadataRetriever) -> Unit) : () -> Unit {

    override fun invoke() {
        val mmr = MediaMetadataRetriever()
        // Remote paths use the header-map overload; anything else is parsed as a Uri.
        if (path.startsWith("http:") || path.startsWith("https:")) {
            mmr.setDataSource(path, HashMap())
        } else {
            mmr.setDataSource(App.getContext(), Uri.parse(path))
        }
        callback(mmr)
    }
}
