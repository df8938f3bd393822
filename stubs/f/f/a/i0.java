// Stand-in for XXPermissions (not served by any registry): checks a permission with Android's own
// check, and opens the app's page in the system settings to grant it; that page's return comes
// back to the activity with request code 1025.
package f.f.a;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

public final class i0 {
    /** Whether the permission is granted; all-files access is granted through its own setting. */
    public static boolean f(Context context, String permission) {
        if (Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)) {
            AppOpsManager ops = context.getSystemService(AppOpsManager.class);
            return ops.unsafeCheckOpNoThrow("android:manage_external_storage", Process.myUid(), context.getPackageName())
                    == AppOpsManager.MODE_ALLOWED;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** Opens the settings page where the permission is granted, for a result. */
    public static void n(Activity activity, String permission) {
        activity.startActivityForResult(settings(activity, permission), 1025);
    }

    /** As n, from any context. */
    public static void p(Context context, String permission) {
        if (context instanceof Activity) {
            n((Activity) context, permission);
        } else {
            context.startActivity(settings(context, permission).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    private static Intent settings(Context context, String permission) {
        String action = Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(permission)
                ? Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION : Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
        return new Intent(action, Uri.parse("package:" + context.getPackageName()));
    }
}
