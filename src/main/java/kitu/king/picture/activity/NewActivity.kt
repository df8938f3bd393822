/*
 * Runs the receiving side of a transfer: it gates the start button on storage permission, then
 * shows this device's Wi-Fi address as a QR code, starts a shared receive loop once, and redraws
 * that code on connectivity changes. Control reaches setupConnectionUi either from the start
 * button or from onSystemPermissionBack. Progress text arrives as ReceiveFileEvent posts on the
 * main thread and is appended to a scrolling log. AppState holds the receive flags and log, which
 * outlast any one instance of this page.
 */
package kitu.king.picture.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import f.f.a.i0
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity
import kitu.king.picture.entity.event.ReceiveFileEvent
import kitu.king.picture.transfer.AppState
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class NewActivity : AdActivity() {
    /**
     * Stays null until setupConnectionUi runs, and refreshIpAddress returns early while it is
     * null.
     */
    private var wifiManager: WifiManager? = null
    private var dialogShown = false
    /**
     * Kept so a second setup can replace the receiver and onDestroy can unregister it.
     */
    private var connectionReceiver: BroadcastReceiver? = null

    override fun initViews() {
        // Reset on each open and set back to true in onDestroy, so this shared flag follows the
        // page's lifetime.
        AppState.receivePageClosed = false
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("接收文件")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        findViewById<QMUIAlphaImageButton>(ViewIds.start_receive).setOnClickListener {
            // The dialog appears only when i0.f returns false for both permissions; if either
            // returns true, setupConnectionUi runs at once.
            if (!i0.f(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                && !i0.f(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                val dialogBuilder = QMUIDialog.MessageDialogBuilder(context)
                dialogBuilder.setTitle("使用该功能需要以下权限：")
                dialogBuilder.setMessage("存储权限/照片权限说明:用于在接收文件场景中读取和写入相册和文件内容")
                dialogBuilder.addAction("取消") { dialog, which ->
                    dialog.dismiss()
                }
                // This action passes only MANAGE_EXTERNAL_STORAGE to i0.p.
                dialogBuilder.addAction(0, "授权", 2) { dialog, which ->
                    i0.p(context, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
                    dialog.dismiss()
                }
                dialogBuilder.show()
                return@setOnClickListener
            }
            setupConnectionUi()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_new
    }

    override fun onSystemPermissionBack() {
        super.onSystemPermissionBack()
        // Only MANAGE_EXTERNAL_STORAGE is tested here, while the button also accepts
        // WRITE_EXTERNAL_STORAGE; a false result shows a blocking dialog and skips setup.
        if (!i0.f(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)) {
            showStoragePermissionDialog()
            return
        }
        setupConnectionUi()
    }

    private fun setupConnectionUi() {
        wifiManager = getSystemService(WifiManager::class.java)
        refreshIpAddress()
        startIpPolling()
        // When receiveState is 1, the saved receivedLog replaces the waiting layout. The
        // visibility check stops a second setup from overwriting text that is already shown.
        if (AppState.receiveState == 1) {
            val scrollView = findViewById<ScrollView>(ViewIds.sl_waiting_connection)
            if (scrollView.visibility != View.VISIBLE) {
                findViewById<LinearLayout>(ViewIds.ll_waiting_connection).visibility = View.GONE
                findViewById<ScrollView>(ViewIds.sl_waiting_connection).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.tv_waiting_connection).text = AppState.receivedLog
                // The scroll is posted so it runs after the new text is laid out; an immediate
                // fullScroll would stop at the old bottom.
                findViewById<TextView>(ViewIds.tv_waiting_connection).post {
                    findViewById<ScrollView>(ViewIds.sl_waiting_connection).fullScroll(ScrollView.FOCUS_DOWN)
                }
            }
        }
        registerConnectivityReceiver()
    }

    private fun showStoragePermissionDialog() {
        val dialogBuilder = QMUIDialog.MessageDialogBuilder(this)
        dialogBuilder.setMessage("未授予存储权限，无法进行接收！是否需要去授权？")
        // Back and outside touches are disabled, so the user must pick: finish the page or go to
        // i0.n.
        dialogBuilder.setCancelable(false)
        dialogBuilder.setCanceledOnTouchOutside(false)
        dialogBuilder.addAction("取消") { dialog, which ->
            dialog.dismiss()
            finish()
        }
        dialogBuilder.addAction("去授权") { dialog, which ->
            dialog.dismiss()
            i0.n(this, Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        }
        dialogBuilder.show()
    }

    private fun startIpPolling() {
        // The flag lives in AppState, not on this activity, so reopening the page or running setup
        // twice does not start another thread.
        if (!AppState.receiverStarted) {
            AppState.receiverStarted = true
            // The thread calls runReceiveLoop again each time it returns, and it has no exit path.
            Thread {
                while (true) {
                    AppState.runReceiveLoop()
                }
            }.start()
        }
    }

    private fun registerConnectivityReceiver() {
        // setupConnectionUi can run from both the button and the permission callback, so any
        // earlier receiver is unregistered to avoid two live registrations.
        connectionReceiver?.let { unregisterReceiver(it) }
        connectionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                    refreshIpAddress()
                }
            }
        }
        val intentFilter = IntentFilter()
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        registerReceiver(connectionReceiver, intentFilter)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doReceiveFileEvent(event: ReceiveFileEvent) {
        val scrollView = findViewById<ScrollView>(ViewIds.sl_waiting_connection)
        // If the log view is hidden, it replaces the waiting layout and is cleared. Once it is
        // visible, events only append, including onto a log restored in setupConnectionUi.
        if (scrollView.visibility != View.VISIBLE) {
            findViewById<LinearLayout>(ViewIds.ll_waiting_connection).visibility = View.GONE
            findViewById<ScrollView>(ViewIds.sl_waiting_connection).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.tv_waiting_connection).text = ""
        }
        findViewById<TextView>(ViewIds.tv_waiting_connection).append(event.info)
        findViewById<TextView>(ViewIds.tv_waiting_connection).post {
            findViewById<ScrollView>(ViewIds.sl_waiting_connection).fullScroll(ScrollView.FOCUS_DOWN)
        }
    }

    private fun refreshIpAddress() {
        val manager = wifiManager ?: return
        val wifiInfo = manager.connectionInfo
        // Example: an ipAddress of 0x0100A8C0 takes 0xC0, 0xA8, 0x00 and 0x01 from the low byte
        // upward, giving 192.168.0.1. A value of 0 gives 0.0.0.0.
        val ipValue = wifiInfo.ipAddress
        // The address is stored with its first octet in the lowest byte
        val ipString = ((ipValue and 0xFF).toString() + "." + (
                ipValue shr 8 and 0xFF) + "." + (
                ipValue shr 16 and 0xFF) + "." + (
                ipValue shr 24 and 0xFF))
        println("WaitingConnection: $ipString")
        // The QR code holds only the dotted address string, at size 800 in colorPrimary. It is
        // redrawn on every refresh, even for 0.0.0.0.
        findViewById<ImageView>(ViewIds.qr_code)
            .setImageBitmap(
                com.king.zxing.util.CodeUtils.createQRCode(
                    ipString,
                    800,
                    ContextCompat.getColor(this, R.color.colorPrimary)
                )
            )
        // Dismissing the dialog clears dialogShown, so a later refresh that still sees no address
        // can show it again.
        if (ipString == "0.0.0.0" && !dialogShown) {
            dialogShown = true
            val dialogBuilder = QMUIDialog.MessageDialogBuilder(this)
            dialogBuilder.setMessage("请连接发送设备热点或在同一无线网络下，否则无法传输！")
            dialogBuilder.setCancelable(false)
            dialogBuilder.setCanceledOnTouchOutside(false)
            dialogBuilder.addAction("知道了") { dialog, which ->
                dialogShown = false
                dialog.dismiss()
            }
            dialogBuilder.show()
        }
    }

    override fun onDestroy() {
        // The receiver is released after the superclass teardown, and the field is nulled so the
        // let block skips it on any later pass.
        AppState.receivePageClosed = true
        super.onDestroy()
        connectionReceiver?.let {
            unregisterReceiver(it)
            connectionReceiver = null
        }
    }
}
