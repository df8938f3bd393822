/*
 * Plays a picked audio file and shows a transcript of it, which comes either from a stored
 * ToTextRecordModel or from the recognition service. initViews reads the MediaModel extra and
 * wires the player, seek bar and editor in setupPlayer. It then calls prepareRecognition, which
 * checks a usage limit and looks up the file's path with LitePal. A new file goes to
 * submitFlashRecognition, and the a override decodes whatever result string comes back. A pending
 * record with a task id is signed by signRequest and then polled by queryTaskStatus, which reads
 * the timestamp and authorization fields that signRequest leaves behind; results are saved with
 * status 2 for text and 3 for failure.
 */
package kitu.king.picture.activity.music

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.MediaUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.rxjava.rxlife.RxLife
import io.reactivex.rxjava3.observers.DisposableObserver

import f.j.a.a.a.d_2
import f.j.a.a.a.e_2
import f.j.a.a.a.i.f_2

import app.model.Preset
import app.model.PresetHolder
import app.util.AppUtils
import app.util.PrefsHelper

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.advert.AdConfig
import kitu.king.picture.entity.ToTextRecordModel

import l.f.i.r

import org.litepal.LitePal

/**
 * Implementing e_2 lets the activity pass itself to the recognition task and receive the outcome
 * in the a override.
 */
class ToTextActivity : AdActivity(), e_2 {

    /**
     * Assigned in initViews only after the intent extra is checked, so every later use sees a
     * non-null model.
     */
    private lateinit var mediaModel: MediaModel
    private val appId = "YOUR_APP_ID"
    private val secretId = "YOUR_SECRET_ID"
    /**
     * secretId and secretKey feed both the task built in submitFlashRecognition and the TC3
     * signature in signRequest, where the key is prefixed with "TC3" to seed the HMAC chain.
     */
    private val secretKey = "YOUR_SECRET_KEY"
    /**
     * Created together with the activity and released in onDestroy, so it serves exactly one file
     * for the activity's lifetime.
     */
    private val player = MediaPlayer()
    private val progressHandler = ProgressHandler()
    /**
     * True while the user drags the seek bar, so the progress loop does not fight the drag by
     * moving the thumb.
     */
    private var tracking = false
    /**
     * Position in milliseconds that playback resumes from; the pause, completion, drag-end and
     * progress-loop handlers all update it.
     */
    private var playPosition = 0
    /**
     * Set in prepareRecognition, either loaded from the database or new, before any callback that
     * writes its status can run.
     */
    private lateinit var recordModel: ToTextRecordModel
    private var timestamp = ""
    /**
     * Both are empty until signRequest runs, and queryTaskStatus sends whatever they hold.
     */
    private var authorization = ""

