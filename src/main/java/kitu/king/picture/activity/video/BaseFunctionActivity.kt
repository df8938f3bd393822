/*
 * Base screen for video editing: it plays one clip, wires the mute, play/pause and export buttons,
 * and runs an FFmpeg export behind a progress dialog. initViews reads the intent, then initTopBar
 * and initPlayer, and may start playback through startPlayback. Player state changes come back
 * through the controller and are forwarded to the open on* hooks. The export button pauses
 * playback and calls onAdPassed, which posts exportVideo. Subclasses run their FFmpeg command with
 * the subscriber from createSubscriber, which drives the dialog and calls onExportSuccess or
 * onExportError.
 */
package kitu.king.picture.activity.video

import android.annotation.SuppressLint
import android.app.Dialog
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaUtil
import com.xiao.nicevideoplayer.NiceVideoFilterPlayer
import com.xiao.nicevideoplayer.NoneVideoPlayerController
import com.xiao.nicevideoplayer.NiceUtil

import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.io.File

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity

@SuppressLint("SetTextI18n")
abstract class BaseFunctionActivity : AdActivity() {

    /**
     * Stays null until initPlayer runs, so each use goes through a safe call.
     */
    private var player: NiceVideoFilterPlayer? = null
    private var voiceButton: QMUIAlphaImageButton? = null
    private var playButton: QMUIAlphaImageButton? = null
    private var timeText: TextView? = null
    private var topBar: QMUITopBarLayout? = null
    private var videoPath = ""
    /**
     * Volume that unmuting puts back; muting sets the player to 0 but leaves this value unchanged.
     */
    private var savedVolume = 0
    /**
     * Holds the last subscriber that createSubscriber built, so onDestroy can dispose a running
     * export.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    private var progressDialog: Dialog? = null
    /**
     * Set in initViews from the "Videos" extra, or empty if the extra is absent.
     */
    protected lateinit var mVideos: ArrayList<String>

    abstract fun exportVideo()
    protected open fun isAutoPlay(): Boolean = true
    protected open fun shouldPlayOnStart(): Boolean = true
    protected open fun onPlaying() {}
    protected open fun onPaused() {}
    protected open fun onStarted() {}
    protected open fun onCompleted() {}
    protected open fun onPlayError() {}
    protected open fun onExportSuccess(savePath: String) {}
    protected open fun onExportError(msg: String?) {}

    protected fun getVideoPath(): String = videoPath

    /**
     * FFmpeg progress updates the dialog, finish and error close it and call the export hooks, and
     * cancel only closes it.
     */
    protected fun createSubscriber(savePath: String): RxFFmpegSubscriber {
        return object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissProgressDialog()
                onExportSuccess(savePath)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                updateDialogProgress(progress)
            }

            override fun onCancel() {
                dismissProgressDialog()
            }

