/*
 * Shows the list of media being sent and starts the send from the address, type and media list
 * passed in the intent. initViews clears the shared stop flag, fills AppState through
 * prepareTransmission and attaches the adapter. It starts MediaLoader on a new thread only when
 * fresh intent data was taken. Sending progress arrives as SendFileEvent messages on the main
 * thread, which refresh single rows or, with position -1, show a final dialog. onDestroy sets
 * AppState.stopped so code reading that flag can see the screen is gone.
 */
package kitu.king.picture.activity

import android.content.Context
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.MediaModel
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.adapter.TransmissionAdapter
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.entity.event.SendFileEvent
import kitu.king.picture.entity.event.TransmissionType
import kitu.king.picture.transfer.AppState
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class TransmissionActivity : AdActivity() {
    companion object {
        /**
         * Packs the type, media list and address as extras under the same keys prepareTransmission
         * reads back; the type is expected to be 1 for images, 2 for video or 3 for audio.
         */
        fun start(
            context: Context, type: Int, mediaModels: ArrayList<MediaModel>,
            address: String
        ) {
            context.startActivity<TransmissionActivity>(
                "transmissionType" to type,
                "transmissionData" to mediaModels,
                "transmissionAddress" to address
            )
        }
    }

    /**
     * Assigned in initViews only when the type is 1, 2 or 3.
     */
    private lateinit var mediaAdapter: TransmissionAdapter

    /**
     * Looked up with findViewById on every access, not cached.
     */
    private val rvMedia: RecyclerView
        get() = findViewById(ViewIds.recyclerTransmission)

    override fun getLayoutId() = R.layout.activity_transmission

    override fun initViews() {
        // Cleared first, so a stop left by an earlier instance's onDestroy does not halt the new
        // send.
        AppState.stopped = false
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        rvMedia.layoutManager = LinearLayoutManager(this)
        (rvMedia.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        val flag = prepareTransmission()
        val type = AppState.transmissionType
        if (type == 1 || type == 2 || type == 3) {
            mediaAdapter = TransmissionAdapter()
            rvMedia.adapter = mediaAdapter
            // Only flag 0 starts sending. Flag 2 means AppState already held media and an address,
            // so the list is only shown. Flag 1 means the activity is already finishing.
            if (flag == 0) Thread(MediaLoader).start()
        }
    }

    /**
     * Returns 0 when the data was taken from the intent, 1 when the intent data was
     * invalid (the activity is finishing) and 2 when data and address were already set.
     */
    private fun prepareTransmission(): Int {
        // Media and an address already in AppState take priority over the intent, for example when
        // the activity is recreated while the shared list is still filled; in that case only the
        // title is set.
        if (!AppState.transmissionMedia.isNullOrEmpty() && !AppState.sendAddress.isNullOrEmpty()) {
            when (AppState.transmissionType) {
                1 -> findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("图片")
                2 -> findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("视频")
                3 -> findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("音频")
            }
            return 2
        }
        val address = intent.getStringExtra("transmissionAddress")
        if (address != null && address.isNotEmpty()) {
            AppState.sendAddress = address
        } else {
            Toast.makeText(this, "传输错误！", Toast.LENGTH_SHORT).show()
            finish()
            return 1
        }
        // Falls back to the type already in AppState when the intent carries none.
        AppState.transmissionType =
            intent.getIntExtra("transmissionType", AppState.transmissionType)
        when (AppState.transmissionType) {
            1 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("图片")
                val mArrayList: ArrayList<MediaModel>? =
                    intent.getParcelableArrayListExtra("transmissionData")
                if (mArrayList != null && mArrayList.isNotEmpty()) {
                    // Clearing before addAll replaces any list left from an earlier transfer
                    // instead of appending to it.
                    AppState.transmissionMedia.clear()
                    AppState.transmissionMedia.addAll(mArrayList)
                } else {
                    Toast.makeText(this, "图片错误！", Toast.LENGTH_SHORT).show()
                    finish()
                    return 1
                }
            }
            2 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("视频")
                val vArrayList: ArrayList<MediaModel>? =
                    intent.getParcelableArrayListExtra("transmissionData")

                if (vArrayList != null && vArrayList.isNotEmpty()) {
                    AppState.transmissionMedia.clear()
                    AppState.transmissionMedia.addAll(vArrayList)
                } else {
                    Toast.makeText(this, "视频错误！", Toast.LENGTH_SHORT).show()
                    finish()
                    return 1
                }
            }
            3 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("音频")
                val mAudioList: ArrayList<MediaModel>? =
                    intent.getParcelableArrayListExtra("transmissionData")

                if (mAudioList != null && mAudioList.isNotEmpty()) {
                    AppState.transmissionMedia.clear()
                    AppState.transmissionMedia.addAll(mAudioList)
                } else {
                    Toast.makeText(this, "音频错误！", Toast.LENGTH_SHORT).show()
                    finish()
                    return 1
                }
            }
            else -> {
                // An unknown type ends the activity without a message.
                finish()
                return 1
            }
        }
        return 0
    }

    /**
     * Delivered on the main thread, so the adapter and RecyclerView calls here run on the UI
     * thread. event.position is a row index, or -1 for the transfer as a whole.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    @Suppress("unused")
    fun doSendFileEvent(event: SendFileEvent) {
        when (event.type) {
            TransmissionType.SENDING -> {
                mediaAdapter.notifyItemChanged(event.position)
                // Keeps the row currently being sent in view.
                rvMedia.scrollToPosition(event.position)
            }
            TransmissionType.PROGRESS -> {
                mediaAdapter.notifyItemChanged(event.position)
            }
            TransmissionType.SUCCESS -> {
                // Position -1 marks the end of the whole batch rather than of one file.
                if (event.position == -1) {
                    val builder = QMUIDialog.MessageDialogBuilder(this)
                    builder.setMessage("发送完成！")
                    builder.addAction("知道了", object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
                        override fun onClick(dialog: QMUIDialog, i: Int) {
                            dialog.dismiss()
                            finish()
                        }
                    })
                    // The dialog cannot be dismissed by back or an outside touch, so its only
                    // action is the way out, and that action also finishes the activity.
                    builder.setCancelable(false)
                    builder.setCanceledOnTouchOutside(false)
                    builder.show()
                } else {
                    mediaAdapter.notifyItemChanged(event.position)
                }
            }
            else -> if (event.position == -1) {
                val builder = QMUIDialog.MessageDialogBuilder(this)
                builder.setMessage("发送失败！请检查两台设备是否在同一网络下！")
                builder.addAction("知道了", object : com.qmuiteam.qmui.widget.dialog.QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: QMUIDialog, i: Int) {
                        dialog.dismiss()
                        finish()
                    }
                })
                builder.setCancelable(false)
                builder.setCanceledOnTouchOutside(false)
                builder.show()
            } else {
                mediaAdapter.notifyItemChanged(event.position)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Set after super.onDestroy; the next instance's initViews clears it again.
        AppState.stopped = true
    }
}
