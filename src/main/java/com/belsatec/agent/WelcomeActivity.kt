/*
 * Decides at launch whether the token step is needed: an app that is already configured opens
 * MainActivity and finishes before any layout is inflated. Otherwise the screen collects a token
 * and shows the saved printer.
 */
package com.belsatec.agent

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.belsatec.agent.databinding.ActivityWelcomeBinding
import com.belsatec.agent.settings.SettingsActivity
import com.belsatec.agent.utils.Preferences

/**
 * Launcher screen: takes the access token. An app that already has one goes straight to the main
 * screen.
 */
class WelcomeActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWelcomeBinding
    private lateinit var prefs: Preferences

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = Preferences(this)
        if (prefs.isConfigured()) {
            openMain()
            return
        }
        binding = ActivityWelcomeBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.versionText.text = "v${packageManager.getPackageInfo(packageName, 0).versionName}"
        binding.connectButton.setOnClickListener { connect() }
        binding.printerCard.setOnClickListener { openSettings() }
        binding.settingsLink.setOnClickListener { openSettings() }
    }

    override fun onResume() {
        super.onResume()
        // Refreshed on every return, so a printer picked in settings shows at once.
        if (::binding.isInitialized) {
            // Any type other than "bluetooth" shows the saved USB device name.
            val saved = if (prefs.getPrinterType() == "bluetooth") prefs.getBtAddress() else prefs.getUsbDeviceName()
            binding.printerNameText.text = saved ?: getString(R.string.no_printer_selected)
        }
    }

    private fun connect() {
        // Surrounding spaces are trimmed, so " tok-1 " is saved as "tok-1" and a blank entry
        // counts as empty.
        val token = binding.tokenEditText.text?.toString()?.trim().orEmpty()
        if (token.isEmpty()) {
            binding.tokenInputLayout.error = getString(R.string.error_invalid_token)
            return
        }
        binding.tokenInputLayout.error = null
        prefs.saveToken(token)
        openMain()
    }

    private fun openSettings() {
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    private fun openMain() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finished so that Back from the main screen does not return to this one.
        finish()
    }
}
