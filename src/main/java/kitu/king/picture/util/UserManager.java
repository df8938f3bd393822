/*
 * Reads of the user go only to the in-memory copy, so loadUser has to run once per process before
 * getCurrentUser, isLoggedIn or isVip reflect a stored login. saveUser and logout keep that copy
 * and the stored JSON in step, and each of them posts a UserEvent.
 */
package kitu.king.picture.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import org.greenrobot.eventbus.EventBus;

import kitu.king.picture.App;
import kitu.king.picture.loginAndVip.model.User;
import kitu.king.picture.loginAndVip.model.UserEvent;

/**
 * Holds the logged-in user, kept across restarts in the "user" preferences as JSON. Each change
 * posts a UserEvent.
 */
public class UserManager {

    private static UserManager instance;
    private User currentUser;

    /**
     * Synchronized, so two threads asking at the same time cannot each create their own instance.
     */
    public static synchronized UserManager getInstance() {
        if (instance == null) instance = new UserManager();
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    public void loadUser() {
        String json = prefs().getString("user", null);
        currentUser = json == null ? null : new Gson().fromJson(json, User.class);
    }

    public void saveUser(User user) {
        currentUser = user;
        // apply writes in the background, so the event can fire before the file is written;
        // listeners should read getCurrentUser rather than the preferences.
        prefs().edit().putString("user", new Gson().toJson(user)).apply();
        EventBus.getDefault().post(new UserEvent());
    }

    public void logout() {
        currentUser = null;
        prefs().edit().remove("user").apply();
        EventBus.getDefault().post(new UserEvent());
    }

    public User getCurrentUser() {
        return currentUser;
    }

    public boolean isLoggedIn() {
        return currentUser != null;
    }

    public boolean isVip() {
        // Only an isVip of exactly 1 counts, and a logged-out user is never VIP.
        return currentUser != null && currentUser.getIsVip() == 1;
    }
}
