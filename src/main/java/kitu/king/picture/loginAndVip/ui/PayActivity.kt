/*
 * Hosts a WebView that loads the order page passed in the intent. When the page navigates to a
 * link matching the payment scheme for payType, it hands that link to the installed payment app
 * through an ACTION_VIEW intent. startPayment sets payLaunched and awaitingReturn; the next
 * onResume then shows a confirmation dialog once, whose buttons finish the activity with RESULT_OK
 * and a has_paid extra. The jumping flag blocks repeated launches until a 3-second timer, onResume
 * or onDestroy clears it. Leaving early after a launch only prints the order number.
 */
package kitu.king.picture.loginAndVip.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout

import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.view.ProgressWebView

@SuppressLint("all")
class PayActivity : BaseActivity() {

    /**
     * awaitingReturn and hasReturned make onResume show the confirm dialog at most once per
     * launch.
     */
    private var awaitingReturn = false
    private var hasReturned = false
    /**
     * Set only after startActivity succeeds, so it records a real hand-off to the payment app.
     */
    private var payLaunched = false
    /**
     * Guards startPayment against duplicate payment links arriving while a launch is in progress.
     */
    private var jumping = false
    private var orderNo: String = ""
    private var payType: String = "alipay"

    companion object {
        /**
         * These extra keys must match the ones read in initViews. There orderUrl is required, and
         * the other two fall back to an empty order number and "alipay".
         */
        fun createIntent(context: Context?, orderUrl: String, orderNo: String, payType: String): Intent {
            val intent = Intent(context, PayActivity::class.java)
            intent.putExtra("OrderUrl", orderUrl)
            intent.putExtra("OrderNo", orderNo)
            intent.putExtra("PayType", payType)
            return intent
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_pay
    }

    private fun logCancelledOrder(orderNo: String) {
        // An empty order number, which is the default when the extra is missing, prints nothing.
        if (orderNo.isEmpty()) return
        println("取消未支付订单: $orderNo")
    }

    private fun getPayName(): String {
        return if (payType == "alipay") "支付宝" else "微信"
    }

    private fun getPayPackage(): String {
        return if (payType == "alipay") "com.eg.android.AlipayGphone" else "com.tencent.mm"
    }

    private fun isPayAppInstalled(): Boolean {
        return try {
            // getPackageInfo throws when the package is absent, so the catch is the usual
            // not-installed path.
            packageManager.getPackageInfo(getPayPackage(), 0) != null
        } catch (e: Exception) {
            false
        }
    }

    // Links that have to be handed over to the payment app
    private fun isPaySchemeLink(url: String): Boolean {
        return if (payType == "alipay") {
            url.startsWith("alipays:") || url.startsWith("alipay")
        } else {
            url.startsWith("weixin://")
        }
    }

    private fun hideLoadingOnUiThread() {
        // Posting to the UI thread and checking isFinishing/isDestroyed lets the delayed handlers
        // call this without touching a closed activity.
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                dismissWaitingDialog()
            }
        }
    }

    private fun showTopBarMessage(message: String) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                showTipDelayed(findViewById<QMUITopBarLayout>(ViewIds.topBar), message)
            }
        }
    }

    private fun showProgressMessage(message: String) {
        runOnUiThread {
            if (!isFinishing && !isDestroyed) {
                showLoadingWithMessage(message)
            }
        }
    }

    private fun showConfirmDialog() {
        if (isFinishing || isDestroyed) return

        // The dialog is not cancelable, so the user must tap one of the two buttons, and either
        // one ends the activity.
        val dialog = Dialog(context, R.style.CustomDialog)
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setContentView(R.layout.login_dialog_pay)

        // Stops a double tap from calling setResult and finish twice.
        var isClicked = false
        val clickListener = View.OnClickListener { view ->
            if (isClicked) return@OnClickListener
            isClicked = true
            dialog.dismiss()

            val intent = Intent()
            // has_paid is true only when the tapped view's id equals R.id.qtv_paid; any other
            // button reports false.
            intent.putExtra("has_paid", view.id == R.id.qtv_paid)
            setResult(RESULT_OK, intent)
            finish()
        }

        dialog.findViewById<QMUIAlphaTextView>(ViewIds.payDialogFirstButton).setOnClickListener(clickListener)
        dialog.findViewById<QMUIAlphaTextView>(ViewIds.payDialogSecondButton).setOnClickListener(clickListener)

        dialog.show()
    }

    private fun startPayment(url: String) {
        // A second link arriving during the launch window, or after the activity starts closing,
        // is ignored.
        if (jumping) return
        if (isFinishing || isDestroyed) return

        // When the app is missing, a tip shows and the activity finishes 2 seconds later without
        // setting a result.
        if (!isPayAppInstalled()) {
            hideLoadingOnUiThread()
            showTopBarMessage("请先安装${getPayName()}，再发起支付")
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing && !isDestroyed) {
                    logCancelledOrder(orderNo)
                    finish()
                }
            }, 2000L)
            return
        }

        try {
            // Set before startActivity, so a link arriving during the launch is dropped.
            jumping = true
            showProgressMessage("正在跳转${getPayName()}...")

            val intent = Intent(Intent.ACTION_VIEW)
            val uri = Uri.parse(url)
            intent.data = uri
            startActivity(intent)

            // Reached only if startActivity did not throw, so onResume prompts only after a real
            // hand-off.
            payLaunched = true
            awaitingReturn = true

            // Clears the guard after 3 seconds even if the activity is never resumed.
            Handler(Looper.getMainLooper()).postDelayed({ jumping = false }, 3000L)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
            jumping = false
            hideLoadingOnUiThread()
            logCancelledOrder(orderNo)
            showTopBarMessage("请先安装${getPayName()}，再发起支付")
        } catch (e: Exception) {
            e.printStackTrace()
            jumping = false
            hideLoadingOnUiThread()
            logCancelledOrder(orderNo)
            showTopBarMessage("启动${getPayName()}失败，请重试")
        }
    }

    override fun initViews() {
        val url = intent.getStringExtra("OrderUrl")
        orderNo = intent.getStringExtra("OrderNo") ?: ""
        payType = intent.getStringExtra("PayType") ?: "alipay"

        // A missing or empty URL closes the activity at once; the other extras have defaults.
        if (url.isNullOrEmpty()) {
            finish()
            return
        }

        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("确认订单")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            // Prints the order only if the payment app was opened and onResume has not yet seen
            // the return.
            if (payLaunched && !hasReturned && orderNo.isNotEmpty()) {
                logCancelledOrder(orderNo)
            }
            finish()
        }

        findViewById<ProgressWebView>(ViewIds.webView).setLayerType(View.LAYER_TYPE_HARDWARE, null)

        findViewById<ProgressWebView>(ViewIds.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Both this callback and onPageFinished dismiss the loading dialog opened before
                // loadUrl, whichever fires first.
                if (newProgress == 100) {
                    dismissWaitingDialog()
                }
            }
        }

        findViewById<ProgressWebView>(ViewIds.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                dismissWaitingDialog()
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Cancelling makes the WebView refuse pages with certificate errors instead of
                // proceeding.
                handler?.cancel()
            }

            // Returning true stops the WebView from loading the URL. Payment links go to
            // startPayment, http and https pages load in place, and any other scheme is dropped.
            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                if (isPaySchemeLink(url)) {
                    startPayment(url)
                    return true
                }
                if (url.startsWith("http") || url.startsWith("https")) {
                    return false
                }
                return true
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // This older string-based callback routes URLs the same way; a null URL is
                // blocked.
                if (url == null) return true
                if (isPaySchemeLink(url)) {
                    startPayment(url)
                    return true
                }
                if (url.startsWith("http") || url.startsWith("https")) {
                    return false
                }
                return true
            }
        }

        showLoadingWithMessage("正在加载订单页面...")
        findViewById<ProgressWebView>(ViewIds.webView).loadUrl(url)
    }

    override fun finish() {
        super.finish()
        // Zero animation resources close the activity without a transition.
        overridePendingTransition(0, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        jumping = false
        dismissWaitingDialog()
        // If the activity is destroyed after a launch but before onResume saw the return, the
        // order number is printed here as well.
        if (payLaunched && !hasReturned && orderNo.isNotEmpty()) {
            logCancelledOrder(orderNo)
        }
    }

    override fun onResume() {
        super.onResume()
        // Every resume clears the launch guard, so a later payment link can start the payment
        // again.
        jumping = false
        // Back from the payment app: ask whether the payment went through
        if (awaitingReturn && !hasReturned && payLaunched) {
            // The flags flip before the dialog is scheduled, so later resumes never show it again.
            awaitingReturn = false
            hasReturned = true
            hideLoadingOnUiThread()
            // The dialog appears 500 ms after resuming, and it is skipped if the activity closed
            // in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({
                if (!isFinishing && !isDestroyed) {
                    showConfirmDialog()
                }
            }, 500L)
        }
    }
}
