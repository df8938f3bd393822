/*
 * Lets the user trim an audio file and re-encode it with a chosen sample rate and bit rate,
 * previewing the cut with a MediaPlayer. The crop view reports the selection through onUpdateTime,
 * which stores start and end in milliseconds. A 50 ms executor tick posts to a main-looper
 * handler, which moves the seek bar (shown relative to start) and rewinds to start once playback
 * reaches end. Two lazily built bottom-sheet dialogs write the chosen rates into two labels, and
 * saving reads those labels back into an FFmpeg command that writes an mp3 to the app's save
 * folder. Picking another file re-prepares the same player and clears isReady so the labels and
 * crop view are set up again.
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
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import com.quexin.pickmedialib.PickMediaContract
import com.quexin.pickmedialib.PickerRequest
import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils
import app.adapter.TextAdapter
import music.deal.zero.view.MusicCropView
import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n")
class MusicAdjustActivity : AdActivity(), MusicCropView.OnUpdateTimeListener {
    /**
     * One player serves the whole screen: prepareMediaPlayer resets it for each new file and
     * onDestroy releases it.
     */
    private val mediaPlayer = MediaPlayer()
    /**
     * Bound to the main looper, so the ticks sent from executor threads update views on the UI
     * thread.
     */
    private val handler = MediaPlayerHandler()
    /**
     * Null until the first play; stopProgress replaces it with a two-thread executor, or leaves it
     * null when called with true from onDestroy.
     */
    private var scheduledThreadPool: ScheduledThreadPoolExecutor? = null
    /**计时器是否在运行*/
    private var isStartTimer = false
    /**滑动条是否被拖动*/
    private var isDrag = false
    /**是否准备完毕*/
    private var isReady = false
    /**
     * Playback position in ms, captured in onPause and sought back to in onResume.
     */
    private var position = 0
    /**
     * Index into the bit-rate list that is highlighted when its dialog opens; 2 is "64 kbit/s". It
     * changes only when the user confirms a choice.
     */
    private var bitIndex = 2
    /**
     * Same role for the sample-rate list, where index 1 is "44100".
     */
    private var sampleIndex = 1
    private var bitDialog: BottomSheetDialog? = null
    private var sampleDialog: BottomSheetDialog? = null
    /**
     * Crop bounds in ms of the source file. end is set to the full duration when the prepared
     * listener runs, and onUpdateTime updates both.
     */
    private var start = 0
    private var end = 0
    /**
     * Kept so onDestroy can dispose a running FFmpeg job.
     */
    private var subscriber: RxFFmpegSubscriber? = null
    private lateinit var mediaModel: MediaModel

    companion object {
        /**
         * The extra key "Model" must match the one initViews reads back; a null context starts
         * nothing.
         */
        fun start(context: Context?, model: MediaModel) {
            context?.startActivity<MusicAdjustActivity>(Pair("Model", model))
        }
    }

    private inner class MediaPlayerHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            // Ticks are ignored while the user drags, so the timer does not pull the thumb away
            // from the finger.
            if (isDrag) return
            val currentPosition = mediaPlayer.currentPosition
            // When playback has reached the crop end, the player is rewound to the crop start and
            // the bar goes back to 0; a paused player keeps its place.
            if (currentPosition >= end) {
                if (mediaPlayer.isPlaying) {
                    mediaPlayer.pause()
                }
                mediaPlayer.seekTo(start)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.music_icon_play)
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtil.formatTime(start)}"
                findViewById<SeekBar>(R.id.sb_music).progress = 0
            } else {
                findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtil.formatTime(currentPosition)}"
                // Progress is relative to the crop start: with start 2000 and position 5000, the
                // bar shows 3000.
                findViewById<SeekBar>(R.id.sb_music).progress = currentPosition - start
            }
        }
    }

    /**
     * Runs again for each new file. reset returns the player to its idle state so a new data
     * source can be set, and prepare blocks until the player is ready. Each call sets every
     * listener again, replacing the earlier ones.
     */
    private fun prepareMediaPlayer() {
        mediaPlayer.reset()
        mediaPlayer.setDataSource(mediaModel.path)
        mediaPlayer.isLooping = false
        mediaPlayer.prepare()
        // When it runs with isReady false, it fills every time label with the full duration, sizes
        // the bar to it, hands it to the crop view and sets end. isReady makes this one-shot per
        // file; the file picker clears it.
        mediaPlayer.setOnPreparedListener {
            if (isReady.not()) {
                val s = MediaUtil.formatTime(mediaPlayer.duration)
                findViewById<TextView>(R.id.tv_crop).text = "已选：$s"
                findViewById<TextView>(R.id.tv_play).text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all).text = "全部：$s"
                findViewById<TextView>(R.id.tv_time1).text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2).text = s
                findViewById<SeekBar>(R.id.sb_music).max = mediaPlayer.duration
                findViewById<SeekBar>(R.id.sb_music).progress = 0
                findViewById<MusicCropView>(R.id.crop_view).setup(mediaPlayer.duration, this)
                end = mediaPlayer.duration
                isReady = true
            }
        }
        mediaPlayer.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.music_icon_play)
        }
        findViewById<TextView>(R.id.tv_title).text = mediaModel.name
        // Starting play also calls startProgress, which only schedules the tick the first time.
        // Pausing leaves the timer running.
        findViewById<QMUIAlphaImageButton>(R.id.qib_play).setOnClickListener {
            if (mediaPlayer.isPlaying) {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.music_icon_play)
                mediaPlayer.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.music_icon_pause)
                mediaPlayer.start()
                startProgress()
            }
        }
        findViewById<SeekBar>(R.id.sb_music).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                findViewById<TextView>(R.id.tv_time1).text = MediaUtil.formatTime(progress)
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isDrag = true
            }
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isDrag = false
                // The bar is relative, so the crop start is added back: progress 2000 with start
                // 5000 seeks to 7000.
                mediaPlayer.seekTo(findViewById<SeekBar>(R.id.sb_music).progress + start)
            }
        })
        findViewById<QMUIAlphaTextView>(R.id.qtv_ar).setOnClickListener { sampleDialogShow() }
        findViewById<QMUIAlphaTextView>(R.id.qtv_ab).setOnClickListener { bitDialogShow() }
        // Selections shorter than one second are refused with a tip. Otherwise onAdPassed is
        // called straight away, and it queues operate.
        findViewById<QMUIAlphaImageButton>(R.id.qib_save).setOnClickListener {
            if (end - start < 1000) showSuccessTip(findViewById(R.id.topBar), "裁剪时长最短1秒钟")
            else onAdPassed()
        }
    }

    private fun operate() {
        showLoadingWithMessage("调整中")
        // Output goes to the app's save folder under a generated name with an .mp3 extension.
        val newName = App.getInstance().getSavePath() + "/" + FileUtils.createFileName() + ".mp3"
        val builder = RxFFmpegCommandList()
        builder.append("-i")
        builder.append(mediaModel.path)
        builder.append("-ss")
        // Seconds with the milliseconds kept. For example, start 1500 gives "1.5".
        builder.append((start / 1000.toFloat()).toString())
        builder.append("-t")
        // A 2999 ms selection gives "2.999"; the one-second check before saving keeps it at least 1.
        builder.append(((end - start) / 1000.toFloat()).toString())
        // The sample-rate label is passed as-is, e.g. "44100", so it must hold a bare number.
        val sample = findViewById<QMUIAlphaTextView>(R.id.qtv_ar).text.toString()
        builder.append("-ar")
        builder.append(sample)
        // The shown label, such as "128 kbit/s", is passed as "128k"; FFmpeg reads a bare number as bit/s.
        val bit = findViewById<QMUIAlphaTextView>(R.id.qtv_ab).text.toString().replace(" kbit/s", "k")
        builder.append("-ab")
        builder.append(bit)
        builder.append(newName)

        // onFinish hides the loading dialog, registers the new file with the media scanner, shows
        // a toast and closes the screen. onError hides the dialog and shows a tip, leaving the
        // screen open.
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                dismissWaitingDialog()
                MediaUtil.scanFile(context, newName)
                Toast.makeText(this@MusicAdjustActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Adjust-progress: $progress")
            }

            override fun onCancel() {
                println("Adjust-onCancel")
            }

            override fun onError(message: String?) {
                dismissWaitingDialog()
                showTipDelayed(findViewById(R.id.topBar), "音频有误或已被处理过！")
            }
        }

        RxFFmpegInvoke.getInstance().runCommandRxJava(builder.build()).subscribe(subscriber)
    }

    /**
     * Builds the dialog on first use and reuses it afterwards. Choosing an item only moves the
     * highlight. The sure button copies the highlighted index to bitIndex and its text to the
     * qtv_ab label, which operate reads. Cancelling discards the choice, because each opening
     * re-highlights bitIndex.
     */
    private fun bitDialogShow() {
        if (bitDialog == null) {
            bitDialog = BottomSheetDialog(this, R.style.CustomDialog).apply {
                setContentView(R.layout.music_dialog_adjust)
                findViewById<TextView>(R.id.tv_title)!!.text = "音频比特率"
                val bitAdapter = TextAdapter(listOf<String>(
                        "16 kbit/s",
                        "32 kbit/s",
                        "64 kbit/s",
                        "96 kbit/s",
                        "128 kbit/s",
                        "160 kbit/s",
                        "192 kbit/s",
                        "256 kbit/s"
                ))
                bitAdapter.setOnItemClickListener { _, _, position -> bitAdapter.setSelectedPosition(position) }
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager = LinearLayoutManager(this@MusicAdjustActivity)
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = bitAdapter
                setDismissWithAnimation(true)
                findViewById<QMUIAlphaImageButton>(R.id.qib_cancel)!!.setOnClickListener {
                    if (bitDialog?.isShowing == true) bitDialog?.cancel()
                }
                findViewById<QMUIAlphaImageButton>(R.id.qib_sure)!!.setOnClickListener {
                    if (bitDialog?.isShowing == true) {
                        bitDialog?.cancel()
                        bitIndex = bitAdapter.selectedPosition
                        this@MusicAdjustActivity.findViewById<QMUIAlphaTextView>(R.id.qtv_ab).text = bitAdapter.selectedItem
                    }
                }
            }
        }
        if (bitDialog?.isShowing == false) {
            bitDialog?.show()
            // The adapter is read back from the shown dialog's list, so the highlight is reset on
            // every opening, not only the first.
            val bitAdapter = bitDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.adapter as TextAdapter
            bitAdapter.setSelectedPosition(bitIndex)
        }
    }

    /**
     * Same flow as bitDialogShow, for sample rates; it writes sampleIndex and the qtv_ar label.
     */
    private fun sampleDialogShow() {
        if (sampleDialog == null) {
            sampleDialog = BottomSheetDialog(this, R.style.CustomDialog).apply {
                setContentView(R.layout.music_dialog_adjust)
                findViewById<TextView>(R.id.tv_title)!!.text = "音频采样率"
                val sampleAdapter = TextAdapter(listOf<String>(
                        "48000",
                        "44100",
                        "32000",
                        "24000",
                        "22050",
                        "16000",
                        "12000",
                        "8000"))
                sampleAdapter.setOnItemClickListener { _, _, position -> sampleAdapter.setSelectedPosition(position) }
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.layoutManager = LinearLayoutManager(this@MusicAdjustActivity)
                findViewById<RecyclerView>(R.id.recycler_adjust)!!.adapter = sampleAdapter
                setDismissWithAnimation(true)
                findViewById<QMUIAlphaImageButton>(R.id.qib_cancel)!!.setOnClickListener {
                    if (sampleDialog?.isShowing == true) sampleDialog?.cancel()
                }
                findViewById<QMUIAlphaImageButton>(R.id.qib_sure)!!.setOnClickListener {
                    if (sampleDialog?.isShowing == true) {
                        sampleDialog?.cancel()
                        sampleIndex = sampleAdapter.selectedPosition
                        this@MusicAdjustActivity.findViewById<QMUIAlphaTextView>(R.id.qtv_ar).text = sampleAdapter.selectedItem
                    }
                }
            }
        }
        if (sampleDialog?.isShowing == false) {
            sampleDialog?.show()
            val sampleAdapter = sampleDialog?.findViewById<RecyclerView>(R.id.recycler_adjust)?.adapter as TextAdapter
            sampleAdapter.setSelectedPosition(sampleIndex)
        }
    }

    /**
     * At most one executor gets scheduled: the flag stays true after the first call until
     * stopProgress clears it, so later plays do nothing here.
     */
    private fun startProgress() {
        if (isStartTimer.not()) {
            isStartTimer = true
            // isStartTimer is set first so this call really does shut down the old executor and
            // build a new one; the field starts as null, so without this step the first play would
            // schedule nothing. It is set again after, so onDestroy shuts the executor down.
            stopProgress(false)
            isStartTimer = true
            scheduledThreadPool?.scheduleAtFixedRate({ handler.sendEmptyMessage(0) }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }

    /**
     * Does nothing unless a timer was started. shutdown ends the repeating tick under the
     * executor's default policy. With initialize false, a fresh executor is built for the caller
     * to schedule on; with true, the field stays null.
     */
    private fun stopProgress(initialize: Boolean) {
        if (isStartTimer) {
            isStartTimer = false
            try {
                scheduledThreadPool?.shutdown()
                scheduledThreadPool = null
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (!initialize) scheduledThreadPool = ScheduledThreadPoolExecutor(2)
            }
        }
    }

    override fun getLayoutId() = R.layout.activity_music_adjust

    override fun initViews() {
        // 标题栏
        findViewById<QMUITopBarLayout>(R.id.topBar).apply {
            setTitle("参数调整")
            addLeftBackImageButton().setOnClickListener { finish() }
        }
        // The model comes from the "Model" extra; without it the screen finishes and returns
        // before the player is touched.
        mediaModel = intent.getParcelableExtra("Model") ?: finish().let { return }
        prepareMediaPlayer()
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.let {
            if (it is SwipeBackLayout) it.setEnableSwipeBack(false)
        }
        // Deferred with post, so the crop view computes its bounds from the message queue after
        // initViews returns.
        findViewById<MusicCropView>(R.id.crop_view).post { findViewById<MusicCropView>(R.id.crop_view).updateCropBounds() }
        // 选择文件
        val launcher = registerForActivityResult(PickMediaContract()) { result ->
            if (result.isSuccess) {
                // Only the first picked item is used. Picking the same path again keeps the
                // current player and crop. Otherwise isReady is cleared so the prepared listener
                // sets the labels, bar and crop view for the new file.
                val firstMedia = result.data[0]
                val path = mediaModel.path
                if (path != firstMedia.path) {
                    mediaModel = firstMedia
                    isReady = false
                    prepareMediaPlayer()
                }
            }
        }
        findViewById<LinearLayout>(R.id.ll_file).setOnClickListener {
            val request = PickerRequest()
            request.pickAudio()
            launcher.launch(request)
        }
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // operate is posted to the top bar's queue rather than run inside this callback.
        findViewById<QMUITopBarLayout>(R.id.topBar).post { operate() }
    }

    /**
     * Order matters. stopProgress(true) ends the tick without creating another executor. Pending
     * ticks are dropped so none reads the player after release, and any FFmpeg job is disposed.
     */
    override fun onDestroy() {
        super.onDestroy()
        stopProgress(true)
        handler.removeCallbacksAndMessages(null)
        mediaPlayer.release()
        subscriber?.dispose()
    }

    override fun onPause() {
        // The position is saved, playing or paused, and onResume seeks there.
        position = mediaPlayer.currentPosition
        if (mediaPlayer.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play).setImageResource(R.mipmap.music_icon_play)
            mediaPlayer.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        mediaPlayer.seekTo(position)
    }

    /**
     * Called by the crop view with new bounds in ms. Only a change of start seeks the player; a
     * new end is just stored and takes effect at the handler's next check. For s 2000 and e 10000,
     * the labels show the 8000 ms length and the bar max becomes 8000.
     */
    override fun onUpdateTime(s: Int, e: Int) {
        if (start != s) {
            start = s
            mediaPlayer.seekTo(s)
        }
        if (end != e) {
            end = e
        }
        findViewById<TextView>(R.id.tv_time2).text = MediaUtil.formatTime(end - start)
        findViewById<TextView>(R.id.tv_crop).text = "已选：${findViewById<TextView>(R.id.tv_time2).text}"
        findViewById<TextView>(R.id.tv_play).text = "播放：${MediaUtil.formatTime(start)}"
        findViewById<SeekBar>(R.id.sb_music).max = end - start
    }
}
