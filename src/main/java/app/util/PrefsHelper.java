/*
 * Reads and writes ints in a private SharedPreferences file named by prefsName, and shows a short
 * toast with a fixed network-busy message.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class PrefsHelper {

    private final Context context;
    private final String prefsName;

    public PrefsHelper(Context context, String prefsName) {
        this.context = context;
        this.prefsName = prefsName;
    }

    /**
     * The preferences are fetched on every call rather than cached.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(this.prefsName, Context.MODE_PRIVATE);
    }

    public int getInt2(String key,int def){
        return getPrefs().getInt(key,def);
    }

    public void putInt2(String key, int value) {
        // apply() updates memory at once and writes to disk later, so a following getInt2 already
        // sees the value.
        getPrefs().edit().putInt(key, value).apply();
    }

    public void showBusyToast(){
        Toast.makeText(context,"网络繁忙，请稍后再试",Toast.LENGTH_SHORT).show();
    }
}
