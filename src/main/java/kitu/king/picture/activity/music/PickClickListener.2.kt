package kitu.king.picture.activity.music

import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.quexin.pickmedialib.PickerRequest

/**
 * Each click builds a fresh audio-only request, and the result arrives in the launcher callback.
 */
internal class PickClickListener(private val launcher : ActivityResultLauncher<PickerRequest>) : View.OnClickListener {
    override fun onClick(v : View) {
        val request = PickerRequest()
        request.pickAudio()
        launcher.launch(request)
    }
}
