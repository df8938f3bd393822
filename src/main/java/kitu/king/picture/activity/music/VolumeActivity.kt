/*
 * Previews a picked audio file and saves a copy with its volume scaled by FFmpeg. initViews reads
 * the MediaModel from the intent, then setupPlayer prepares a MediaPlayer and wires the play
 * button and the two seek bars. The volume bar maps its level through setSpeedLevel to the factor
 * in playbackSpeed, which drives preview volume and is handed to FFmpegUtils.changeVolume when
 * saving. savedPosition is shared by the play button, the progress bar, lifecycle callbacks and
 * progressHandler, so playback resumes where it stopped. The FFmpeg job runs in a GlobalScope
 * coroutine and reports through VolumeCallBack, which moves all UI work to the main thread.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.widget.SeekBar
import android.widget.Toast
import com.coder.ffmpeg.call.CommonCallBack
import com.coder.ffmpeg.jni.FFmpegCommand
import com.coder.ffmpeg.utils.FFmpegUtils
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils
import kotlinx.android.synthetic.main.activity_music_volume.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class VolumeActivity : AdActivity() {

    /**
     * Playback position in milliseconds restored on play and resume; reset to 0 when the track
     * completes.
     */
    private var savedPosition = 0
    /**
     * True while the user drags the progress bar, so the polling handler leaves the thumb alone.
     */
    private var seeking = false

    private var maxVolume = 50
    private var audioManager: AudioManager? = null
    private val player = MediaPlayer()
    /**
     * Factor chosen on the volume bar; 1f means unchanged, and it starts there until the bar is
     * moved.
     */
    private var playbackSpeed = 1f
    /**
     * Assigned in initViews before setupPlayer runs; setupPlayer and applyVolumeChange read it and
     * would throw if it were still unset.
     */
    private lateinit var mediaModel: MediaModel

    init {
        FileUtils.getTimeStamp()
        App.getInstance().getSavePath()
    }

    @SuppressLint("SetTextI18n")
    private fun setupPlayer() {
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        maxVolume = audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC)!!
        val percent = maxVolume / 6
        player.setDataSource(mediaModel.getPath())
        player.isLooping = false
        // prepare is synchronous, so the player is ready to start as soon as it returns.
        player.prepare()
        player.setOnPreparedListener {
            tv_end_time.text = MediaUtil.formatTime(player.duration)
            seek_bar_audio.max = player.duration
        }
        // Rewinds to the start so the next press of play replays from the beginning.
        player.setOnCompletionListener {
            qib_play.setImageResource(R.mipmap.music_icon_play)
            savedPosition = 0
            seek_bar_audio.progress = savedPosition
            player.seekTo(savedPosition)
        }

        qib_play.setOnClickListener {
            // Pausing records the position; resuming seeks back to it, starts playback and
            // restarts the progress polling loop.
            if (player.isPlaying) {
                savedPosition = player.currentPosition
                qib_play.setImageResource(R.mipmap.music_icon_play)
                player.pause()
            } else {
                player.seekTo(savedPosition)
                qib_play.setImageResource(R.mipmap.music_icon_pause)
                player.start()
                progressHandler.scheduleUpdate()
            }
        }

        seek_bar_volume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                // Example: level 5 gives 1.5f, which is applied to both channels and shown as
                // "1.5x".
                setSpeedLevel(i)
                player.setVolume(playbackSpeed, playbackSpeed)
                tv_volume.text = "${playbackSpeed}x"
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        seek_bar_audio.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, i: Int, b: Boolean) {
                tv_start_time.text = MediaUtil.formatTime(i)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seeking = true
            }

            // The seek is applied only on release, so dragging moves the label but not the player.
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                seeking = false
                savedPosition = seek_bar_audio.progress
                player.seekTo(savedPosition)

            }
        })


    }

    override fun initViews() {
        topBar.setTitle("音量放大")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        topBar.addRightTextButton("保存", R.id.top_bar_right_text).setOnClickListener { applyVolumeChange() }
        // Without a model nothing can be played or converted, so the screen closes after the
        // toast.
        val model = intent.getParcelableExtra<MediaModel>("mediaModel")
        if (model != null) {
            mediaModel = model
            setupPlayer()
        } else {
            Toast.makeText(this, "音频文件有误！", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_music_volume
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending updates are dropped before release so the handler never queries a released
        // player.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
    }

    override fun onPause() {
        // Captures the position before pausing so onResume can seek back to it.
        savedPosition = player.currentPosition
        qib_play.setImageResource(R.mipmap.music_icon_play)
        if (player.isPlaying) {
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        player.seekTo(savedPosition)
    }

    /**
     * Each message refreshes the progress bar and reposts itself via updateTask after 50 ms, about
     * 20 updates a second, and the loop ends by itself once the player stops playing.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (player.isPlaying) {
                savedPosition = player.currentPosition
                if (!seeking) {
                    seek_bar_audio.progress = savedPosition
                }
                postDelayed(updateTask, 50)
            }
        }

        private val updateTask: Runnable = object : Runnable {
            override fun run() {
                scheduleUpdate()
            }
        }

        /**
         * 开始进行更新进度条
         */
        fun scheduleUpdate() {
            sendEmptyMessage(0)
        }
    }


    private fun newCallBack(operate: String, outputPath: String?): CommonCallBack {
        return VolumeCallBack(outputPath)
    }

    /**
     * FFmpeg callbacks may arrive off the main thread, so each one posts its UI work with
     * runOnUiThread.
     */
    private inner class VolumeCallBack(val outputPath: String?) : CommonCallBack() {
        override fun onCancel() {
            runOnUiThread(CancelRunnable())
        }

        override fun onComplete() {
            runOnUiThread(CompleteRunnable())
        }

        override fun onError(errorCode: Int, errorMsg: String?) {
            if (errorMsg != null) {
                Log.d("FFmpegCmd", errorMsg)
            }
            runOnUiThread(ErrorRunnable())
        }

        override fun onProgress(progress: Int, pts: Long) {

        }

        override fun onStart() {
            runOnUiThread(StartRunnable())
        }

        private inner class StartRunnable : Runnable {
            override fun run() {
                showLoadingWithMessage("修改中")
            }
        }

        private inner class CompleteRunnable : Runnable {
            override fun run() {
                dismissWaitingDialog()
                showToast("音量放大完成")
                if (outputPath != null) {
                    // Scanning registers the new file so other apps can see it.
                    MediaUtil.scanFile(context, outputPath)
                }
            }
        }

        private inner class ErrorRunnable : Runnable {
            override fun run() {
                dismissWaitingDialog()
                if (outputPath != null) {
                    // Removes the partial output left by a failed run.
                    FileUtils.deleteFile(outputPath)
                }
                showToast("修改失败")
            }
        }

        private inner class CancelRunnable : Runnable {
            override fun run() {
                dismissWaitingDialog()
                showToast("用户取消")
                FileUtils.deleteFile(outputPath)
            }
        }

    }

    fun applyVolumeChange() {
        // Builds saveDir/audio_volume_<timestamp><suffix>, reusing the source file's suffix so the
        // output keeps its format.
        val outPath = App.getInstance().getSavePath() + "/audio_volume_" + FileUtils.getTimeStamp() + FileUtils.getFileSuffix(mediaModel.getName())
        // Runs the FFmpeg command off the UI thread; progress and results come back through the
        // callback.
        GlobalScope.launch {
            FFmpegCommand.runCmd(
                FFmpegUtils.changeVolume(mediaModel.getPath(), playbackSpeed, outPath),
                newCallBack("音频音量修改", outPath)
            )
        }
    }

    /**
     * Maps bar levels 0 to 10 onto factors from 0.1f to 4f; any other level leaves playbackSpeed
     * unchanged. Example: level 4 gives 1f, the original loudness.
     */
    fun setSpeedLevel(level: Int) {
        when (level) {
            0 -> playbackSpeed = 0.1f
            1 -> playbackSpeed = 0.2f
            2 -> playbackSpeed = 0.5f
            3 -> playbackSpeed = 0.75f
            4 -> playbackSpeed = 1f
            5 -> playbackSpeed = 1.5f
            6 -> playbackSpeed = 2f
            7 -> playbackSpeed = 2.5f
            8 -> playbackSpeed = 3f
            9 -> playbackSpeed = 3.5f
            10 -> playbackSpeed = 4f
            else -> {}
        }
    }
}
