/*
 * Drives an SMS-code login screen where the user agrees to the policy, requests a six-digit code
 * for an 11-digit number, then submits it. The code from the send response, the send time and the
 * number are kept in fields and written to a key-value store, so reopening the screen restores
 * them and resumes the 60-second resend countdown run by an inner main-looper handler. On submit,
 * the typed code and number are compared locally with those fields. The number then goes to the
 * register call as username and password, and that call falls back to the login call when it
 * returns code 1. Both success paths save the user, may open the VIP center, and finish with
 * RESULT_OK.
 */
package kitu.king.picture.loginAndVip.ui

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.qmuiteam.qmui.alpha.QMUIAlphaImageButton
import com.qmuiteam.qmui.alpha.QMUIAlphaTextView
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import io.reactivex.rxjava3.functions.Consumer
import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.activity.PrivacyActivity
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.util.DigestUtil
import kitu.king.picture.util.UserManager
import kitu.king.picture.loginAndVip.model.ApiModel
import kitu.king.picture.loginAndVip.model.CodeLoginModel
import kitu.king.picture.loginAndVip.model.User
import kitu.king.picture.transfer.KeyValueStore
import l.f.i.r
import org.jetbrains.anko.startActivity
import kotlin.random.Random

@SuppressLint("SetTextI18n")
class LoginCodeActivity : BaseActivity() {
    /**
     * Wall-clock milliseconds of the last successful code send. A value of 0 means no countdown is
     * running, and initViews checks for it before resuming one.
     */
    private var lastSendTime: Long = 0
    /**
     * Code taken from the obj of the send response; submitLogin compares the typed code against
     * it.
     */
    private var verifyCode = ""
    /**
     * Number the last code was requested for, assigned in loginCodeBtnClick before the request. If
     * the user edits the number after requesting a code, submitLogin reports the code error.
     */
    private var mobile = ""
    /**
     * Read from the isBuy intent extra; it decides whether a non-VIP user is sent to the VIP
     * center after login.
     */
    private var buyFlag = false
    private lateinit var mSpUtils: KeyValueStore
    private val countdownHandler = CountdownHandler()

