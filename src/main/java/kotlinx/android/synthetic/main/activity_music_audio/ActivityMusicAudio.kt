// What the Kotlin Android Extensions would generate for layout activity_music_audio: its views by the names the code uses.
package kotlinx.android.synthetic.main.activity_music_audio

import android.app.Activity
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kitu.king.picture.view.music.CustomJzvdStd
import music.deal.zero.view.MusicCropView
import kitu.king.picture.R

/**
 * Each getter calls findViewById afresh on every read and caches nothing, so keep the result in a
 * local when it is used often. A missing id or a view of another class fails at run time, not at
 * compile time. topBar and tvSave have the same names as properties in the music-mix layout's
 * package, so a file can import only one of the two by simple name.
 */
val Activity.topBar: QMUITopBarLayout get() = findViewById(R.id.topBar)
val Activity.cropView: MusicCropView get() = findViewById(R.id.cropView)
/**
 * Typed as CustomJzvdStd, so callers can reach setVideoStatusListener without a cast.
 */
val Activity.mpVideo: CustomJzvdStd get() = findViewById(R.id.mpVideo)
val Activity.qibPlay: QMUIAlphaImageButton get() = findViewById(R.id.qibPlay)
val Activity.recycler_transform: RecyclerView get() = findViewById(R.id.recycler_transform)
val Activity.sbMusic: SeekBar get() = findViewById(R.id.sbMusic)
val Activity.sbVolume: SeekBar get() = findViewById(R.id.sbVolume)
/**
 * tvCheckEndTime, tvCheckStartTime and tvCropTime also exist as View properties for the music item
 * layout; inside an item, use those ones and not these Activity ones.
 */
val Activity.tvCheckEndTime: TextView get() = findViewById(R.id.tvCheckEndTime)
val Activity.tvCheckStartTime: TextView get() = findViewById(R.id.tvCheckStartTime)
val Activity.tvCropTime: TextView get() = findViewById(R.id.tvCropTime)
val Activity.tvMusicName: TextView get() = findViewById(R.id.tvMusicName)
val Activity.tvPlayTime: TextView get() = findViewById(R.id.tvPlayTime)
val Activity.tvProgressTime: TextView get() = findViewById(R.id.tvProgressTime)
val Activity.tvSave: TextView get() = findViewById(R.id.tvSave)
val Activity.tvTotalTime: TextView get() = findViewById(R.id.tvTotalTime)
val Activity.tvVideoName: TextView get() = findViewById(R.id.tvVideoName)
val Activity.tvVolumeValue: TextView get() = findViewById(R.id.tvVolumeValue)
