/*
 * Plays a picked audio file, applies a voice effect to it through FFmpeg and saves the result. The
 * picked MediaModel arrives as the "Model" intent extra and preparePlayer loads it. Choosing an
 * effect runs runVoiceChange, which writes a WAV into the cache path and passes it to
 * preparePlayerFromOutput, which starts playback automatically. A 50 ms scheduled task sends
 * messages to progressHandler on the main looper, which moves the seek bar and rewinds at trimEnd.
 * Saving first goes through the ad check in AdActivity; onAdPassed then runs saveTrimmedAudio,
 * which renders the original file again with the trim range and effect into the save path.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.adapter.ExtendedFormatAdapter
import app.util.AppUtils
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
import kitu.king.picture.ViewIds.cropEffectRecycler
import kitu.king.picture.ViewIds.cropSave
import kitu.king.picture.ViewIds.musicAllDuration
import kitu.king.picture.ViewIds.musicDuration
import kitu.king.picture.ViewIds.musicPickBtn
import kitu.king.picture.ViewIds.musicPlayBtn
import kitu.king.picture.ViewIds.musicSeekBar
import kitu.king.picture.ViewIds.musicTitle
import kitu.king.picture.ViewIds.topbar
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.transfer.FileUtils

@SuppressLint("SetTextI18n")
class VoiceActivity : AdActivity() {

    /**
     * One player instance serves every source; preparePlayer and preparePlayerFromOutput reset and
     * reload it instead of creating a new one, and onDestroy releases it.
     */
    private val player = MediaPlayer()
    private lateinit var mediaModel : MediaModel
    private lateinit var adapter : ExtendedFormatAdapter
    /**
     * Set true by the first onPrepared after a load, so the prepared listeners update the labels
     * and trim range once. preparePlayerFromOutput clears it itself, while the pick result clears
     * it before calling preparePlayer.
     */
    private var prepared = false
    /**
     * True while the user drags the seek bar; progressHandler then skips its update so the thumb
     * is not pulled away from the finger.
     */
    private var tracking = false
    /**
     * The timer thread only sends empty messages; every view and player access happens here on the
     * main looper.
     */
    private val progressHandler : Handler = @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg : Message) {
            if (tracking) return
            val curr = player.currentPosition
            // Seek bar progress is relative to trimStart. For example, position 4200 with
            // trimStart 1000 gives progress 3200.
            // A paused player keeps its place; reaching trimEnd rewinds to trimStart.
            if (curr < trimEnd) {
                val seekBar = findViewById<SeekBar>(musicSeekBar)
                seekBar.progress = (curr - trimStart)
            } else { // 播放结束
                if (player!!.isPlaying) player!!.pause()
                player!!.seekTo(trimStart)
                findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_play)
                val seekBar = findViewById<SeekBar>(musicSeekBar)
                seekBar.progress = 0
            }
        }
    }
    /**
     * Playback position captured in onPause and restored in onResume.
     */
    private var savedPosition = 0
    /**
     * Created by the first startProgressTimer through stopProgressTimer(false); set to null once
     * shut down.
     */
    private var executor : ScheduledThreadPoolExecutor? = null
    /**
     * Stays true from the first start until onDestroy, so later play clicks do not schedule a
     * second task.
     */
    private var timerRunning = false
    /**
     * Trim range in milliseconds of the loaded source. trimEnd is set to the duration on each
     * prepare; trimStart is set to 0 only by preparePlayerFromOutput. Both feed the seek-bar
     * offset and the save command.
     */
    private var trimStart = 0
    private var trimEnd = 0
    /**
     * Updated only for non-zero positions, so it can still hold an earlier effect after switching
     * back to the original; saving is then refused because the save button checks the adapter's
     * own position.
     */
    private var selectedIndex = 0 // 滤镜选中的下标
    /**
     * Source currently loaded after an effect click: either a cache WAV from runVoiceChange or the
     * picked file. Empty until the first effect click.
     */
    private var musicPath = ""
    /**
     * Kept so onDestroy can dispose whichever FFmpeg run was started last.
     */
    private var ffmpegSubscriber : RxFFmpegSubscriber? = null

    /**
     * Each effect is rendered from the picked file, not from the previous output, so effects never
     * stack. With a filter the command is -i <source> -filter_complex <filter> <cache>/<name>.wav;
     * with a null or empty filter the -filter_complex pair is left out.
     */
    private fun runVoiceChange() {
        showLoadingWithMessage("变声中")
        // 输出路径
        val app = App.getContext()
        val outputPath = app.getCachePath().toString() + "/" + FileUtils.createFileName() + ".wav"
        // 命令
        val cmd = RxFFmpegCommandList()
        cmd.append("-i")
        cmd.append(mediaModel.path)
        val selectedVoice = adapter.getItem(selectedIndex)
        val filter = selectedVoice.getParams()
        if (!filter.isNullOrEmpty()) {
            cmd.append("-filter_complex")
            cmd.append(filter)
        }
        cmd.append(outputPath)
        // 开始转换
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onError(msg : String) {
                dismissWaitingDialog()
                showTipDelayed(findViewById(topbar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                println("Voice-change-onFinish")
                dismissWaitingDialog()
                // The previous output is deleted only when it is not the picked source, so
                // switching back to the original never removes the user's file.
                if (musicPath.length>0 && musicPath != mediaModel.path) FileUtils.deleteFile(musicPath) // 上一次的变声
                musicPath = outputPath
                preparePlayerFromOutput()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-change-progress: $progress")
            }

            override fun onCancel() {
                println("Voice-change-onCancel")
            }
        }
        // Runs asynchronously; the loading dialog is dismissed in onFinish and onError.
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(ffmpegSubscriber)
    }


    override fun initViews() {
        findViewById<QMUITopBarLayout>(topbar).setTitle("音频变声器")
        findViewById<QMUITopBarLayout>(topbar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Without the picked model there is nothing to play, so the screen closes before the
        // player or listeners are set up.
        val tmp = intent.getParcelableExtra<MediaModel>("Model")
        if (tmp == null) {
            finish()
            return
        }
        mediaModel = tmp
        // The player is loaded before initListeners creates the adapter; preparePlayer touches
        // only the player and views.
        preparePlayer()
        initListeners()

        // 禁用滑动返回
        (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)?.let {
            if (it is SwipeBackLayout) {
                it.setEnableSwipeBack(false)
            }
        }

        // 选择音频
        val pickLauncher = registerForActivityResult(PickMediaContract()) { result ->
            if (result.isSuccess()) {
                // 上次选中，不用再处理
                val model = result.data[0]
                // Re-picking the same file is ignored. A new file clears prepared so the prepared
                // listener fills in the new duration, and the adapter goes back to position 0, the
                // original voice.
                if (mediaModel.path != model.path) {
                    mediaModel = model
                    prepared = false
                    preparePlayer()
                    adapter.setSelectedPosition(0)
                }
            }
        }
        findViewById<View>(musicPickBtn).setOnClickListener(PickClickListener(pickLauncher)) // 选择音乐事件
    }


    private fun initListeners() {
        // 播放、暂停
        findViewById<QMUIAlphaImageButton>(musicPlayBtn).setOnClickListener {
            // Starting also starts the progress timer; pausing leaves the timer running, and
            // progressHandler keeps reporting the paused position.
            if (player!!.isPlaying) {
                findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_play)
                player!!.pause()
            } else {
                findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_pause)
                player!!.start()
                startProgressTimer()
            }
        }
        // 进度条
        val seekBar = findViewById<SeekBar>(musicSeekBar)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar : SeekBar, i : Int, b : Boolean) {
                // The value shown is the offset from trimStart, not the absolute player position.
                findViewById<TextView>(musicDuration).text = MediaUtil.formatTime(i)
            }

            override fun onStartTrackingTouch(seekBar : SeekBar) {
                tracking = true
            }

            override fun onStopTrackingTouch(seekBar : SeekBar) {
                tracking = false
                // Adds trimStart back to turn the bar offset into a player position. For example,
                // progress 3200 with trimStart 1000 seeks to 4200.
                player!!.seekTo(seekBar.progress+trimStart)
            }
        })

        // 滤镜
        // 滤镜View
        adapter = ExtendedFormatAdapter(AppUtils.getVoiceEffects())
        // The click takes effect only when setSelectedPosition returns true. Position 0 is the
        // original voice and just reloads the picked file; any other position renders it through
        // FFmpeg first.
        adapter.setOnItemClickListener { _, _, position ->
            if (player.isPlaying) {
                findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_play)
                player.pause()
            }
            if (adapter.setSelectedPosition(position)) {
                if (position != 0) { // 选中非原声，先执行命令库
                    selectedIndex = position
                    runVoiceChange()
                } else { // 切换为原声，直接播放
                    musicPath = mediaModel.path
                    preparePlayerFromOutput()
                }
            }
        }
        val rv = findViewById<RecyclerView>(cropEffectRecycler)
        rv.setLayoutManager(GridLayoutManager(this, 4))
        (rv.getItemAnimator() as SimpleItemAnimator).setSupportsChangeAnimations(false)
        rv.setAdapter(adapter)

        findViewById<TextView>(cropSave).setOnClickListener {
            // Saving needs an effect and at least 1000 ms between trimStart and trimEnd; trimStart
            // 0 with trimEnd 800 is refused. Otherwise checkAdAccess runs and saving continues in
            // onAdPassed.
            if (adapter.getSelectedPosition() == 0) {
                showSuccessTip(findViewById(topbar), "没有变声，无需保存")
            } else if (trimEnd - trimStart < 1000) {
                showSuccessTip(findViewById(topbar), "裁剪时长最短1秒钟")
            } else {
                checkAdAccess()
            }
        }
    }
    /**
     * 准备播放器, 会修改截取的终点
     */
    private fun preparePlayer() {
        player.reset() // 包括 setDataSource
        player.setDataSource(mediaModel.path)
        player.setLooping(false)
        player.prepare()
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer : MediaPlayer) {
                if (!prepared) {
                    val time = MediaUtil.formatTime(player!!.duration)
                    findViewById<TextView>(musicDuration).text = "00:00"
                    findViewById<TextView>(musicAllDuration).text = time
                    val seekBar = findViewById<SeekBar>(musicSeekBar)
                    seekBar.max = player!!.duration
                    seekBar.progress = 0
                    // Only trimEnd is reset here; trimStart keeps its current value.
                    trimEnd = player!!.duration
                    prepared = true
                }
            }
        })
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer : MediaPlayer) {
                findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_play)
            }
        })
        findViewById<TextView>(musicTitle).text = mediaModel.name
    }

    /**
     * 准备播放当前音频并自动开始播放，会重置截取的起点和终点
     */
    private fun preparePlayerFromOutput() {
        // Cleared first so the prepared listener below runs its setup for this file.
        prepared = false
        player.reset() // 包括 setDataSource
        player.setDataSource(musicPath)
        player.setLooping(false)
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer : MediaPlayer) {
                if (!prepared) {
                    val time = MediaUtil.formatTime(player!!.duration)
                    findViewById<TextView>(musicDuration).text = "00:00"
                    findViewById<TextView>(musicAllDuration).text = time
                    val seekBar = findViewById<SeekBar>(musicSeekBar)
                    seekBar.max = player!!.duration
                    seekBar.progress = 0
                    trimStart = 0
                    trimEnd = player!!.duration
                    prepared = true
                    // The player is not playing right after prepare, so this click starts it,
                    // starts the progress timer and sets the pause icon.
                    findViewById<QMUIAlphaImageButton>(musicPlayBtn).performClick()
                }
            }
        })
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer : MediaPlayer) {
                findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_play)
            }
        })
        player.prepare()
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // Posting to the top bar queues saveTrimmedAudio on the main thread, to run after the
        // current callback returns.
        findViewById<QMUITopBarLayout>(topbar).post {
            saveTrimmedAudio()
        }
    }

    /**
     * 保存裁减后的音频
     */
    private fun saveTrimmedAudio() {
        showLoadingWithMessage("保存中")
        // 输出路径
        val app = App.getContext()
        // The saved file goes to the save path, not the cache, and is rendered again from the
        // picked source rather than copied from the preview in musicPath.
        val outputPath = app.getSavePath().toString() + "/" + FileUtils.createFileName() + ".wav"
        // 保存命令
        val cmd = RxFFmpegCommandList()
        cmd.append("-i") // 选择文件
        cmd.append(mediaModel.path)
        cmd.append("-ss") // 开始点
        // Milliseconds are kept. For example, trimStart 2500 and trimEnd 9800 give -ss 2.5 and
        // -t 7.3.
        cmd.append((trimStart / 1000.toFloat()).toString())
        cmd.append("-t") // 截取时长
        cmd.append(((trimEnd - trimStart) / 1000.toFloat()).toString())
        val selectedVoice = adapter.getItem(selectedIndex)
        val filter = selectedVoice.getParams()
        if (!filter.isNullOrEmpty()) {
            cmd.append("-filter_complex")
            cmd.append(filter)
        }
        cmd.append(outputPath)
        // 生成裁剪音频
        ffmpegSubscriber = object : RxFFmpegSubscriber() {
            override fun onError(msg : String) {
                dismissWaitingDialog()
                showTipDelayed(findViewById(topbar), "音频有误或已被处理过！")
            }

            override fun onFinish() {
                println("Voice-save-onFinish")
                dismissWaitingDialog()
                // The preview file is removed before the screen closes; the new file is then
                // passed to MediaUtil.scanFile.
                FileUtils.deleteFile(musicPath) // 删除上一次编辑时产生的多余音频文件
                MediaUtil.scanFile(context, outputPath)
                Toast.makeText(this@VoiceActivity, "已保存", Toast.LENGTH_SHORT).show()
                finish()
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Voice-save-progress: $progress")
            }

            override fun onCancel() {
                println("Voice-save-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance().runCommandRxJava(cmd.build()).subscribe(ffmpegSubscriber)
    }

    /**
     * 开始定时器
     */
    private fun startProgressTimer() {
        // timerRunning is set before the stop call so stopProgressTimer enters its branch and
        // builds the executor. On the first call: false becomes true, the stop call sets it false
        // and creates a 2-thread executor, then it is set true again and the task runs every 50 ms
        // with no initial delay.
        if (!timerRunning) {
            timerRunning = true
            stopProgressTimer(false)
            timerRunning = true // 定时器运行中，onDestroy() 时才停止
            executor!!.scheduleAtFixedRate({
                progressHandler.sendEmptyMessage(0)
            } , 0, 50, TimeUnit.MILLISECONDS) // 每50ms就更新
        }
    }

    /**
     * 停止定时器
     */
    private fun stopProgressTimer(fromDestroy : Boolean) {
        // Does nothing unless the timer is marked running. With fromDestroy false, a fresh
        // executor is built in finally even if shutdown throws; from onDestroy the field stays
        // null.
        if (timerRunning) {
            timerRunning = false
            try {
                if (executor != null) {
                    executor!!.shutdown()
                    executor = null
                }
            } catch (e : Exception) {
                e.printStackTrace()
            } finally {
                if (!fromDestroy) executor = ScheduledThreadPoolExecutor(2) // 还需执行 startProgressTimer()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // savedPosition is 0 until the first onPause.
        player!!.seekTo(savedPosition)
    }

    override fun onPause() {
        // The position is saved, playing or paused.
        savedPosition = player!!.currentPosition
        // Only the icon and the player are paused; the progress timer keeps running.
        if (player!!.isPlaying) {
            findViewById<QMUIAlphaImageButton>(musicPlayBtn).setImageResource(R.mipmap.music_icon_play)
            player!!.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopProgressTimer(true)
        // Pending progress messages are dropped after the executor is shut down, so handleMessage
        // does not reach the player after release.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
        if (ffmpegSubscriber != null) {
            // Disposes the last FFmpeg subscriber, whether it belongs to a voice change or to a
            // save.
            ffmpegSubscriber!!.dispose()
        }
    }

    override fun getLayoutId() = R.layout.activity_music_voice
}
