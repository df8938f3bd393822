/*
 * Profile tab that shows the logged-in user's name and a per-user avatar, or a logged-out
 * placeholder, and lists menu entries whose drawable ids decide what a tap opens. initData
 * registers for EventBus, fills the user area, and wires up the user area, the VIP entry, the menu
 * and the personalized-recommendation switch. It also starts a main-thread handler that re-posts
 * itself every three seconds. Each UserEvent re-runs refreshUserInfo, and onDestroyView clears the
 * handler's queue, which ends that loop.
 */
package kitu.king.picture.loginAndVip.ui

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import java.util.Random

import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.activity.AboutActivity
import kitu.king.picture.activity.PrivacyActivity
import kitu.king.picture.advert.AdSdkHelper
import kitu.king.picture.vipuser.MineAdapter
import kitu.king.picture.base.BaseFragment
import kitu.king.picture.util.ClipboardUtil
import kitu.king.picture.util.HuaweiLoginHelper
import kitu.king.picture.util.UserManager
import kitu.king.picture.loginAndVip.model.UserEvent

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class MineFragment : BaseFragment() {

    private lateinit var adapter: MineAdapter
    private var pendingRefresh = false

    // 每 3 秒发送一次消息的定时器
    private inner class TickHandler : Handler(Looper.getMainLooper()) {
        /**
         * Queues an empty message with a 3000 ms delay and returns whether it was queued;
         * handleMessage calls this again, so a single call starts a chain that lasts until the
         * queue is cleared.
         */
        fun scheduleNextTick(): Boolean {
            return sendEmptyMessageDelayed(258, 3000L)
        }

        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (pendingRefresh) {
                adapter
            }
            // Rescheduling happens whatever pendingRefresh holds, so the loop never stops on its
            // own.
            scheduleNextTick()
        }
    }

    private val handler = TickHandler()

    override fun getLayoutId(): Int {
        return R.layout.login_mine
    }

    /**
     * refreshUserInfo and the lookups below use requireView, which throws if the fragment's view
     * does not exist yet.
     */
    override fun initData() {
        registerEventBus()
        refreshUserInfo()

        // 点击用户信息区域：已登录跳转到个人中心，未登录跳转到登录
        requireView().findViewById<ConstraintLayout>(ViewIds.mine_user_info).setOnClickListener {
            openUserOrLogin()
        }

        requireView().findViewById<ImageView>(ViewIds.mine_vip_entry).setOnClickListener {
            openVipCenter()
        }
        val menuDatas: MutableList<Int> = arrayListOf(
            R.mipmap.login_mine_personal,
            R.mipmap.login_icon_set_about_us,
            R.mipmap.login_mine_icon_set_privacy_policy,
            R.mipmap.login_mine_icon_set_user_agreement,
            R.mipmap.login_mine_icon_set_online_server
        )
        adapter = MineAdapter(menuDatas)
        // Taps are dispatched on the item's drawable id rather than its position, so reordering
        // menuDatas keeps each action; the personal entry and the user info area both call
        // openUserOrLogin.
        adapter.setOnItemClickListener { _, _, i ->
            when(adapter.getItem(i)){
                R.mipmap.login_icon_set_about_us -> {
                    requireActivity().startActivity<AboutActivity>()
                }
                R.mipmap.login_mine_icon_set_privacy_policy -> {
                    PrivacyActivity.start(activity, 0)
                }
                R.mipmap.login_mine_icon_set_user_agreement -> {
                    PrivacyActivity.start(activity, 1)
                }
                R.mipmap.login_mine_icon_set_online_server -> {
                    showServiceDialog()
                }
                R.mipmap.login_mine_personal -> {
                    openUserOrLogin()
                }
            }
        }
        requireView().findViewById<RecyclerView>(ViewIds.recycler_mine).layoutManager = LinearLayoutManager(activity)
        (requireView().findViewById<RecyclerView>(ViewIds.recycler_mine).itemAnimator as SimpleItemAnimator)
            .supportsChangeAnimations = false
        requireView().findViewById<RecyclerView>(ViewIds.recycler_mine).adapter = adapter
        // Starts the three-second loop, which runs until onDestroyView removes the pending
        // messages.
        handler.scheduleNextTick()

        // 个性化推荐开关
        if(AdSdkHelper.isAdEnabled()){
            requireView().findViewById<ImageView>(ViewIds.mine_recommend_switch).setImageResource(R.mipmap.login_mine_icon_set_notice_open)
        }else{
            requireView().findViewById<ImageView>(ViewIds.mine_recommend_switch).setImageResource(R.mipmap.login_mine_icon_set_notice_close)
        }
        requireView().findViewById<ImageView>(ViewIds.mine_recommend_switch).setOnClickListener{
            if(AdSdkHelper.isAdEnabled()){
                requireView().findViewById<ImageView>(ViewIds.mine_recommend_switch).setImageResource(R.mipmap.login_mine_icon_set_notice_close)
                AdSdkHelper.setAdEnabled(false)
                Toast.makeText(requireActivity(), "个性化推荐已关闭", Toast.LENGTH_SHORT).show()
            }else{
                requireView().findViewById<ImageView>(ViewIds.mine_recommend_switch).setImageResource(R.mipmap.login_mine_icon_set_notice_open)
                AdSdkHelper.setAdEnabled(true)
                Toast.makeText(requireActivity(), "个性化推荐已开启", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Passing null removes every pending message and callback, which stops the
        // self-rescheduling loop once the view is gone.
        handler.removeCallbacksAndMessages(null)
    }


    /**
     * VipCenterActivity opens in both branches, whether or not a user is logged in.
     */
    private fun openVipCenter() {
        val userManager = UserManager.getInstance()
        if (userManager.isLoggedIn) {
            requireActivity().startActivity<VipCenterActivity>()
        } else {
            requireActivity().startActivity<VipCenterActivity>()
        }
    }

    private fun showServiceDialog() {
        val userManager = UserManager.getInstance()
        // A logged-out user gets the login screen instead of the dialog.
        if (!userManager.isLoggedIn) {
            LoginIndexActivity.start(activity, false)
            return
        }
        val dialogView: View = LayoutInflater.from(activity).inflate(R.layout.login_dialog_service_info, null)
        val tvServiceQq = dialogView.findViewById<TextView>(R.id.tv_service_qq)
        val tvServiceDesc = dialogView.findViewById<TextView>(R.id.tv_service_desc)
        val tvCopyQq = dialogView.findViewById<TextView>(R.id.tv_copy_qq)
        val tvCancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        tvServiceQq.text = "客服QQ：${HuaweiLoginHelper.customerQq}"
        tvServiceDesc.text = "客服工作时间：工作日9:00-12:00,14:00-18:00。\n非工作日或者节假日时间可以qq留言，客服小姐姐看到消息后会第一时间为您解决处理哦！"
        val dialog = AlertDialog.Builder(activity)
            .setView(dialogView)
            .setCancelable(true)
            .create()
        // A transparent window background leaves the inflated layout's own background as the only
        // visible frame.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // Copying puts the customer QQ on the clipboard, confirms it with a toast and closes the
        // dialog, while cancel only closes the dialog.
        tvCopyQq.setOnClickListener {
            ClipboardUtil.copyToClipboard(activity, HuaweiLoginHelper.customerQq, "QQ号已复制")
            Toast.makeText(requireActivity(), "QQ号已复制到剪贴板", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }
        tvCancel.setOnClickListener(DismissDialogClickListener(dialog))
        dialog.show()
    }

    private fun refreshUserInfo() {
        val userManager = UserManager.getInstance()
        if (userManager.isLoggedIn) {
            val currentUser = userManager.currentUser
            val tvPersonal = requireView().findViewById<TextView>(ViewIds.tv_personal)
            // A null loginType fails this comparison and falls through to the nickname branch.
            if("1" == currentUser.loginType){
                // 账号密码登录的用户展示账号形式的用户名
                tvPersonal.text = currentUser.username
            }else{
                // 其他登录方式展示昵称
                tvPersonal.text = currentUser.nickName
            }
            val tvPersonalTip = requireView().findViewById<TextView>(ViewIds.tv_personal_tip)
            tvPersonalTip.visibility = View.GONE

            val headRes = getHeadImageRes()
            requireView().findViewById<QMUIRadiusImageView2>(ViewIds.mine_head_image).setImageResource(headRes)
        } else {
            val tvPersonal = requireView().findViewById<TextView>(ViewIds.tv_personal)
            tvPersonal.text = "未登录"
            val tvPersonalTip = requireView().findViewById<TextView>(ViewIds.tv_personal_tip)
            tvPersonalTip.visibility = View.VISIBLE

            requireView().findViewById<QMUIRadiusImageView2>(ViewIds.mine_head_image).setImageResource(R.mipmap.login_default_head)
        }
    }

    /**
     * The avatar is chosen once per seed and saved under the key "head_<seed>" in
     * user_head_config, so the same user sees the same picture on every refresh and launch; -1
     * means no choice is stored yet.
     */
    private fun getHeadImageRes(): Int {
        val userManager = UserManager.getInstance()
        val currentUser = userManager.currentUser
        // 优先使用 id，没有则使用 username 作为固定种子
        val seed = if (!currentUser.id.isNullOrEmpty()) currentUser.id else currentUser.username
        val prefs = activity.getSharedPreferences("user_head_config", Context.MODE_PRIVATE)
        var headIndex = prefs.getInt("head_$seed", -1)
        if (headIndex == -1) {
            // nextInt(40) yields 0..39, so the index is 1..40; for example, 7 formats as
            // login_vip_user_head07.
            headIndex = Random().nextInt(40) + 1
            prefs.edit().putInt("head_$seed", headIndex).apply()
        }
        val headName = String.format("login_vip_user_head%02d", headIndex)
        // getIdentifier looks the name up at runtime and returns 0 when no mipmap has that name.
        return resources.getIdentifier(headName, "mipmap", activity.packageName)
    }

    private fun openUserOrLogin() {
        val userManager = UserManager.getInstance()
        if (userManager.isLoggedIn) {
            requireActivity().startActivity<UserActivity>()
        } else {
            LoginIndexActivity.start(activity, false)
        }
    }
    /**
     * Any UserEvent, whatever it contains, re-reads UserManager and redraws the user area on the
     * main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun doEventMessage(event: UserEvent) {
        refreshUserInfo()
    }
}
