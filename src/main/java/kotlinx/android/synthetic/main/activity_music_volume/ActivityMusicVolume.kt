// What the Kotlin Android Extensions would generate for layout activity_music_volume: its views by the names the code uses.
package kotlinx.android.synthetic.main.activity_music_volume

import android.app.Activity
import android.widget.SeekBar
import android.widget.TextView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kitu.king.picture.R

val Activity.topBar: QMUITopBarLayout get() = findViewById(R.id.topBar)
val Activity.qib_play: QMUIAlphaImageButton get() = findViewById(R.id.qib_play)
val Activity.seek_bar_audio: SeekBar get() = findViewById(R.id.seek_bar_audio)
val Activity.seek_bar_volume: SeekBar get() = findViewById(R.id.seek_bar_volume)
val Activity.tv_end_time: TextView get() = findViewById(R.id.tv_end_time)
val Activity.tv_start_time: TextView get() = findViewById(R.id.tv_start_time)
val Activity.tv_volume: TextView get() = findViewById(R.id.tv_volume)
