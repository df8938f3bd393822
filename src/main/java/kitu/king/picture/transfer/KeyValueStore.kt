package kitu.king.picture.transfer

import android.content.Context

/**
 * Small typed store over a preferences file. Whole numbers are kept as Long, so a value written as
 * an Int reads back as a Long and the other way round.
 */
class KeyValueStore(context: Context, name: String) {
    private val prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE)

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(key: String, default: T): T = when (default) {
        is Int -> prefs.getLong(key, default.toLong()).toInt() as T
        is Long -> prefs.getLong(key, default) as T
        is Boolean -> prefs.getBoolean(key, default) as T
        else -> (prefs.getString(key, default?.toString()) ?: default) as T
    }

    fun setValue(key: String, value: Any) {
        val editor = prefs.edit()
        when (value) {
            is Int -> editor.putLong(key, value.toLong())
            is Long -> editor.putLong(key, value)
            is Boolean -> editor.putBoolean(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }
}
