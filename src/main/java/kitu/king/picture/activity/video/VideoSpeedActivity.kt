/*
 * Changes a video's playback speed and exports the result with FFmpeg. A wheel picks one of five
 * speeds, which updates the shared speed field and the predicted duration label. exportVideo then
 * builds a command that rescales video timestamps and audio tempo by that factor. Success scans
 * the new file, posts a saved event after a short delay and closes the screen; errors show a
 * dialog whose only button dismisses it.
 */
package kitu.king.picture.activity.video

import android.annotation.SuppressLint
import android.content.Context
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.transfer.FileUtils

import com.quexin.pickmedialib.MediaUtil

import org.jetbrains.anko.startActivity

import video.edit.lib.view.WheelView

@SuppressLint("SetTextI18n")
class VideoSpeedActivity : BaseFunctionActivity() {

  override fun initViews() {
    super.initViews()
    findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("视频变速")
    // Index 2 is "1", so the wheel starts at normal speed, matching the default value of speed.
    findViewById<WheelView>(R.id.wheel_view_speed).setItems(arrayListOf("1/4", "1/2", "1", "2", "4"))
    findViewById<WheelView>(R.id.wheel_view_speed).selectIndex(2)
    // Maps positions to factors, 0 giving 0.25 and 4 giving 4.0; the new duration is the player's
    // duration divided by the factor, so 60000 at 2.0 becomes 30000.
    findViewById<WheelView>(R.id.wheel_view_speed).setOnWheelItemSelectedListener { position ->
      speed = when (position) {
        0 -> .25F
        1 -> .5F
        3 -> 2.0F
        4 -> 4.0F
        else -> 1.0F
      }
      findViewById<TextView>(R.id.tv_time_change).text =
          "时长" + MediaUtil.formatTime(
              (findViewById<NiceVideoFilterPlayer>(R.id.video_player).duration / speed).toLong()
          )
    }
  }

  override fun exportVideo() {
    // At speed 1 nothing is exported; a tip is shown instead.
    if (speed == 1.0F) {
      showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topBar), "未变速，无需导出")
      return
    }
    showProgressDialog("正在导出")
    // Keeps the source's extension: "/x/clip.mp4" makes the new name end with ".mp4".
    val savePath = App.getInstance().getSavePath() +
        "/VID_" + FileUtils.createFileName() + (getVideoPath().run { substring(lastIndexOf(".")) })
    RxFFmpegCommandList().apply {
      append("-i")
          .append(getVideoPath())
      // Each atempo factor stays within 0.5 to 2.0 by chaining two filters: 0.25 gives
      // "atempo=0.5,atempo=0.5" and 4.0 gives "atempo=2.0,atempo=2.0", whose products equal the
      // speed.
      val audioControl = when {
        speed < 0.5f -> {
          "atempo=0.5,atempo=${speed / 0.5f}"
        }
        speed > 2.0f -> {
          "atempo=2.0,atempo=${speed / 2.0f}"
        }
        else -> {
          "atempo=$speed"
        }
      }
      // Video timestamps scale by the inverse of the speed, e.g. 2.0 gives setpts=0.5*PTS, which
      // halves the duration; [0:a] takes the first input's audio.
      append("-filter_complex")
          .append("[0:v]setpts=${1 / speed}*PTS[v];[0:a]$audioControl[a]")
      // Maps the two labelled filter outputs as the streams written to savePath.
      append("-map")
          .append("[v]")
      append("-map")
          .append("[a]")
      append("-preset")
          .append("superfast")
      append(savePath)
    }.build().run {
      RxFFmpegInvoke.getInstance().runCommandRxJava(this).subscribe(createSubscriber(savePath))
    }
  }

  override fun onPlaying() {
    findViewById<TextView>(R.id.tv_time_count).text =
        "时长" + MediaUtil.formatTime(findViewById<NiceVideoFilterPlayer>(R.id.video_player).duration)
    findViewById<TextView>(R.id.tv_time_change).text =
        "时长" + MediaUtil.formatTime(
            (findViewById<NiceVideoFilterPlayer>(R.id.video_player).duration / speed).toLong()
        )
  }

  override fun onExportError(msg: String?) {
    QMUIDialog.MessageDialogBuilder(context)
        .apply {
          setMessage(if (msg.isNullOrEmpty()) "变速失败，视频有误或格式不支持！" else msg)
          setCancelable(false)
          setCanceledOnTouchOutside(false)
          addAction(
              "确定",
              DismissClickListener
          )
        }
        .show()
  }

  override fun onExportSuccess(savePath: String) {
    MediaUtil.scanFile(context, savePath)
    // The event is posted half a second later through the top bar's queue, after finish has
    // already been called.
    findViewById<QMUITopBarLayout>(R.id.topBar).postDelayed(PostEventRunnable, 500L)
    Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
    finish()
  }

  companion object {

    fun start(context: Context?, media: String) {
      context ?: return
      context.startActivity<VideoSpeedActivity>("Video" to media)
    }
  }

  /**
   * Playback factor shared by the wheel listener, the duration labels and exportVideo; 1.0 means
   * unchanged.
   */
  private var speed: Float = 1.0f

  override fun getLayoutId(): Int {
    return R.layout.activity_video_edit_speed
  }
}
