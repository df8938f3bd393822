/*
 * Lets the user trim, preview and set a volume for each picked audio file, then joins the trimmed
 * pieces into one MP3 with FFmpeg commands. The picked media arrive as a parcelable list in the
 * launching intent. Each item becomes a MergeModel that holds its own MediaPlayer, start and end
 * times and volume, and a row view built for it edits those fields. Confirming checks that every
 * clip spans at least one second, then onAdPassed starts a chain: cutSegment runs once per clip in
 * order, and each finish starts the next. After the last cut, concatSegments joins the temporary
 * files listed in the shared pathList, deletes them and closes the screen.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.view.LayoutInflater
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
import com.quexin.pickmedialib.MediaUtil

import io.microshow.rxffmpeg.RxFFmpegCommandList
import io.microshow.rxffmpeg.RxFFmpegInvoke
import io.microshow.rxffmpeg.RxFFmpegSubscriber

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.entity.MergeModel
import kitu.king.picture.transfer.FileUtils

import music.deal.zero.view.MusicCropView

import kotlin.concurrent.thread

/**
 * 音乐拼接
 */
@SuppressLint("SetTextI18n")
class MusicMergeActivity : AdActivity() {

    /**
     * Holds whichever FFmpeg subscriber is current; each cut and the final join replace it, so
     * only the most recent run is held here.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    /**
     * Replaced with the intent's list in loadIntentMedia; the empty default lasts only until then.
     */
    private var mediaList: ArrayList<MediaModel> = ArrayList()

    /**
     * One editable entry per picked file, in the same order as the rows in ll_music_list, which
     * the play buttons and onPause rely on when they look rows up by index.
     */
    private val mergeList = ArrayList<MergeModel>()

    /**
     * Output files of finished cuts, appended in clip order and read by concatSegments to build
     * the joined file.
     */
    private val pathList = ArrayList<String>()


