/*
 * Click listener that launches the given result launcher with a picker request limited to audio
 * through pickAudio.
 */
package kitu.king.picture.activity.music

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.quexin.pickmedialib.PickerRequest

class PickerClickListener(private val launcher: ActivityResultLauncher<PickerRequest>) : View.OnClickListener {
    override fun onClick(v: View?) {
        launcher.launch(PickerRequest().apply {
            pickAudio()
        })
    }
}
