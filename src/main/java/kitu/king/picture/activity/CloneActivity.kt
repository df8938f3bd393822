/*
 * Runs a screen for sending or receiving files between devices on the same network. Sending starts
 * at a button that records a pendingAction and calls checkAdAccess. onAdPassed then acts on that
 * choice: it opens a media-type dialog whose picker result fills selectedFiles and transferMode
 * and launches ScanActivity. The scanned ipAddress is handed to TransmissionActivity. Receiving
 * asks for storage permission, then initWifiState shows this device's IPv4 address as a QR code,
 * starts one receive thread and re-renders the code on every connectivity broadcast. Progress and
 * busy checks go through the shared AppState fields, and ReceiveFileEvent posts append lines to
 * the on-screen log.
 */
package kitu.king.picture.activity

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.PickMediaContract
import com.quexin.pickmedialib.PickerRequest
import com.quexin.pickmedialib.util.PermissionUtil
import f.f.a.i0
import kitu.king.picture.R
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.entity.event.ReceiveFileEvent
import kitu.king.picture.transfer.AppState
import kitu.king.picture.view.DialogOld
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CloneActivity : AdActivity() {
    /**
     * Set when the no-address dialog is shown and cleared only by that dialog's button, so
     * repeated connectivity broadcasts while it is open do not stack further dialogs.
     */
    private var warnedNoHotspot = false
    /**
     * Kept so the receiver can be unregistered before a new one is registered, and again in
     * onDestroy.
     */
    private var networkReceiver: BroadcastReceiver? = null
    private lateinit var wifiManager: WifiManager
    private var pickLauncher: ActivityResultLauncher<PickerRequest>? = null
    private var scanLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds 1, 2 or 3, copied from the picker result type and passed with selectedFiles to
     * TransmissionActivity.
     */
    private var transferMode = 1
    private val selectedFiles = ArrayList<MediaModel>()
    /**
     * -1 means no request; 1 comes from send_file_img and 2 from go_select_media. onAdPassed reads
     * it and resets it to -1.
     */
    private var pendingAction: Int = -1

    private fun registerNetworkReceiver() {
        // initWifiState calls this on every tap of the receive button, so the previous receiver is
        // removed first to avoid several receivers handling each broadcast.
        networkReceiver?.let { unregisterReceiver(it) }
        networkReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    // A network change can change the local address, so the QR code and the
                    // no-address warning are recomputed.
                    updateIpAddressQr()
                }
            }
        }

        val filter = IntentFilter()
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(networkReceiver, filter)
    }

    override fun getLayoutId() = R.layout.activity_clone

    override fun initViews() {
        findViewById<QMUITopBarLayout>(R.id.topbar).setTitle("文件互传")
        findViewById<QMUITopBarLayout>(R.id.topbar).addLeftBackImageButton().setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                finish()
            }
        })

        // The three branches differ only in the mode they store. A result type other than 1–3, or
        // a failed result, leaves selectedFiles and transferMode untouched.
        pickLauncher = registerForActivityResult(PickMediaContract()) { result ->
            if (result.isSuccess()) {
                when (result.getType()) {
                    1 -> {
                        transferMode = 1
                        // Cleared before adding so that files from an earlier pick are not sent
                        // again.
                        selectedFiles.clear()
                        selectedFiles.addAll(result.getData())
                        scanLauncher?.launch(Intent(this, ScanActivity::class.java))
                    }
                    2 -> {
                        transferMode = 2
                        selectedFiles.clear()
                        selectedFiles.addAll(result.getData())
                        scanLauncher?.launch(Intent(this, ScanActivity::class.java))
                    }
                    3 -> {
                        transferMode = 3
                        selectedFiles.clear()
                        selectedFiles.addAll(result.getData())
                        scanLauncher?.launch(Intent(this, ScanActivity::class.java))
                    }
                }
            }
        }

        // Continues only on RESULT_OK with a non-empty "ipAddress" extra. Otherwise the user stays
        // here and the current selection is kept for another try.
        scanLauncher = registerForActivityResult(androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                val ipAddress = result.data!!.getStringExtra("ipAddress")
                if (!ipAddress.isNullOrEmpty()) {
                    TransmissionActivity.start(this, transferMode, selectedFiles, ipAddress)
                    // Finishing here means that backing out of TransmissionActivity does not
                    // return to this screen.
                    finish()
                }
            }
        }

        // Must be assigned before checkWifiApState, which reads this lateinit field.
        wifiManager = getSystemService(WifiManager::class.java)
        checkWifiApState()

        findViewById<QMUIAlphaImageButton>(R.id.send_file_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pendingAction = 1
                checkAdAccess()
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.go_select_media).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                pendingAction = 2
                findViewById<ConstraintLayout>(R.id.cl_new).visibility = View.GONE
                checkAdAccess()
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.receive_file_img).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The permission prompt appears only when both checks fail. If either check
                // passes, the code goes straight to initWifiState.
                if (!i0.f(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    && !i0.f(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                ) {
                    PermissionUtil.request(activity, getString(R.string.permission_storage),
                         object : PermissionUtil.Callback {
                        override fun onGranted() {
                            initWifiState()
                        }
                    }, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                } else {
                    initWifiState()
                }
            }
        })

        findViewById<QMUIAlphaImageButton>(R.id.close_send_layout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                findViewById<ConstraintLayout>(R.id.cl_new).visibility = View.GONE
            }
        })
    }

    override fun onAdPassed() {
        super.onAdPassed()
        // The work is posted to the top bar's queue, so it runs on the main thread after the
        // current callback returns.
        findViewById<QMUITopBarLayout>(R.id.topbar).post(object : Runnable {
            override fun run() {
                if (pendingAction != -1) {
                    when (pendingAction) {
                        1 -> {
                            // A send counts as in progress only when both transmissionMedia and
                            // sendAddress are non-empty. Otherwise the cl_new panel holding
                            // go_select_media is shown.
                            if (AppState.transmissionMedia.isNotEmpty() && AppState.sendAddress.isNotEmpty()) {
                                Toast.makeText(activity, "正在发送中，请稍后...", Toast.LENGTH_SHORT).show()
                            } else {
                                findViewById<ConstraintLayout>(R.id.cl_new).visibility = View.VISIBLE
                            }
                        }
                        2 -> {
                            if (AppState.transmissionMedia.isNotEmpty() && AppState.sendAddress.isNotEmpty()) {
                                // An ongoing send reopens TransmissionActivity with no extras
                                // instead of starting a new pick.
                                startActivity(Intent(activity, TransmissionActivity::class.java))
                            } else if (AppState.receiveState == 1) {
                                Toast.makeText(activity, "正在接收中，请稍后...", Toast.LENGTH_SHORT).show()
                            } else {
                                DialogOld(activity)
                                    .setImgListener(object : DialogOld.ImgListener {
                                        override fun onClick(index: Int) {
                                            // Indexes 0, 1 and 2 request images, videos and audio
                                            // respectively, each capped at 50 items, with
                                            // spanCount set to 1, 2 and 3.
                                            when (index) {
                                                0 -> pickLauncher?.launch(PickerRequest().apply {
                                                    pickImage()
                                                    max(50)
                                                    spanCount(1)
                                                })
                                                1 -> pickLauncher?.launch(PickerRequest().apply {
                                                    video()
                                                    max(50)
                                                    spanCount(2)
                                                })
                                                2 -> pickLauncher?.launch(PickerRequest().apply {
                                                    pickAudio()
                                                    max(50)
                                                    spanCount(3)
                                                })
                                            }
                                        }
                                    })
                                    .show()
                            }
                        }
                    }
                }
                // Reset even when nothing matched, so a later ad pass without a new button tap
                // does nothing.
                pendingAction = -1
            }
        })
    }

    private fun checkWifiApState() {
        // Hidden WifiManager API: whether this device's hotspot is on
        val methodIsWifiApEnabled = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
        // If the runtime WifiManager class does not declare the method, getDeclaredMethod throws,
        // and nothing in this method catches it.
        methodIsWifiApEnabled.isAccessible = true
        val isApOpen = methodIsWifiApEnabled.invoke(wifiManager) as Boolean
        // A hotspot that is on is only logged. When it is off, a one-button hint dialog is shown.
        if (isApOpen) {
            println("isApOpen")
        } else {
            println("isApClose")
            val builder = QMUIDialog.MessageDialogBuilder(this)
            builder.setMessage("请在同一网络下传输数据")
                .addAction("确认", DismissClickListener())
            builder.show()
        }
    }

    private fun initWifiState() {
        // Order matters: the QR code is drawn first, then the receive thread is started, any
        // receive log is restored, and finally the broadcast receiver is registered.
        wifiManager = getSystemService(WifiManager::class.java)
        updateIpAddressQr()
        startReceiverThread()

        // While a receive is running (receiveState 1), the waiting panel is swapped for the log
        // view, filled from AppState.receivedLog.
        if (AppState.receiveState == 1) {
            if (findViewById<ScrollView>(R.id.sl_waiting_connection).visibility != View.VISIBLE) {
                findViewById<LinearLayout>(R.id.ll_waiting_connection).visibility = View.GONE
                findViewById<ScrollView>(R.id.sl_waiting_connection).visibility = View.VISIBLE
                findViewById<TextView>(R.id.tv_waiting_connection).text = AppState.receivedLog
                // Posted so the scroll happens after the new text has been laid out; otherwise the
                // scroll range would not yet include it.
                findViewById<TextView>(R.id.tv_waiting_connection).post(object : Runnable {
                    override fun run() {
                        findViewById<ScrollView>(R.id.sl_waiting_connection)
                            .fullScroll(ScrollView.FOCUS_DOWN)
                    }
                })
            }
        }

        registerNetworkReceiver()
    }

    private class DismissClickListener : QMUIDialogAction.ActionListener {
        override fun onClick(dialog: QMUIDialog, index: Int) {
            dialog.dismiss()
        }
    }

    private fun updateIpAddressQr() {
        val wifiInfo: WifiInfo = wifiManager.getConnectionInfo()
        val ipAddress = wifiInfo.getIpAddress()
        // The IPv4 address is stored as a little-endian int
        val ip: String =
            ((ipAddress and 0xFF)
                .toString() + "." + (ipAddress shr 8 and 0xFF)
                    + "." + (ipAddress shr 16 and 0xFF)
                    + "." + (ipAddress shr 24 and 0xFF))
        println("WaitingConnection: $ip")
        // The QR code encodes only the dotted address string, at 800 pixels, in the app's primary
        // colour.
        val bitMap = com.king.zxing.util.CodeUtils.createQRCode(
            ip, 800,
            ContextCompat.getColor(this, R.color.colorPrimary)
        )
        findViewById<ImageView>(R.id.qr_img).setImageBitmap(bitMap)
        if (ip == "0.0.0.0" && !warnedNoHotspot) {
            warnedNoHotspot = true
            val builder = QMUIDialog.MessageDialogBuilder(this)
            builder.setMessage("请连接发送设备热点或在同一无线网络下，否则无法传输！")
                .setCancelable(false).setCanceledOnTouchOutside(false)
                .addAction("知道了", object : QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: QMUIDialog, index: Int) {
                        warnedNoHotspot = false
                        dialog.dismiss()
                    }
                })
            builder.show()
        }
    }

    private fun startReceiverThread() {
        // The flag lives in AppState, so across activity instances at most one thread is started
        // while it stays true.
        if (AppState.receiverStarted) return
        AppState.receiverStarted = true

        Thread(ReceiveLoopRunnable()).start()
    }

    /**
     * The loop has no exit, so each time runReceiveLoop returns it is called again, for as long as
     * the process lives. Because the class is nested and not inner, it holds no reference to the
     * activity.
     */
    private class ReceiveLoopRunnable : Runnable {
        override fun run() {
            while (true) {
                AppState.runReceiveLoop()
            }
        }
    }

    /**
     * Delivered on the main thread, so the handler can change views directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doReceiveFileEvent(event: ReceiveFileEvent) {
        // The first event after the waiting panel swaps that panel for the log view and starts the
        // text empty. Each event then appends its info.
        if (findViewById<ScrollView>(R.id.sl_waiting_connection).visibility != View.VISIBLE) {
            findViewById<LinearLayout>(R.id.ll_waiting_connection).visibility = View.GONE
            findViewById<ScrollView>(R.id.sl_waiting_connection).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_waiting_connection).text = ""
        }
        findViewById<TextView>(R.id.tv_waiting_connection).append(event.info)
        // Posted so that the scroll to the bottom uses the height after the appended text has been
        // laid out.
        findViewById<TextView>(R.id.tv_waiting_connection).post(object : Runnable {
            override fun run() {
                findViewById<ScrollView>(R.id.sl_waiting_connection).fullScroll(ScrollView.FOCUS_DOWN)
            }
        })
    }

    override fun onDestroy() {
        // Set before super.onDestroy. The receive thread is not stopped here; only the network
        // receiver is removed.
        AppState.receivePageClosed = true
        super.onDestroy()
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver)
            networkReceiver = null
        }
    }

}
