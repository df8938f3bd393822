package kitu.king.picture.activity

import android.content.Intent
import android.widget.Toast
import androidx.camera.view.PreviewView
import com.king.zxing.j_2
import com.king.zxing.m_2
import com.qmuiteam.qmui.widget.QMUIEmptyView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.b
import com.quexin.pickmedialib.util.PermissionUtil
import f.e.d.o
import f.f.a.i0
import f.i.a.p.l_2
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.advert.AdActivity

class ScanActivity : AdActivity() {
    private var captureManager: j_2? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_scan
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        l_2.m(this)
        if (i0.f(this, "android.permission.CAMERA")) {
            onCameraGranted()
        } else {
            findViewById<QMUIEmptyView>(ViewIds.emptyView).j(false, "", "未授予相机权限，无法使用", "去授权") {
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

        captureManager = m_2(this, findViewById<PreviewView>(ViewIds.previewView)).also { manager ->

            // Handle scan results
            manager.f(object : j_2.a {
                override fun e(result: o): Boolean {
                    returnIpAddress(result.f())
                    return false
                }
            })

            manager.b()
        }
    }

    private fun showPermissionDialog() {
        b.a(context).apply {
            C("未授予相机权限，无法进行扫描！")
            c("取消") { dialog, _ ->
                dialog.dismiss()
                finish()
            }
            c("去授权") { dialog, _ ->
                dialog.dismiss()
                i0.n(this@ScanActivity, "android.permission.CAMERA")
            }
            u(false)
            t(false)
            w()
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
            setResult(-1, intent)
            finish()
        } else {
            Toast.makeText(this, "未识别的设备！", Toast.LENGTH_SHORT).show()
        }
    }
}
