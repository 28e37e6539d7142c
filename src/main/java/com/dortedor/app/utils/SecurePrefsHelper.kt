/*
 * Keeps one lazily built SharedPreferences store, created with EncryptedSharedPreferences, for a
 * saved login email, password and custom user id. Every accessor goes through getSecurePrefs. On
 * first use, getSecurePrefs builds the store from the application context and caches it in the
 * object.
 */
package com.dortedor.app.utils

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

object SecurePrefsHelper {
    private const val PREFS_FILE = "secure_auth_prefs"
    private var securePrefs: SharedPreferences? = null

    /**
     * Builds the master key and store only while securePrefs is null. Later calls return the
     * cached instance, whichever store the first call produced.
     */
    fun getSecurePrefs(context: Context): SharedPreferences {
        if (securePrefs == null) {
            try {
                val masterKey = MasterKey.Builder(context.applicationContext)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()

                securePrefs = EncryptedSharedPreferences.create(
                    context.applicationContext,
                    PREFS_FILE,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
            } catch (e: Exception) {
                // Fallback to normal SharedPreferences if encryption fails
                securePrefs = context.applicationContext.getSharedPreferences("fallback_auth_prefs", Context.MODE_PRIVATE)
            }
        }
        return securePrefs!!
    }

    fun saveCredentials(context: Context, email: String, pass: String) {
        // Both strings go through one editor and one apply(), so they are committed together;
        // apply() writes to disk asynchronously.
        getSecurePrefs(context).edit().apply {
            putString("saved_email", email)
            putString("saved_pass", pass)
            apply()
        }
    }

    /**
     * Returns an empty string, never null, when no email is stored.
     */
    fun getSavedEmail(context: Context): String {
        return getSecurePrefs(context).getString("saved_email", "") ?: ""
    }

    fun getSavedPassword(context: Context): String {
        return getSecurePrefs(context).getString("saved_pass", "") ?: ""
    }

    fun saveCustomUserId(context: Context, uid: String?) {
        // A null uid removes the key, so getCustomUserId then returns null.
        if (uid == null) {
            getSecurePrefs(context).edit().remove("custom_user_uid").apply()
        } else {
            getSecurePrefs(context).edit().putString("custom_user_uid", uid).apply()
        }
    }

    fun getCustomUserId(context: Context): String? {
        return getSecurePrefs(context).getString("custom_user_uid", null)
    }

    fun clearCredentials(context: Context) {
        // clear() wipes every key in the store, including custom_user_uid, not only the email and
        // password.
        getSecurePrefs(context).edit().clear().apply()
    }
}
