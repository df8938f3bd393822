/*
 * Holds an int code, a message, a list of VipGoodsModel entries and two int flags for payment
 * support, each with a getter and setter.
 */
package kitu.king.picture.loginAndVip.model;

import java.util.List;

public class VipConfigModel {
    private int code;
    private String msg;
    private List<VipGoodsModel> obj;
    /**
     * Both flags start at 0, so they read 0 unless a setter or a deserializer writes them.
     */
    private int isWechatAppPay = 0; // 是否支持微信支付
    private int isAliAppPay = 0; // 是否支持支付宝支付

    public int getCode() {
        return code;
    }

    public int getIsAliAppPay() {
        return isAliAppPay;
    }

    public int getIsWechatAppPay() {
        return isWechatAppPay;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns the stored list itself, which is null until setObj is called.
     */
    public List<VipGoodsModel> getObj() {
        return obj;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setIsAliAppPay(int isAliAppPay) {
        this.isAliAppPay = isAliAppPay;
    }

    public void setIsWechatAppPay(int isWechatAppPay) {
        this.isWechatAppPay = isWechatAppPay;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setObj(List<VipGoodsModel> obj) {
        this.obj = obj;
    }

}
