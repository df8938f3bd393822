/*
 * Scans codes with the camera and hands the scanned text back to the caller only when the whole
 * text is an IPv4 address. initViews starts the camera right away when i0.f returns true for the
 * camera permission. Otherwise it shows an empty view whose button asks for the permission through
 * PermissionUtil. onSystemPermissionBack repeats the check and, if it still fails, shows a dialog
 * that either closes the page or calls i0.n. While scanning, each result goes to returnIpAddress,
 * which either finishes with the address or shows a toast and leaves the page open.
 */
package kitu.king.picture.activity

import android.content.Intent
import android.widget.Toast
import androidx.camera.view.PreviewView
import com.king.zxing.CameraScan
import com.king.zxing.DefaultCameraScan
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.quexin.pickmedialib.util.PermissionUtil
import com.google.zxing.Result
import f.f.a.i0
import com.qmuiteam.qmui.util.QMUIStatusBarHelper
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity

class ScanActivity : AdActivity() {
    /**
     * Set only once onCameraGranted runs; it stays null while the permission is missing.
     */
    private var captureManager: CameraScan? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_scan
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        QMUIStatusBarHelper.translucent(this)
        if (i0.f(this, "android.permission.CAMERA")) {
            onCameraGranted()
        } else {
            // The empty view's button is the only route to the permission request from this
            // screen.
            findViewById<QMUIEmptyView>(ViewIds.emptyView).show(false, "", "未授予相机权限，无法使用", "去授权") {
                PermissionUtil.request(this, "相机扫码", object : PermissionUtil.Callback {
                    override fun onGranted() {
                        onCameraGranted()
                    }
                }, "android.permission.CAMERA")
            }
        }
    }

    override fun onSystemPermissionBack() {
        super.onSystemPermissionBack()
        if (i0.f(this, "android.permission.CAMERA")) {
            onCameraGranted()
        } else {
            showPermissionDialog()
        }
    }

    private fun onCameraGranted() {
        findViewById<QMUIEmptyView>(ViewIds.emptyView).hide()

        captureManager = DefaultCameraScan(this, findViewById<PreviewView>(ViewIds.previewView)).also { manager ->

            // Handle scan results
            manager.setOnScanResultCallback(object : CameraScan.OnScanResultCallback {
                override fun onScanResultCallback(result: Result): Boolean {
                    returnIpAddress(result.text)
                    // Handled here: the scan library then keeps scanning instead of closing the
                    // page with its own result.
                    return true
                }
            })

            manager.startCamera()
        }
    }

    private fun showPermissionDialog() {
        QMUIDialog.MessageDialogBuilder(context).apply {
            setMessage("未授予相机权限，无法进行扫描！")
            // Cancel gives up and closes the page, since nothing can be scanned without the
            // camera.
            addAction("取消") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            addAction("去授权") { dialog, _ ->
                dialog.dismiss()
                i0.n(this@ScanActivity, "android.permission.CAMERA")
            }
            // Neither back nor an outside tap dismisses the dialog, so the user has to pick one of
            // the two actions.
            setCancelable(false)
            setCanceledOnTouchOutside(false)
            show()
        }
    }

    private fun returnIpAddress(result: String) {
        println("result=$result")
        if (Regex("((2[0-4]\\d|25[0-5]|[01]?\\d\\d?)\\.){3}(2[0-4]\\d|25[0-5]|[01]?\\d\\d?)").matches(
                result
            )
        ) {
            val intent = Intent()
            intent.putExtra("ipAddress", result)
            // -1 is Activity.RESULT_OK; the caller reads the address from the "ipAddress" extra.
            setResult(-1, intent)
            finish()
        } else {
            // Rejected text returns no result, and the activity stays open for another scan.
            Toast.makeText(this, "未识别的设备！", Toast.LENGTH_SHORT).show()
        }
    }
}
