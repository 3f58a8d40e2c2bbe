/*
 * Reads and writes the update notes text in a private preferences file named after the app's
 * package.
 */
package garvidor.companyapp.training.Component;

import android.content.Context;
import android.content.SharedPreferences;

public class ClsSharedPreference {

    private static final String VERSION_TEXT = "VERSION_TEXT";
    private final SharedPreferences preferences;

    public ClsSharedPreference(Context context) {
        preferences = context.getSharedPreferences("garvidor.companyapp.training", Context.MODE_PRIVATE);
    }

    public String getVERSION_TEXT() {
        // Returns an empty string until setVERSION_TEXT has stored a value.
        return preferences.getString(VERSION_TEXT, "");
    }

    public void setVERSION_TEXT(String version_text) {
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putString(VERSION_TEXT, version_text).apply();
    }
}
