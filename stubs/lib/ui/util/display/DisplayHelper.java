// Stand-in for the lib.ui display helper (not served by any registry), handing on to QMUI's.
package lib.ui.util.display;

import android.content.Context;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class DisplayHelper {
    public static int dp2px(Context context, int dp) {
        return QMUIDisplayHelper.dp2px(context, dp);
    }
}
