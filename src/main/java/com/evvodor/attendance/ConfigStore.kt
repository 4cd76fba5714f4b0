/*
 * Keeps the kiosk settings (server address, token, database and device name) in a private plain
 * preferences file, and the config PIN in a separate encrypted file that is opened lazily. Setters
 * tidy their input and save with apply(), which writes in the background. The two URL properties
 * are rebuilt from the stored values on every read, so they reflect a change at once.
 */
package com.evvodor.attendance

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class ConfigStore(context: Context) {
    private val plain: SharedPreferences =
        context.getSharedPreferences("attendance_cfg", Context.MODE_PRIVATE)

    /**
     * Lazy, so the master key and encrypted file are only built when configPin is first used, and
     * that same store is reused afterwards. If setup throws, the PIN lives unencrypted in a
     * different file, so a PIN saved in one store is unseen in the other and reads as "0000".
     */
    private val secure: SharedPreferences by lazy {
        try {
            val key = MasterKey.Builder(context)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
            EncryptedSharedPreferences.create(
                context, "attendance_secure", key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
        } catch (e: Exception) {
            Log.w("ConfigStore", "EncryptedSharedPreferences fallback: ${e.message}")
            // Fall back to plain SharedPreferences (less secure but functional)
            context.getSharedPreferences("attendance_secure_fallback", Context.MODE_PRIVATE)
        }
    }

    var serverUrl: String?
        get() = plain.getString("server_url", "")
        set(v) { plain.edit().putString("server_url", v?.trim()?.trimEnd('/')).apply() }

    var kioskToken: String?
        get() = plain.getString("kiosk_token", "")
        set(v) { plain.edit().putString("kiosk_token", v?.trim()).apply() }

    /** The active database. Defaults to "attendance_test". */
    var database: String?
        get() = plain.getString("database", null) ?: "attendance_test"
        set(v) { plain.edit().putString("database", v?.trim()).apply() }

    var deviceName: String?
        get() = plain.getString("device_name", "员工移动工作台")
        set(v) { plain.edit().putString("device_name", v).apply() }

    /**
     * Config unlock PIN.  Default "0000"; stored in the encrypted preferences.
     */
    var configPin: String
        get() = secure.getString("config_pin", null) ?: "0000"
        set(v) { secure.edit().putString("config_pin", v).apply() }

    /** Returns true if [input] matches the stored PIN. */
    fun checkConfigPin(input: String?): Boolean =
        !input.isNullOrBlank() && input == configPin

    /** Derived full URLs — never stored as a separate setting. */
    val portalFullUrl: String get() {
        val base = (serverUrl ?: "").trimEnd('/')
        val db = database ?: "attendance_test"
        return "$base/attendance/portal?db=$db"
    }
    val kioskFullUrl: String get() {
        val base = (serverUrl ?: "").trimEnd('/')
        // An unset token yields "/hr_attendance/?db=…" with an empty path segment.
        val token = kioskToken ?: ""
        val db = database ?: "attendance_test"
        return "$base/hr_attendance/$token?db=$db"
    }
}
