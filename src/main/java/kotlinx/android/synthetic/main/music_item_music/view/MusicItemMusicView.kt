// What the Kotlin Android Extensions would generate for layout music_item_music: its views by the names the code uses.
package kotlinx.android.synthetic.main.music_item_music.view

import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import music.deal.zero.view.MusicCropView
import kitu.king.picture.R

val View.btnPlay: QMUIAlphaImageButton get() = findViewById(R.id.common_button_play)
val View.musicCropView: MusicCropView get() = findViewById(R.id.music_crop_view)
val View.seekBarVolume: SeekBar get() = findViewById(R.id.volumn_seek_bar)
val View.tvCheckEndTime: TextView get() = findViewById(R.id.tvCheckEndTime)
val View.tvCheckStartTime: TextView get() = findViewById(R.id.tvCheckStartTime)
val View.tvCropTime: TextView get() = findViewById(R.id.tvCropTime)
val View.tv_title1: TextView get() = findViewById(R.id.tv_title1)
val View.tv_volume_p1: TextView get() = findViewById(R.id.tv_volume_p1)
