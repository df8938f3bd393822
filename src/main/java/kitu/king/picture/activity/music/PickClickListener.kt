/*
 * Opens the media picker for audio only when its view is clicked, through the result launcher it
 * is given.
 */
package kitu.king.picture.activity.music

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.quexin.pickmedialib.PickerRequest

class PickClickListener(private val launcher: ActivityResultLauncher<PickerRequest>) :
    View.OnClickListener {

    override fun onClick(v: View) {
        launcher.launch(PickerRequest().also { request -> request.pickAudio() })
    }
}
