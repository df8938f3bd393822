/*
 * Loads goods for this package and lists them with one selected, shows only the pay radios the
 * reply allows, and on buy creates an order whose URL and number go to PayActivity. Whatever
 * PayActivity returns, refreshUser asks for the user again and saves the reply; the page ends with
 * RESULT_OK only when the saved user is VIP. The marquee above is filled with ten random rows
 * built locally.
 */
package kitu.king.picture.loginAndVip.ui

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.RadioButton
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.qmuiteam.qmui.widget.QMUITopBarLayout
import com.rxjava.rxlife.RxLife
import kitu.king.picture.R
import kitu.king.picture.ViewIds
import kitu.king.picture.activity.PrivacyActivity
import kitu.king.picture.base.BaseActivity
import kitu.king.picture.loginAndVip.model.AdConfigModel
import kitu.king.picture.loginAndVip.model.ApiModel
import kitu.king.picture.loginAndVip.model.VipConfigModel
import kitu.king.picture.loginAndVip.model.VipGoodsModel
import kitu.king.picture.loginAndVip.model.VipUserModel
import kitu.king.picture.util.UserManager
import kitu.king.picture.vipuser.VipUserMarqueeAdapter
import l.f.i.r
import java.util.Random

/**
 * VIP centre: the goods from the backend, the pay ways it allows, and buying through PayActivity.
 * After paying, the user's state is asked again; a user who became VIP ends the page with RESULT_OK.
 */
class VipCenterActivity : BaseActivity() {

    /**
     * Registered in initViews; its callback always runs refreshUser, whatever result code
     * PayActivity sets.
     */
    private lateinit var payLauncher: ActivityResultLauncher<Intent>
    private val goodsAdapter = object : BaseQuickAdapter<VipGoodsModel, BaseViewHolder>(R.layout.login_item_vip_goods) {
        // Index of the chosen goods in the adapter data, starting at the first item; buy reads the
        // product key at this index.
        var selected = 0

        override fun convert(holder: BaseViewHolder, item: VipGoodsModel) {
            holder.setText(R.id.goods_name, item.productName)
            holder.setText(R.id.goods_price, "¥${item.productPrice}")
            holder.setText(R.id.goods_original_price, "¥${item.productOriginalPrice}")
            // Each bound row is marked selected when its position equals selected, so the layout
            // can draw the choice.
            holder.itemView.isSelected = holder.layoutPosition == selected
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.login_activity_vip_center
    }

    override fun initViews() {
        findViewById<QMUITopBarLayout>(ViewIds.topBar).setTitle("会员中心")
        findViewById<QMUITopBarLayout>(ViewIds.topBar).addLeftBackImageButton().setOnClickListener { finish() }
        payLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { refreshUser() }
        val random = Random()
        // Ten rows: a head picked from login_vip_user_head01 to 40 (nextInt(40) + 1 padded by
        // %02d), a name numbered 1000 to 9999, and 1 to 59 minutes; getIdentifier returns 0 when
        // no such mipmap exists.
        val users = List(10) {
            VipUserModel(
                resources.getIdentifier(String.format("login_vip_user_head%02d", random.nextInt(40) + 1), "mipmap", packageName),
                "用户${1000 + random.nextInt(9000)}", random.nextInt(59) + 1
            )
        }
        VipUserMarqueeAdapter(users).bind(findViewById<ViewFlipper>(R.id.vip_marquee))
        findViewById<RecyclerView>(R.id.vip_goods).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.vip_goods).adapter = goodsAdapter
        goodsAdapter.setOnItemClickListener { _, _, position ->
            goodsAdapter.selected = position
            // notifyDataSetChanged redraws every row, so the old selection is cleared as well as
            // the new one drawn.
            goodsAdapter.notifyDataSetChanged()
        }
        findViewById<View>(R.id.vip_notice).setOnClickListener { PrivacyActivity.start(this, 2) }
        findViewById<Button>(R.id.vip_buy).setOnClickListener { buy() }
        loadGoods()
    }

