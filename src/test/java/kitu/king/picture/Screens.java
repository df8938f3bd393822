package kitu.king.picture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

/**
 * Walks the app as a user would: each started activity is created from its intent, and each screen
 * reached is printed.
 */
public final class Screens {
    private static final java.util.List<org.robolectric.android.controller.ActivityController<?>> opened = new java.util.ArrayList<>();

    /** Destroys every activity opened so far, so that none of them still hears events. */
    public static void closeAll() {
        for (org.robolectric.android.controller.ActivityController<?> controller : opened) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // Already finished and destroyed.
            }
        }
        opened.clear();
    }

    /** The intent awaitStarted last returned. */
    public static Intent lastIntent;

    /** Runs the main looper, letting background work land, until an activity is started. */
    public static Intent awaitStarted(long timeoutMs) throws InterruptedException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent next = app.getNextStartedActivity();
            if (next != null) return lastIntent = next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Lets background work land on the main looper for a while. */
    public static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Clicks the first view under root whose text is the given text. */
    public static void clickText(android.view.View root, String text) {
        android.view.View view = findText(root, text);
        if (view == null) throw new AssertionError("no view with text " + text);
        view.performClick();
    }

    public static android.view.View findText(android.view.View root, String text) {
        return find(root, view -> view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()));
    }

    /** The first view under root, root included, that matches. */
    private static android.view.View find(android.view.View root, java.util.function.Predicate<android.view.View> match) {
        if (match.test(root)) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Whether any dialog shown so far held the text. */
    public static boolean dialogShown(String text) {
        for (android.app.Dialog dialog : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (dialog.getWindow() != null && findText(dialog.getWindow().getDecorView(), text) != null) return true;
        }
        return false;
    }

    /** Makes the user a VIP by test code alone: the billing stand-in never confirms a payment. */
    public static void beVip() {
        kitu.king.picture.loginAndVip.model.User vip = new kitu.king.picture.loginAndVip.model.User();
        vip.setUsername("vip");
        vip.setIsVip(1);
        kitu.king.picture.util.UserManager.getInstance().saveUser(vip);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        T activity = controller.get();
        System.out.println("screen: " + type.getSimpleName());
        return activity;
    }

    /** The drawable of the icon in the tip that shows last. */
    public static int tipIcon() {
        android.view.View icon = find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), view -> view instanceof android.widget.ImageView);
        return shadowOf(((android.widget.ImageView) icon).getDrawable()).getCreatedFromResId();
    }

    public static <T extends Activity> T open(Class<T> type) throws ClassNotFoundException {
        return open(new Intent(RuntimeEnvironment.getApplication(), type));
    }
}
