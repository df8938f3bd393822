/*
 * Checks the typed old password locally against the stored user's password digest before sending
 * anything, then posts the username, stored password and new digest to api/changePassword. Only a
 * 200 reply updates and saves the local user; any other reply or a network error leaves it as it
 * was and shows a tip.
 */
package kitu.king.picture.loginAndVip.ui

import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.loginAndVip.model.ApiModel
import kitu.king.picture.util.DigestUtil
import kitu.king.picture.util.UserManager
import l.f.i.r

/**
 * Changes the logged-in user's password through the backend; the old one must match.
 */
class ChangePasswordActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.login_activity_change_password
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("修改密码")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        findViewById<View>(R.id.password_confirm).setOnClickListener { changePassword() }
    }

    private fun changePassword() {
        // Without a logged-in user the page just closes.
        val user = UserManager.getInstance().currentUser ?: return finish()
        val oldPassword = findViewById<EditText>(R.id.password_old).text.toString()
        val newPassword = findViewById<EditText>(R.id.password_new).text.toString()
        // Empty fields stop before any hashing or request.
        if (oldPassword.isEmpty() || newPassword.isEmpty()) {
            showErrorTip(findViewById(ViewIds.topBar), "请输入密码")
            return
        }
        // The typed password is digested the same way as the stored one, so a mismatch is caught
        // without a request.
        if (DigestUtil.md5Upper(oldPassword) != user.password) {
            showErrorTip(findViewById(ViewIds.topBar), "原密码错误")
            return
        }
        val newPwd = DigestUtil.md5Upper(newPassword)
        showLoadingWithMessage("正在修改")
        r.q("api/changePassword").u("username", user.username).u("pwd", user.password).u("newPwd", newPwd)
            .b(ApiModel::class.java)
            .to(RxLife.c(this))
            .subscribe({ model ->
                dismissWaitingDialog()
                if (model.code == 200) {
                    // The local user takes the new digest only after the backend accepts it, so
                    // later local checks match the server.
                    user.password = newPwd
                    UserManager.getInstance().saveUser(user)
                    Toast.makeText(this, "密码修改成功", Toast.LENGTH_SHORT).show()
                    finish()
                } else {
                    // Falls back to a fixed tip when the reply has no message.
                    showErrorTip(findViewById(ViewIds.topBar), model.msg ?: "修改失败")
                }
            }, {
                dismissWaitingDialog()
                showErrorTip(findViewById(ViewIds.topBar), "网络异常，请重试！")
            })
    }
}