    private fun loadGoods() {
        showLoadingWithMessage("加载中...")
        r.q("api/getVipGoods").u("packageName", packageName).b(VipConfigModel::class.java)
            .to(RxLife.c(this))
            .subscribe({ model ->
                dismissWaitingDialog()
                // Goods are listed only on code 200 with a non-null list.
                if (model.code == 200 && model.obj != null) {
                    goodsAdapter.setList(model.obj)
                    // Each pay radio shows only when its flag is 1; alipay is pre-checked when
                    // allowed, otherwise wechat.
                    findViewById<RadioButton>(R.id.vip_pay_alipay).visibility = if (model.isAliAppPay == 1) View.VISIBLE else View.GONE
                    findViewById<RadioButton>(R.id.vip_pay_wechat).visibility = if (model.isWechatAppPay == 1) View.VISIBLE else View.GONE
                    findViewById<RadioButton>(if (model.isAliAppPay == 1) R.id.vip_pay_alipay else R.id.vip_pay_wechat).isChecked = true
                } else {
                    showErrorTip(findViewById(ViewIds.topBar), model.msg ?: "加载失败")
                }
            }, {
                dismissWaitingDialog()
                showErrorTip(findViewById(ViewIds.topBar), "网络异常，请重试！")
            })
    }

    private fun buy() {
        val userManager = UserManager.getInstance()
        // A user who isn't logged in is sent to login with isBuy true, and no order is made.
        if (!userManager.isLoggedIn) {
            LoginIndexActivity.start(this, true)
            return
        }
        // Nothing is ordered before goods have loaded.
        if (goodsAdapter.data.isEmpty()) return
        // The pay type follows the wechat radio: wechat when it is checked, alipay in every other
        // case.
        val payType = if (findViewById<RadioButton>(R.id.vip_pay_wechat).isChecked) "wechat" else "alipay"
        showLoadingWithMessage("正在创建订单")
        r.q("api/createOrder")
            .u("username", userManager.currentUser.username)
            .u("productKey", goodsAdapter.data[goodsAdapter.selected].productKey)
            .u("payType", payType)
            .b(AdConfigModel::class.java)
            .to(RxLife.c(this))
            .subscribe({ model ->
                dismissWaitingDialog()
                val order = model.obj
                if (model.code == 200 && order != null) {
                    // Missing orderUrl or orderNo keys are passed as empty strings.
                    payLauncher.launch(PayActivity.createIntent(this, order["orderUrl"] ?: "", order["orderNo"] ?: "", payType))
                } else {
                    showErrorTip(findViewById(ViewIds.topBar), model.msg ?: "下单失败")
                }
            }, {
                dismissWaitingDialog()
                showErrorTip(findViewById(ViewIds.topBar), "网络异常，请重试！")
            })
    }

    /** Asks the backend for the user's state, as it stands after a payment. */
    private fun refreshUser() {
        // With no logged-in user there is nothing to refresh.
        val user = UserManager.getInstance().currentUser ?: return
        r.q("api/getUserInfo").u("username", user.username).u("password", user.password)
            .b(ApiModel::class.java)
            .to(RxLife.c(this))
            .subscribe({ model ->
                if (model.code == 200 && model.obj != null) {
                    // The stored password is copied onto the returned user so the saved user keeps
                    // the value this request sent.
                    model.obj.password = user.password
                    UserManager.getInstance().saveUser(model.obj)
                    // isVip is read after saveUser, so it reflects the user just returned.
                    if (UserManager.getInstance().isVip) {
                        showSuccessTip(findViewById(ViewIds.topBar), "开通成功")
                        setResult(RESULT_OK)
                        finish()
                        return@subscribe
                    }
                }
                // Any reply that doesn't end in a VIP user, including a non-200 code, is reported
                // as an unpaid order.
                showErrorTip(findViewById(ViewIds.topBar), "订单未支付")
            }, { showErrorTip(findViewById(ViewIds.topBar), "网络异常，请重试！") })
    }
}
