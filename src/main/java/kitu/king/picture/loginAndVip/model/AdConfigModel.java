/*
 * A plain data holder with one getter and setter per field: an int code and a message string, a
 * string-to-string map in obj, and two int values, closeAd and vacation. Nothing here reads or
 * interprets the values, and unset ints read as 0.
 */
package kitu.king.picture.loginAndVip.model;

import java.util.Map;

public class AdConfigModel {
    private int closeAd;
    private int code;
    private String msg;
    private Map<String, String> obj;
    private int vacation;

    public int getCloseAd() {
        return closeAd;
    }

    public void setCloseAd(int closeAd) {
        this.closeAd = closeAd;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Map<String, String> getObj() {
        return obj;
    }

    public void setObj(Map<String, String> obj) {
        this.obj = obj;
    }

    public int getVacation() {
        return this.vacation;
    }

    public void setVacation(int vacation) {
        this.vacation = vacation;
    }
}
