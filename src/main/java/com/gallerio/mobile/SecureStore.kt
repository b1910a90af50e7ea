/*
 * Keeps one string per name in this app's private storage, so it survives a restart of the app.
 * The default name holds the cabinet session. Writes are committed at once, so a value saved just
 * before the process ends is still there on the next start.
 */
package com.gallerio.mobile

import android.content.Context

class SecureStore(context: Context, private val name: String = "session") {
    private val preferences = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)

    fun load(): String? = preferences.getString(name, null)

    fun save(value: String) {
        preferences.edit().putString(name, value).commit()
    }

    fun clear() {
        preferences.edit().remove(name).commit()
    }
}
