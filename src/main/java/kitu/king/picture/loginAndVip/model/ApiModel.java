package kitu.king.picture.loginAndVip.model;

/**
 * Reply of the account endpoints: a code (200 is success), a message and the user.
 */
public class ApiModel {
    private int code;
    private String msg;
    private User obj;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public User getObj() {
        return obj;
    }
}