            override fun onError(message: String?) {
                dismissProgressDialog()
                onExportError(message)
            }
        }.also { subscriber = it }
    }

    /**
     * Must run after initPlayer, since it reads the volume from the player and attaches the button
     * listeners.
     */
    protected fun startPlayback(path: String = videoPath) {
        player?.setUpStart(path)
        savedVolume = player?.volume ?: 0
        // Muted at start: unmuting restores half of the maximum volume
        if (savedVolume == 0) {
            savedVolume = (player?.maxVolume ?: 0) / 2
            voiceButton?.isSelected = true
        }

        // A selected voice button means muted: a click while selected restores savedVolume,
        // otherwise it sets the volume to 0.
        voiceButton?.setOnClickListener { button ->
            if (button.isSelected) {
                player?.volume = savedVolume
                button.isSelected = false
            } else {
                player?.volume = 0
                button.isSelected = true
            }
        }

        // Pauses while playing or buffering-playing, otherwise restarts, so one button toggles
        // both ways.
        playButton?.setOnClickListener {
            if (player?.isPlaying() == true || player?.isBufferingPlaying() == true) {
                player?.pause()
            } else {
                player?.restart()
            }
        }
    }

    /**
     * Any open dialog is dismissed and replaced, so at most one progress dialog is tracked at a
     * time.
     */
    protected fun showProgressDialog(title: String = "", progress: Int = 0) {
        if (progressDialog?.isShowing == true) {
            progressDialog?.dismiss()
        }
        progressDialog = null
        progressDialog = Dialog(context, R.style.CustomDialog)
        progressDialog?.run {
            setContentView(R.layout.video_edit_dialog_progress_video_base)
            // An empty title keeps the title that the layout defines.
            if (title.isNotEmpty())
                findViewById<TextView>(ViewIds.dialogTitle)?.text = title
            findViewById<ProgressBar>(ViewIds.dialogProgress)?.progress = progress
            setCanceledOnTouchOutside(false)
            setCancelable(false)
            show()
        }
    }

    /**
     * If no dialog is showing, one is created with the layout's default title, so a progress event
     * still shows a dialog.
     */
    protected fun updateDialogProgress(progress: Int) {
        progressDialog?.run {
            if (isShowing)
                findViewById<ProgressBar>(ViewIds.dialogProgress)?.progress = progress
            else
                showProgressDialog(progress = progress)
        } ?: showProgressDialog(progress = progress)
    }

    protected fun dismissProgressDialog() {
        if(progressDialog?.isShowing == true){
            progressDialog?.dismiss()
        }
        progressDialog = null
    }

    /**
     * Exits early only when the single path is empty or missing and the "Videos" list is also
     * empty, so a valid list alone is enough to continue.
     */
    override fun initViews() {
        videoPath = intent.getStringExtra("Video") ?: ""
        mVideos = intent.getStringArrayListExtra("Videos") ?: arrayListOf()
        if (videoPath.isEmpty() || !File(videoPath).exists()) {
            if (mVideos.isEmpty()) {
                Toast.makeText(this, "视频有误或不存在！", Toast.LENGTH_SHORT).show()
                finish()
                return
            }
        }
        initTopBar()
        initPlayer()
    }

    private fun initTopBar() {
        topBar = findViewById(R.id.topBar)
        topBar?.addLeftBackImageButton()?.setOnClickListener {finish()}
        topBar?.addRightImageButton(R.mipmap.video_edit_ic_export, R.id.top_bar_right_image)
            ?.setOnClickListener {
                // A selected play button means playback is running, and the simulated click pauses
                // it before export.
                if (playButton?.isSelected == true) playButton?.performClick()
                onAdPassed()
            }
    }

    private fun initPlayer() {
        player = findViewById(R.id.video_player)
        voiceButton = findViewById(R.id.qib_voice)
        playButton = findViewById(R.id.qib_play)
        timeText = findViewById(R.id.tv_time)

        player?.run {
            setController(object : NoneVideoPlayerController(this@BaseFunctionActivity) {
                // Shows the position and duration as "current/total" in the time label.
                override fun updateProgress() {
                    timeText?.text =
                        "${NiceUtil.formatTime(mNiceVideoPlayer.currentPosition)}" +
                                "/${NiceUtil.formatTime(mNiceVideoPlayer.duration)}"
                }

                // States 3 and 5 mark the play button selected and call onStarted, 4 and 6 clear
                // it and call onPaused, 2 starts the progress timer and calls onPlaying, and 8
                // calls onCompleted.
                override fun onPlayStateChanged(playState: Int) {
                    when (playState) {
                        3 -> {
                            playButton?.isSelected = true
                            onStarted()
                        }
                        4 -> {
                            playButton?.isSelected = false
                            onPaused()
                        }
                        2 -> {
                            startUpdateProgressTimer()
                            onPlaying()
                        }
                        5 -> {
                            playButton?.isSelected = true
                            onStarted()
                        }
                        6 -> {
                            playButton?.isSelected = false
                            onPaused()
                        }
                        8 -> {
                            onCompleted()
                        }
                        -1, 7 -> {
                            cancelUpdateProgressTimer()
                            if (!isAutoPlay())
                                playButton?.isSelected = false
                            onPlayError()
                        }
                    }
                }
            })
            setAutoPlay(isAutoPlay())
        }

        // Subclasses can return false from shouldPlayOnStart and call startPlayback later, for
        // example with another path.
        if (shouldPlayOnStart()) {
            startPlayback()
        }
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // Posting to the top bar runs the export on the main thread after the current click or
        // callback finishes.
        topBar?.post { exportVideo() }
    }

    override fun onPause() {
        super.onPause()
        player?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        MediaUtil.clearCache(App.getContext().getCachePath())
        // Disposing stops callbacks from a running export from reaching a destroyed activity.
        subscriber?.dispose()
        dismissProgressDialog()
        player?.release()
    }
}
