/*
 * Lets the user pick an audio file, play it, mark a time range on a crop view, cut that range to
 * an MP3 with FFmpeg and send the cut for speech recognition, showing the returned text in an
 * editable box that can be copied. One MediaPlayer plays the current file, and the crop view's
 * onUpdateTime callback sets startMs and endMs. A 50 ms timer posts to a main-thread handler,
 * which moves the seek bar relative to startMs and rewinds once playback reaches endMs. The save
 * text checks for a span of at least one second and then calls checkAdAccess, while cropAudio
 * starts from onAdPassed. When FFmpeg finishes, large cuts are uploaded and recognized by URL and
 * small ones are sent as bytes; the c override writes the outcome into the text box and deletes
 * the file at outputPath, the state shared by all these steps.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import com.quexin.pickmedialib.PickMediaContract
import com.quexin.pickmedialib.PickerRequest
import com.tencent.cloud.qcloudasrsdk.filerecognize.param.QCloudFileRecognitionParams
import f.j.a.a.a.b
import f.j.a.a.a.c_2
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.entity.TextModel
import kitu.king.picture.transfer.FileUtils
import kitu.king.picture.oss.OssManager
import kitu.king.picture.oss.UploadCallback
import music.deal.zero.view.MusicCropView

/**
 * Acts as the crop view's time listener and, through c_2, supplies the c override that receives
 * recognition results.
 */
@SuppressLint("SetTextI18n")
class MusicTextActivity : AdActivity(), MusicCropView.OnUpdateTimeListener, c_2 {

    /**
     * Set from the "Model" intent extra and replaced when a different file is picked; the player,
     * title and FFmpeg input all read it.
     */
    private lateinit var mediaModel: MediaModel
    /**
     * Start of the selected range in milliseconds of the whole file; stays 0 until the crop view
     * reports a left offset.
     */
    private var startMs = 0
    /**
     * End of the selected range in milliseconds, first set to the full duration in onPrepared and
     * later to the crop view's right offset.
     */
    private var endMs = 0
    private val player = MediaPlayer()
    /**
     * Lets onPrepared fill the labels and crop view once per source; it is cleared when a new file
     * is picked.
     */
    private var prepared = false
    /**
     * True while the progress timer is meant to run, so repeated play taps do not schedule it
     * again.
     */
    private var running = false
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Position taken in onPause and restored in onResume.
     */
    private var savedPosition: Int = 0
    /**
     * True while the user drags the seek bar, so the timer handler leaves the bar alone during the
     * drag.
     */
    private var seeking = false
    private var cropSubscriber: RxFFmpegSubscriber? = null
    /**
     * Path of the FFmpeg output, read by the upload, the byte read and the deletes in the result
     * and failure handlers.
     */
    private var outputPath: String = ""

    override fun getLayoutId(): Int {
        return R.layout.activity_music_text
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("提取文字")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<TextView>(ViewIds.tvSave).text = "识别文本"

        // Without a model there is nothing to play, so the screen closes and returns before
        // setupPlayer runs.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        mediaModel = model
        setupPlayer()

        // Swipe-back is turned off only when the first child of the content view is a
        // SwipeBackLayout; any other root is left as is.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout).setEnableSwipeBack(false)
        }

        val crop = findViewById<MusicCropView>(ViewIds.musicCropView)
        // Queued on the view's message queue, so updateCropBounds runs after initViews returns
        // rather than during it.
        crop.post(object : Runnable {
            override fun run() {
                crop.updateCropBounds()
            }
        })

