/*
 * Shows one of three text pages in a WebView, chosen by the int "type" extra that start passes in:
 * 0 gets the policy page location from the server and falls back to a bundled asset, 2 loads the
 * bundled purchase notes, and any other value loads the bundled user agreement. After each page
 * finishes loading, the WebViewClient calls JavaScript functions in it to fill in the company
 * name, the app name and, for type 2 only, the member benefits text. These calls have an effect
 * only if the loaded page defines those functions.
 */
package kitu.king.picture.activity

import android.content.Context
import android.webkit.WebView
import android.webkit.WebViewClient
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.entity.ChannelIdConfig
import kitu.king.picture.entity.PolicyInfoModel
import l.f.i.r
import l.f.j.c_2
import org.jetbrains.anko.startActivity

class PrivacyActivity : BaseActivity() {
    override fun getLayoutId(): Int {
        return R.layout.activity_privacy
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }

        // A missing extra gives 0, so an intent without "type" opens the privacy policy branch.
        val type = intent.getIntExtra("type", 0)

        findViewById<WebView>(ViewIds.webView).apply {
            settings.defaultTextEncodingName = "UTF-8"
            // JavaScript has to be on for the evaluateJavascript calls in onPageFinished to run.
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                // Runs after every page load, including the fallback assets, so each page gets the
                // same text substitutions; the result callbacks ignore the returned value.
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    findViewById<WebView>(ViewIds.webView).evaluateJavascript(
                        "setCompany('${getString(R.string.companyname)}')"
                    ) { }
                    findViewById<WebView>(ViewIds.webView).evaluateJavascript(
                        "textModify('${getString(R.string.app_name)}')"
                    ) { }
                    // type is read from the intent before the client is set, so only the purchase
                    // notes page gets the benefits text.
                    if (type == 2) {
                        findViewById<WebView>(ViewIds.webView).evaluateJavascript(
                            "setVipContent('水印相机、实用工具随时用、功能无限制使用、无广告打扰等')"
                        ) { }
                    }

                }
            }
        }



        when (type) {
            0 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("隐私政策")
                // The loading message is dismissed in both the success and the error callback, so
                // it closes however the call ends.
                showLoadingWithMessage("加载中...")
                r.q("api/getPolicyInfo")
                    .u("umengid", "kitu.king.picture")
                    .u("channelId", ChannelIdConfig.getValue())
                    .c(object : c_2<PolicyInfoModel>() {})
                    .to(RxLife.c(this))
                    .subscribe(
                        { model ->
                            dismissWaitingDialog()
                            println("onNext: $model")
                            // Only code 200 uses the server path: if policy_base_url is B and
                            // pageUrl is p.html, the WebView loads B followed by m/p.html; any
                            // other code falls back to the bundled privacy_policy.html.
                            if (model.code == 200) {
                                findViewById<WebView>(ViewIds.webView).loadUrl("${getString(R.string.policy_base_url)}m/${model.obj.pageUrl}")
                            } else {
                                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/privacy_policy.html")
                            }
                        },
                        { t ->
                            dismissWaitingDialog()
                            println("onError: ${t.printStackTrace()}")
                            // A failed call also ends on the bundled privacy policy, so the page
                            // shows that instead of staying empty.
                            findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/privacy_policy.html")
                        }
                    )
            }

            2 -> {
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("购买须知")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/vip.html")
            }

            else -> {
                // This branch covers type 1 and every value other than 0 and 2.
                findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("用户协议")
                findViewById<WebView>(ViewIds.webView).loadUrl("file:///android_asset/user_agreement.html")
            }
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, type: Int) {
            //type: 0 -> 隐私政策  1：用户协议  2：购买须知
            if (context == null) return
            // A null context makes start do nothing; otherwise type travels as the "type" extra
            // that initViews reads.
            context.startActivity<PrivacyActivity>("type" to type)
        }
    }
}
