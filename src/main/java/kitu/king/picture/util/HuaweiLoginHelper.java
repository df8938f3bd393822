package kitu.king.picture.util;

import kitu.king.picture.advert.AdConfig;
import kitu.king.picture.loginAndVip.model.AdConfigModel;

import l.f.i.r;

/**
 * Customer-service details for the Huawei channel, fetched from the backend config at launch.
 */
public class HuaweiLoginHelper {

    public static boolean enabled = AdConfig.isHuawei();

    /** Shown in the mine page's service dialog. */
    public static String customerQq = "";

    public static void fetchCustomerQq() {
        r.q("api/queryConfigByKey").u("key", "customer_qq").b(AdConfigModel.class).subscribe(model -> {
            if (model.getCode() == 200 && model.getObj() != null && model.getObj().get("qq") != null) {
                customerQq = model.getObj().get("qq");
            }
        }, Throwable::printStackTrace);
    }
}