        val pickLauncher =
            registerForActivityResult(PickMediaContract()) { result ->
                if (result.isSuccess()) {
                    // Only the first picked item is used; the !! throws if that entry is null.
                    val newModel = result.data[0]
                    // Picking the same path again keeps the current player and range untouched.
                    if (mediaModel.path != newModel!!.path) {
                        mediaModel = newModel
                        // Cleared before setupPlayer so onPrepared refreshes the labels, seek bar
                        // and crop view for the new file.
                        prepared = false
                        setupPlayer()
                    }
                }
            }
        findViewById<View>(ViewIds.pickMusic).setOnClickListener {
            val request = PickerRequest()
            request.pickAudio()
            pickLauncher.launch(request)
        }
    }

    override fun onAdPassed() {
        super.onAdPassed()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).post { cropAudio() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupPlayer() {
        // reset returns the shared player to its idle state, so setDataSource can also be called
        // on a player that already holds a file.
        player.reset()
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        // prepare is synchronous and blocks the main thread until the file is ready, and it throws
        // if the file cannot be opened.
        player.prepare()
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                if (!prepared) {
                    val duration = MediaUtil.formatTime(player.duration)
                    findViewById<TextView>(ViewIds.tv_crop).text = "已选：$duration"
                    findViewById<TextView>(ViewIds.tv_play).text = "播放：00:00"
                    findViewById<TextView>(ViewIds.tv_all).text = "全部：$duration"
                    findViewById<TextView>(ViewIds.tvPlayTime).text = "00:00"
                    findViewById<TextView>(ViewIds.tvTotalTime).text = duration
                    // At this point the bar covers the whole file; onUpdateTime later shrinks its
                    // max to the selected span.
                    findViewById<SeekBar>(ViewIds.sbMusic).setMax(player.duration)
                    findViewById<SeekBar>(ViewIds.sbMusic).setProgress(0)
                    findViewById<MusicCropView>(ViewIds.musicCropView).setup(player.duration, this@MusicTextActivity)
                    endMs = player.duration
                    prepared = true
                }
            }
        })
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(player: MediaPlayer) {
                findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_play)
            }
        })
        findViewById<TextView>(ViewIds.tvMusicTitle).text = mediaModel.name
        findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Pausing leaves the timer running, and starting calls startProgressTimer, which
                // does nothing while running is already true.
                if (player.isPlaying) {
                    findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_play)
                    player.pause()
                } else {
                    findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_pause)
                    player.start()
                    startProgressTimer()
                }
            }
        })
        findViewById<SeekBar>(ViewIds.sbMusic).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Shows the bar's progress, which counts from the crop start and not from the file
                // start.
                findViewById<TextView>(ViewIds.tvPlayTime).text = MediaUtil.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                seeking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                seeking = false
                // Converts the relative bar value back to a file position, e.g. startMs 3000 and
                // progress 1500 seek to 4500.
                player.seekTo(startMs + findViewById<SeekBar>(ViewIds.sbMusic).progress)
            }
        })
        findViewById<TextView>(ViewIds.tvSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // A range such as 2500 to 3200 ms gives 700, below the 1000 ms minimum, so no ad
                // check or crop happens.
                if (endMs - startMs < 1000) {
                    showSuccessTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "裁剪时长最短1秒钟")
                    return
                }
                checkAdAccess()
            }
        })
        findViewById<TextView>(ViewIds.tvCopy).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val content = findViewById<EditText>(ViewIds.et_content).text.toString()
                // Empty text shows an error tip and nothing is copied.
                if (content.isEmpty()) {
                    showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "无可复制内容")
                    return
                }
                App.getInstance().copyToClipboard(content)
                showSuccessTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "复制成功")
            }
        })
        // 编辑框内容可滚动时，阻止父布局拦截触摸事件
        findViewById<EditText>(ViewIds.et_content).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                // The request is made only while the text can scroll, and the parent may intercept
                // again on ACTION_UP; returning false keeps the EditText's own touch handling.
                if (canScrollText()) {
                    findViewById<EditText>(ViewIds.et_content).parent.requestDisallowInterceptTouchEvent(true)
                    if (event.action == MotionEvent.ACTION_UP) {
                        findViewById<EditText>(ViewIds.et_content).parent.requestDisallowInterceptTouchEvent(false)
                    }
                }
                return false
            }
        })
    }

    /**
     * Returns whether the text is taller than the box and can scroll, by comparing scrollY with
     * the overflow of the text layout past the padded inner height.
     */
    private fun canScrollText(): Boolean {
        val editText: EditText? = findViewById<EditText>(ViewIds.et_content)
        val scrollY = editText!!.getScrollY()
        val layout = editText.getLayout()
        // E.g. layout height 500 and inner height 300 give a range of 200, so scrollY 0 returns
        // true because 0 < 199; text shorter than the box gives a negative range and false at
        // scrollY 0.
        val scrollRange = layout.height - (editText.getHeight() - editText.getCompoundPaddingTop() - editText.getCompoundPaddingBottom())
        return if (scrollRange == 0) false else scrollY > 0 || scrollY < scrollRange - 1
    }

    /**
     * Builds an FFmpeg command that cuts from startMs for endMs - startMs seconds into a new MP3
     * in the cache path, then hands the result to the recognition path.
     */
    private fun cropAudio() {
        showLoadingWithMessage("裁剪中")
        // A fresh name per run, so a later crop does not overwrite an earlier file.
        outputPath = App.getInstance().getCachePath() + "/" + FileUtils.createFileName() + ".mp3"
        val commands = RxFFmpegCommandList()
        commands.append("-i")
        commands.append(mediaModel.path)
        commands.append("-ss")
        commands.append((startMs / 1000.toFloat()).toString())
        commands.append("-t")
        // Milliseconds are kept. With startMs 2500 and endMs 7900 the command gets "-ss 2.5" and
        // "-t 5.4".
        commands.append(((endMs - startMs) / 1000.toFloat()).toString())
        commands.append(outputPath)
        cropSubscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissWaitingDialog()
                showLoadingWithMessage("识别中")
                // Cuts that FileUtils.fileSize reports as larger than 5 * 1024 * 1024 (5,242,880)
                // are uploaded first; smaller ones go straight to recognizeSpeech with a null URL.
                if (FileUtils.fileSize(File(outputPath)) > 5 * 1024 * 1024) {
                    uploadFile()
                } else {
                    recognizeSpeech(null)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                // Progress and cancel are only logged; the loading dialog stays up until finish,
                // an error or a recognition result.
                println("Text-progress: $progress")
            }

            override fun onCancel() {
                println("Text-onCancel")
            }

            override fun onError(message: String) {
                dismissWaitingDialog()
                // On an FFmpeg error the dialog is dismissed and the tip shown; the output file is
                // not deleted here.
                showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.topBar), "音频有误或已被处理过！")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commands.build())
            .subscribe(cropSubscriber as RxFFmpegSubscriber)
    }

    private fun uploadFile() {
        // On failure the dialog offers a single button, and the cut file is deleted only when that
        // button is pressed.
        OssManager.getInstance().uploadFile(outputPath, object : UploadCallback {
            override fun onFailure() {
                dismissWaitingDialog()
                val builder = com.qmuiteam.qmui.widget.dialog.QMUIDialog.MessageDialogBuilder(context)
                builder.setMessage("文件上传失败了！")
                builder.addAction("确定", object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: com.qmuiteam.qmui.widget.dialog.QMUIDialog, index: Int) {
                        dialog.dismiss()
                        FileUtils.deleteFile(outputPath)
                    }
                })
                builder.show()
            }

            override fun onSuccess(url: String?) {
                // The URL from the upload is passed on, so recognizeSpeech takes its URL branch.
                recognizeSpeech(url)
            }
        })
    }

    /**
     * Sends the cut audio for recognition, as the raw bytes of outputPath when url is null or
     * empty, otherwise as the uploaded URL.
     */
    private fun recognizeSpeech(url: String?) {
        val appId = "YOUR_APP_ID"
        val secretId = "YOUR_SECRET_ID"
        val secretKey = "YOUR_SECRET_KEY"
        val recognizer = b(appId, secretId, secretKey)
        recognizer.q(this)
        val params = QCloudFileRecognitionParams.x() as QCloudFileRecognitionParams
        if (url == null || url.isEmpty()) {
            // The whole file is read into one array sized by available(), which is why only
            // smaller cuts take this branch; use closes the stream after the read.
            val inStream = FileInputStream(outputPath)
            val data = ByteArray(inStream.available())
            inStream.use { it.read(data) }
            params.O(data)
            params.U(f.j.a.a.a.g.b.QCloudSourceTypeData)
        } else {
            params.V(url)
            params.U(f.j.a.a.a.g.b.QCloudSourceTypeUrl)
        }
        params.Q(2)
        params.R(0)
        params.N(1)
        params.S("")
        recognizer.p(params)
    }

    override fun c(
        recognizer: b?,
        requestId: Long,
        resultJson: String?,
        resultCode: Int,
        e: Exception?
    ) {
        // Only codes -1, 2 and 3 are handled; each of them dismisses the dialog, deletes the cut
        // file and sets the text box, and any other code leaves both the dialog and the file in
        // place.
        when (resultCode) {
            -1 -> {
                dismissWaitingDialog()
                FileUtils.deleteFile(outputPath)
                // With a null result or a failed parse, the text box keeps its old content.
                val model = if (resultJson != null) TextModel.getGsonModel(resultJson) else null
                if (model != null) {
                    findViewById<EditText>(ViewIds.et_content).setText(model.response?.error?.message)
                }
            }
            2 -> {
                dismissWaitingDialog()
                FileUtils.deleteFile(outputPath)
                // The raw resultJson string goes into the box unchanged.
                findViewById<EditText>(ViewIds.et_content).setText(resultJson)
            }
            3 -> {
                dismissWaitingDialog()
                FileUtils.deleteFile(outputPath)
                findViewById<EditText>(ViewIds.et_content).setText("暂未未识别出有效文字")
            }
        }
    }

    /**
     * Starts the 50 ms tick that drives the seek bar, using the executor that stopProgressTimer
     * recreates.
     */
    private fun startProgressTimer() {
        if (!running) {
            running = true
            // Running must be set true before this call, or the stop routine returns at once and
            // the executor stays null. With running true it shuts down any old executor and its
            // finally block creates a fresh one, which the next line schedules on. Set again after,
            // so onDestroy shuts it down.
            stopProgressTimer(false)
            running = true
            // The task only posts an empty message, so every view update runs in progressHandler
            // on the main thread; the first tick runs at once because the initial delay is 0.
            executor!!.scheduleAtFixedRate(object : Runnable {
                override fun run() {
                    progressHandler.sendEmptyMessage(0)
                }
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Shuts down the current executor when running is true; with destroy false the finally block
     * creates a new two-thread executor, and with destroy true none is created.
     */
    private fun stopProgressTimer(destroy: Boolean) {
        if (running) {
            running = false
            try {
                if (executor != null) {
                    executor!!.shutdown()
                    executor = null
                }
                if (destroy) return
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!destroy) executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    /**
     * Called by the crop view with the handle offsets in milliseconds; moving the left handle also
     * seeks the player to the new start.
     */
    override fun onUpdateTime(leftOff: Int, rightOff: Int) {
        if (startMs != leftOff) {
            startMs = leftOff
            player.seekTo(startMs)
        }
        if (endMs != rightOff) {
            endMs = rightOff
        }
        findViewById<TextView>(ViewIds.tvTotalTime).text = MediaUtil.formatTime(endMs - startMs)
        findViewById<TextView>(ViewIds.tv_crop).text = "已选：" + findViewById<TextView>(ViewIds.tvTotalTime).text
        findViewById<TextView>(ViewIds.tv_play).text = "播放：" + MediaUtil.formatTime(startMs)
        // The bar now spans only the selection, e.g. offsets 2000 and 9000 give a max of 7000.
        findViewById<SeekBar>(ViewIds.sbMusic).max = (endMs - startMs)
    }

    /**
     * Bound to the main looper so the timer thread's messages update views on the UI thread.
     */
    private val progressHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking) {
                return
            }
            val current = player.currentPosition
            // Playback that passed the right crop handle rewinds to startMs and resets the bar, so
            // play repeats only the selected range; a paused player keeps its place.
            if (current >= endMs) {
                if (player.isPlaying) player.pause()
                player.seekTo(startMs)
                findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_play)
                findViewById<TextView>(ViewIds.tv_play).text = "播放：" + MediaUtil.formatTime(startMs)
                findViewById<SeekBar>(ViewIds.sbMusic).progress = 0
            } else {
                findViewById<TextView>(ViewIds.tv_play).text = "播放：" + MediaUtil.formatTime(current)
                // Progress is relative, e.g. position 4500 with startMs 3000 sets the bar to 1500.
                findViewById<SeekBar>(ViewIds.sbMusic).progress = current - startMs
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The timer is stopped and queued ticks removed before release, so no later tick reads
        // position from a released player.
        stopProgressTimer(true)
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        if (cropSubscriber != null) {
            // Disposing the subscriber keeps an FFmpeg run that is still going from calling back
            // into a destroyed activity.
            cropSubscriber!!.dispose()
        }
    }

    override fun onPause() {
        // The position is saved, playing or paused, and onResume seeks back to it.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Restores the position taken in onPause; playback stays paused until play is pressed
        // again.
        player.seekTo(savedPosition)
    }
}
