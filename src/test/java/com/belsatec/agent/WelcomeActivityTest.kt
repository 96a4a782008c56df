/*
 * Checks WelcomeActivity's token step, its refusal of an empty token, the two ways into settings
 * and the saved printer label. Also checks the early redirect of an app that already has a token.
 * Each test reads the same Preferences the activity writes.
 */
package com.belsatec.agent

import android.widget.EditText
import android.widget.TextView
import com.belsatec.agent.settings.SettingsActivity
import com.belsatec.agent.utils.Preferences
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    private val prefs = Preferences(RuntimeEnvironment.getApplication())

    private fun open() = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()

    @Test
    fun tokenIsSavedAndOpensTheMainScreen() {
        val activity = open()
        // Spaces around the token are trimmed before it is saved.
        activity.findViewById<EditText>(R.id.tokenEditText).setText(" tok-1 ")
        activity.findViewById<TextView>(R.id.connectButton).performClick()

        assertEquals("tok-1", prefs.getToken())
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun emptyTokenIsRefusedOnTheField() {
        val activity = open()
        // The field is left untouched, so the click sees an empty token.
        activity.findViewById<TextView>(R.id.connectButton).performClick()

        assertEquals(activity.getString(R.string.error_invalid_token), activity.findViewById<TextInputLayout>(R.id.tokenInputLayout).error)
        assertNull(prefs.getToken())
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun printerCardAndSettingsLinkOpenSettingsAndTheSavedPrinterShows() {
        prefs.savePrinterType("bluetooth")
        prefs.saveBtAddress("00:11:22:33:44:55")
        val activity = open()
        // With Bluetooth as the saved type, the label shows the saved address.
        assertEquals("00:11:22:33:44:55", activity.findViewById<TextView>(R.id.printerNameText).text.toString())
        // The version label is the package versionName prefixed with "v".
        assertEquals("v1.0.0", activity.findViewById<TextView>(R.id.versionText).text.toString())
        // nextStartedActivity removes the intent it returns, so each click is checked on its own.
        for (id in listOf(R.id.printerCard, R.id.settingsLink)) {
            activity.findViewById<android.view.View>(id).performClick()
            assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun configuredAppGoesStraightToTheMainScreen() {
        prefs.saveToken("tok-1")
        // Only create() is driven: the redirect and finish both happen inside onCreate, before any
        // layout exists.
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).create().get()

        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
