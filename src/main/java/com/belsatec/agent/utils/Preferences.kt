/*
 * Keeps the print agent's setup in two preference files. The token and device id go into an
 * encrypted file, while the names, server URL, printer and tenant settings go into a plain private
 * file. Each setter writes one key through apply, and each getter reads it back with either a
 * default or null when it is unset. clearAll empties both files.
 */
package com.belsatec.agent.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

class Preferences(private val context: Context) {

    /**
     * Built on first use through the AndroidX security library, which creates its master key if it
     * does not exist yet. Later calls reuse the same instance.
     */
    private val securePrefs: SharedPreferences by lazy {
        try {
            val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            EncryptedSharedPreferences.create(
                SECURE_PREFS_NAME,
                masterKeyAlias,
                context,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create encrypted prefs, falling back", e)
            context.getSharedPreferences(SECURE_PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    private val settingsPrefs: SharedPreferences by lazy {
        context.getSharedPreferences(SETTINGS_PREFS_NAME, Context.MODE_PRIVATE)
    }

    // --- Token (encrypted) ---

    fun saveToken(token: String) {
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getToken call right after this on the same instance already sees the new token.
        securePrefs.edit().putString(KEY_TOKEN, token).apply()
    }

    fun getToken(): String? = securePrefs.getString(KEY_TOKEN, null)

    fun clearToken() {
        securePrefs.edit().remove(KEY_TOKEN).apply()
    }

    /**
     * An empty or whitespace-only token counts as missing, just like an absent one.
     */
    fun hasToken(): Boolean = !getToken().isNullOrBlank()

    // --- Device ID (encrypted) ---

    fun saveDeviceId(deviceId: Int) {
        securePrefs.edit().putInt(KEY_DEVICE_ID, deviceId).apply()
    }

    /**
     * contains tells a stored 0 apart from no entry. After saveDeviceId(0) this returns 0, and
     * before any save it returns null.
     */
    fun getDeviceId(): Int? {
        return if (securePrefs.contains(KEY_DEVICE_ID)) {
            securePrefs.getInt(KEY_DEVICE_ID, 0)
        } else null
    }

    // --- Device name (plain) ---

    fun saveDeviceName(name: String) {
        settingsPrefs.edit().putString(KEY_DEVICE_NAME, name).apply()
    }

    /**
     * getString's Kotlin return type is nullable, so the elvis repeats the default only to give a
     * non-null String. A missing key yields DEFAULT_DEVICE_NAME.
     */
    fun getDeviceName(): String = settingsPrefs.getString(KEY_DEVICE_NAME, DEFAULT_DEVICE_NAME) ?: DEFAULT_DEVICE_NAME

    // --- Device type (plain): thermal_80mm, thermal_58mm, thermal_76mm ---

    fun saveDeviceType(type: String) {
        settingsPrefs.edit().putString(KEY_DEVICE_TYPE, type).apply()
    }

    fun getDeviceType(): String = settingsPrefs.getString(KEY_DEVICE_TYPE, DEFAULT_DEVICE_TYPE) ?: DEFAULT_DEVICE_TYPE

    // --- Server URL (plain) ---

    fun saveServerUrl(url: String) {
        settingsPrefs.edit().putString(KEY_SERVER_URL, url).apply()
    }

    fun getServerUrl(): String = settingsPrefs.getString(KEY_SERVER_URL, DEFAULT_SERVER_URL) ?: DEFAULT_SERVER_URL

    // --- Printer type (plain) ---

    fun savePrinterType(type: String) {
        settingsPrefs.edit().putString(KEY_PRINTER_TYPE, type).apply()
    }

    /**
     * Unlike device type, printer type has no default and stays null until it is saved.
     */
    fun getPrinterType(): String? = settingsPrefs.getString(KEY_PRINTER_TYPE, null)

    // --- USB device name (plain) ---

    fun saveUsbDeviceName(name: String) {
        settingsPrefs.edit().putString(KEY_USB_DEVICE, name).apply()
    }

    fun getUsbDeviceName(): String? = settingsPrefs.getString(KEY_USB_DEVICE, null)

    // --- Bluetooth device address (plain) ---

    fun saveBtAddress(address: String) {
        settingsPrefs.edit().putString(KEY_BT_ADDRESS, address).apply()
    }

    fun getBtAddress(): String? = settingsPrefs.getString(KEY_BT_ADDRESS, null)

    // --- Tenant info (plain) ---

    fun saveTenantInfo(slug: String, name: String) {
        // Inside the apply block the receiver is the editor, so the inner apply() is Editor.apply,
        // which writes both tenant keys together.
        settingsPrefs.edit().apply {
            putString(KEY_TENANT_SLUG, slug)
            putString(KEY_TENANT_NAME, name)
            apply()
        }
    }

    fun getTenantSlug(): String? = settingsPrefs.getString(KEY_TENANT_SLUG, null)

    fun getTenantName(): String? = settingsPrefs.getString(KEY_TENANT_NAME, null)

    // --- Clear everything ---

    fun clearAll() {
        // After this, hasToken is false and getDeviceId is null, while the other getters return
        // their defaults or null.
        securePrefs.edit().clear().apply()
        settingsPrefs.edit().clear().apply()
    }

    // --- Is setup complete ---

    fun isConfigured(): Boolean = hasToken() && getDeviceName().isNotBlank()

    companion object {
        private const val TAG = "Preferences"
        private const val SECURE_PREFS_NAME = "belsatec_secure_prefs"
        private const val SETTINGS_PREFS_NAME = "belsatec_settings"

        private const val KEY_TOKEN = "print_token"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_DEVICE_TYPE = "device_type"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_PRINTER_TYPE = "printer_type"
        private const val KEY_USB_DEVICE = "usb_device_name"
        private const val KEY_BT_ADDRESS = "bt_device_address"
        private const val KEY_TENANT_SLUG = "tenant_slug"
        private const val KEY_TENANT_NAME = "tenant_name"

        // The getters above fall back to these public defaults. DEFAULT_DEVICE_TYPE has the same
        // value as TYPE_80MM.
        const val DEFAULT_SERVER_URL = "wss://printserver.example"
        const val DEFAULT_DEVICE_NAME = "Caja 1"
        const val DEFAULT_DEVICE_TYPE = "thermal_80mm"
        const val TYPE_80MM = "thermal_80mm"
        const val TYPE_58MM = "thermal_58mm"
        const val TYPE_76MM = "thermal_76mm"
    }
}
