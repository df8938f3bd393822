package kitu.king.picture;

/**
 * The view ids the screens look up, by the names they use; several names may share one id.
 */
public final class ViewIds {
    public static final int changePassword = R.id.changePassword;
    public static final int continueVip = R.id.continueVip;
    public static final int deleteAccount = R.id.deleteAccount;
    public static final int limitDayLayout = R.id.limitDayLayout;
    public static final int login_account = R.id.login_account;
    public static final int login_btn = R.id.login_btn;
    public static final int login_code = R.id.login_code;
    public static final int login_code_get = R.id.login_code_get;
    public static final int login_mobile = R.id.login_mobile;
    public static final int login_password = R.id.login_password;
    public static final int login_password_op = R.id.login_password_op;
    public static final int login_policy_agree = R.id.login_policy_agree;
    public static final int login_policy_layout = R.id.login_policy_layout;
    public static final int login_privacy_policy = R.id.login_privacy_policy;
    public static final int login_title = R.id.login_title;
    public static final int login_user_agreement = R.id.login_user_agreement;
    public static final int logout = R.id.logout;
    public static final int mine_head_image = R.id.mine_head_image;
    public static final int mine_recommend_switch = R.id.mine_recommend_switch;
    public static final int mine_user_info = R.id.mine_user_info;
    public static final int mine_vip_entry = R.id.mine_vip_entry;
    public static final int nick = R.id.nick;
    public static final int payDialogFirstButton = R.id.qtv_unpaid;
    public static final int payDialogSecondButton = R.id.qtv_paid;
    public static final int recycler_mine = R.id.recycler_mine;
    public static final int top_bar = R.id.topBar;
    public static final int topbar = R.id.topBar;
    public static final int topBar = R.id.topBar;
    public static final int tv_personal = R.id.tv_personal;
    public static final int tv_personal_tip = R.id.tv_personal_tip;
    public static final int username = R.id.username;
    public static final int vipAvailableDays = R.id.vipAvailableDays;
    public static final int vipState = R.id.vipState;
    public static final int vipType = R.id.vipType;
    public static final int webView = R.id.webView;
}
