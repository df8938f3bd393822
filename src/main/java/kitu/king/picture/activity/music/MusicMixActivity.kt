/*
 * Lets the user trim each audio file passed in the intent, set its volume, and then mix all of
 * them into one MP3 with FFmpeg. initViews calls initMediaList, which wraps each MediaModel in a
 * MergeModel, and buildTrackViews then gives each track a row with its own MediaPlayer, crop view
 * and volume bar, all writing into that MergeModel. Once the save check passes and onAdPassed
 * runs, restartMixing starts a chain in which each mixTrack call trims one track into a cache file
 * and its onFinish starts the next. After the last track, mixAllTracks combines the files.
 * mergeList, tempFiles and the rows of ll_music_list share the same index order.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast

import com.qmuiteam.qmui.arch.SwipeBackLayout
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

import kotlinx.android.synthetic.main.activity_music_mix.*
import kotlinx.android.synthetic.main.music_item_music.view.*

import kotlin.concurrent.thread

@SuppressLint("SetTextI18n")
class MusicMixActivity : AdActivity() {
    /**
     * Holds the subscriber of the FFmpeg job started most recently; each step replaces it, so
     * onDestroy disposes only that one.
     */
    private var subscriber: RxFFmpegSubscriber? = null

    private var mediaList = arrayListOf<MediaModel>()
    /**
     * Holds one entry per input file, in intent order; an index here matches the child index in
     * ll_music_list and the position passed to mixTrack.
     */
    private val mergeList = arrayListOf<MergeModel>()
    /**
     * Holds temp paths in track order; mixTrack fills it and mixAllTracks reads it as its inputs.
     */
    private val tempFiles = arrayListOf<String>()

    /**
     * Tracks run strictly one after another: for three tracks, positions 0, 1 and 2 run in turn,
     * then mixAllTracks.
     */
    private fun mixTrack(position: Int) {
        // The name comes from the position, so a rerun writes the same paths again, such as
        // temp0.mp3 for the first track.
        val tempFile = App.getContext().getCachePath() + "/temp$position.mp3"
        tempFiles.add(tempFile)
        val mergeModel = mergeList[position]

        //裁剪
        val commandListOne = RxFFmpegCommandList().apply {
            append("-i")                                     // 输入文件
            append(mergeModel.mediaModel.path)               // 文件路径
            append("-ss")                                    // 开始时间
            // Milliseconds are kept. For example, startTime 2500 ms gives "-ss 2.5", and endTime
            // 7800 ms gives "-t 5.3".
            append((mergeModel.startTime / 1000.toFloat()).toString()) // 开始时间，单位为秒
            append("-t")                                     // 持续时长
            // -t takes a length rather than an end point, so the start is subtracted from the end.
            append(((mergeModel.endTime - mergeModel.startTime) / 1000.toFloat()).toString())
            append("-af")
            // The factor comes from the volume bar, so progress 80 writes volume=0.8.
            append("volume=${mergeModel.volume}")
            append(tempFile)
        }
        subscriber = object : RxFFmpegSubscriber() {
            // An error ends the chain, so no later track is trimmed and no mix runs.
            override fun onError(message: String?) {
                dismissWaitingDialog()
                showTipDelayed(topBar, "音频有误或已被处理过！")
            }

            override fun onFinish() {
                val nextPosition = position + 1
                // Only the finish of the last track starts the mix.
                if (nextPosition >= mergeList.size)
                    mixAllTracks()
                else
                    mixTrack(nextPosition)
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-change-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-change-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandListOne.build()).subscribe(subscriber)
    }

    private fun initMediaList() {
        // The key "List" matches the one written by start().
        mediaList = intent.getParcelableArrayListExtra<MediaModel>("List")
        if (mediaList.isNullOrEmpty()) {
            finish()
            return
        }
        mergeList.clear()
        mediaList.forEach {
            mergeList.add(MergeModel(it))
        }
        buildTrackViews()

        tvSave.setOnClickListener {
            // Saving is refused if any track keeps less than 1000 ms; for example, start 3000 and
            // end 3800 blocks it.
            val needSave = !mergeList.any { it.endTime - it.startTime < 1000 }
            if (needSave)
                onAdPassed()
            else
                showSuccessTip(topBar, "裁剪时长最短1秒钟")
        }
    }

    /**
     * Runs after every trim has finished, with tempFiles holding one file per track.
     */
    private fun mixAllTracks() {
        //混音
        val outPutFile = App.getContext().getSavePath() + "/" + FileUtils.createFileName() + ".mp3"
        val commandList = RxFFmpegCommandList().apply {
            tempFiles.forEach {
                append("-i").append(it)
            }
            append("-filter_complex")
            // With rb_mix1 checked, the output is as long as the longest input; otherwise it ends
            // with the shortest.
            val duration = if (rb_mix1.isChecked) "longest" else "shortest"
            // The input count and the -i entries above both come from tempFiles, so they stay
            // equal.
            append("amix=inputs=${tempFiles.size}:duration=$duration")
            append("-f")
            append("mp3")
            append(outPutFile)
        }
        subscriber = object : RxFFmpegSubscriber() {
            override fun onError(message: String?) {
                dismissWaitingDialog()
                showTipDelayed(topBar, "音频有误或已被处理过！")
            }

            override fun onFinish() {
                // The files are deleted off the UI thread, and the dialog, toast and finish go
                // back to it through runOnUiThread.
                thread {
                    tempFiles.forEach { FileUtils.deleteFile(it) }
                    runOnUiThread {
                        dismissWaitingDialog()
                        //刷新媒体库
                        MediaUtil.scanFile(context, outPutFile)
                        Toast.makeText(this@MusicMixActivity, "已保存", Toast.LENGTH_SHORT).show()
                        finish()
                    }
                }
            }

            override fun onProgress(progress: Int, progressTime: Long) {
                println("Mix-progress: $progress")
            }

            override fun onCancel() {
                println("Mix-onCancel")
            }
        }
        RxFFmpegInvoke.getInstance()
            .runCommandRxJava(commandList.build()).subscribe(subscriber)
    }

    /**
     * Clears the list and inflates one row per MergeModel, in mergeList order, so child indexes
     * line up with mergeList.
     */
    private fun buildTrackViews() {
        ll_music_list.removeAllViews()

        mergeList.forEach { mergeModel ->
            val view = LayoutInflater.from(this).inflate(
                R.layout.music_item_music,
                ll_music_list,
                false
            )
            view.musicCropView.apply {
                // Posting waits until the row is laid out, so the bounds use its real size.
                post { view.musicCropView.updateCropBounds() }
            }
            view.tv_title1.text = mergeModel.mediaModel.name
            val mediaPlayer = MediaPlayer()
            mediaPlayer.setDataSource(mergeModel.mediaModel.path)
            mediaPlayer.isLooping = false
            // prepare() is synchronous, so the file is read before the listeners are set.
            mediaPlayer.prepare()
            mediaPlayer.setOnPreparedListener { mp ->
                if (!mergeModel.isPrepared) {
                    val duration = MediaUtil.formatTime(mp.duration)
                    view.tvCheckStartTime.text = "00:00"
                    view.tvCropTime.text = duration
                    view.tvCheckEndTime.text = duration

                    //初始化裁剪时长
                    view.musicCropView.setup(mp.duration) { startTime, endTime ->
                        if (mergeModel.startTime != startTime) {
                            mergeModel.startTime = startTime
                            //设置播放器
                            mergeModel.mediaPlayer?.seekTo(mergeModel.startTime)
                        }
                        if (mergeModel.endTime != endTime)
                            mergeModel.endTime = endTime
                        view.tvCheckStartTime.text = MediaUtil.formatTime(startTime)
                        view.tvCropTime.text = MediaUtil.formatTime(endTime - startTime)
                        view.tvCheckEndTime.text = MediaUtil.formatTime(endTime)
                    }

                    // endTime defaults to the full duration, so a track the user never touches is
                    // kept whole.
                    mergeModel.endTime = mp.duration
                    mergeModel.isPrepared = true
                }
            }
            mediaPlayer.setOnCompletionListener {
                view.btnPlay.setImageResource(R.mipmap.music_icon_play)
            }
            mergeModel.mediaPlayer = mediaPlayer

            // Only one track plays at a time: other playing players are paused, and their icons
            // are reset through the matching child index.
            view.btnPlay.setOnClickListener {
                //停止其他
                mergeList.forEachIndexed { index, model ->
                    if (model != mergeModel) {
                        model.mediaPlayer?.also {
                            if (it.isPlaying) {
                                it.pause()
                                ll_music_list.getChildAt(index).btnPlay.setImageResource(R.mipmap.music_icon_play)
                            }
                        }
                    }
                }

                if (mergeModel.mediaPlayer?.isPlaying == true) {
                    mergeModel.mediaPlayer?.pause()
                    view.btnPlay.setImageResource(R.mipmap.music_icon_play)
                } else {
                    mergeModel.mediaPlayer?.start()
                    view.btnPlay.setImageResource(R.mipmap.music_icon_pause)
                }
            }

            view.seekBarVolume.setOnSeekBarChangeListener(object :
                SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                    // Progress is divided by 100, so 50 gives a factor of 0.5, which mixTrack
                    // passes to the volume filter.
                    mergeModel.volume = progress / 100f
                    view.tv_volume_p1.text = "$progress%"
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit

                override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
            })

            ll_music_list.addView(view)
        }
    }

    /**
     * tempFiles is cleared before the chain restarts at 0, so a second save does not list the
     * paths twice in the mix.
     */
    private fun restartMixing() {
        showLoadingWithMessage("混合中")
        tempFiles.clear()
        mixTrack(0)
    }

    override fun initViews() {
        topBar.setTitle("混音")
        topBar.addLeftBackImageButton().setOnClickListener { finish() }
        // Swipe-back is turned off only when the first child of the content view is a
        // SwipeBackLayout.
        if ((findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0) is SwipeBackLayout) {
            val swipeBackLayout = (findViewById<View>(android.R.id.content) as? ViewGroup)?.getChildAt(0)
                    as SwipeBackLayout
            swipeBackLayout.setEnableSwipeBack(false)
        }

        tvSave.text = "混合音频"

        initMediaList()
    }

    override fun getLayoutId() = R.layout.activity_music_mix

    override fun onAdPassed() {
        super.onAdPassed()
        // Posting runs the mix after super.onAdPassed has returned.
        topBar.post {
            restartMixing()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Every player is released, and the running FFmpeg job is disposed so its callbacks do not
        // reach a destroyed activity.
        mergeList.forEach { it.mediaPlayer?.release() }
        subscriber?.dispose()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen pauses any playing track and shows its play icon again.
        mergeList.forEachIndexed { index, model ->
            model.mediaPlayer?.also {
                if (it.isPlaying) {
                    it.pause()
                    ll_music_list.getChildAt(index).btnPlay.setImageResource(R.mipmap.music_icon_play)
                }
            }
        }
    }

    companion object {
        /**
         * If context is null, the intent is built but nothing is started.
         */
        fun start(context: Context?, list: ArrayList<MediaModel>) {
            val intent = Intent(context, MusicMixActivity::class.java)
            intent.putParcelableArrayListExtra("List", list)
            context?.startActivity(intent)
        }
    }
}
