/*
 * Click listener that launches the media picker with a default PickerRequest through the launcher
 * it is given.
 */
package kitu.king.picture.activity.music

import android.view.View

import androidx.activity.result.ActivityResultLauncher

import com.quexin.pickmedialib.PickerRequest

internal class PickLaunchClickListener(private val launcher: ActivityResultLauncher<PickerRequest>) : View.OnClickListener {
    override fun onClick(v: View?) {
        launcher.launch(PickerRequest())
    }
}
