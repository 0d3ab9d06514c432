/*
 * getPrefs and clearPrefs share one private preferences file. clearPrefs writes with commit, so
 * the clearing is finished before it returns, and it removes every key in the file, SecretSource's
 * secret included.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences file in which the soft secure element keeps its stored state.
 */
public final class PrefsCleaner {

    private static final String PREFERENCES_NAME = "soft-secure-element";

    private PrefsCleaner() {
    }

    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static void clearPrefs(Context context) {
        getPrefs(context).edit().clear().commit();
    }
}
