package kitu.king.picture.loginAndVip.model;

/**
 * Reply of the SMS code service: a code (200 is success), messages, and the code that was sent.
 */
public class CodeLoginModel {
    private int code;
    private String msg = "";
    private String desc = "";
    private String obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public String getDesc() {
        return desc;
    }

    public String getObj() {
        return obj;
    }
}
