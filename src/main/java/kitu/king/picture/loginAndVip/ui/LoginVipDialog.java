/*
 * Offers a non-VIP user the choice to watch an ad, buy VIP, or close. showIfNeeded is the entry
 * point: VIP users get onAlreadyVip at once and see no dialog, everyone else gets the dialog.
 * onCreate inflates the layout, binds the views and then attaches the click handlers. Each handler
 * ends with dismiss, and the dialog ignores back presses and outside touches, so these buttons are
 * the only way out.
 */
package kitu.king.picture.loginAndVip.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import kitu.king.picture.R;
import kitu.king.picture.advert.AdActivity;
import kitu.king.picture.util.UserManager;

public class LoginVipDialog extends Dialog {
    /**
     * When true, the ad button is set to GONE, so it is hidden and takes no space in the layout.
     */
    private final boolean hideAd;
    public VipDialogListener listener;
    private ImageView showAdButton;
    private ImageView buyButton;
    private ImageView closeButton;

    public LoginVipDialog(Context context, VipDialogListener listener, boolean hideAd) {
        super(context, R.style.CustomDialog);
        this.listener = listener;
        this.hideAd = hideAd;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_dialog_vip);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        bindViews();
        // bindClicks must come after bindViews, because it uses the button fields that bindViews
        // fills.
        bindClicks();
    }

    private void bindClicks() {
        showAdButton.setOnClickListener(this::onShowAdClick);
        buyButton.setOnClickListener(this::onBuyClick);
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void bindViews() {
        buyButton = findViewById(R.id.buy);
        showAdButton = findViewById(R.id.showAd);
        closeButton = findViewById(R.id.close);
        if (hideAd) {
            showAdButton.setVisibility(View.GONE);
        } else {
            showAdButton.setVisibility(View.VISIBLE);
        }
    }

    private void onShowAdClick(View v) {
        if (listener != null) {
            listener.onAdWatched();
        }
        // Stamps the current time into AdActivity's shared static field, after the listener has
        // been notified.
        AdActivity.lastFullScreenAdTime = System.currentTimeMillis();
        dismiss();
    }

    private void onBuyClick(View v) {
        // A logged-in user goes straight to the VIP center, anyone else goes to the login screen
        // with the flag set to true.
        if (UserManager.getInstance().isLoggedIn()) {
            getContext().startActivity(new Intent(getContext(), VipCenterActivity.class));
        } else {
            LoginIndexActivity.start(getContext(), true);
        }
        dismiss();
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    public static void showIfNeeded(Context context, VipDialogListener listener, boolean hideAd) {
        if (UserManager.getInstance().isVip()) {
            listener.onAlreadyVip();
        } else {
            LoginVipDialog dialog = new LoginVipDialog(context, listener, hideAd);
            dialog.show();
        }
    }
}
