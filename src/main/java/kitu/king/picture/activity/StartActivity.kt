/*
 * Keeps the system splash screen up until a coroutine on the main thread runs. It then shows the
 * privacy dialog and, when the user accepts or PrivacyDialog.showPrivacy returns false, reports
 * the policy grant to UMConfigure and opens LauncherActivity. keepSplash feeds the splash
 * keep-on-screen condition, and splashReady tells onResume that the dialog may be shown. So the
 * dialog comes either from the coroutine, if the activity is already resumed, or from a later
 * onResume. initViews relies on mSplashScreen having been set in beforeSetContentView.
 */
package kitu.king.picture.activity

import com.umeng.commonsdk.UMConfigure
import androidx.core.splashscreen.SplashScreen
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.splashscreen.SplashScreenViewProvider
import androidx.lifecycle.Lifecycle
import kitu.king.picture.App
import kitu.king.picture.R
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.view.PrivacyDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.jetbrains.anko.startActivity
import java.util.concurrent.atomic.AtomicBoolean

class StartActivity : BaseActivity() {
    /**
     * Starts true so the splash stays up, and the coroutine's compareAndSet clears it once.
     */
    private val keepSplash = AtomicBoolean(true)
    private var splashReady = false
    private lateinit var mSplashScreen: SplashScreen
    private lateinit var mCoroutineScope: CoroutineScope

    override fun getLayoutId(): Int {
        return R.layout.activity_start
    }

    override fun beforeSetContentView() {
        super.beforeSetContentView()
        mSplashScreen = installSplashScreen()
    }


    override fun initViews() {
        mSplashScreen.setKeepOnScreenCondition(object : SplashScreen.KeepOnScreenCondition {
            override fun shouldKeepOnScreen(): Boolean {
                // 如果为true，系统会继续等待要显示的界面
                return keepSplash.get()
            }
        })
        // With SupervisorJob, a failing child does not cancel the scope; onDestroy cancels the
        // scope so the launched block cannot run after the activity is gone.
        mCoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        mCoroutineScope.launch(Dispatchers.Main) {
            splashReady = true
            keepSplash.compareAndSet(true, false)
            // Already resumed: onResume has passed without the dialog, so it is shown here.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) showPrivacyDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        mCoroutineScope.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Until the coroutine has run, onResume does nothing and leaves the dialog to the
        // coroutine.
        if (splashReady) {
            showPrivacyDialog()
        }
    }

    private fun showPrivacyDialog(callback: SplashScreenViewProvider? = null) {
        val showPrivacy = PrivacyDialog.showPrivacy(
            this,
            object : PrivacyDialog.OnClickBottomListener {
                override fun onYesClick() {
                    callback?.remove()
                    navigateToLauncher()
                }

                override fun onNoClick() {
                    callback?.remove()
                    finish()
                }
            })
        // A false result is treated as nothing left to ask, so the launcher opens directly.
        if (!showPrivacy) {
            callback?.remove()
            navigateToLauncher()
        }
    }

    private fun navigateToLauncher() {
        // The grant is reported as true on both the accept path and the no-dialog path, before the
        // launcher starts.
        UMConfigure.submitPolicyGrantResult(App.getContext(), true)
        startActivity<LauncherActivity>()
        finish()
        // Passing zero for both animations switches to the launcher with no transition.
        overridePendingTransition(0, 0)
    }

}
