/*
 * Callbacks for the VIP prompt: the ad was watched, or the user is already VIP.
 */
package kitu.king.picture.loginAndVip.ui;

public interface VipDialogListener {
    public void onAdWatched();

    public void onAlreadyVip();
}
