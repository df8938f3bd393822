/*
 * Each item is a drawable resource id that serves twice: as the row's icon and as the key that
 * picks the row's title.
 */
package kitu.king.picture.vipuser

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import kitu.king.picture.R

/**
 * The mine page's menu: each item is an icon, shown with its title.
 */
class MineAdapter(data: MutableList<Int>) : BaseQuickAdapter<Int, BaseViewHolder>(R.layout.login_item_mine, data) {
    override fun convert(holder: BaseViewHolder, item: Int) {
        holder.setImageResource(R.id.item_mine_icon, item)
        // The when is keyed on the icon id itself, so an icon with no branch below, including any
        // added later, gets the else title.
        holder.setText(
            R.id.item_mine_title, when (item) {
                R.mipmap.login_mine_personal -> "个人中心"
                R.mipmap.login_icon_set_about_us -> "关于我们"
                R.mipmap.login_mine_icon_set_privacy_policy -> "隐私政策"
                R.mipmap.login_mine_icon_set_user_agreement -> "用户协议"
                else -> "在线客服"
            }
        )
    }
}
