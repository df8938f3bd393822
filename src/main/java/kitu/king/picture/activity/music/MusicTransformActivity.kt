/*
 * Lets the user preview a cropped span of an audio file with a MediaPlayer, pick a target format,
 * and convert that span with FFmpeg into the app's save folder. preparePlayer loads the file and
 * wires the play button, seek bar, format grid and save button. MusicCropView reports the crop
 * bounds through onUpdateTime, and playback, the seek bar and the FFmpeg command all read those
 * shared bounds. While playing, a scheduled executor sends a message every 50 ms to
 * progressHandler on the main thread, which moves the bar and rewinds at the crop end. Saving
 * first asks for storage permission, then goes through onAdPassed, which posts startTransform.
 */
package kitu.king.picture.activity.music

import android.Manifest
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

import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.arch.SwipeBackLayout
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kitu.king.picture.transfer.FileUtils
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import com.quexin.pickmedialib.PickMediaContract
import com.quexin.pickmedialib.PickerRequest
import com.quexin.pickmedialib.util.PermissionUtil

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import java.util.Locale
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity

import music.deal.zero.view.MusicCropView

import app.adapter.ExtendedFormatAdapter
import app.model.Format

import org.jetbrains.anko.startActivity

@SuppressLint("SetTextI18n")
class MusicTransformActivity : AdActivity(), MusicCropView.OnUpdateTimeListener {
    companion object Launcher {
        /**
         * The model travels under the key "Model", which initViews reads back; a null context
         * starts nothing.
         */
        fun start(context: Context?,model: MediaModel) {
            context?.startActivity<MusicTransformActivity>("Model" to model)
        }
    }

    /**
     * Null until the first startTimer; stopTimer replaces or drops it, and timerRunning tells
     * whether it is scheduled.
     */
    private var executor: ScheduledThreadPoolExecutor? = null
    private var timerRunning: Boolean = false
    /**
     * True while the user drags the seek bar, so progressHandler does not move the thumb under the
     * finger.
     */
    private var seeking: Boolean = false
    /**
     * Set from the adapter's selected item in preparePlayer; the save button reads its suffix and
     * startTransform reads its suffix and params.
     */
    private lateinit var transformType: Format
    /**
     * Crop bounds are absolute positions in the source in ms. cropEndMs stays 0 until the prepared
     * listener sets it to the duration, and onUpdateTime moves both.
     */
    private var cropStartMs: Int = 0
    private var cropEndMs: Int = 0

    private var transformSubscriber: RxFFmpegSubscriber? = null
    private lateinit var mediaModel: MediaModel
    /**
     * Keeps the prepared listener from resetting the views more than once per file; picking a new
     * file sets it back to false.
     */
    private var prepared: Boolean = false
    private var savedPosition: Int = 0
    private val player = MediaPlayer()

