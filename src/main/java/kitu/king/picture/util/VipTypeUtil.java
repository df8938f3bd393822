/*
 * Maps a vipType code to a display name taken from VipGoodsModel's constants; null or any other
 * code gets the generic member label.
 */
package kitu.king.picture.util;

import kitu.king.picture.loginAndVip.model.VipGoodsModel;

/**
 * Names a user's vipType: "0" is permanent, "1" monthly, "2" yearly.
 */
public class VipTypeUtil {

    public static String getVipName(String vipType) {
        if ("0".equals(vipType)) return VipGoodsModel.FOREVER_VIP;
        if ("1".equals(vipType)) return VipGoodsModel.MONTH_VIP;
        if ("2".equals(vipType)) return VipGoodsModel.YEAR_VIP;
        return "会员";
    }
}
