package kitu.king.picture.activity

import com.umeng.commonsdk.UMConfigure
import e.i.o.b
import e.i.o.c_2
import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.view.PrivacyDialog
import kotlinx.coroutines.a0
import kotlinx.coroutines.e1
import kotlinx.coroutines.l0
import kotlinx.coroutines.z
import org.jetbrains.anko.startActivity
import java.util.concurrent.atomic.AtomicBoolean

class StartActivity : BaseActivity() {
    private val keepSplash = AtomicBoolean(true)
    private var splashReady = false
    private lateinit var mSplashScreen: b
    private lateinit var mCoroutineScope: z

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        mSplashScreen = b.b_3.a(this)
    }


    override fun initViews() {
        mSplashScreen.c(object : b.e_2 {
            override fun a(): Boolean {
                // 如果为true，系统会继续等待要显示的界面
                return keepSplash.get()
            }
        })
        mCoroutineScope = a0.a(e1.b(null, 1, null) + l0.c())
        kotlinx.coroutines.c_2.b(mCoroutineScope, l0.b(), null, {
            splashReady = true
            keepSplash.compareAndSet(true, false)
        }, 2, null)
    }

    override fun onDestroy() {
        super.onDestroy()
        a0.c(mCoroutineScope, null, 1, null)
    }

    override fun onResume() {
        super.onResume()
        if (splashReady) {
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog(callback: c_2? = null) {
        val showPrivacy = PrivacyDialog.showPrivacy(
            this,
            object : PrivacyDialog.OnClickBottomListener {
                override fun onYesClick() {
                    callback?.b()
                    navigateToLauncher()
                }

                override fun onNoClick() {
                    callback?.b()
                    finish()
                }
            })
        if (!showPrivacy) {
            callback?.b()
            navigateToLauncher()
        }
    }

    private fun navigateToLauncher() {
        UMConfigure.submitPolicyGrantResult(App.getContext(), true)
        startActivity<LauncherActivity>()
        finish()
        overridePendingTransition(0, 0)
    }

}