    private fun startTransform() {
        showLoadingWithMessage("转换中")
        // The save folder, a generated name and the lowercased suffix, so a suffix "MP3" gives a
        // ".mp3" file.
        val output = "${App.getContext().getSavePath()}/${FileUtils.createFileName()}.${transformType.suffix.toLowerCase(Locale.CHINA)}"
        val commends = RxFFmpegCommandList()
        commends.append("-i")
        commends.append(mediaModel.path)
        commends.append("-ss")
        // Milliseconds are kept, so a crop of 1500 to 4200 ms becomes "-ss 1.5 -t 2.7". Because
        // the save button needs at least 1000 ms, "-t" is at least 1.
        commends.append("${cropStartMs / 1000.toFloat()}")
        commends.append("-t")
        commends.append("${(cropEndMs - cropStartMs) / 1000.toFloat()}")
        // Params are split on single spaces and each token becomes its own argument; null params
        // add nothing. The command is "-i path -ss start -t length [params] output".
        transformType.params?.split(" ")?.forEach {
            commends.append(it)
        }
        commends.append(output)
        // Kept in a field so onDestroy can dispose of a conversion still running.
        transformSubscriber = object : RxFFmpegSubscriber() {
            override fun onCancel() {
                System.out.println("Transform-onCancel")
            }

            override fun onError(message: String) {
                dismissWaitingDialog()
                showTipDelayed(findViewById<QMUITopBarLayout>(R.id.topbar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                System.out.println("Transform-onFinish")
                dismissWaitingDialog()
                // The new file is scanned into the media store before the screen closes on
                // success.
                MediaUtil.scanFile(context, output)
                val toast = Toast.makeText(this@MusicTransformActivity, "已保存", Toast.LENGTH_SHORT)
                toast.show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                System.out.println("Transform-progress: $progress")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(commends.build()).subscribe(transformSubscriber)
    }

    /**
     * Bound to the main looper, so ticks sent from the executor's threads touch the views and the
     * player on the UI thread.
     */
    private val progressHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (seeking){//拖动时，不更新Seek
                return
            }
            val progress = player.currentPosition
            // The seek bar is relative to the crop start. Once playback reaches cropEndMs, the
            // player rewinds to cropStartMs and the bar returns to 0; a paused player keeps its place.
            if (progress < cropEndMs) {
                findViewById<TextView>(R.id.tv_play)?.text = "播放：${MediaUtil.formatTime(progress)}"
                // With a crop of 2000 to 8000 ms and the player at 5000 ms, the bar shows 3000.
                findViewById<SeekBar>(R.id.sb_music)?.progress =  progress - cropStartMs
            } else {
                if (player.isPlaying) {
                    player.pause()
                }
                // After this rewind the next tick finds the position below cropEndMs again, so the
                // else branch runs once per pass.
                player.seekTo(cropStartMs)
                findViewById<QMUIAlphaImageButton>(R.id.qib_play)?.setImageResource(R.mipmap.music_ic_play)
                findViewById<TextView>(R.id.tv_play)?.text = "播放：${MediaUtil.formatTime(cropStartMs)}"
                findViewById<SeekBar>(R.id.sb_music)?.progress =  0
            }
        }
    }
    private fun startTimer() {
        if (!timerRunning) {
            timerRunning = true
            // This runs with timerRunning already true, so stopTimer shuts down any old executor
            // and its finally block creates a new one. This is the only place the first executor
            // is created; skipping it leaves executor null for the next line. stopTimer sets
            // timerRunning back to false, so it is set again for onDestroy to shut the executor down.
            stopTimer(false)
            timerRunning = true
            // The first tick is sent at once. Pausing does not stop the timer, so ticks keep
            // coming and repeat the same position.
            executor!!.scheduleAtFixedRate({ progressHandler.sendEmptyMessage(0) }, 0, 50, TimeUnit.MILLISECONDS)
        }
    }
    // A fresh executor is prepared for the next start unless the screen is being destroyed
    private fun stopTimer(destroy: Boolean) {
        // Does nothing when no timer is running, so a second call has no effect.
        if (timerRunning) {
            timerRunning = false
            try {
                executor?.shutdown()
                executor = null
            } catch (inner: Exception) {
                inner.printStackTrace()
            } finally {
                if (!destroy) {
                    executor = ScheduledThreadPoolExecutor(2)
                }
            }
        }
    }
    private fun preparePlayer() {
        // reset lets the same player be reused when another file is picked; prepare here is
        // synchronous.
        player.reset()
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener {
            if (!prepared) {
                val duration = MediaUtil.formatTime(player.duration)
                findViewById<TextView>(R.id.tv_crop)?.text = "已选：$duration"
                findViewById<TextView>(R.id.tv_play)?.text = "播放：00:00:00"
                findViewById<TextView>(R.id.tv_all)?.text = "全部：$duration"
                findViewById<TextView>(R.id.tv_time1)?.text = "00:00:00"
                findViewById<TextView>(R.id.tv_time2)?.text = duration
                findViewById<SeekBar>(R.id.sb_music)?.max = player.duration
                findViewById<SeekBar>(R.id.sb_music)?.progress = 0
                findViewById<MusicCropView>(R.id.crop_view)?.setup(player.duration, this@MusicTransformActivity)
                cropEndMs = player.duration
                prepared = true
            }
        }
        // Only the icon is reset on completion; the position is left where playback ended.
        player.setOnCompletionListener {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play)?.setImageResource(R.mipmap.music_ic_play)
        }
        findViewById<TextView>(R.id.tv_title)?.text = mediaModel.name
        findViewById<QMUIAlphaImageButton>(R.id.qib_play)?.setOnClickListener {
            if (player.isPlaying) {//播放时点击
                findViewById<QMUIAlphaImageButton>(R.id.qib_play)?.setImageResource(R.mipmap.music_ic_play)
                player.pause()
            } else {//不在播放时点击
                findViewById<QMUIAlphaImageButton>(R.id.qib_play)?.setImageResource(R.mipmap.music_ic_pause)
                player.start()
                // startTimer ignores the call when a timer is already running, so repeated play
                // presses add no extra schedule.
                startTimer()
            }
        }
        findViewById<SeekBar>(R.id.sb_music)?.setOnSeekBarChangeListener(object: SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // The label shows the bar value, which is relative to the crop start.
                findViewById<TextView>(R.id.tv_time1)?.text = MediaUtil.formatTime(progress)
            }

            override fun onStartTrackingTouch(bar: SeekBar?) {
                seeking = true
            }

            override fun onStopTrackingTouch(bar: SeekBar?) {
                seeking = false
                findViewById<SeekBar>(R.id.sb_music)?.let {
                    // Converts back to a source position: a bar value of 3000 with a crop start of
                    // 2000 seeks to 5000.
                    player.seekTo(it.progress + cropStartMs)
                }
            }

        })
        val adapter = ExtendedFormatAdapter()
        transformType = adapter.selectedItem
        // transformType changes only when setSelectedPosition returns true.
        adapter.setOnItemClickListener { _, _, position ->
            //策略：选中才做操作
            if (adapter.setSelectedPosition(position)) {
                transformType = adapter.getItem(position)
            }
        }
        findViewById<RecyclerView>(R.id.recycler_transform)?.layoutManager = GridLayoutManager(this, 3)
        (findViewById<RecyclerView>(R.id.recycler_transform)?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        findViewById<RecyclerView>(R.id.recycler_transform)?.adapter = adapter
        findViewById<QMUIAlphaImageButton>(R.id.qib_save)?.setOnClickListener {
            // The suffix check ignores case, so "song.MP3" with suffix "mp3" only shows a tip. A
            // crop shorter than 1000 ms is refused next.
            if (mediaModel.path.endsWith(transformType.suffix, true)){
                showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topbar), "未改变格式，无需转换")
            }else if (cropEndMs - cropStartMs < 1000){
                showSuccessTip(findViewById<QMUITopBarLayout>(R.id.topbar), "裁剪时长最短1秒钟")
            }else {
                // Conversion starts only from onGranted, and it goes through onAdPassed rather
                // than calling startTransform directly.
                PermissionUtil.request(this@MusicTransformActivity, App.getContext().getString(R.string.permission_storage),
                        object : PermissionUtil.Callback {
                            override fun onGranted() {
                                onAdPassed()
                            }
                        }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar)?.setTitle("格式转换")
        findViewById<QMUITopBarLayout>(R.id.topbar)?.addLeftBackImageButton()?.setOnClickListener {
            finish()
        }
        val model = intent.getParcelableExtra<MediaModel>("Model")
        // Closing here, before preparePlayer, means the lateinit mediaModel is never read before
        // it is set.
        if (model == null) {
            finish()
            return
        }
        mediaModel = model
        preparePlayer()

        val rootView = findViewById<View>(android.R.id.content) as? ViewGroup
        // Swipe-back is turned off only when the content root's first child is a SwipeBackLayout.
        if (rootView?.getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout: SwipeBackLayout? = rootView?.getChildAt(0) as SwipeBackLayout?
            swipeBackLayout?.setEnableSwipeBack(false)
        }
        // Posted so the crop view computes its bounds after it has been laid out.
        findViewById<MusicCropView>(R.id.crop_view)?.post {
            findViewById<MusicCropView>(R.id.crop_view)?.updateCropBounds()
        }
        //文件选取
        val register = registerForActivityResult(PickMediaContract()) {
            if (it.isSuccess){
                // Only the first picked item is used, and picking the file already loaded does not
                // reload the player.
                val picked = it.data[0]
                if (!mediaModel.path.equals(picked.path)){
                    mediaModel = picked
                    prepared = false
                    preparePlayer()
                }
            }
        }
        findViewById<LinearLayout>(R.id.ll_pick)?.setOnClickListener(PickerLaunchClickListener(register))
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // Posting defers startTransform until after the current callback has returned.
        findViewById<QMUITopBarLayout>(R.id.topbar)?.post { startTransform() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Passing true leaves no new executor behind. Pending ticks are removed before release so
        // the handler cannot read a released player.
        stopTimer(true)
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        transformSubscriber?.dispose()
    }

    override fun onPause() {
        // Saved playing or paused. onResume seeks back to it.
        savedPosition = player.currentPosition
        if (player.isPlaying) {
            findViewById<QMUIAlphaImageButton>(R.id.qib_play)?.setImageResource(R.mipmap.music_ic_play)
            player.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Returns to the position stored in onPause.
        player.seekTo(savedPosition)
    }

    /**
     * Called by MusicCropView as the crop handles move. The player seeks only when the start
     * changes. The bar's max becomes the crop length, so a crop of 2000 to 8000 ms gives a max of
     * 6000.
     */
    override fun onUpdateTime(startMs: Int, endMs: Int) {
        if (cropStartMs != startMs) {
            cropStartMs = startMs
            player.seekTo(startMs)
        }
        if (cropEndMs != endMs) {
            cropEndMs = endMs
        }
        findViewById<TextView>(R.id.tv_time2)?.text = MediaUtil.formatTime(cropEndMs - cropStartMs)
        findViewById<TextView>(R.id.tv_crop)?.text = "已选：${findViewById<TextView>(R.id.tv_time2)?.text}"
        findViewById<TextView>(R.id.tv_play)?.text = "播放：${MediaUtil.formatTime(cropStartMs)}"
        findViewById<SeekBar>(R.id.sb_music)?.max = cropEndMs - cropStartMs
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_music_transform
    }

    /**
     * Each click launches the media picker limited to audio, and the result goes to the callback
     * registered in initViews.
     */
    private class PickerLaunchClickListener(
            private val launcher: ActivityResultLauncher<PickerRequest>,
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            launcher.launch(PickerRequest().apply { pickAudio() })
        }
    }
}
