/*
 * Extracts audio from a picked media file: it plays the file in a MediaPlayer next to a video
 * view, lets the user pick a crop range, a volume and an output format, then runs an FFmpeg
 * command that writes the result. The crop view reports its range through onUpdateTime, which sets
 * startTime and endTime in milliseconds and rebases the music seek bar so its progress counts from
 * the crop start. Playing starts a 50 ms timer whose ticks reach progressHandler on the main
 * thread, which moves the bar and rewinds at the crop end. Saving needs a range of at least one
 * second, then onAdPassed leads to exportAudio.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.Toast

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator

import cn.jzvd.Jzvd

import com.bumptech.glide.Glide
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil

import app.adapter.FormatAdapter
import app.model.Format

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils
import kitu.king.picture.view.music.CustomJzvdStd

import kotlinx.android.synthetic.main.activity_music_audio.*

import music.deal.zero.view.MusicCropView

import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n")
class MusicAudioActivity : AdActivity(), MusicCropView.OnUpdateTimeListener {

    /**
     * Runs the periodic progress tick; it is replaced by stopProgressTimer(false) and dropped by
     * stopProgressTimer(true).
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    /**
     * Guards both timer methods, so repeated starts or stops have no effect.
     */
    private var progressTimerRunning: Boolean = false

    override fun getLayoutId(): Int {
        return R.layout.activity_music_audio
    }

    /**
     * True while the user drags sbMusic, so handleMessage does not move the thumb under their
     * finger.
     */
    private var seekTracking = false
    /**
     * Crop start in milliseconds of the source; the seek bar and the seekTo calls are offset by
     * it.
     */
    private var startTime = 0
    /**
     * Crop end in milliseconds; set to the full duration on preparation and replaced by
     * onUpdateTime afterwards.
     */
    private var endTime = 0


    private var ffmpegSubscriber: RxFFmpegSubscriber? = null

    private lateinit var mTransformType: Format

    private lateinit var mMediaModel: MediaModel

    /**
     * Makes the prepared-listener setup run at most once.
     */
    private var prepared = false

    private val player = MediaPlayer()

    /**
     * Playback position saved by onPause and pausePlayback(true), and restored in onResume.
     */
    private var currentPosition = 0

    /**
     * Only used as the FFmpeg volume filter value; it does not change the preview player's
     * loudness.
     */
    private var volume = 1.0f

    override fun initViews() {
        topBar.setTitle("音频提取")
        topBar.addLeftBackImageButton().setOnClickListener {
            finish()
        }
        tvSave.text = "开始提取"
        // The activity cannot work without a model passed under "Model" by start, so it closes at
        // once.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        this.mMediaModel = model
        player.reset()
        player.setDataSource(mMediaModel.path)
        player.isLooping = false
        // prepare() blocks until the source is ready or throws if it cannot be read.
        player.prepare()
        player.setOnPreparedListener {
            if (!prepared) {
                val time = MediaUtil.formatTime(player.duration)
                tvCropTime.text = time
                tvCheckEndTime.text = time
                tvCheckStartTime.text = "00:00"
                tvProgressTime.text = "00:00"
                tvPlayTime.text = "00:00"
                tvTotalTime.text = time
                // Before any crop change the bar spans the whole file; onUpdateTime later shrinks
                // it to the crop length.
                sbMusic.max = player.duration
                sbMusic.progress = 0
                cropView.setup(player.duration, this)
                endTime = player.duration
                prepared = true
            }
        }
        player.setOnCompletionListener {
            qibPlay.setImageResource(R.mipmap.music_icon_play)
        }

        tvMusicName.text = mMediaModel.name
        qibPlay.setOnClickListener {
            if (player.isPlaying) {
                qibPlay.setImageResource(R.mipmap.music_icon_play)
                player.pause()
            } else {
                // Releases any playing video first, so the audio and the video preview never play
                // together.
                pausePlayback(false)
                qibPlay.setImageResource(R.mipmap.music_icon_pause)
                Log.d("testZ", "----------------------starttime:$startTime")
                player.start()
                // Has no effect if the timer is already running, so repeated play presses add no
                // extra ticks.
                startProgressTimer()
            }

        }

        sbMusic.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                tvPlayTime.text = MediaUtil.formatTime(p1)

            }

            override fun onStartTrackingTouch(p0: SeekBar?) {
                seekTracking = true
            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
                seekTracking = false
                // Progress is relative to the crop start; with startTime 10000 and progress 2500
                // the player seeks to 12500.
                player.seekTo(sbMusic.progress + startTime)

            }
        })


        tvVideoName.text = mMediaModel.name
        val imageView = mpVideo.posterImageView
        imageView.scaleType = ImageView.ScaleType.FIT_CENTER
        Glide.with(this).load(mMediaModel.path).into(mpVideo.posterImageView)
        mpVideo.setUp(mMediaModel.path, mMediaModel.name)

        mpVideo.setVideoStatusListener(object : CustomJzvdStd.IVideoStatus {
            override fun onStartVideo() {
                // Starting the video pauses the audio and keeps its position.
                pausePlayback(true)
            }
        })

        sbVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
                // Progress is divided by 100, so 100 gives 1.0 and 50 gives 0.5 for the export
                // filter.
                volume = p1 / 100.0f
                tvVolumeValue.text = "$p1%"
            }

            override fun onStartTrackingTouch(p0: SeekBar?) {

            }

            override fun onStopTrackingTouch(p0: SeekBar?) {
            }
        })

        val adapter = FormatAdapter()
        // The export format starts as the adapter's selection and changes only when
        // setSelectedPosition accepts the click.
        mTransformType = adapter.selectedItem
        adapter.setOnItemClickListener { _, _, position ->
            if (adapter.setSelectedPosition(position)) {
                mTransformType = adapter.getItem(position)
            }
        }

        recycler_transform.layoutManager = GridLayoutManager(this, 4)
        (recycler_transform.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recycler_transform.adapter = adapter

        tvSave.setOnClickListener {

            // Ranges shorter than 1000 ms are refused; for example 0 to 800 only shows the tip.
            if (endTime - startTime < 1000) {
                showSuccessTip(topBar, "裁剪时长最短1秒钟")
            } else {
                onAdPassed()
            }
        }

        // Swipe-back is disabled only when the content root's first child is a SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) as SwipeBackLayout)
                .setEnableSwipeBack(false)
        }
        // Deferred to the view's message queue, so the bounds update runs after initViews returns.
        cropView.post {

            cropView.updateCropBounds()
        }
    }

    /**
     * Export is posted to the top bar's queue, so it starts on the main thread after the ad step.
     */
    override fun onAdPassed() {
        super.onAdPassed()
        topBar.post {
            exportAudio()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true shuts the executor down without making a new one, and the next line drops
        // any queued ticks.
        stopProgressTimer(true)
        progressHandler.removeCallbacksAndMessages(null)
        player.release()

        // Disposing stops the FFmpeg callbacks from reaching this finished activity.
        if (ffmpegSubscriber != null) {
            ffmpegSubscriber!!.dispose()
        }

    }


    override fun doOnBackPressed() {
        // When the video player consumes the back press, the activity stays open.
        if (Jzvd.backPress()) {
            return
        }
        super.doOnBackPressed()
    }

    override fun onPause() {
        // The position is saved, playing or paused, so that onResume can seek back to it.
        currentPosition = player.currentPosition
        if (player.isPlaying) {
            qibPlay.setImageResource(R.mipmap.music_icon_play)
            player.pause()
        }
        super.onPause()

        Jzvd.releaseAllVideos()
    }

    override fun onResume() {
        super.onResume()


        player.seekTo(currentPosition)

    }

    /**
     * The crop view gives current as the crop start and last as the crop end in milliseconds.
     * Moving the start seeks the player there; labels and the bar then use the new range. For
     * example 5000 and 20000 give a total of 00:15 and a bar max of 15000 at progress 0.
     */
    override fun onUpdateTime(current: Int, last: Int) {
        if (startTime != current) {
            startTime = current
            player.seekTo(current)
            println("========================================mStartTime：$startTime")

        }
        if (endTime != last) {
            endTime = last
        }

        tvTotalTime.text = MediaUtil.formatTime(endTime - startTime)
        tvCheckEndTime.text = MediaUtil.formatTime(endTime)
        tvCropTime.text = tvTotalTime.text
        tvProgressTime.text = MediaUtil.formatTime(startTime)
        tvCheckStartTime.text = tvProgressTime.text
        sbMusic.max = endTime - startTime
        sbMusic.progress = 0



    }

    /**
     * With true the audio pauses and saves its position; with false any playing video is released
     * instead.
     */
    private fun pausePlayback(isAudio: Boolean) {
        if (isAudio) {
            if (player.isPlaying) {
                qibPlay.setImageResource(R.mipmap.music_icon_play)
                currentPosition = player.currentPosition
                player.pause()
            }
        } else {
            Jzvd.releaseAllVideos()
        }
    }

    companion object {
        fun start(context: Context?, model: MediaModel) {
            // A null context is ignored; the model is sent under the "Model" key that initViews
            // reads.
            if (context == null) return
            context.startActivity<MusicAudioActivity>("Model" to model)
        }
    }


    private fun exportAudio() {
        // The format suffix serves both as the file extension and, for most formats, as the FFmpeg
        // codec name.
        val transType = mTransformType.suffix
        val ext = transType.toLowerCase(Locale.getDefault())

        val savePath =
            App.getContext().getSavePath() + "/" + FileUtils.createFileName() + "." + ext
        val mmdOut: RxFFmpegCommandList = RxFFmpegCommandList()

        mmdOut.append("-i")
        mmdOut.append(mMediaModel.path)
        mmdOut.append("-ss")
        // Times are in milliseconds and are passed as seconds. For example, a start of 12500 gives
        // "-ss 12.5", and an end of 65800 gives "-t 53.3".
        mmdOut.append((startTime / 1000.toFloat()).toString())
        mmdOut.append("-t")
        mmdOut.append(((endTime - startTime) / 1000.toFloat()).toString())
        // The filter scales the sample amplitude; 0.5 halves it.
        mmdOut.append("-af")
        mmdOut.append("volume=${volume}")


        // -vn leaves out any video stream, so only audio is written.
        mmdOut.append("-vn")
        mmdOut.append("-acodec")


        // For wav the arguments become -acodec pcm_s16le -f s16le -f wav; for pcm they end at -f
        // s16le; for any other suffix, such as mp3, the suffix itself follows -acodec.
        if (TextUtils.equals("wav", ext) || TextUtils.equals("pcm", ext)) {
            mmdOut.append("pcm_s16le")
            mmdOut.append("-f")
            mmdOut.append("s16le")
            if (!TextUtils.equals("pcm", ext)) {
                mmdOut.append("-f")
            }
        }
        if (!TextUtils.equals("pcm", ext)) {
            mmdOut.append(ext)
        }
        mmdOut.append(savePath)


        println("\n==================savePath：$savePath     ------transType：$ext\n\n")
        println("\n\n==================cmd：${mmdOut}\n\n")


        // onError shows a tip on the UI thread; onFinish passes the new file to
        // MediaUtil.scanFile, then shows a toast and closes the activity.
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                println("Audio-onCancel")
            }

            override fun onError(message: String) {
                runOnUiThread {
                    showErrorTip(topBar, "音频有误或已被处理过！")
                }
            }

            override fun onFinish() {
                MediaUtil.scanFile(context, savePath)
                runOnUiThread {
                    Toast.makeText(this@MusicAudioActivity, "已保存", Toast.LENGTH_SHORT).show()
                    finish()

                }

            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Audio-progress: $progress")
            }
        }
        // The subscriber is kept in a field so onDestroy can dispose it while the command still
        // runs.
        RxFFmpegInvoke.getInstance().runCommandRxJava(mmdOut.build())
            .subscribe(ffmpegSubscriber!!)
    }


    // Updates the playback progress; stops and rewinds to the crop start once the crop end is reached
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        // Each tick reads the player position; below endTime it shows that time and sets the bar
        // relative to the crop start, so start 10000 and position 13000 give progress 3000.
        override fun handleMessage(msg: Message) {
            if (seekTracking) {
                return
            }
            val position = player.currentPosition

            // Reaching endTime rewinds to the crop start and resets the bar; a paused player keeps
            // its place.
            if (position < endTime) {

                tvProgressTime.text = MediaUtil.formatTime(position)
                println("currentPosition =========================:  $position")
                sbMusic.progress = position - startTime
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                player.seekTo(startTime)
                qibPlay.setImageResource(R.mipmap.music_icon_play)
                tvProgressTime.text = MediaUtil.formatTime(startTime)
                sbMusic.progress = 0
            }
        }
    }


    private fun startProgressTimer() {
        if (!progressTimerRunning) {
            progressTimerRunning = true
            // Setting the flag first makes stopProgressTimer run its body, which shuts down any
            // previous executor and creates a fresh one, so executor is non-null here. The flag is
            // set again afterwards, so onDestroy shuts the executor down.
            stopProgressTimer(false)
            progressTimerRunning = true
            // The first tick is immediate and the next come every 50 ms on the executor thread;
            // progressHandler uses the main looper, so its views are only touched on the main
            // thread.
            executor!!.scheduleAtFixedRate(
                { progressHandler.sendEmptyMessage(0) },
                0,
                50,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Only acts while the timer runs: it clears the flag and shuts down the executor, which ends
     * the periodic tick.
     */
    private fun stopProgressTimer(isDestroyed: Boolean) {
        if (progressTimerRunning) {
            progressTimerRunning = false
            try {
                if (executor != null) {
                    executor!!.shutdown()
                    executor = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // A fresh executor is kept ready unless the activity is being destroyed
                if (!isDestroyed) {
                    executor =
                        ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }
}
