/*
 * Password login screen that sets up the top bar and title, records whether it was opened from a
 * purchase flow, and sends clicks from its views to one handler. That handler toggles password
 * visibility, toggles policy agreement, opens the privacy or agreement pages, or starts a login. A
 * login runs validateAndLogin first, which checks the fields and the agreement, shows a loading
 * message and then calls doLogin. On a 200 response doLogin saves the user, may open the VIP
 * center, and finishes with RESULT_OK; any other outcome leaves the screen open with an error tip.
 */
package kitu.king.picture.loginAndVip.ui

import android.annotation.SuppressLint
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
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

import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.activity.PrivacyActivity
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.util.DigestUtil
import kitu.king.picture.util.UserManager
import kitu.king.picture.loginAndVip.model.ApiModel

import l.f.i.r

import org.jetbrains.anko.startActivity

class LoginPasswordActivity : BaseActivity() {

    private var fromBuy = false

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).addLeftImageButton(
            R.mipmap.login_back,
            R.id.top_bar_left_image
        ).setOnClickListener { finish() }
        findViewById<QMUITopBarLayout>(ViewIds.top_bar).setBackgroundAlpha(0)
        findViewById<TextView>(ViewIds.login_title).text = "欢迎来到${getString(R.string.app_name)}"
        // fromBuy comes from the boolean extra "isBuy" and defaults to false when the extra is
        // absent; it is only read after a successful login in doLogin.
        fromBuy = intent.getBooleanExtra("isBuy", false)
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_login_password
    }

    /**
     * Views are told apart by reference identity against each view looked up by id, and a view
     * that matches none of them is ignored.
     */
    fun loginPasswordBtnClick(v: View) {
        if (v === findViewById<QMUIAlphaImageButton>(ViewIds.login_password_op)) {
            // The eye button's selected state decides visibility: selected shows plain text,
            // unselected masks it, and the icon follows the same state.
            findViewById<QMUIAlphaImageButton>(ViewIds.login_password_op).isSelected =
                !findViewById<QMUIAlphaImageButton>(ViewIds.login_password_op).isSelected
            if (findViewById<QMUIAlphaImageButton>(ViewIds.login_password_op).isSelected) {
                findViewById<QMUIAlphaImageButton>(ViewIds.login_password_op).setImageResource(R.mipmap.login_password_show)
                findViewById<EditText>(ViewIds.login_password).transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                findViewById<QMUIAlphaImageButton>(ViewIds.login_password_op).setImageResource(R.mipmap.login_password_hide)
                findViewById<EditText>(ViewIds.login_password).transformationMethod =
                    PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor to the end so it stays after the typed text once the transformation
            // method is swapped.
            findViewById<EditText>(ViewIds.login_password).setSelection(findViewById<EditText>(ViewIds.login_password).length())
        } else if (v === findViewById<QMUIAlphaImageButton>(ViewIds.login_btn)) {
            validateAndLogin()
        } else if (v === findViewById<QMUIAlphaTextView>(ViewIds.login_privacy_policy)) {
            PrivacyActivity.start(context, 0)
        } else if (v === findViewById<QMUIAlphaTextView>(ViewIds.login_user_agreement)) {
            PrivacyActivity.start(context, 1)
        } else if (v === findViewById<LinearLayout>(ViewIds.login_policy_layout)) {
            // The checkbox image's selected state is what validateAndLogin later reads as
            // agreement, and tapping anywhere in the policy row flips it.
            findViewById<ImageView>(ViewIds.login_policy_agree).isSelected = !findViewById<ImageView>(ViewIds.login_policy_agree).isSelected
            if (findViewById<ImageView>(ViewIds.login_policy_agree).isSelected) {
                findViewById<ImageView>(ViewIds.login_policy_agree).setImageResource(R.mipmap.login_checkbox_sel)
            } else {
                findViewById<ImageView>(ViewIds.login_policy_agree).setImageResource(R.mipmap.login_checkbox_nor)
            }
        }
    }

    /**
     * Checks run in the order account, password, agreement, and the first failing check shows its
     * tip and stops; emptiness means zero characters, so whitespace-only input passes.
     */
    private fun validateAndLogin() {
        val account = findViewById<EditText>(ViewIds.login_account).text.toString()
        if (account.isEmpty()) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "请输入账号")
            return
        }
        val password = findViewById<EditText>(ViewIds.login_password).text.toString()
        if (password.isEmpty()) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "请输入密码")
            return
        }
        if (!findViewById<ImageView>(ViewIds.login_policy_agree).isSelected) {
            showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "请阅读并同意隐私政策和用户协议")
            return
        }
        // The loading message is shown before the request starts, and both the success and error
        // callbacks in doLogin dismiss it.
        showLoadingWithMessage("正在登录")
        doLogin(account, password)
    }

    private fun doLogin(account: String, password: String) {
        // The password is digested once here, and that same digest is both sent as pwd and stored
        // on the saved user, so the plain text goes into neither.
        val passwordEncode = DigestUtil.md5Upper(password)
        val loginBuilder = r
            .q("api/dologin")
            .u("appid", "YOUR_APP_ID")
            .u("username", account)
            .u("pwd", passwordEncode)
            .u("loginType", "1")
            .u("appname", getString(R.string.app_name))
            .u("packageName", App.getContext().packageName)
        loginBuilder
            .b(ApiModel::class.java)
            .to(RxLife.c(this))
            .subscribe({ model ->
                dismissWaitingDialog()
                // Only code 200 counts as success; any other code shows the server's msg when it
                // is non-empty, or a generic network tip otherwise, and the screen stays open.
                if (model.code == 200) {
                    Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                    val user = model.obj
                    user.password = passwordEncode
                    UserManager.getInstance().saveUser(user)
                    // For example, when the screen was opened with isBuy true and the user's isVip
                    // is 0, the VIP center is started; in every success case this activity then
                    // sets RESULT_OK and finishes.
                    if (fromBuy && user.isVip == 0) {
                        startActivity<VipCenterActivity>()
                    }
                    setResult(RESULT_OK)
                    finish()
                } else if (!TextUtils.isEmpty(model.msg)) {
                    showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), model.msg)
                } else {
                    showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "网络异常，请重试！")
                }
            }, {
                // The error callback only dismisses the loading message and shows a generic
                // failure tip, leaving the screen open for another try.
                dismissWaitingDialog()
                showErrorTip(findViewById<QMUITopBarLayout>(ViewIds.top_bar), "登录失败")
            })
    }
}
