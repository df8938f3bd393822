/*
 * Plays one audio file with a seek bar and renders a copy with a changed tempo, a semitone pitch
 * shift, or both, through FFmpeg. initViews reads the MediaModel extra, prepares the single
 * MediaPlayer and wires the picker, the play button and the sliders. Pressing play starts a 50 ms
 * timer on a pool thread, which posts to a main-thread Handler that moves the seek bar. Saving
 * goes through onAdPassed: the tone pass runs first when a shift is set, and it hands its cached
 * output to the speed pass when a tempo is also chosen. The slider fields speedIndex and
 * toneSemitones pick the commands, and subscriber holds the running job so onDestroy can dispose
 * it.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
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


import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n")
class MusicSpeedActivity : AdActivity() {

    /*==============================================================================================
    ================================视图================================================
    ==============================================================================================*/
    override fun getLayoutId() = R.layout.activity_music_speed

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("声音调节")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // If the first child of the content view is a SwipeBackLayout, swipe-back is turned off;
        // any other layout is left unchanged.
        findViewById<View>(android.R.id.content).let { if (it is ViewGroup) it.getChildAt(0) else null }
            ?.let { if (it is SwipeBackLayout) it.setEnableSwipeBack(false) }


        // Without a MediaModel extra the activity finishes and returns before the player or the
        // sliders are set up.
        mediaModel = intent.getParcelableExtra("Model") ?: run {
            finish();return
        }
        preparePlayer()

        setupPickerAndSliders()
    }

    /**
     * The work is posted through the top bar so it runs on the main thread. Any semitone shift
     * takes the tone path, which chains to the speed pass itself; otherwise only the tempo is
     * applied, to the original file.
     */
    override fun onAdPassed() {
        super.onAdPassed()
        findViewById<QMUITopBarLayout>(ViewIds.topBar).post {
            if (toneSemitones != 0) {
                saveToneAudio()
            } else {
                saveSpeedAudio(null)
            }
        }
    }


    /*==============================================================================================
    ================================功能================================================
    ==============================================================================================*/

    private val progressHandler = @SuppressLint("HandlerLeak")
    /**
     * Bound to the main looper, so the seek bar is only touched on the UI thread, even though the
     * ticks come from executor threads. Progress is relative to startMs.
     */
    object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // While the user drags, ticks are ignored so the thumb is not pulled back under the
            // finger.
            if (seeking) {
                return
            }

            val cur = player.currentPosition
            // A paused player keeps its place; reaching endMs rewinds to startMs.
            if (cur < endMs) {
                findViewById<SeekBar>(ViewIds.sbMusic).progress = cur - startMs
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(startMs)
                findViewById<SeekBar>(ViewIds.sbMusic).progress = 0
            }
        }
    }


    /**
     * Stays null until the first startProgressTimer, which creates it through
     * stopProgressTimer(false).
     */
    private var executor: ScheduledThreadPoolExecutor? = null

    /**
     * The running flag keeps repeated play taps from stacking timers. stopProgressTimer only acts
     * when running is true, so it is set first. Pausing does not stop the timer; it ticks until
     * onDestroy and handleMessage copes with a paused player.
     */
    private fun startProgressTimer() {
        if (!running) {
            running = true
            stopProgressTimer(false)
            // Set again, so onDestroy shuts the executor down.
            running = true
            executor!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Shuts down and drops the current executor. Unless only is true, a fresh two-thread executor
     * replaces it, ready for scheduling; onDestroy passes true so nothing new is created.
     */
    private fun stopProgressTimer(only: Boolean) {
        if (running) {
            running = false
            try {
                if (executor != null) {
                    executor!!.shutdown()
                    executor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!only)
                    executor = ScheduledThreadPoolExecutor(2)
            }
        }
    }


    /**
     * The picker callback uses the first picked item. Picking the same path again is ignored. A
     * new path clears prepared, so the labels and the bar range are filled again for the new file.
     */
    private fun setupPickerAndSliders() {
        val result = registerForActivityResult(PickMediaContract()) { media ->
            if (media.isSuccess()) {
                val mediaModel = media.data[0]
                if (this.mediaModel.path != mediaModel.path) {
                    this.mediaModel = mediaModel
                    prepared = false
                    preparePlayer()
                }
            }
        }

        findViewById<View>(ViewIds.pickMusic).setOnClickListener(PickerClickListener(result))
        setupSpeedAndToneBars()
    }

    /**
     * reset lets the one MediaPlayer take a new file each time a different track is picked.
     * prepare runs synchronously before the listeners below are set.
     */
    private fun preparePlayer() {
        player.reset()
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer?) {
                // prepared makes this fill the time labels, the bar maximum and endMs only once
                // per file.
                if (!prepared) {
                    val format = MediaUtil.formatTime(player.duration)
                    findViewById<TextView>(ViewIds.tvPlayTime).text = "00:00"
                    findViewById<TextView>(ViewIds.tvTotalTime).text = format
                    findViewById<SeekBar>(ViewIds.sbMusic).max = player.duration
                    findViewById<SeekBar>(ViewIds.sbMusic).progress = 0
                    endMs = player.duration
                    prepared = true
                }
            }
        })

        // Completion only restores the play icon; the position is left to the progress handler's
        // rewind.
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer: MediaPlayer?) {
                findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_play)
            }
        })
        findViewById<TextView>(ViewIds.tvMusicTitle).text = mediaModel.name
        findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setOnClickListener(object : View.OnClickListener {
            // Starting playback also starts the progress timer; pausing leaves it running.
            override fun onClick(view: View?) {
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
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(ViewIds.tvPlayTime).text = MediaUtil.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            // The bar is relative to the window, so startMs is added back to get the player
            // position.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                player.seekTo(findViewById<SeekBar>(ViewIds.sbMusic).progress + startMs)
            }
        })
        // Saving with no tempo and no shift shows a tip and stops. So does a window under one
        // second: an 800 ms file gives endMs 800, below 1000. Otherwise the save starts at once
        // through onAdPassed.
        findViewById<TextView>(ViewIds.tvSave).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (toneSemitones == 0 && speedIndex == 0) {
                    showSuccessTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "未改变，无需保存")
                    return
                }
                if (endMs - startMs < 1 * 1000) {
                    showSuccessTip(findViewById<QMUITopBarLayout>(ViewIds.topBar), "裁剪时长最短1秒钟")
                    return
                }
                onAdPassed()


            }
        })
    }

    /**
     * Speed progress is used directly as an index into speedOptions, so it must stay within 0..4.
     * Tone progress is the semitone count itself.
     */
    private fun setupSpeedAndToneBars() {
        findViewById<TextView>(ViewIds.tvSpeed).text = "音速：x0.0"
        findViewById<TextView>(ViewIds.tvTone).text = "音调：0.0"
        findViewById<SeekBar>(ViewIds.sbSpeed).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                speedIndex = progress
                // The label shows the tempo the save applies; progress 2 shows x0.75.
                findViewById<TextView>(ViewIds.tvSpeed).text = "音速：x${(speedOptions[progress] as Number).toDouble()}"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }


        })
        findViewById<SeekBar>(ViewIds.sbTone).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Zero and positive values get a "+"; a negative count keeps its own minus sign,
                // so -3 shows as "音调：-3.0".
                findViewById<TextView>(ViewIds.tvTone).text = (if (progress >= 0) "音调：+" else "音调：") + progress.toDouble()
                toneSemitones = progress
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }


        })
    }


    /*
     * 变音
     *
     * */
    private fun saveToneAudio() {
        showLoadingWithMessage("变调中")
        // With no tempo change, the tone result is the final file and goes to the save path.
        // Otherwise it is only an intermediate in the cache path, consumed by saveSpeedAudio.
        val outputPath = if (speedIndex == 0) "${App.getContext().getSavePath()}/${FileUtils.createFileName()}.mp3" else "${App.getContext().getCachePath()}/${FileUtils.createFileName()}.mp3"

        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(mediaModel.path)
        commandList.append("-ss")
        // Seconds with the milliseconds kept, so 1500 ms becomes "1.5".
        commandList.append((startMs / 1000.toFloat()).toString())
        commandList.append("-t")
        commandList.append(((endMs - startMs) / 1000.toFloat()).toString())
        commandList.append("-filter_complex")
        // 2^(n/12) is the equal-tempered ratio for n semitones. asetrate scales the rate by that
        // ratio, and atempo by its inverse restores the length. The input is resampled to 48000
        // first, so that base holds for any file. For n = 12 the ratio is 2, giving
        // asetrate=96000 and atempo=0.5.
        commandList.append("aresample=48000,asetrate=48000*2^(${toneSemitones}/12),atempo=1/2^(${toneSemitones}/12)")
        commandList.append(outputPath)
        // Kept in a field so onDestroy can dispose a job that is still running.
        subscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Speed-Change-Tone-onCancel")
            }

            override fun onError(message: String?) {
                dismissWaitingDialog()
                showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.topBar), "音频有误或已被处理过！")
            }

            // Without a tempo change this is the last step: the file is scanned into the media
            // store and the activity closes. Otherwise the cached file is passed on.
            override fun onFinish() {
                dismissWaitingDialog()
                if (speedIndex == 0) {
                    MediaUtil.scanFile(context, outputPath)
                    Toast.makeText(this@MusicSpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    saveSpeedAudio(outputPath)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-Change-Tone-progress: $progress")
            }
        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribeWith(subscriber)
    }


    /*
     * 变速
     *
     * */
    private fun saveSpeedAudio(sourcePath: String?) {
        showLoadingWithMessage("变速中")
        val outputPath = "${App.getContext().getSavePath()}/${FileUtils.createFileName()}.mp3"

        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        if (sourcePath.isNullOrEmpty()) {
            commandList.append(mediaModel.path)
        } else {
            commandList.append(sourcePath)
        }
        commandList.append("-filter_complex")
        commandList.append("atempo=${speedOptions[speedIndex]}")
        commandList.append(outputPath)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Speed-onCancel")
            }

            override fun onError(message: String?) {
                dismissWaitingDialog()
                showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.topBar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                dismissWaitingDialog()
                // After the tone pass, sourcePath is the cached intermediate, removed once the
                // final file exists.
                FileUtils.deleteFile(sourcePath)
                MediaUtil.scanFile(context, outputPath)
                Toast.makeText(this@MusicSpeedActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Speed-progress: $progress")
            }
        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribeWith(subscriber)
    }

    /**
     * The timer is stopped without making a new executor. Pending progress messages are dropped so
     * the handler does not read a released player. Any FFmpeg job still running is disposed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopProgressTimer(true)
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        if (subscriber != null) {
            subscriber!!.dispose()
        }
    }

    /**
     * Player position in ms, captured in onPause and restored in onResume.
     */
    private var savedPosition = 0

    override fun onPause() {
        // The position is saved, playing or paused. onResume seeks back to it.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(ViewIds.qibPlay).setImageResource(R.mipmap.music_icon_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    /**
     * Passes the model under the "Model" key that initViews reads.
     */
    companion object Launcher {
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<MusicSpeedActivity>("Model" to model)
        }
    }


    /**
     * True while the progress timer is scheduled.
     */
    private var running = false
    /**
     * True while the user drags the music seek bar.
     */
    private var seeking = false

    /**
     * Trim window in ms. endMs is set to the duration when the player is prepared. startMs is not
     * assigned in the shown code, so the window is the whole track.
     */
    private var startMs = 0
    private var endMs = 0

    /**
     * Index into speedOptions; 0 means the tempo is unchanged.
     */
    private var speedIndex = 0
    /**
     * Semitone shift for the tone pass; 0 means the tone pass is skipped.
     */
    private var toneSemitones = 0

    private var subscriber: RxFFmpegSubscriber? = null

    private lateinit var mediaModel: MediaModel
    /**
     * False until the prepared listener has filled the UI for the current file.
     */
    private var prepared = false
    /**
     * A single instance is reused for every picked file and released in onDestroy.
     */
    private val player = MediaPlayer()

    /**
     * Mixed Int and Float entries, so the label converts through Number. Entry 0 stands for no
     * change and is never sent as a tempo from the save button.
     */
    private val speedOptions =
        arrayListOf<Any>(
            0,
            0.5f,
            0.75f,
            1.5f,
            2.0f
        )


}
