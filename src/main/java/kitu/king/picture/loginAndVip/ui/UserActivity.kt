/*
 * Shows the signed-in user's profile and VIP status from UserManager and handles taps on its rows:
 * change password, VIP center, logout and account deletion. The VIP center is opened through an
 * activity-result launcher registered in initViews, and a RESULT_OK reply redraws only the VIP
 * section. Account deletion goes through a confirmation dialog first. On success it logs out and
 * closes; on a failure code or error it shows a tip and stays open.
 */
package kitu.king.picture.loginAndVip.ui

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.rxjava.rxlife.RxLife

import io.reactivex.rxjava3.functions.Consumer

import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.util.UserManager
import kitu.king.picture.util.VipTypeUtil
import kitu.king.picture.loginAndVip.model.AdConfigModel

import l.f.i.r
import l.f.i.t

import org.jetbrains.anko.startActivity

class UserActivity : BaseActivity() {

    /**
     * Null until initViews registers it; the safe call in userBtnClick does nothing if a tap
     * arrives earlier.
     */
    private var vipLauncher: ActivityResultLauncher<Intent>? = null

    override fun getLayoutId(): Int {
        return R.layout.login_activity_userinfo
    }

    private fun deleteAccount() {
        // The loading dialog is dismissed in both the result and the error consumer, so it is
        // closed whichever way the call ends.
        showLoading()
        val request: t = r.q("api/delAccount")
        request.u("username", UserManager.getInstance().currentUser.username)
        request.u("appid", "YOUR_APP_ID")
        request.u("password", UserManager.getInstance().currentUser.password)
        request.b(AdConfigModel::class.java).to(RxLife.c(this)).subscribe(object : Consumer<AdConfigModel> {
                override fun accept(adConfigModel: AdConfigModel) {
                    dismissWaitingDialog()
                    // Only code 200 counts as success. Any other code, like a thrown error, keeps
                    // the user signed in and shows the same tip.
                    if (adConfigModel.code == 200) {
                        // The local logout happens only after the reply reports success.
                        UserManager.getInstance().logout()
                        val toast = Toast.makeText(this@UserActivity, "注销成功", Toast.LENGTH_SHORT)
                        toast.show()
                        finish()
                    } else {
                        showErrorTip(
                            findViewById<QMUITopBarLayout>(ViewIds.topBar),
                            "注销失败，请重试"
                        )
                    }
                }
            }, object : Consumer<Throwable> {
                override fun accept(throwable: Throwable) {
                    dismissWaitingDialog()
                    showErrorTip(
                        findViewById<QMUITopBarLayout>(ViewIds.topBar),
                        "注销失败，请重试"
                    )
                }
            })
    }

    private fun showDeleteAccountDialog() {
        // The warning text is set as the dialog title, and the cancel action just dismisses
        // through the shared DismissListener.
        val builder = QMUIDialog.MessageDialogBuilder(context)
        builder.setTitle(
            "1.注销账号不是退出登录，注销后不可恢复。\n" +
                    "2.当您选择注销账号时，您的所有私有数据包括会员权益、将被不可恢复\n" +
                    "3.因您注销账号造成的会员权益损失，由用户个人承担。"
        )
        builder.addAction("取消", DismissListener.instance)
        builder.addAction(
            "注销",
            object : QMUIDialogAction.ActionListener {
                override fun onClick(
                    dialog: QMUIDialog,
                    index: Int
                ) {
                    // Dismisses first so that only the loading dialog opened by deleteAccount
                    // stays on screen.
                    dialog.dismiss()
                    deleteAccount()
                }
            })
        builder.show()
    }

    private fun showUserInfo() {
        val currentUser = UserManager.getInstance().currentUser
        // loginType "1" shows the username in both fields and offers a password change. Any other
        // value, including null, shows the nickname and hides that row.
        if ("1" == currentUser.loginType) {
            findViewById<TextView>(ViewIds.username).text = currentUser.username
            findViewById<TextView>(ViewIds.nick).text = currentUser.username
            findViewById<RelativeLayout>(ViewIds.changePassword).visibility = View.VISIBLE
        } else {
            findViewById<TextView>(ViewIds.username).text = currentUser.nickName
            findViewById<TextView>(ViewIds.nick).text = currentUser.nickName
            findViewById<RelativeLayout>(ViewIds.changePassword).visibility = View.GONE
        }
    }

    private fun showVipState() {
        val currentUser = UserManager.getInstance().currentUser
        // VIP users get the type name from VipTypeUtil and lose the continue button. Non-VIP users
        // get the button back along with fixed placeholder texts.
        if (UserManager.getInstance().isVip()) {
            findViewById<TextView>(ViewIds.continueVip).visibility = View.GONE
            findViewById<TextView>(ViewIds.vipState).text = "已开通会员"
            findViewById<TextView>(ViewIds.vipType).text = VipTypeUtil.getVipName(currentUser.vipType)
            // vipType "0" sets a fixed days text without touching limitDayLayout. Otherwise an
            // empty vipDay hides the days row, and a non-empty one shows the row with vipDay.
            if ("0" == currentUser.vipType) {
                findViewById<TextView>(ViewIds.vipAvailableDays).text = "长期"
            } else if (TextUtils.isEmpty(currentUser.vipDay)) {
                findViewById<RelativeLayout>(ViewIds.limitDayLayout).visibility = View.GONE
            } else {
                findViewById<RelativeLayout>(ViewIds.limitDayLayout).visibility = View.VISIBLE
                findViewById<TextView>(ViewIds.vipAvailableDays).text = currentUser.vipDay
            }
        } else {
            findViewById<TextView>(ViewIds.continueVip).visibility = View.VISIBLE
            findViewById<TextView>(ViewIds.vipState).text = "未开通会员"
            findViewById<TextView>(ViewIds.vipType).text = "普通用户"
            // limitDayLayout keeps its current visibility here, so a row hidden by an earlier VIP
            // refresh stays hidden.
            findViewById<TextView>(ViewIds.vipAvailableDays).text = "0"
        }
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("个人中心")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener {
            finish()
        }
        vipLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult(),
            object : ActivityResultCallback<ActivityResult> {
                // Only RESULT_OK refreshes the VIP fields; the user info section is not redrawn.
                override fun onActivityResult(o: ActivityResult) {
                    if (o.resultCode == RESULT_OK) {
                        showVipState()
                    }
                }
            })
        showUserInfo()
        showVipState()
    }

    /**
     * Compares the tapped view by reference with each row; a view that matches none does nothing.
     */
    fun userBtnClick(view: View) {
        if (view == findViewById<RelativeLayout>(ViewIds.changePassword)) {
            startActivity<ChangePasswordActivity>()
        } else if (view == findViewById<TextView>(ViewIds.continueVip)) {
            vipLauncher?.launch(Intent(this, VipCenterActivity::class.java))
        } else if (view == findViewById<TextView>(ViewIds.logout)) {
            // Unlike account deletion, logout sends no request and finishes right away.
            UserManager.getInstance().logout()
            val toast = Toast.makeText(this, "退出登录成功", Toast.LENGTH_SHORT)
            toast.show()
            finish()
        } else if (view == findViewById<TextView>(ViewIds.deleteAccount)) {
            showDeleteAccountDialog()
        }
    }
}
