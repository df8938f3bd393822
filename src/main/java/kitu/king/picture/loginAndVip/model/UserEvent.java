package kitu.king.picture.loginAndVip.model;

/**
 * Posted when the logged-in user changes, so pages showing the user refresh.
 */
public class UserEvent {
}