    companion object {
        // Puts the list under the key List, which loadIntentMedia reads back; with a null context
        // nothing starts.
        fun start(context: Context?, list: ArrayList<MediaModel>) {
            val intent = Intent(context, MusicMergeActivity::class.java)
            intent.putParcelableArrayListExtra("List", list)
            context?.startActivity(intent)
        }
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("拼接")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener { finish() }
        // When the content root is a SwipeBackLayout, swipe-back is switched off, so a sideways
        // drag does not close the screen.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            (((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)) as SwipeBackLayout).setEnableSwipeBack(
                false
            )
        }
        loadIntentMedia()
    }

    private fun loadIntentMedia() {
        // The !! throws if the extra is absent; an empty list closes the screen at once, since
        // there is nothing to merge.
        mediaList = intent.getParcelableArrayListExtra<MediaModel>("List")!!
        if (mediaList.isEmpty()) {
            finish()
            return
        }
        mergeList.clear()
        mediaList.forEach {
            mergeList.add(MergeModel(it))
        }
        populateList()

        findViewById<TextView>(R.id.button_confirm).setOnClickListener {
            var ok = true
            mergeList.forEach {
                // Times are in milliseconds, so a clip trimmed to 0–900 ms fails while 0–1000 ms
                // passes; one short clip blocks the whole merge.
                if (it.endTime - it.startTime < 1000) {
                    ok = false
                }
            }
            if (ok) {
                onAdPassed()
            } else {
                showTipDelayed(findViewById<QMUITopBarLayout>(R.id.topbar), "裁剪时长最短1秒钟")
            }
        }
    }

    private fun populateList() {
        // Rebuilds every row from mergeList, so row index i always matches mergeList[i].
        findViewById<LinearLayout>(R.id.ll_music_list).removeAllViews()
        mergeList.forEach { model ->
            val itemView =
                LayoutInflater.from(this)
                    .inflate(R.layout.music_item_music, findViewById<LinearLayout>(R.id.ll_music_list), false)
            // Posted so the call runs after the row has been laid out.
            itemView.findViewById<MusicCropView>(R.id.music_crop_view).post {
                itemView.findViewById<MusicCropView>(R.id.music_crop_view).updateCropBounds()
            }
            itemView.findViewById<TextView>(R.id.tv_title1).text = model.mediaModel.name

            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(model.mediaModel.path)
            mediaPlayer.isLooping = false
            // prepare() is synchronous and reads the file on the calling thread, here the UI
            // thread.
            mediaPlayer.prepare()
            //监听音频播放时长
            mediaPlayer.setOnPreparedListener {
                // isPrepared stops a second setup of the crop view, and a second reset of endTime,
                // for the same model.
                if (model.isPrepared) {
                    return@setOnPreparedListener
                }
                // Before any drag, the start shows 00:00 and both the crop length and the end show
                // the full duration.
                val totalTime = MediaUtil.formatTime(it.duration)
                itemView.findViewById<TextView>(R.id.tvCheckStartTime).text = "00:00"
                itemView.findViewById<TextView>(R.id.tvCropTime).text = totalTime
                itemView.findViewById<TextView>(R.id.tvCheckEndTime).text = totalTime

                itemView.findViewById<MusicCropView>(R.id.music_crop_view).setup(
                    it.duration,
                    object : MusicCropView.OnUpdateTimeListener {
                        override fun onUpdateTime(min: Int, max: Int) {
                            // The player seeks only when the start moves, so preview playback
                            // begins at the new crop start; a moved end is just recorded.
                            if (model.startTime != min) {
                                model.startTime = min
                                model.mediaPlayer?.seekTo(model.startTime)
                            }
                            if (model.endTime != max) {
                                model.endTime = max
                            }

                            itemView.findViewById<TextView>(R.id.tvCheckStartTime).text =
                                MediaUtil.formatTime(min)
                            itemView.findViewById<TextView>(R.id.tvCropTime).text =
                                MediaUtil.formatTime((max - min))
                            itemView.findViewById<TextView>(R.id.tvCheckEndTime).text =
                                MediaUtil.formatTime(max)
                        }
                    })
                // endTime starts at the full duration, so an untouched clip is kept whole.
                model.endTime = it.duration
                model.isPrepared = true
            }
            mediaPlayer.setOnCompletionListener {
                //播放完毕的时候，回复状态
                itemView.findViewById<QMUIAlphaImageButton>(R.id.common_button_play)
                    .setImageResource(R.mipmap.music_icon_play)
            }
            // Stored on the model so other rows' play buttons and onPause can reach this player.
            model.mediaPlayer = mediaPlayer

            itemView.findViewById<QMUIAlphaImageButton>(R.id.common_button_play)
                .setOnClickListener {
                    // Pauses any other playing clip and resets its icon first, so at most one clip
                    // plays at a time.
                    mergeList.forEachIndexed { index, mergeModel ->
                        if (mergeModel != model) {
                            if (mergeModel.mediaPlayer?.isPlaying == true) {
                                mergeModel.mediaPlayer?.pause()
                                val view =
                                    findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                                view.findViewById<QMUIAlphaImageButton>(R.id.common_button_play)
                                    .setImageResource(R.mipmap.music_icon_play)
                            }
                        }
                    }
                    if (model.mediaPlayer?.isPlaying == true) {
                        model.mediaPlayer?.pause()
                        itemView.findViewById<QMUIAlphaImageButton>(R.id.common_button_play)
                            .setImageResource(R.mipmap.music_icon_play)
                    } else {
                        model.mediaPlayer?.start()
                        itemView.findViewById<QMUIAlphaImageButton>(R.id.common_button_play)
                            .setImageResource(R.mipmap.music_icon_pause)
                    }
                }
            itemView.findViewById<SeekBar>(R.id.volumn_seek_bar)
                .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    override fun onProgressChanged(
                        seekBar: SeekBar?,
                        progress: Int,
                        fromUser: Boolean
                    ) {
                        // Progress is read as a percentage: 100 gives 1.0 and 50 gives 0.5. The
                        // value goes into the FFmpeg volume filter during cutting, and the preview
                        // player is left unchanged.
                        model.volume = progress / 100f
                        itemView.findViewById<TextView>(R.id.tv_volume_p1).text =
                            "$progress%"
                    }

                    override fun onStartTrackingTouch(seekBar: SeekBar?) {
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar?) {
                    }

                })

            findViewById<LinearLayout>(R.id.ll_music_list).addView(itemView)
        }
    }

    /**
     * 对某一片段进行裁剪
     */
    private fun cutSegment(position: Int) {
        // One temp file per position, so clip 2 writes temp2.mp3 and a rerun overwrites it.
        val outPath = App.getContext().getCachePath() + "/temp$position.mp3"
        val model = mergeList[position]
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        commandList.append(model.mediaModel.path)
        commandList.append("-ss")
        // The sub-second part is kept: start 2500 ms and end 7800 ms give -ss 2.5 and -t 5.3.
        commandList.append((model.startTime / 1000.toFloat()).toString())
        commandList.append("-t")
        commandList.append(((model.endTime - model.startTime) / 1000.toFloat()).toString())
        commandList.append("-af")
        // Applies the row's volume factor while re-encoding the cut; for example, volume=0.5
        // halves the amplitude.
        commandList.append("volume=${model.volume}")
        commandList.append(outPath)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                //保存地址
                pathList.add(outPath)
                val outPosition = position + 1
                // The chain goes through callbacks: with three clips, cuts 0, 1 and 2 run one
                // after another, and only the finish of 2 starts the join.
                if (outPosition >= mergeList.size) {
                    concatSegments()
                } else {
                    cutSegment(outPosition)
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-change-progress: ${progress}")
            }

            override fun onCancel() {
                println("Merge-change-onCancel")
            }

            override fun onError(message: String?) {
                // An error ends the chain here, so neither a later cut nor the join runs.
                dismissWaitingDialog()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topbar), "音频有误或已被处理过！")
            }
        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(subscriber)
    }

    /**
     * 拼接裁剪后的片段
     */
    private fun concatSegments() {
        val out = App.getContext().getSavePath() + "/" + FileUtils.createFileName() + ".mp3"
        val commandList = RxFFmpegCommandList()
        commandList.append("-i")
        // Builds FFmpeg's concat protocol input, such as concat:a.mp3|b.mp3|, and the substring
        // below drops the trailing bar.
        val builder = StringBuffer("concat:")
        pathList.forEach {
            builder.append(it)
            builder.append("|")
        }
        // pathList holds at least one path here because an empty media list closes the screen
        // before any merge.
        commandList.append(builder.toString().substring(0, builder.length - 1))
        commandList.append("-acodec")
        // Stream copy joins the cut files as they are, with no second encoding.
        commandList.append("copy")
        commandList.append(out)
        subscriber = object : RxFFmpegSubscriber() {
            override fun onFinish() {
                // File deletion runs off the UI thread, and the loading, toast and finish steps
                // are sent back with runOnUiThread.
                thread {
                    //删除缓存文件
                    pathList.forEach {
                        FileUtils.deleteFile(it)
                    }
                    runOnUiThread {
                        dismissWaitingDialog()
                        MediaUtil.scanFile(context, out)
                        val toast = Toast.makeText(this@MusicMergeActivity, "已保存", Toast.LENGTH_SHORT)
                        toast.show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Merge-progress: ${progress}")
            }

            override fun onCancel() {
                println("Merge-onCancel")
            }

            override fun onError(message: String?) {
                // Temp files are removed on failure as well, in the background, while the error
                // tip shows at once.
                thread {
                    //删除缓存文件
                    pathList.forEach {
                        FileUtils.deleteFile(it)
                    }
                }
                dismissWaitingDialog()
                showErrorTip(findViewById<QMUITopBarLayout>(R.id.topbar), "音频有误或已被处理过！")
            }
        }

        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build())
            .subscribe(subscriber)
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // Posted to the top bar so the merge starts on the UI thread after onAdPassed returns.
        findViewById<QMUITopBarLayout>(R.id.topbar).post {
            startMerge()
        }
    }

    /**
     * 开始拼接
     */
    private fun startMerge() {
        showLoadingWithMessage("合并中")
        // Clearing before cutSegment(0) means the join sees only this run's files, even after an
        // earlier failed attempt.
        pathList.clear()
        cutSegment(0)
    }

    override fun getLayoutId(): Int = R.layout.activity_music_merge

    override fun onPause() {
        super.onPause()
        // Pauses any playing preview when the screen leaves the foreground and resets its icon,
        // finding the row by the same index.
        mergeList.forEachIndexed { index, mergeModel ->
            if (mergeModel.mediaPlayer?.isPlaying == true) {
                mergeModel.mediaPlayer?.pause()
                val view = findViewById<LinearLayout>(R.id.ll_music_list).getChildAt(index)
                view.findViewById<QMUIAlphaImageButton>(R.id.common_button_play)
                    .setImageResource(R.mipmap.music_icon_play)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mergeList.forEach { it.mediaPlayer?.release() }
        // Only the latest step's subscriber is held, so only that one is disposed.
        subscriber?.dispose()
    }
}
