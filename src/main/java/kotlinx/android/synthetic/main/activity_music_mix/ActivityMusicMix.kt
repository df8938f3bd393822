// What the Kotlin Android Extensions would generate for layout activity_music_mix: its views by the names the code uses.
package kotlinx.android.synthetic.main.activity_music_mix

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kitu.king.picture.R

val Activity.ll_music_list: LinearLayout get() = findViewById(R.id.ll_music_list)
val Activity.rb_mix1: RadioButton get() = findViewById(R.id.rb_mix1)
val Activity.topBar: QMUITopBarLayout get() = findViewById(R.id.topBar)
val Activity.tvSave: TextView get() = findViewById(R.id.tvSave)
