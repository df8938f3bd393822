/*
 * Trims one video to a start and end time chosen on a CutVideoView and exports the result with
 * FFmpeg. When playback begins, onPlaying reads the duration, resets the range to the whole clip
 * and registers the listener that stores later selections in trimStart and trimEnd. exportVideo
 * checks the range, builds the FFmpeg command and subscribes the base class's subscriber, which
 * leads to onExportSuccess or onExportError.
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
import kitu.king.picture.ViewIds
import kitu.king.picture.transfer.FileUtils
import kitu.king.picture.view.video.CutVideoView

import media.video.edit.common.util.VideoUtils

import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n")
class CutActivity : BaseFunctionActivity() {

    /**
     * Duration, trimStart and trimEnd are all in milliseconds and stay 0 until onPlaying runs.
     */
    private var duration = 0
    private var trimStart = 0
    private var trimEnd = 0

    companion object {
        /**
         * A null context starts nothing, because of the safe call.
         */
        fun start(context: Context?, media: String) {
            context?.startActivity<CutActivity>(
                "Video" to media
            )
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_video_edit_cut

    override fun initViews() {
        super.initViews()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("时长剪切")
        // Posting delays refreshView until the view has been laid out.
        findViewById<CutVideoView>(ViewIds.cutVideoView).post {
            findViewById<CutVideoView>(ViewIds.cutVideoView).refreshView(getVideoPath())
        }
    }

    override fun exportVideo() {
        // Both ends still 0 means onPlaying never set the range, so there is nothing to cut.
        if (trimStart == 0 && trimEnd == 0) {
            showSuccessTip(findViewById(ViewIds.topBar), "视频加载失败")
            return
        }
        // The full range means no trim was made, so the export is skipped.
        if (trimStart == 0 && trimEnd == duration) {
            showSuccessTip(findViewById(ViewIds.topBar), "未裁剪，无需导出")
            return
        }
        showProgressDialog("正在导出", 0)
        val folder = App.getContext().getSavePath()
        // The output name keeps the source's extension, from its last dot onward.
        val fileName = "VID_${FileUtils.createFileName()}${
        getVideoPath().substring(
            getVideoPath().lastIndexOf(".")
        )
        }"
        val target = "$folder/$fileName"
        val commandList = RxFFmpegCommandList().apply {
            append("-i").append(getVideoPath())
            // Milliseconds become seconds as a float: with trimStart 1500 and trimEnd 4000 the
            // command gets "-ss 1.5 -t 2.5".
            append("-ss").append((trimStart / 1000.toFloat()).toString())
                .append("-t").append(((trimEnd - trimStart) / 1000.toFloat()).toString())
            append(target)
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(createSubscriber(target))
    }

    /**
     * Saves the file to the album, confirms with a toast, and closes the screen.
     */
    override fun onExportSuccess(savePath: String) {
        VideoUtils.saveToAlbum(context, savePath)
        Toast.makeText(this, "导出成功~", Toast.LENGTH_SHORT).show()
        finish()
    }

    /**
     * Shows the FFmpeg message, or a fixed fallback text when the message is null or empty, and
     * the dialog can only be closed with its button.
     */
    override fun onExportError(msg: String?) {
        QMUIDialog.MessageDialogBuilder(context)
            .setMessage(if (msg.isNullOrEmpty()) "裁剪失败，视频有误或格式不支持！" else msg)
            .setCancelable(false)
            .setCanceledOnTouchOutside(false)
            .addAction("确定") { dialog, _ -> dialog.dismiss() }
            .show()
    }

    /**
     * Runs on every state-2 event, so each time the range resets to the whole clip and the
     * listener is set again.
     */
    override fun onPlaying() {
        val player = findViewById<NiceVideoFilterPlayer>(ViewIds.video_player)
        duration = player.duration.toInt()
        trimEnd = duration
        trimStart = 0
        findViewById<CutVideoView>(ViewIds.cutVideoView).setListener(duration, object :
            CutVideoView.Listener {
            // The first argument is stored as trimStart and the second as trimEnd, and both labels
            // show these values formatted.
            override fun onUpdateTime(duration: Int, startTime: Int) {
                if (trimStart != duration)
                    trimStart = duration
                if (trimEnd != startTime)
                    trimEnd = startTime

                findViewById<TextView>(ViewIds.tv_time1).text = VideoUtils.formatTime(duration)
                findViewById<TextView>(ViewIds.tv_time2).text = VideoUtils.formatTime(startTime)
            }
        })
    }
}
