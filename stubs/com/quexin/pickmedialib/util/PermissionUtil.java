// Stand-in for the pickmedialib picker's permission helper (not served by any registry): asks for
// the permissions that are missing, after saying what they are for, and reports a full grant.
package com.quexin.pickmedialib.util;

import android.content.pm.PackageManager;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtil {
    public interface Callback {
        void onGranted();
    }

    public static void request(FragmentActivity activity, String purpose, Callback callback, String... permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission);
        }
        if (missing.isEmpty()) {
            callback.onGranted();
            return;
        }
        new android.app.AlertDialog.Builder(activity).setMessage("需要" + purpose + "权限").setNegativeButton("取消", null)
                .setPositiveButton("授权", (dialog, which) -> {
                    RequestFragment fragment = new RequestFragment();
                    fragment.callback = callback;
                    fragment.permissions = missing.toArray(new String[0]);
                    activity.getSupportFragmentManager().beginTransaction().add(fragment, "permission").commitNow();
                }).show();
    }

    /** Asks once it is attached and removes itself when the answer comes. */
    public static class RequestFragment extends Fragment {
        Callback callback;
        String[] permissions;

        @Override
        public void onStart() {
            super.onStart();
            if (permissions != null) requestPermissions(permissions, 1025);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] names, @NonNull int[] results) {
            boolean granted = results.length > 0;
            for (int result : results) granted &= result == PackageManager.PERMISSION_GRANTED;
            permissions = null;
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            if (granted && callback != null) callback.onGranted();
        }
    }
}