    /**
     * Bound to the main looper so its ticks can touch views directly.
     */
    private inner class ProgressHandler : Handler(Looper.getMainLooper()) {

        private val tickRunnable = Runnable { tick() }

        /**
         * Each message samples the player and posts the next tick 50 ms later. Once the player
         * stops playing, the early return breaks the chain, so the play button has to call tick
         * again on resume.
         */
        override fun handleMessage(msg: Message) {
            if (!this@ToTextActivity.player.isPlaying) {
                return
            }
            playPosition = this@ToTextActivity.player.currentPosition
            if (!tracking) {
                val seekBar = findViewById<SeekBar>(ViewIds.seek_bar_audio)
                seekBar.progress = playPosition
            }
            postDelayed(tickRunnable, 50)
        }

        /**
         * Sends message 0, which restarts the sampling loop in handleMessage.
         */
        fun tick() {
            sendEmptyMessage(0)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_music_to_text
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every queued tick, so none can read the player after release below.
        progressHandler.removeCallbacksAndMessages(null)
        player.release()
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("音频转文字")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addRightTextButton("复制", R.id.top_bar_right_text)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    val cmb = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    val editText = findViewById<EditText>(ViewIds.ed_to_text)
                    cmb.setPrimaryClip(ClipData.newPlainText("Label", editText.text))
                    Toast.makeText(this@ToTextActivity, "复制成功！", Toast.LENGTH_SHORT).show()
                }
            })
        // Without a model there is nothing to play or transcribe, so the activity closes and
        // returns before the lateinit field is read.
        val model = intent.getParcelableExtra<MediaModel>("Model")
        if (model == null) {
            finish()
            return
        }
        mediaModel = model
        // The player is set up before the lookup, so audio controls work even when recognition is
        // refused by the usage limit.
        setupPlayer()
        val path: String = mediaModel.path
        prepareRecognition(path)
    }

    @SuppressLint("SetTextI18n")
    private fun setupPlayer() {
        player.setDataSource(mediaModel.path)
        player.isLooping = false
        player.prepare()
        player.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(player: MediaPlayer) {
                val textView = findViewById<TextView>(ViewIds.tv_end_time)
                // MediaPlayer reports durations and positions in milliseconds, so the seek bar's
                // range and progress are both in milliseconds too.
                textView.text = MediaUtil.formatTime(player.duration)
                val seekBar = findViewById<SeekBar>(ViewIds.seek_bar_audio)
                seekBar.max = player.duration
            }
        })
        player.setOnCompletionListener(object : MediaPlayer.OnCompletionListener {
            override fun onCompletion(mediaPlayer: MediaPlayer?) {
                val imageButton = findViewById<QMUIAlphaImageButton>(ViewIds.btn_play)
                imageButton.setImageResource(R.mipmap.text_ic_play)
                // Rewinding to 0 means the next press of play starts from the beginning, because
                // the play branch seeks to playPosition first.
                playPosition = 0
                val seekBar = findViewById<SeekBar>(ViewIds.seek_bar_audio)
                seekBar.progress = playPosition
                player.seekTo(playPosition)
            }
        })
        findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (player.isPlaying) {
                    // The position is saved before pausing so that resume can seek back to it.
                    playPosition = player.currentPosition
                    findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.text_ic_play)
                    player.pause()
                } else {
                    // Seeking first applies any drag or completion rewind made while paused.
                    player.seekTo(playPosition)
                    findViewById<QMUIAlphaImageButton>(ViewIds.btn_play).setImageResource(R.mipmap.text_ic_pause)
                    player.start()
                    // Starts the 50 ms loop; it ends by itself when playback pauses or completes.
                    progressHandler.tick()
                }
            }
        })

        findViewById<SeekBar>(ViewIds.seek_bar_audio).setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // This fires for both drags and programmatic progress changes, so the start-time label
            // follows playback as well as the user.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val textView = findViewById<TextView>(ViewIds.tv_start_time)
                textView.text = MediaUtil.formatTime(progress)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                tracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                tracking = false
                val seekBar = findViewById<SeekBar>(ViewIds.seek_bar_audio)
                // Playback jumps to where the drag ended; when paused, that value is kept in
                // playPosition for the next start.
                playPosition = seekBar.progress
                player.seekTo(playPosition)
            }
        })

        findViewById<EditText>(ViewIds.ed_to_text).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence?, i: Int, i1: Int, i2: Int) {
                // The count uses the editor's full length after every change, including text set
                // from a result, not just typed edits.
                val count = findViewById<TextView>(ViewIds.tv_text_length)
                count.text = findViewById<EditText>(ViewIds.ed_to_text).length().toString() + "个字"
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })
    }

    private fun prepareRecognition(path: String) {
        // The banner code id doubles as a numeric usage cap, and an empty id falls back to 20. For
        // example, with id "5" and a stored times of 5, 5 >= 5 shows the busy toast and nothing is
        // looked up.
        val codeId = AdConfig.getDefaultBannerCodeId()
        val sp = PrefsHelper(context, "sp")
        if (TextUtils.isEmpty(codeId)) {
            val times = sp.getInt2("times", 1)
            if (times >= 20) {
                sp.showBusyToast()
                return
            }
        } else {
            val times = sp.getInt2("times", 1)
            val integer = codeId!!.toInt()
            if (times >= integer) {
                sp.showBusyToast()
                return
            }
        }
        // Records are keyed by file path, so the same file reopened reuses its stored text or
        // task.
        val model = LitePal.where("path=?", path).findFirst(ToTextRecordModel::class.java)
        if (model == null) {
            recordModel = ToTextRecordModel()
            recordModel.path = mediaModel.path
            startRecognition()
        } else {
            recordModel = model
            // Status 2 means text was already obtained, so it is shown without any network call.
            if (model.status == 2) {
                val editText = findViewById<EditText>(ViewIds.ed_to_text)
                editText.setText(recordModel.text)
                return
            }
            // A task id of 0 means there is no server task to poll, so a stored record without one
            // stays as it is.
            if (recordModel.taskId == 0L) {
                return
            }
            if (recordModel.status == 0 || recordModel.status == 1) {
                // Signing has to come first because queryTaskStatus sends the timestamp and
                // authorization that this call stores.
                signRequest("Query")
                queryTaskStatus()
            }
        }
    }

    private fun startRecognition() {
        submitFlashRecognition()
    }

    private fun submitFlashRecognition() {
        val task = d_2(appId, secretId, secretKey)
        task.n(this)
        val params = f_2.x() as f_2
        params.P(mediaModel.path)
        // Takes everything after the last dot: "song.mp3" and "a.b.mp3" give "mp3". A name without
        // a dot is returned whole, because lastIndexOf gives -1.
        params.R(mediaModel.name.substring(mediaModel.name.lastIndexOf(".") + 1))
        task.m(params)
    }

    /**
     * Runs the dialog and parsing work inside run so that return@run on success skips the failure
     * path but still reaches the save below.
     */
    override fun a(task: d_2?, result: String?, error: Exception?) {
        run {
            dismissWaitingDialog()
            if (result == null || result.isEmpty()) {
                showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "转文字失败")
                recordModel.status = 3
            } else {
                val type = FlashResultType().type
                val flashRecognitionResponse = Gson().fromJson<Preset>(result, type)
                // An id of 0 with a non-empty flash_result counts as success, and only the first
                // entry's text is used.
                if (flashRecognitionResponse.id == 0) {
                    val options = flashRecognitionResponse.flash_result
                    if (options != null && options.isNotEmpty()) {
                        val option = options[0]
                        recordModel.text = option.text
                        recordModel.status = 2
                        val editText = findViewById<EditText>(ViewIds.ed_to_text)
                        editText.setText(recordModel.text)
                        return@run
                    }
                }
                // Any parsed response that is not a success ends here, and its name field is shown
                // as the message.
                recordModel.status = 3
                val builder = QMUIDialog.MessageDialogBuilder(context)
                builder.setMessage(flashRecognitionResponse.name)
                builder.addAction("确定", DismissListener)
                builder.show()
            }
        }
        // The save is keyed on the record id, so a record loaded from LitePal is updated in place;
        // both outcomes persist their status here.
        recordModel.saveOrUpdate("id=?", recordModel.id.toString())
    }

    /**
     * The TypeToken subclass captures Preset as a reflect Type for Gson.fromJson.
     */
    private class FlashResultType : TypeToken<Preset>()

    /**
     * 签名请求
     */
    private fun signRequest(action: String) {
        /**
         * The payload is the exact JSON body being signed, so the body sent with this signature
         * must match it byte for byte. For any action other than "Distinguish", only the task id
         * is sent.
         */
        val data = if (action == "Distinguish") {
            "{\"EngineModelType\":\"" +
                    "16k_zh" +
                    "\",\"ChannelNum\":" +
                    1 +
                    ",\"ResTextFormat\":" +
                    0 +
                    ",\"SourceType\":" +
                    0 +
                    ",\"Url\":\"" +
                    recordModel.url +
                    "\"}"
        } else {
            "{\"TaskId\":${recordModel.taskId}}"
        }

        val canonicalURI = "/"
        val httpRequestMethod = "POST"
        val canonicalQueryString = ""
        /**
         * Each canonical header is lowercase and ends in a newline, and the extra newline added
         * after it in canonicalRequest gives the blank line that the TC3 format expects.
         */
        val canonicalHeaders = "content-type:" + "application/json; charset=utf-8" + "\n" + "host:" + "asr.tencentcloudapi.com" + "\n"
        val signedHeaders = "content-type;host"
        val httpRequestPayload = data
        val hashedRequestPayload: String = AppUtils.sha256(httpRequestPayload)
        //拼接规范请求串
        val canonicalRequest = (httpRequestMethod + "\n"
                + canonicalURI + "\n"
                + canonicalQueryString + "\n"
                + canonicalHeaders + "\n"
                + signedHeaders + "\n"
                + hashedRequestPayload)
        Log.d("111111", "1. 拼接规范请求串\n$canonicalRequest")
        //创建身份证明
        val algorithm = "TC3-HMAC-SHA256"
        /**
         * TC3 wants Unix seconds, for example 1700000000 rather than the millisecond value.
         */
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // 注意时区，否则容易出错
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        /**
         * The date has to be the UTC day of the timestamp. At 00:30 local time in UTC+8, a local
         * date would name the next day and the credential scope would not match.
         */
        val date = sdf.format(Date())

        //拼接待签名字符串
        val service = "asr"
        val credentialScope = "$date/$service/tc3_request"
        val hashedCanonicalRequest: String = AppUtils.sha256(canonicalRequest)
        val stringToSign = (algorithm + "\n"
                + timestamp + "\n"
                + credentialScope + "\n"
                + hashedCanonicalRequest)
        Log.d("111111", "2. 拼接规范请求串\n$stringToSign")
           //计算签名摘要函数
        val secretDate: ByteArray = AppUtils.hmacSha256(("TC3$secretKey").toByteArray(Charsets.UTF_8), date)
        val secretService: ByteArray = AppUtils.hmacSha256(secretDate, service)
        val secretSigning: ByteArray = AppUtils.hmacSha256(secretService, "tc3_request")
        val signature: String = AppUtils.bytesToHex(AppUtils.hmacSha256(secretSigning, stringToSign))
        Log.d("111111", "3. 计算签名")

        //拼接 Authorization
        val authorization = (algorithm
                + " " + "Credential=" + secretId + "/" + credentialScope
                + ", " + "SignedHeaders=" + signedHeaders + ", " + "Signature=" + signature)
        Log.d("111111", "4. 拼接 Authorization")

        /**
         * The shadowing local is copied into the field, so the X-TC-Timestamp header carries the
         * same second that was signed.
         */
        this.timestamp = timestamp
        this.authorization = authorization
    }

    /**
     * 查询识别状态
     */
    private fun queryTaskStatus() {
        val request = r.r("https://asr.tencentcloudapi.com")
        request.h("X-TC-Action", "DescribeTaskStatus")
        request.h("X-TC-Version", "2019-06-14")
        // The service checks this timestamp against the one inside the signature, so it must come
        // from the same signRequest call as the authorization.
        request.h("X-TC-Timestamp", timestamp)
        request.h("Authorization", authorization)
        request.u("TaskId", recordModel.taskId)
        request.b(PresetHolder::class.java)
            .to(RxLife.c(this@ToTextActivity))
            .subscribe(object : DisposableObserver<PresetHolder>() {
                // A failed query marks the record as failed (status 3) and saves it, so a later
                // visit does not poll it again.
                override fun onError(e: Throwable) {
                    e.printStackTrace()
                    showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "查询识别失败")
                    recordModel.status = 3
                    recordModel.saveOrUpdate("id=?", recordModel.id.toString())
                }

                override fun onComplete() {
                    dismissWaitingDialog()
                }

                override fun onNext(t: PresetHolder) {
                    t.response.data
                    throw NullPointerException()
                }
            })
    }


    /**
     * A stateless singleton that just closes the dialog, so one shared instance serves every
     * dialog.
     */
    private object DismissListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }
}
