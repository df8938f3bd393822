/*
 * Runs the sending side of a transfer. The user picks up to 50 images, videos or audio files, and
 * then ScanActivity is launched. It must return a non-empty ipAddress extra before
 * TransmissionActivity starts with the chosen type, files and address. Two result launchers chain
 * this flow, and selectedType and selectedFiles carry the pick across the scan step. During setup
 * the page also asks WifiManager, through reflection, whether a hotspot is on.
 */
package kitu.king.picture.activity

import android.content.Intent
import android.net.wifi.WifiManager
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.MediaModel
import com.quexin.pickmedialib.PickMediaContract
import com.quexin.pickmedialib.PickResult
import com.quexin.pickmedialib.PickerRequest
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity

class OldActivity : AdActivity() {
    private var pickLauncher: ActivityResultLauncher<PickerRequest>? = null
    private var intentLauncher: ActivityResultLauncher<Intent>? = null
    /**
     * Holds the picker result's type, 1, 2 or 3, and is passed unchanged to TransmissionActivity.
     */
    private var selectedType = 1
    /**
     * Replaced, not extended, on each successful pick, and read only once the scan returns an
     * address.
     */
    private val selectedFiles = ArrayList<MediaModel>()
    /**
     * Must be assigned before checkApStatus reads it, or lateinit throws.
     */
    private lateinit var wifiManager: WifiManager

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setTitle("发送文件")
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        // Both launchers are registered here, not in the click handlers, because the result API
        // refuses registration once the activity has started.
        pickLauncher = registerForActivityResult(PickMediaContract()) { result: PickResult ->
            if (!result.isSuccess()) {
                return@registerForActivityResult
            }
            // Any other type matches no branch, so nothing is stored and no scan starts.
            when (result.getType()) {
                1 -> {
                    selectedType = 1
                    selectedFiles.clear()
                    selectedFiles.addAll(result.getData())
                    intentLauncher?.launch(Intent(this, ScanActivity::class.java))
                }
                2 -> {
                    selectedType = 2
                    selectedFiles.clear()
                    selectedFiles.addAll(result.getData())
                    intentLauncher?.launch(Intent(this, ScanActivity::class.java))
                }
                3 -> {
                    selectedType = 3
                    selectedFiles.clear()
                    selectedFiles.addAll(result.getData())
                    intentLauncher?.launch(Intent(this, ScanActivity::class.java))
                }
            }
        }
        intentLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != RESULT_OK || result.data == null) {
                return@registerForActivityResult
            }
            val data = result.data
            val ip = data!!.getStringExtra("ipAddress")
            // With a missing or empty address the page stays open and keeps the selection.
            if (ip == null || ip.isEmpty()) {
                return@registerForActivityResult
            }
            TransmissionActivity.start(this, selectedType, selectedFiles, ip)
            // Finishing takes this page off the back stack once the transfer screen is opened.
            finish()
        }
        findViewById<QMUIAlphaImageButton>(ViewIds.pick_first)
            .setOnClickListener {
                val launcher = pickLauncher ?: return@setOnClickListener
                val request = PickerRequest()
                request.pickImage()
                // All three buttons cap the selection at 50 and differ only in media kind and
                // spanCount.
                request.max(50)
                request.spanCount(1)
                launcher.launch(request)
            }
        findViewById<QMUIAlphaImageButton>(ViewIds.pick_second)
            .setOnClickListener {
                val launcher = pickLauncher ?: return@setOnClickListener
                val request = PickerRequest()
                request.video()
                request.max(50)
                request.spanCount(2)
                launcher.launch(request)
            }
        findViewById<QMUIAlphaImageButton>(ViewIds.pick_third)
            .setOnClickListener {
                val launcher = pickLauncher ?: return@setOnClickListener
                val request = PickerRequest()
                request.pickAudio()
                request.max(50)
                request.spanCount(3)
                launcher.launch(request)
            }
        wifiManager = getSystemService(WifiManager::class.java)
        checkApStatus()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_old
    }

    private fun checkApStatus() {
        // isWifiApEnabled is not public API, so it is called through reflection
        val method = wifiManager.javaClass.getDeclaredMethod("isWifiApEnabled")
        method.isAccessible = true
        val isApEnabled = method.invoke(wifiManager) as Boolean
        // When the hotspot is on, the page only logs. Otherwise the dialog just informs the user
        // and blocks nothing.
        if (isApEnabled) {
            println("isApOpen")
            return
        }
        println("isApClose")
        val builder = QMUIDialog.MessageDialogBuilder(this)
        builder.setMessage("请在同一网络下传输数据")
        builder.addAction("确认") { dialog, which -> dialog.dismiss() }
        builder.show()
    }
}
