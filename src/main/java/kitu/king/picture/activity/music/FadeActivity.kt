/*
 * Lets the user preview an audio file, choose a crop range and fade-in and fade-out lengths in
 * whole seconds, then writes that range to a new mp3 through FFmpeg's afade filter. A MediaPlayer
 * plays the file, while a scheduled executor sends a message every 50 ms to PlaybackHandler on the
 * main looper; the handler mirrors the position into the seek bar and labels, and stops playback
 * at cropEnd. MusicCropView reports range changes through onUpdateTime, which rescales the seek
 * bar, recomputes the fade limit and resets both fades. Saving first checks the settings, then
 * passes through checkAdAccess; only onAdPassed leads to saveClip.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.PickMediaContract

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils

import com.quexin.pickmedialib.MediaUtil
import music.deal.zero.view.MusicCropView

@SuppressLint("SetTextI18n")
class FadeActivity : AdActivity(), MusicCropView.OnUpdateTimeListener {

    /**
     * The audio being edited; it is replaced when the user picks a different file.
     */
    private lateinit var mMediaModel: MediaModel

    override fun getLayoutId() = R.layout.activity_music_fade

    /**
     * Keeps the prepared listener's one-time label and crop setup from running again for the same
     * file; it is cleared when a new file is picked.
     */
    private var prepared = false

    private val mediaPlayer: MediaPlayer = MediaPlayer()
    private val playbackHandler: PlaybackHandler = PlaybackHandler()

    /**
     * Built by stopTimer(false) inside startTimer and shut down by stopTimer; it is null before
     * the first play and after onDestroy.
     */
    private var scheduler: ScheduledThreadPoolExecutor? = null
    private var timerRunning = false

    /**
     * True while the user drags the seek bar, so the handler leaves the bar alone.
     */
    private var seeking = false

    /**
     * Crop bounds in milliseconds of the source file; seek bar progress is measured from
     * cropStart.
     */
    private var cropStart = 0
    private var cropEnd = 0

    /**
     * Fade lengths in whole seconds, each kept between 0 and maxFadeSeconds by the button
     * enabling.
     */
    private var fadeInSeconds = 0
    private var fadeOutSeconds = 0
    private var maxFadeSeconds = 0

    /**
     * Position captured in onPause, and sought back to in onResume; it stays 0 until the first
     * pause.
     */
    private var resumePosition = 0

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topBar).setTitle("淡入淡出")
        findViewById<QMUITopBarLayout>(R.id.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        // Turns off swipe-to-go-back when the content root is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }
        // Without a "Model" extra the activity finishes and returns, so the later setup never
        // reads the uninitialised model.
        mMediaModel = intent.getParcelableExtra("Model") ?: run {
            finish()
            return
        }
        setupPlayer()
        setupControls()
        // Queued on the view's message queue, so the bounds update runs after initViews has
        // finished.
        findViewById<MusicCropView>(R.id.musicCropView).post {
            findViewById<MusicCropView>(R.id.musicCropView).updateCropBounds()
        }
    }

    private fun setupControls() {
        // Picking the same path again is ignored; a different file clears prepared and reloads the
        // player.
        val launcher =
            registerForActivityResult(PickMediaContract()) {
                if (it.isSuccess()) {
                    val pickerModel = it.data[0]
                    if (!mMediaModel.path.equals(pickerModel.path)) {
                        mMediaModel = pickerModel
                        prepared = false
                        setupPlayer()
                    }
                }
            }
        findViewById<LinearLayout>(R.id.btnChange).setOnClickListener(PickClickListener(launcher))

        // Both minus buttons start disabled because both fades start at 0.
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).setOnClickListener {
            fadeInSeconds--
            findViewById<TextView>(R.id.tv_time_in_v).text =
                "${fadeInSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled =
                true
            if (fadeInSeconds == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled =
                    false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).setOnClickListener {
            fadeInSeconds++
            findViewById<TextView>(R.id.tv_time_in_v).text =
                "${fadeInSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled =
                true
            // With maxFadeSeconds 3, the third press disables plus, so the fade cannot pass the
            // limit.
            if (fadeInSeconds == maxFadeSeconds) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled =
                    false
            }
        }

        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).setOnClickListener {
            fadeOutSeconds--
            findViewById<TextView>(R.id.tv_time_out_v).text =
                "${fadeOutSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled =
                true
            if (fadeOutSeconds == 0) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled =
                    false
            }
        }
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).setOnClickListener {
            fadeOutSeconds++
            findViewById<TextView>(R.id.tv_time_out_v).text =
                "${fadeOutSeconds}秒"
            findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled =
                true
            if (fadeOutSeconds == maxFadeSeconds) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled =
                    false
            }
        }
    }

    private fun setupPlayer() {
        // Reset first so the same player can take a new data source after a file change.
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mMediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        mediaPlayer.setOnPreparedListener {
            if (!prepared) {
                val timeLabel =
                    MediaUtil.formatTime(
                        mediaPlayer.duration
                    )
                findViewById<TextView>(R.id.tv_crop).text = "已选：${timeLabel}"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：${timeLabel}"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = "${timeLabel}"
                // Before any crop the bar spans the whole file, so progress equals the play
                // position.
                findViewById<SeekBar>(R.id.sb_music).max = mediaPlayer.duration
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                findViewById<MusicCropView>(R.id.musicCropView).setup(
                    mediaPlayer.duration,
                    this
                )
                // Until the crop view reports otherwise, the range is the whole file.
                cropEnd = mediaPlayer.duration
                prepared = true
                // A 10,000 ms file allows fades of up to 3 seconds; anything under 3,000 ms gives
                // 0 and leaves both plus buttons disabled.
                maxFadeSeconds = mediaPlayer.duration / 3000
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = maxFadeSeconds > 0
                findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = maxFadeSeconds > 0
            }
        }
        mediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.btnPlay)
                .setImageResource(R.mipmap.music_icon_play)
        }
        findViewById<TextView>(R.id.tv_title).text = mMediaModel.name
        findViewById<QMUIAlphaImageButton>(R.id.btnPlay).setOnClickListener {
            // Pausing leaves the timer running; startTimer does nothing when it is already on, so
            // repeated plays do not add schedules.
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.btnPlay)
                    .setImageResource(R.mipmap.music_icon_play)
                mediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.btnPlay)
                    .setImageResource(R.mipmap.music_icon_pause)
                mediaPlayer.start()
                startTimer()
            }
        }
        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(
            object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    findViewById<TextView>(R.id.tv_time1)
                        .text = MediaUtil.formatTime(progress)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    seeking = true
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    seeking = false
                    // Progress is relative to the crop, so with cropStart 4,000 and progress 1,500
                    // the player seeks to 5,500 ms.
                    mediaPlayer.seekTo(cropStart + findViewById<SeekBar>(R.id.sb_music).progress)
                }
            }
        )
        findViewById<QMUIAlphaImageButton>(R.id.tvSave).setOnClickListener {
            // With both fades at 0 the output would have no fades, so nothing is saved.
            if (fadeInSeconds == 0 && fadeOutSeconds == 0) {
                showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topBar), "未改变，无需保存")
                return@setOnClickListener
            }
            // A range of 800 ms is refused; 1,000 ms or more proceeds.
            if (cropEnd - cropStart < 1000) {
                showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topBar), "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            // Saving goes on only through onAdPassed, not from here.
            checkAdAccess()
        }
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // Posted to the top bar so the save starts from the main thread's queue after the ad
        // callback has returned.
        findViewById<QMUITopBarLayout>(R.id.topBar).post {
            saveClip()
        }
    }

    /**
     * Held so onDestroy can dispose a conversion that is still running.
     */
    private var ffmpegSubscriber: RxFFmpegSubscriber? = null

    private fun saveClip() {
        showLoadingWithMessage("保存中")
        // Each save gets a fresh file name under the app's save directory.
        val outputPath = App.getInstance().getSavePath() + "/" +
            FileUtils.createFileName() + ".mp3"
        val command = RxFFmpegCommandList().apply {
            // With -ss and -t before -i, FFmpeg reads only the chosen range, so the filter times
            // below are measured from the clip's start.
            append("-ss")
            // Times keep their milliseconds: start 2,500 ms and end 9,800 ms give -ss 2.5 and
            // -t 7.3.
            val ss = cropStart / 1000.toFloat()
            append(ss.toString())
            append("-t")
            val t = (cropEnd - cropStart) / 1000.toFloat()
            append(t.toString())
            append("-i")
            append(mMediaModel.path)
            append("-af")
            // With t 7.3 and a 2-second fade-out, the fade-out starts at 5.3 and ends at 7.3; the
            // fade-in always begins at 0.
            append(
                "afade=t=in:ss=0:d=$fadeInSeconds,afade=t=out:st=${t - fadeOutSeconds}:d=$fadeOutSeconds"
            )
            append(outputPath)
        }
        val subscriber =
            object : RxFFmpegSubscriber() {
                override fun onFinish() {
                    dismissWaitingDialog()
                    // Scanning the new file lets other apps find it through the media store.
                    MediaUtil.scanFile(context, outputPath)
                    Toast.makeText(
                        this@FadeActivity,
                        "已保存",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                    finish()
                }

                override fun onProgress(
                    progress: Int,
                    progressTime: Long
                ) {
                    println("Speed-Change-Tone-progress: $progress")
                }

                override fun onCancel() {
                    println("Speed-Change-Tone-onCancel")
                }

                // On failure the dialog closes and the activity stays open, so the user can change
                // settings and retry.
                override fun onError(
                    message: String
                ) {
                    dismissWaitingDialog()
                    showTipDelayed(
                        findViewById<QMUITopBarLayout>(R.id.topBar),
                        "音频有误或已被处理过！"
                    )
                }
            }
        ffmpegSubscriber = subscriber
        val build = command.build()
        RxFFmpegInvoke.getInstance().runCommandRxJava(build)
            .subscribe(subscriber)
    }

    /**
     * Only startTimer builds the executor; it is null until the first play.
     */
    private fun startTimer() {
        if (!timerRunning) {
            // Set first so stopTimer takes its branch and builds a fresh executor; set again
            // after it, so later calls keep the one 50 ms schedule and onDestroy shuts it down.
            timerRunning = true
            // 重建线程池后每 50ms 刷新一次播放进度
            stopTimer(false)
            timerRunning = true
            scheduler!!.scheduleAtFixedRate(
                {
                    playbackHandler.sendEmptyMessage(0)
                },
                0,
                50,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Shuts down the current executor and, unless destroy is true, creates a new one; the
     * timerRunning check makes repeat calls do nothing.
     */
    private fun stopTimer(destroy: Boolean) {
        if (timerRunning) {
            timerRunning = false
            try {
                scheduler?.shutdown()
                scheduler = null
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The finally block creates the replacement executor even when shutdown throws.
                if (!destroy) {
                    scheduler = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    override fun onPause() {
        // The position is saved before pausing, so onResume returns to the same place.
        resumePosition = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.btnPlay).setImageResource(R.mipmap.music_icon_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Seeks even when the activity had never paused, in which case the position is 0.
        mediaPlayer.seekTo(resumePosition)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopTimer(true)
        playbackHandler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        ffmpegSubscriber?.dispose()
    }

    override fun onUpdateTime(start: Int, end: Int) {
        // Seeks only when the start moved, so dragging only the end handle does not jump playback.
        if (cropStart != start) {
            cropStart = start
            mediaPlayer.seekTo(cropStart)
        }
        if (cropEnd != end) {
            cropEnd = end
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtil.formatTime(cropEnd - cropStart)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtil.formatTime(cropStart)}"
        // The bar now spans only the selection, matching the cropStart offset used elsewhere.
        findViewById<SeekBar>(R.id.sb_music).max = cropEnd - cropStart
        // 淡入淡出最长为选中时长的三分之一（秒）
        maxFadeSeconds = (end - start) / 3000
        // Both fades go back to 0 on any range change, because old values could exceed the new
        // limit.
        fadeInSeconds = 0
        fadeOutSeconds = 0
        findViewById<TextView>(R.id.tv_time_in_v).text =
            "${fadeInSeconds}秒"
        findViewById<TextView>(R.id.tv_time_out_v).text =
            "${fadeOutSeconds}秒"
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_in).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_reduce_out).isEnabled = false
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_in).isEnabled = maxFadeSeconds > 0
        findViewById<QMUIAlphaImageButton>(R.id.qib_add_out).isEnabled = maxFadeSeconds > 0
    }

    /**
     * Bound to the main looper, so the timer thread's messages update views on the UI thread.
     */
    private inner class PlaybackHandler : Handler(Looper.getMainLooper()) {

        override fun handleMessage(msg: Message) {
            // While the user drags, ticks are skipped so the thumb is not pulled back to the play
            // position.
            if (seeking) {
                return
            }
            val currentPosition = mediaPlayer.currentPosition
            // Playback is treated as finished at cropEnd, not at the end of the file; a paused
            // player keeps its place.
            if (currentPosition < cropEnd) {
                findViewById<TextView>(R.id.tv_play).text = "播放：${
                    MediaUtil.formatTime(
                        currentPosition
                    )
                }"
                // Progress is the offset into the crop: position 6,200 with cropStart 4,000 gives
                // 2,200.
                findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - cropStart
            } else {
                // Reaching cropEnd pauses playback and rewinds to cropStart, so the next play
                // starts at the selection.
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(cropStart)
                findViewById<QMUIAlphaImageButton>(R.id.btnPlay)
                    .setImageResource(R.mipmap.music_icon_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${
                    MediaUtil.formatTime(
                        cropStart
                    )
                }"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            }
        }
    }
}
