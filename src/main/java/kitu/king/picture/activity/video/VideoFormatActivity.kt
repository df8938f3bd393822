/*
 * Converts a batch of picked videos to the container format chosen in a popup list, one video at a
 * time. The picked list arrives through the "paths" intent extra. A tap on the convert view runs
 * onAdPassed, which resets the shared index and starts the first FFmpeg job. Each job runs from a
 * coroutine and reports through a callback built for its own target file. On completion the
 * callback advances index and either starts the next job or, after the last one, scans the file,
 * shows its save path and makes that path copyable.
 */
package kitu.king.picture.activity.video

import android.content.Context
import android.text.TextUtils
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.TextView
import android.widget.Toast

import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.quexin.pickmedialib.MediaModel
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.qmuiteam.qmui.widget.popup.QMUIPopups

import com.qmuiteam.qmui.skin.QMUISkinManager
import com.qmuiteam.qmui.util.QMUIDisplayHelper

import java.text.SimpleDateFormat

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import com.quexin.pickmedialib.MediaUtil

import org.jetbrains.anko.startActivity

class VideoFormatActivity : AdActivity() {

  override fun getLayoutId(): Int {
    return R.layout.activity_video_edit_format
  }

  companion object {

    /**
     * Does nothing for a null context; the list travels under the key "paths", which initViews
     * reads back.
     */
    fun start(context: Context?, data: ArrayList<MediaModel>) {
      context ?: return
      context.startActivity<VideoFormatActivity>("paths" to data)
    }
  }

  var mediaList: ArrayList<MediaModel> = ArrayList()
    private set

  /**
   * Position in mediaList of the video being converted; startConversion reads it and the
   * completion and error callbacks advance it.
   */
  private var index = 0

  init {
    FileUtils.createFileName()
  }

  override fun initViews() {
    findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
    findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("格式转换")
    mediaList = intent.getParcelableArrayListExtra<MediaModel>("paths")
    setupViews()
    findViewById<QMUIAlphaTextView>(R.id.qib_audionum).text =
        "已选择${mediaList.size}个视频"
  }


  override fun onAdPassed() {
    super.onAdPassed()
    // Posted to the top bar's queue so the loading message and the first job start from the main
    // thread, with index reset before the first read of mediaList[index].
    findViewById<QMUITopBarLayout>(R.id.topBar).post {
      showLoadingWithMessage("转码中")
      index = 0
      startConversion()
    }
  }

  private fun startConversion() {
    SimpleDateFormat("yyyy.MM.dd - HH:mm").format(System.currentTimeMillis())
    //转码开始
    GlobalScope.launch {
      // The extension comes from the label text, so "MP4" gives "转换_<time>_<random>.MP4" in the
      // save folder; each video in the batch gets its own name.
      val targetPath =
          App.getInstance().getSavePath() + "/转换_" + FileUtils.createFileName() + "." + findViewById<QMUIAlphaTextView>(R.id.qib_gs).text
      // Builds the FFmpeg command that turns the current source into the target path; runCmd then
      // reports through a callback bound to that same target.
      val path = FFmpegUtils.transformVideo(mediaList[index].path, targetPath)
      FFmpegCommand.runCmd(path, buildCallback("视频转码完成", targetPath))
      Log.d("Tag", "targetPath=$targetPath")
    }
  }

  private fun buildCallback(title: String, savePath: String): CommonCallBack {
    return object : CommonCallBack() {
      override fun onProgress(progress: Int, progressTime: Long) {
      }

      override fun onCancel() {
        Log.d("FFmpegCmd", "Cancel")
      }

      override fun onComplete() {
        Log.d("FFmpegCmd", "onComplete")
        // Incremented before the UI-thread block, so the check below compares the count of
        // finished jobs with the list size: with three videos, the third completion makes index 3
        // and ends the batch.
        ++index
        runOnUiThread {
          if (index == mediaList.size) {
            // savePath is this callback's own target, so only the last converted file is scanned
            // and shown here.
            MediaUtil.scanFile(context, savePath)
            Toast.makeText(context, "转换成功！", Toast.LENGTH_SHORT)
                .show()
            dismissWaitingDialog()
            var shownPath = savePath
            // Shows the path relative to primary storage, e.g. "/storage/emulated/0/Movies/a.MP4"
            // becomes "Movies/a.MP4"; the shortened form is also what gets copied.
            if (savePath.startsWith("/storage/emulated/0/")) {
              shownPath = savePath.replace("/storage/emulated/0/", "", false)
            }
            findViewById<TextView>(R.id.tv_savepath).text =
                "保存地址：${shownPath}"
            findViewById<TextView>(R.id.tv_savepath).setOnClickListener {
              if (!TextUtils.isEmpty(shownPath)) {
                App.getInstance().copyToClipboard(shownPath)
                Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT)
                    .show()
              }
            }
          } else {
            // Not the last video yet: converts mediaList[index] under a freshly generated file
            // name.
            startConversion()
          }
        }
      }

      override fun onError(errorCode: Int, errorMessage: String) {
        // Closes the loading message and moves index past the failed video; no further job is
        // started from this callback.
        runOnUiThread {
          Toast.makeText(context, "格式不支持或该视频已经是所转格式！", Toast.LENGTH_SHORT)
              .show()
          dismissWaitingDialog()
          ++index
        }
        Log.d("FFmpegCmd", "onError")
      }

      override fun onStart() {
        Log.d("FFmpegCmd", "onStart")
      }
    }
  }

  private var popup: QMUIPopup? = null
  /**
   * Choices offered in the popup; the selected entry becomes the qib_gs label, which
   * startConversion uses as the file extension.
   */
  val formats = arrayOf(
    "MP4", "M4V","MOV",  "MKV",  "MPEG", "AVI",  "FLV"
  )

  /**
   * Wires the format label to reopen the list popup and the chooseVideo0 view to start conversion
   * directly through onAdPassed.
   */
  private fun setupViews() {
    findViewById<QMUIAlphaTextView>(R.id.qib_audionum).setOnClickListener(NoOpClickListener)
    findViewById<TextView>(R.id.chooseVideo0).setOnClickListener {
      onAdPassed()
    }
    findViewById<QMUIAlphaTextView>(R.id.qib_gs).setOnClickListener {
      popup?.show(findViewById<QMUIAlphaTextView>(R.id.qib_gs))
    }
    val list = ArrayList<String>()
    list.addAll(
      formats
    )
    val adapter =
        ArrayAdapter(
            context,
            R.layout.video_edit_format_simple_list_item,
            list
        )
    // The popup is built once and kept in popup so later label taps reuse it; the trailing show
    // opens it straight away during setup.
    popup =
        QMUIPopups.listPopup(
            context,
            QMUIDisplayHelper.dp2px(context, 97),
            QMUIDisplayHelper.dp2px(context, 300),
            adapter
        ) { _, _, position, _ ->
          findViewById<QMUIAlphaTextView>(R.id.qib_gs).text = formats[position]
          popup?.dismiss()
        }.also {
          it.animStyle(3)
          it.preferredDirection(0)
          it.shadow(true)
          it.radius(QMUIDisplayHelper.dp2px(context, 15))
          it.skinManager(QMUISkinManager.defaultInstance(context))
          it.onDismiss(NoOpDismissListener)
        }.show(findViewById<QMUIAlphaTextView>(R.id.qib_gs))
  }

}
