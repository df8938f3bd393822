/*
 * Plays a picked audio file, lets the user mark a start and end on MusicCropView, and cuts that
 * range into a new MP3 with FFmpeg. MusicCropView reports the range through onUpdateTime, which
 * stores cropStart and cropEnd in milliseconds. The seek bar, the labels and the progress ticks
 * all measure against that window, and seek bar progress is the offset from cropStart. Pressing
 * play starts a scheduled executor that sends a message every 50 ms to a main-thread handler,
 * which either updates the UI or rewinds at cropEnd. Confirming a range of at least one second
 * goes through onAdPassed into cropAudio, which shows a non-cancelable dialog until FFmpeg
 * finishes or fails.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import com.quexin.pickmedialib.PickMediaContract

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils

import music.deal.zero.view.MusicCropView

import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n")
class MusicCropActivity : AdActivity(), MusicCropView.OnUpdateTimeListener {

    /**
     * Set from the "Model" extra, or replaced when the picker returns a different path;
     * preparePlayer reads its path.
     */
    private lateinit var mediaModel: MediaModel
    /**
     * One player for the activity's lifetime: preparePlayer resets it for each new source and
     * onDestroy releases it.
     */
    private val player = MediaPlayer()
    /**
     * Guards the duration-based UI and crop-view setup so it is applied once per source; cleared
     * when a new file is picked.
     */
    private var prepared = false
    /**
     * True while the user drags the seek bar, so progress ticks do not overwrite the thumb
     * position.
     */
    private var seeking = false
    /**
     * Playback position captured in onPause and restored by seeking in onResume.
     */
    private var savedPosition = 0
    /**
     * Selection bounds in milliseconds of the source track.
     */
    private var cropStart = 0
    private var cropEnd = 0

    /**
     * Kept so onDestroy can dispose an FFmpeg run that is still in progress.
     */
    private var cropSubscriber: RxFFmpegSubscriber? = null

    /**
     * Receives ticks posted from the executor thread and does all view work on the main looper.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking) return
            val currentPosition = player.currentPosition
            // Keep updating inside the selection, playing or paused. Any tick that finds the player
            // at/after cropEnd rewinds to cropStart and resets the UI.
            if (currentPosition < cropEnd) {
                findViewById<TextView>(ViewIds.tv_play).text = "播放：${MediaUtil.formatTime(currentPosition)}"
                // The seek bar runs from 0 to cropEnd - cropStart, so a player at 5200 ms with
                // cropStart 2000 shows progress 3200.
                findViewById<SeekBar>(ViewIds.sbMusic).progress = currentPosition - cropStart
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                // The ticker keeps running after the rewind, so later ticks find the player below
                // cropEnd and show the rewound position.
                player.seekTo(cropStart)
                findViewById<QMUIAlphaImageButton>(ViewIds.playButton).setImageResource(R.mipmap.music_icon_play)
                findViewById<TextView>(ViewIds.tv_play).text = "播放：${MediaUtil.formatTime(cropStart)}"
                findViewById<SeekBar>(ViewIds.sbMusic).progress = 0
            }
        }
    }

    /**
     * Created by stopProgressTicker, not here, and stays null until playback first starts.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Whether a schedule is installed; both ticker methods check it so repeated play presses do
     * not stack schedules.
     */
    private var timerActive = false

    override fun getLayoutId() = R.layout.activity_music_crop

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("音频裁剪")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }

        // Without a model there is nothing to play, so the screen closes before the player is
        // touched.
        intent.getParcelableExtra<MediaModel>("Model")?.let {
            mediaModel = it
        } ?: run {
            finish()
            return
        }


        preparePlayer()

        // Swipe-back is disabled only when the content root is a SwipeBackLayout; other layouts
        // are left as they are.
        val childView = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
        if (childView is SwipeBackLayout) {
            childView.setEnableSwipeBack(false)
        }

        // Posted so the view has been laid out before it computes its bounds.
        findViewById<MusicCropView>(ViewIds.musicCropView).post {
            findViewById<MusicCropView>(ViewIds.musicCropView).updateCropBounds()
        }

        // Only the first picked item is used, and picking the same path again keeps the current
        // player and selection.
        val pickMediaLauncher = registerForActivityResult(PickMediaContract()) { result ->
            if (result.isSuccess()) {
                result.data[0].let {
                    if (mediaModel.path != it.path) {
                        mediaModel = it
                        prepared = false
                        preparePlayer()
                    }
                }
            }
        }

        findViewById<View>(ViewIds.btnPickMusic).setOnClickListener(PickLaunchClickListener(pickMediaLauncher))
    }

    /**
     * Runs the crop on a later main-thread pass via post, after the base class handling returns.
     */
    override fun onAdPassed() {
        super.onAdPassed()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).post { cropAudio() }
    }

    /**
     * Stops the ticker with isFinish set so no new executor is created, then drops queued ticks
     * before releasing the player they would read.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopProgressTicker(true)
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        cropSubscriber?.dispose()
    }

    /**
     * The position is saved before pausing so onResume can seek back to it; the icon is reset
     * because playback does not resume by itself.
     */
    override fun onPause() {
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(ViewIds.playButton).setImageResource(R.mipmap.music_icon_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    /**
     * Called by MusicCropView with the selected bounds in ms. Only a changed start seeks the
     * player, so moving just the end keeps playback where it is. For start 2000 and end 9500, the
     * labels show 7500 ms formatted and the seek bar max becomes 7500.
     */
    override fun onUpdateTime(start: Int, end: Int) {
        if (cropStart != start) {
            cropStart = start
            player.seekTo(cropStart)
        }
        if (cropEnd != end) {
            cropEnd = end
        }
        findViewById<TextView>(ViewIds.tvTotalTime).text = MediaUtil.formatTime(cropEnd - cropStart)
        findViewById<TextView>(ViewIds.tv_crop).text = "已选：${findViewById<TextView>(ViewIds.tvTotalTime).text}"

        findViewById<TextView>(ViewIds.tv_play).text = "播放：${MediaUtil.formatTime(cropStart)}"
        findViewById<SeekBar>(ViewIds.sbMusic).max = cropEnd - cropStart
    }

    /**
     * Reset clears the previous source before setDataSource, and prepare runs synchronously before
     * the listeners and click handlers are installed; each call replaces the earlier handlers.
     */
    private fun preparePlayer() {
        player.reset()
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        player.prepare()

        player.setOnPreparedListener {
            if (!prepared) {
                val formatDuration = MediaUtil.formatTime(player.duration)
                findViewById<TextView>(ViewIds.tv_crop).text = "已选：$formatDuration"
                findViewById<TextView>(ViewIds.tv_play).text = "播放：00:00"

                findViewById<TextView>(ViewIds.tv_all).text = "全部：$formatDuration"
                findViewById<TextView>(ViewIds.tvPlayTime).text = "00:00"
                findViewById<TextView>(ViewIds.tvTotalTime).text = formatDuration
                // Until a range is reported, the seek bar spans the whole track.
                findViewById<SeekBar>(ViewIds.sbMusic).max = player.duration
                findViewById<SeekBar>(ViewIds.sbMusic).progress = 0
                findViewById<MusicCropView>(ViewIds.musicCropView).setup(player.duration, this@MusicCropActivity)
                // The initial selection ends at the full duration.
                cropEnd = player.duration
                prepared = true
            }
        }
        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(ViewIds.playButton).setImageResource(R.mipmap.music_icon_play)
        }

        findViewById<TextView>(ViewIds.tvMusicTitle).text = mediaModel.name

        // Starting playback also starts the ticker; pausing leaves it scheduled so the UI keeps
        // tracking the position.
        findViewById<QMUIAlphaImageButton>(ViewIds.playButton).setOnClickListener {
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(ViewIds.playButton).setImageResource(R.mipmap.music_icon_play)
                player.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.playButton).setImageResource(R.mipmap.music_icon_pause)
                player.start()
                startProgressTicker()
            }
        }

        findViewById<SeekBar>(ViewIds.sbMusic).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(ViewIds.tvPlayTime).text = MediaUtil.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            // Maps the thumb back to an absolute position by adding cropStart: progress 1500 with
            // cropStart 4000 seeks to 5500 ms.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                player.seekTo(findViewById<SeekBar>(ViewIds.sbMusic).progress + cropStart)
            }
        })

        findViewById<TextView>(ViewIds.tvConfirm).setOnClickListener {
            // Selections shorter than 1000 ms are rejected with a tip.
            if (cropEnd - cropStart < 1000) {
                showSuccessTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "裁剪时长最短1秒钟")
                return@setOnClickListener
            }
            // Goes straight to onAdPassed, whose post then runs cropAudio.
            onAdPassed()
        }
    }

    /**
     * Every view change in the FFmpeg callbacks goes through runOnUiThread, so it runs on the main
     * thread whatever thread the callback arrives on.
     */
    private fun cropAudio() {
        val dialog = Dialog(context, R.style.CustomDialog)
        dialog.setContentView(R.layout.music_dialog_progress)
        dialog.findViewById<TextView>(ViewIds.progress_title).text = "裁剪中"
        dialog.findViewById<TextView>(ViewIds.progress_tip).text = "请勿退出当前界面，以免裁剪失败！"
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()

        // The output name comes from FileUtils.createFileName under the app save path, with an
        // .mp3 extension.
        val outPath = App.getContext().getSavePath() + "/" + FileUtils.createFileName() + ".mp3"
        val commandList = RxFFmpegCommandList().apply {
            append("-i")
            append(mediaModel.path)
            append("-ss")
            // Seconds with the milliseconds kept. For example, a selection of 2500..6200 ms becomes
            // "-ss 2.5 -t 3.7".
            append((cropStart / 1000.toFloat()).toString())
            append("-t")
            append(((cropEnd - cropStart) / 1000.toFloat()).toString())
            append(outPath)
        }
        val rxFFmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onProgress(progress: Int, progressTime: Long) {
                println("Crop-progress: $progress")
                runOnUiThread {
                    dialog.findViewById<ProgressBar>(ViewIds.progress_bar_content).progress = progress
                }
            }

            override fun onCancel() {
                println("Crop-onCancel")
            }

            override fun onFinish() {
                // Scans the output first, then closes the dialog and the activity on the main
                // thread.
                MediaUtil.scanFile(context, outPath)
                runOnUiThread {
                    dialog.dismiss()
                    Toast.makeText(this@MusicCropActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            // On error only the dialog closes; the screen stays open for another try.
            override fun onError(message: String?) {
                runOnUiThread {
                    dialog.dismiss()
                    showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.topBar), "音频有误或已被处理过！")
                }
            }
        }
        cropSubscriber = rxFFmpegSubscriber
        RxFFmpegInvoke.getInstance().runCommandRxJava(commandList.build())
            .subscribe(rxFFmpegSubscriber)
    }

    /**
     * Only one schedule is kept, and calls while timerActive is true do nothing.
     */
    private fun startProgressTicker() {
        if (!timerActive) {
            timerActive = true
            // timerActive is set first so this call actually runs and installs a fresh executor.
            // On the first call, executor would otherwise still be null. Set again after, so
            // onDestroy shuts the executor down.
            stopProgressTicker()
            timerActive = true
            // Fires at once and then every 50 ms; each run only sends an empty message, leaving
            // the view work to progressHandler.
            executor!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    // Shuts the ticker down; a fresh executor is created unless the activity is finishing.
    private fun stopProgressTicker(isFinish: Boolean = false) {
        // Nothing happens unless a ticker is active.
        if (timerActive) {
            timerActive = false
            try {
                executor?.shutdown()
                executor = null
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!isFinish) {
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }

    companion object {
        /**
         * Passes the model under "Model", the key initViews reads; a null context starts nothing.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<MusicCropActivity>("Model" to model)
        }
    }
}
