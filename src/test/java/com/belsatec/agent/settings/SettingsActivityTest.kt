/*
 * Exercises SettingsActivity under Robolectric with the USB and Bluetooth printer stubs. It covers
 * the theme and default selector, saving every setting with RESULT_OK, refusing a blank device
 * name, and test prints over both links. A printer is picked by clicking the first row of a device
 * list once it is laid out.
 */
package com.belsatec.agent.settings

import android.app.Activity
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.belsatec.agent.R
import com.belsatec.agent.firstRow
import com.belsatec.agent.printedText
import com.belsatec.agent.stubs.BluetoothPrinterStub
import com.belsatec.agent.stubs.UsbPrinterStub
import com.belsatec.agent.utils.Preferences
import com.belsatec.agent.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterStub.Connection::class])
class SettingsActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferences(app)

    private fun open() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Clicks the first device in list, which the tests use to pick the attached or paired stub
     * printer.
     */
    private fun clickRow(list: RecyclerView) = firstRow(list).performClick()

    @Test
    fun opensWithItsLayoutAndTheme() {
        val activity = open()
        val primary = TypedValue()
        activity.theme.resolveAttribute(com.google.android.material.R.attr.colorPrimary, primary, true)
        // colorPrimary in the activity's theme must resolve to the app's primary color.
        assertEquals(activity.getColor(R.color.primary), primary.data)
        // USB is the selector shown before any type is chosen.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.usbSelectorCard).visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.btSelectorCard).visibility)
    }

    @Test
    fun saveStoresEverySettingAndCloses() {
        UsbPrinterStub.attach(app)
        val activity = open()
        activity.findViewById<android.widget.EditText>(R.id.deviceNameEditText).setText("Caja 7")
        activity.findViewById<android.widget.EditText>(R.id.serverUrlEditText).setText("ws://localhost:8080")
        // The 58 mm chip is saved as device type thermal_58mm.
        activity.findViewById<View>(R.id.chip58mm).performClick()
        clickRow(activity.findViewById(R.id.usbDevicesRecyclerView))
        activity.findViewById<View>(R.id.saveButton).performClick()

        assertEquals("Caja 7", prefs.getDeviceName())
        assertEquals("ws://localhost:8080", prefs.getServerUrl())
        assertEquals("thermal_58mm", prefs.getDeviceType())
        assertEquals("usb", prefs.getPrinterType())
        assertEquals(UsbPrinterStub.PRODUCT_NAME, prefs.getUsbDeviceName())
        // RESULT_OK is what makes MainActivity reselect the printer and reconnect on return.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun blankDeviceNameIsRefusedAndBackCloses() {
        val activity = open()
        val name = activity.findViewById<android.widget.EditText>(R.id.deviceNameEditText)
        // Whitespace only, which the save must treat as blank.
        name.setText("  ")
        activity.findViewById<View>(R.id.saveButton).performClick()

        assertEquals("Requerido", name.error)
        // A refused save stores nothing, so the printer type is still unset.
        assertEquals(null, prefs.getPrinterType())
        assertFalse(activity.isFinishing)
        activity.findViewById<View>(R.id.backButton).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun testPrintReachesTheUsbPrinter() {
        UsbPrinterStub.attach(app)
        val activity = open()
        val button = activity.findViewById<View>(R.id.testPrintButton)
        // Hidden until a printer is picked from a list.
        assertEquals(View.GONE, button.visibility)
        clickRow(activity.findViewById(R.id.usbDevicesRecyclerView))
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()

        // waitUntil keeps idling the main looper until the success toast has been posted.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Prueba impresa" }
        val text = printedText(UsbPrinterStub.bytes())
        assertTrue(text.contains("BELSATEC PRINT AGENT"))
        assertTrue(text.contains("Impresora: ${UsbPrinterStub.PRODUCT_NAME}"))
    }

    @Test
    fun testPrintReachesTheBluetoothPrinterAtThePickedWidth() {
        BluetoothPrinterStub.pair(app)
        val activity = open()
        // Choosing Bluetooth swaps in the Bluetooth selector; the 58 mm chip sets the width the
        // test print uses.
        activity.findViewById<View>(R.id.chipBluetooth).performClick()
        activity.findViewById<View>(R.id.chip58mm).performClick()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btSelectorCard).visibility)
        clickRow(activity.findViewById(R.id.btDevicesRecyclerView))
        activity.findViewById<View>(R.id.testPrintButton).performClick()

        waitUntil { ShadowToast.getTextOfLatestToast() == "Prueba impresa" }
        val text = printedText(BluetoothPrinterStub.bytes())
        // The test page names the printer it was sent to.
        assertTrue(text.contains("Impresora: ${BluetoothPrinterStub.NAME}"))
        // A 58 mm divider is 32 characters wide.
        assertTrue(text.contains("\n" + "-".repeat(32) + "\n"))
    }
}