    /**
     * Ticks once per second on the main thread by posting message 257 to itself. Each tick
     * recomputes the remaining time from lastSendTime instead of decrementing a counter, so a
     * countdown resumed by initViews still ends on schedule.
     */
    private inner class CountdownHandler : Handler(Looper.getMainLooper()) {

        // Posts a single delayed tick; handleMessage keeps re-posting until the limit is reached.
        fun startCountdown() {
            sendEmptyMessageDelayed(257, 1000)
        }

        // Drops any pending tick so no callback touches the views after the activity is destroyed.
        fun stopCountdown() {
            removeMessages(257)
        }

        override fun handleMessage(msg: Message) {
            val mLimit: Long = 60
            // Whole seconds since the send, truncated by integer division: 45.8 s elapsed gives
            // 45, so the label shows 15s.
            val time = (System.currentTimeMillis() - lastSendTime) / 1000
            println("time=$time")
            // At 60 s or more the button is re-enabled, lastSendTime is reset to 0 and no tick is
            // posted, which ends the loop.
            if (time >= mLimit) {
                lastSendTime = 0
                findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).isEnabled = true
                findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).text = "获取验证码"
            } else {
                findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).run {
                    text = "${mLimit - time}s后重新获取"
                }
                startCountdown()
            }
        }
    }

    private fun requestLoginCode() {
        showLoadingWithMessage("正在获取验证码")
        // nextDouble is in [0,1), so the result falls in [100000, 1000000) and toInt gives a
        // six-digit value from 100000 to 999999.
        val nonce = (Random.nextDouble() * 900000 + 100000).toInt().toString()
        // Timestamp in seconds, not milliseconds.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // Checksum derived from the app secret, nonce and timestamp. The same nonce and timestamp
        // are sent as headers below, so the two uses have to stay identical.
        val checkSum = DigestUtil.sha1(getString(R.string.CodeAppSecret), nonce, timestamp)
        val post = r.q(getString(R.string.sms_url))
        post.h("AppKey", getString(R.string.CodeAppKey))
        post.h("Nonce", nonce)
        post.h("CurTime", timestamp)
        post.h("CheckSum", checkSum)
        post.h("Content-Type", "application/x-www-form-urlencoded;charset=utf-8")
        post.u("templateid", getString(R.string.CodeTemplateId))
        post.u("mobile", mobile)
        // Requested code length, which matches the six-digit code the user types.
        post.u("codeLen", 6)
        post.b(CodeLoginModel::class.java)
            .to(RxLife.c(this))
            .subscribe(object : Consumer<CodeLoginModel> {
                override fun accept(o: CodeLoginModel) {
                    dismissWaitingDialog()
                    // On code 200, the returned code, the send time and the number are stored both
                    // in fields and in the store. The button is then disabled and the countdown
                    // started.
                    if (o.code == 200) {
                        showSuccessTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "验证码已发送")
                        verifyCode = o.obj
                        lastSendTime = System.currentTimeMillis()
                        findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).text = "60s后重新获取"
                        findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).isEnabled = false
                        countdownHandler.startCountdown()
                        mSpUtils.setValue("time", lastSendTime)
                        mSpUtils.setValue("code", verifyCode)
                        mSpUtils.setValue("mobile", mobile)
                    } else {
                        // Shows desc, or msg when desc is empty.
                        showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), o.desc.ifEmpty { o.msg })
                    }
                }

            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    dismissWaitingDialog()
                    showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "网络异常，请重试！")
                }
            })
    }

    /**
     * Hashes the raw password with md5Upper before sending it. registerUser passes its raw
     * password here, so the value is hashed once per call, not twice.
     */
    private fun loginWithPassword(username: String, password: String) {
        val pwd = DigestUtil.md5Upper(password)
        val post = r.q("api/dologin")
        post.u("appid", "YOUR_APP_ID")
        post.u("username", username)
        post.u("pwd", pwd)
        post.u("loginType", "6")
        post.u("appname", getString(R.string.app_name))
        post.u("packageName", App.getContext().packageName)
        post.b(ApiModel::class.java)
            .to(RxLife.c(this))
            .subscribe(object : Consumer<ApiModel> {
                override fun accept(apiModel: ApiModel) {
                    dismissWaitingDialog()
                    // On success, time and code are cleared in the store but mobile is kept, so
                    // the next visit pre-fills the number. The hashed password is set on the user
                    // before the user is saved.
                    if (apiModel.code == 200) {
                        mSpUtils.setValue("time", 0)
                        mSpUtils.setValue("code", "")
                        Toast.makeText(this@LoginCodeActivity, "登录成功", Toast.LENGTH_SHORT).show()
                        val user: User = apiModel.obj
                        user.setPassword(pwd)
                        UserManager.getInstance().saveUser(user)
                        // Opens the VIP center only when the screen was opened for a purchase and
                        // isVip is 0. The activity finishes in either case.
                        if (buyFlag && user.isVip == 0) {
                            startActivity<VipCenterActivity>()
                        }
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        // Falls back to a generic network message when the server gives no msg.
                        if (apiModel.msg.isNullOrEmpty()) {
                            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "网络异常，请重试！")
                        } else {
                            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), apiModel.msg)
                        }
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    dismissWaitingDialog()
                    showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "登录失败")
                }
            })
    }

    /**
     * Checks run in order: policy agreement, empty number, length other than 11, empty code, then
     * a mismatch against the stored code and number. The first failure shows a tip and stops.
     */
    private fun submitLogin() {
        if (!findViewById<ImageView>(ViewIds.login_policy_agree).isSelected) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "请阅读并同意隐私政策和用户协议")
            return
        }
        val mobile = findViewById<EditText>(ViewIds.login_mobile).text.toString()
        if (mobile.isEmpty()) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "请输入手机号码")
            return
        } else if (11 != mobile.length) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "手机号码有误")
            return
        }
        val verifyCode = findViewById<EditText>(ViewIds.login_code).text.toString()
        if (verifyCode.isEmpty()) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "请输入短信验证码")
            return
        }
        // The comparison is purely local, against the fields filled by the last successful send or
        // restored in initViews. For example, requesting a code for one number and then typing
        // another number fails here.
        if (this.verifyCode != verifyCode || this.mobile != mobile) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "验证码错误")
            return
        }
        showLoadingWithMessage("正在登录")
        // The same number is passed as the nickname, the username and the password.
        registerUser(mobile, mobile, mobile)
    }

    private fun registerUser(name: String, id: String, password: String) {
        val pwd = DigestUtil.md5Upper(password)
        val post = r.q("api/doRegister")
        post.u("appid", "YOUR_APP_ID")
        post.u("username", id)
        post.u("pwd", pwd)
        post.u("loginType", "6")
        post.u("nickName", name)
        post.u("appname", getString(R.string.app_name))
        post.u("packageName", App.getContext().packageName)
        post.b(ApiModel::class.java)
            .to(RxLife.c(this))
            .subscribe(object : Consumer<ApiModel> {
                override fun accept(apiModel: ApiModel) {
                    // Every branch dismisses the waiting dialog except code 1. In that case the
                    // dialog stays up until the callbacks of loginWithPassword dismiss it.
                    if (apiModel.code == 200) {
                        dismissWaitingDialog()
                        mSpUtils.setValue("time", 0)
                        mSpUtils.setValue("code", "")
                        Toast.makeText(this@LoginCodeActivity, "登录成功", Toast.LENGTH_SHORT).show()
                        val user: User = apiModel.obj
                        user.setPassword(pwd)
                        UserManager.getInstance().saveUser(user)
                        if (buyFlag && user.isVip == 0) {
                            startActivity<VipCenterActivity>()
                        }
                        setResult(RESULT_OK)
                        finish()
                    } else if (apiModel.code == 1) {
                        // Already registered: log in with the same credentials
                        loginWithPassword(id, password)
                    } else {
                        dismissWaitingDialog()
                        if (apiModel.msg.isNullOrEmpty()) {
                            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "网络异常，请重试！")
                        } else {
                            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), apiModel.msg)
                        }
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    dismissWaitingDialog()
                    showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "网络异常，请重试！")
                }
            })
    }

    /**
     * Reads the purchase flag, restores the persisted number, send time and code, and resumes the
     * countdown if the last send was less than 60 s ago.
     */
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topbar)
            .addLeftImageButton(R.mipmap.login_back, R.id.top_bar_left_image)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    finish()
                }
            })
        findViewById<QMUITopBarLayout>(ViewIds.topbar).setBackgroundAlpha(0)
        findViewById<TextView>(ViewIds.login_title).text = "欢迎来到${getString(R.string.app_name)}"
        buyFlag = intent.getBooleanExtra("isBuy", false)
        // Store name shared by the time, code and mobile keys that requestLoginCode writes and the
        // login paths clear.
        mSpUtils = KeyValueStore(this, "LoginCodeW")
        mobile = mSpUtils.getValue("mobile", "")
        lastSendTime = mSpUtils.getValue("time", 0)
        verifyCode = mSpUtils.getValue("code", "")
        findViewById<EditText>(ViewIds.login_mobile).setText(mobile)
        //已经发送过验证码，剩余时间
        val mLimit: Long = 60
        val last = (System.currentTimeMillis() - lastSendTime) / 1000
        // Example: a code sent 20 s before the screen opens gives last = 20, so the button is
        // disabled, shows 40s, and keeps ticking from there.
        if (lastSendTime != 0L && last < mLimit) {
            findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).text = "${mLimit - last}s后重新获取"
            findViewById<QMUIAlphaTextView>(ViewIds.login_code_get).isEnabled = false
            countdownHandler.startCountdown()
        }
    }

    /**
     * Handles every clickable control by comparing the clicked view against each view found by ID,
     * and acts on the first match.
     */
    fun loginCodeBtnClick(v: View) {
        if (v == findViewById<QMUIAlphaTextView>(ViewIds.login_code_get)) {
            // Requesting a code is blocked until the policy checkbox is selected, the same rule
            // submitLogin applies.
            if (!findViewById<ImageView>(ViewIds.login_policy_agree).isSelected) {
                showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "请阅读并同意隐私政策和用户协议")
                return
            }
            mobile = findViewById<EditText>(ViewIds.login_mobile).text.toString()
            if (mobile.isEmpty()) {
                showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "请输入手机号码")
                return
            } else if (11 != mobile.length) {
                showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.topbar), "手机号码有误")
                return
            }
            requestLoginCode()
        } else if (v == findViewById<QMUIAlphaImageButton>(ViewIds.login_btn)) {
            submitLogin()
        } else if (v == findViewById<QMUIAlphaTextView>(ViewIds.login_privacy_policy)) {
            PrivacyActivity.start(context, 0)
        } else if (v == findViewById<QMUIAlphaTextView>(ViewIds.login_user_agreement)) {
            PrivacyActivity.start(context, 1)
        } else if (v == findViewById<LinearLayout>(ViewIds.login_policy_layout)) {
            // Flips the selected state and swaps the checkbox image to match. This selected state
            // is what the code-request and submit checks read.
            findViewById<ImageView>(ViewIds.login_policy_agree).isSelected = !findViewById<ImageView>(ViewIds.login_policy_agree).isSelected
            if (findViewById<ImageView>(ViewIds.login_policy_agree).isSelected) {
                findViewById<ImageView>(ViewIds.login_policy_agree).setImageResource(R.mipmap.login_checkbox_sel)
            } else {
                findViewById<ImageView>(ViewIds.login_policy_agree).setImageResource(R.mipmap.login_checkbox_nor)
            }
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_login_code
    }

    override fun onDestroy() {
        // Stops the countdown before the superclass teardown so no queued tick runs against a
        // destroyed activity.
        countdownHandler.stopCountdown()
        super.onDestroy()
    }
}
