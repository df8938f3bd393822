/*
 * Routes to code login or password login, handing on the isBuy flag it was started with.
 */
package kitu.king.picture.loginAndVip.ui

import android.content.Context
import android.view.View
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.base.BaseActivity
import org.jetbrains.anko.startActivity

/**
 * Chooses between code login and password login, passing on whether the user came to buy VIP.
 */
class LoginIndexActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.login_activity_index
    }

    override fun initViews() {
        // isBuy defaults to false when the caller didn't set it.
        val isBuy = intent.getBooleanExtra("isBuy", false)
        findViewById<QMUITopBarLayout>(ViewIds.topBar).apply {
            addLeftBackImageButton().setOnClickListener { finish() }
            setTitle("登录")
        }
        findViewById<View>(R.id.login_index_code).setOnClickListener {
            startActivity<LoginCodeActivity>("isBuy" to isBuy)
            // The chooser finishes once a choice is made, so going back from the login screen
            // skips it.
            finish()
        }
        findViewById<View>(R.id.login_index_password).setOnClickListener {
            startActivity<LoginPasswordActivity>("isBuy" to isBuy)
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun start(context: Context?, isBuy: Boolean) {
            // A null context makes start do nothing.
            context?.startActivity<LoginIndexActivity>("isBuy" to isBuy)
        }
    }
}
