/*
 * A mutable bean for one user record, with one getter and one setter per field and no other logic.
 */
package kitu.king.picture.loginAndVip.model;

public class User {
    private String appid;
    /**
     * createDate and updateDate are kept as strings in whatever format they were set with; nothing
     * here parses them.
     */
    private String createDate;
    private String email;
    /**
     * Verification flags are strings, not booleans, so callers must compare text.
     */
    private String emailVerified;
    private String fromType;
    private String id;
    /**
     * isOldUser is also a string, unlike isVip below.
     */
    private String isOldUser;
    /**
     * The only int field. getIsVip returns 0 if it was never set.
     */
    private int isVip;
    private String loginType;
    private String mobilePhoneNumber;
    private String mobilePhoneNumberVerified;
    private String nickName;
    /**
     * The only boolean field. It defaults to false, and its getter is isOpenVipFaild, not
     * getOpenVipFaild.
     */
    private boolean openVipFaild;
    private String orderNo;
    /**
     * Stored and returned exactly as given; the class does not transform it.
     */
    private String password;
    private String remark;
    private String state;
    private String updateDate;
    private String username;
    /**
     * vipDay and vipDeadline are strings, so any counting or date comparison needs parsing by the
     * caller.
     */
    private String vipDay;
    private String vipDeadline;
    private String vipType;

    /**
     * Each getter returns the stored reference itself, so a field that was never set comes back
     * null.
     */
    public String getAppid() {
        return this.appid;
    }

    public String getCreateDate() {
        return this.createDate;
    }

    public String getEmail() {
        return this.email;
    }

    public String getEmailVerified() {
        return this.emailVerified;
    }

    public String getFromType() {
        return this.fromType;
    }

    public String getId() {
        return this.id;
    }

    public String getIsOldUser() {
        return this.isOldUser;
    }

    public int getIsVip() {
        return this.isVip;
    }

    public String getLoginType() {
        return this.loginType;
    }

    public String getMobilePhoneNumber() {
        return this.mobilePhoneNumber;
    }

    public String getMobilePhoneNumberVerified() {
        return this.mobilePhoneNumberVerified;
    }

    public String getNickName() {
        return this.nickName;
    }

    public String getOrderNo() {
        return this.orderNo;
    }

    public String getPassword() {
        return this.password;
    }

    public String getRemark() {
        return this.remark;
    }

    public String getState() {
        return this.state;
    }

    public String getUpdateDate() {
        return this.updateDate;
    }

    public String getUsername() {
        return this.username;
    }

    public String getVipDay() {
        return this.vipDay;
    }

    public String getVipDeadline() {
        return this.vipDeadline;
    }

    public String getVipType() {
        return this.vipType;
    }

    public boolean isOpenVipFaild() {
        return this.openVipFaild;
    }

    /**
     * Setters store their argument with no checks, and null is accepted for every String field.
     */
    public void setAppid(String str) {
        this.appid = str;
    }

    public void setCreateDate(String str) {
        this.createDate = str;
    }

    public void setEmail(String str) {
        this.email = str;
    }

    public void setEmailVerified(String str) {
        this.emailVerified = str;
    }

    public void setFromType(String str) {
        this.fromType = str;
    }

    public void setId(String str) {
        this.id = str;
    }

    public void setIsOldUser(String str) {
        this.isOldUser = str;
    }

    public void setIsVip(int i) {
        this.isVip = i;
    }

    public void setLoginType(String str) {
        this.loginType = str;
    }

    public void setMobilePhoneNumber(String str) {
        this.mobilePhoneNumber = str;
    }

    public void setMobilePhoneNumberVerified(String str) {
        this.mobilePhoneNumberVerified = str;
    }

    public void setNickName(String str) {
        this.nickName = str;
    }

    public void setOpenVipFaild(boolean faild) {
        this.openVipFaild = faild;
    }

    public void setOrderNo(String str) {
        this.orderNo = str;
    }

    public void setPassword(String str) {
        this.password = str;
    }

    public void setRemark(String str) {
        this.remark = str;
    }

    public void setState(String str) {
        this.state = str;
    }

    public void setUpdateDate(String str) {
        this.updateDate = str;
    }

    public void setUsername(String str) {
        this.username = str;
    }

    public void setVipDay(String str) {
        this.vipDay = str;
    }

    public void setVipDeadline(String str) {
        this.vipDeadline = str;
    }

    public void setVipType(String str) {
        this.vipType = str;
    }
}
