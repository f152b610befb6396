/*
 * Opens the app-private SharedPreferences file named by the vmv_prefs string resource. getEditor
 * returns a new editor on each call, and changes persist only after the caller applies or commits
 * them.
 */
package com.dorlevia.viralmyvideo.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorlevia.viralmyvideo.R;

public final class PreferencesStore {

    public SharedPreferences preferences;
    private Context context;

    public PreferencesStore(Context context) {
        this.context = context;
        preferences = this.context.getSharedPreferences(this.context.getString(R.string.vmv_prefs), Context.MODE_PRIVATE);
    }

    public final SharedPreferences.Editor getEditor() {
        return preferences.edit();
    }
}
