/*
 * Binds VIP user entries into marquee rows, showing the avatar, the name and how many minutes ago
 * VIP was opened.
 */
package kitu.king.picture.vipuser

import android.annotation.SuppressLint
import android.view.View
import android.widget.TextView

import com.qmuiteam.qmui.widget.QMUIRadiusImageView2

import kitu.king.picture.R
import kitu.king.picture.loginAndVip.model.VipUserModel
import kitu.king.picture.view.marquee.MarqueeLayoutAdapter

class VipUserMarqueeAdapter(data: List<VipUserModel>) : MarqueeLayoutAdapter<VipUserModel>(data){
    override fun getItemLayoutId(): Int {
        return R.layout.login_item_vip_user
    }

    /**
     * The lint warning is suppressed because the row text is built by concatenation, not from a
     * resource.
     */
    @SuppressLint("SetTextI18n")
    override fun initView(view: View, position: Int, item: VipUserModel) {
        view.findViewById<QMUIRadiusImageView2>(R.id.qiv2_item).setImageResource(item.head)
        view.findViewById<TextView>(R.id.tv_item1).text = item.name
        // Shows item.time as minutes inside a fixed Chinese sentence about opening VIP.
        view.findViewById<TextView>(R.id.tv_item2).text = "${item.time}分钟之前开通VIP会员"
    }


}
