/*
 * Keeps one boolean in the private app_preferences file, read as true until something stores
 * false.
 */
package com.dorlatra.ghostbox

import android.content.Context

/**
 * Remembers in SharedPreferences whether the app has been started before, so the tutorial and the
 * About screen come on the first start only.
 */
object AppPreferencesManager {
    private const val PREFERENCES_NAME = "app_preferences"
    private const val KEY_FIRST_RUN = "first_run"

    fun isFirstRun(context: Context): Boolean =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getBoolean(KEY_FIRST_RUN, true)

    /**
     * apply writes to disk in the background, but later reads in the same process already see the
     * new value.
     */
    fun setFirstRun(context: Context, isFirstRun: Boolean) {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean(KEY_FIRST_RUN, isFirstRun)
            .apply()
    }
}
