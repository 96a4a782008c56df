/*
 * Drives MainActivity end to end under Robolectric against PrintServerStub and the USB and
 * Bluetooth printer stubs. Each test first saves the server URL, token and a USB printer choice,
 * then opens the activity with setup(). It uses waitUntil to idle the main looper until effects
 * that socket and worker threads post back appear. Assertions read both the screen and the
 * messages the server received.
 */
package com.belsatec.agent

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belsatec.agent.settings.SettingsActivity
import com.belsatec.agent.stubs.BluetoothPrinterStub
import com.belsatec.agent.stubs.PrintServerStub
import com.belsatec.agent.stubs.UsbPrinterStub
import com.belsatec.agent.utils.Preferences
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterStub.Connection::class])
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = Preferences(app)
    /**
     * Serves token "tok-1" for tenant "Cafe Central"; the expired-token test expects any other
     * token to be refused.
     */
    private val server = PrintServerStub("tok-1", "cafe-central", "Cafe Central").start()
    private lateinit var controller: ActivityController<MainActivity>
    private val ticket = File("stubs/sample_ticket.json").readText()

    @Before
    fun configure() {
        prefs.saveServerUrl(server.url)
        prefs.saveToken("tok-1")
        // The saved USB choice takes effect only in tests that attach the stub device before
        // opening, since selectPrinter searches when the activity starts.
        prefs.savePrinterType("usb")
        prefs.saveUsbDeviceName(UsbPrinterStub.PRODUCT_NAME)
    }

    @After
    fun stop() {
        // Guarded because a test may fail before open() assigns controller.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        server.shutdown()
    }

    private fun open(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return controller.get()
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Connected is shown only from onWelcome, after tenant and device id are stored, so both are
     * saved once this returns.
     */
    private fun MainActivity.awaitConnected() = waitUntil { text(R.id.statusText) == getString(R.string.status_connected) }

    /**
     * Messages received so far, filtered by their type field; call again for fresh results.
     */
    private fun sent(type: String) = server.received().filter { it.get("type")?.asString == type }

    @Test
    fun connectsAndShowsTheTenant() {
        val activity = open()
        activity.awaitConnected()

        assertEquals("Empresa: Cafe Central", activity.text(R.id.tenantText))
        assertEquals("Cafe Central", prefs.getTenantName())
        // The stub gives device id 1 on the first welcome and 2 after a reconnect, as the
        // reconnect test checks.
        assertEquals(1, prefs.getDeviceId())
        waitUntil { sent("hello").isNotEmpty() }
        val hello = sent("hello").single()
        // Neither value is saved in configure, so these are the defaults Preferences supplies.
        assertEquals("Caja 1", hello.get("device_name").asString)
        assertEquals("thermal_80mm", hello.get("device_type").asString)
    }

    @Test
    fun saleTicketIsPrintedOnUsbAndReported() {
        UsbPrinterStub.attach(app)
        val activity = open()
        activity.awaitConnected()
        // Waiting for the printer name shows selection finished before the ticket is sent.
        waitUntil { activity.text(R.id.printerNameText) == UsbPrinterStub.PRODUCT_NAME }
        val jobId = server.sendTicket(ticket)

        val list = activity.findViewById<RecyclerView>(R.id.jobsRecyclerView)
        waitUntil { list.adapter!!.itemCount == 1 }
        waitUntil { sent("job_done").isNotEmpty() }
        // The whole sequence is compared, so any extra message before job_done fails the test.
        assertEquals(listOf("hello", "job_ack", "job_done"), server.receivedTypes())
        assertEquals(jobId, sent("job_ack").single().get("job_id").asString)
        assertEquals(1, sent("job_done").single().get("pages_printed").asInt)
        val printed = printedText(UsbPrinterStub.bytes())
        assertTrue(printed.contains("RECIBO DE VENTA"))
        assertTrue(printed.contains("No. 000-001-01-00000123"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyJobsText).visibility)
        val row = firstRow(list)
        assertEquals("Impreso", row.findViewById<TextView>(R.id.jobStatusText).text.toString())
        // addJob formats the sale total 118.75 as "L 118.75".
        assertEquals("L 118.75", row.findViewById<TextView>(R.id.jobAmountText).text.toString())
    }

    @Test
    fun ticketIsPrintedOnTheSavedBluetoothPrinter() {
        BluetoothPrinterStub.pair(app)
        // Saved after configure, so this test replaces the USB choice with the paired address.
        prefs.savePrinterType("bluetooth")
        prefs.saveBtAddress(BluetoothPrinterStub.ADDRESS)
        val activity = open()
        activity.awaitConnected()
        waitUntil { activity.text(R.id.printerNameText) == BluetoothPrinterStub.NAME }
        server.sendTicket(ticket)

        waitUntil { sent("job_done").isNotEmpty() }
        assertTrue(printedText(BluetoothPrinterStub.bytes()).contains("RECIBO DE VENTA"))
    }

    @Test
    fun settingsSavedFromTheMainScreenAreAppliedOnReturn() {
        val activity = open()
        activity.awaitConnected()
        // No USB device is attached yet, so nothing is selected and the label reads "Sin
        // impresora".
        waitUntil { activity.text(R.id.printerNameText) == "Sin impresora" }
        activity.findViewById<View>(R.id.settingsButton).performClick()
        val settings = shadowOf(activity).nextStartedActivityForResult
        assertEquals(SettingsActivity::class.java.name, settings.intent.component?.className)

        UsbPrinterStub.attach(app)
        prefs.saveDeviceName("Caja 2")
        // Simulates settings finishing with RESULT_OK, which runs the launcher callback: reselect
        // the printer and reconnect with the new device name.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null)
        waitUntil { activity.text(R.id.printerNameText) == UsbPrinterStub.PRODUCT_NAME }
        waitUntil { sent("hello").size == 2 }
        assertEquals("Caja 2", sent("hello").last().get("device_name").asString)
    }

    @Test
    fun jobWithoutPrinterIsReportedAsJobError() {
        val activity = open()
        activity.awaitConnected()
        // No device is attached, so no printer is selected and the print result is an error.
        server.sendTicket(ticket)

        waitUntil { sent("job_error").isNotEmpty() }
        val error = sent("job_error").single()
        assertEquals("no_printer", error.get("error_code").asString)
        // The test expects no_printer to be reported as not retryable.
        assertFalse(error.get("retryable").asBoolean)
        val list = activity.findViewById<RecyclerView>(R.id.jobsRecyclerView)
        assertEquals("Error", firstRow(list).findViewById<TextView>(R.id.jobStatusText).text.toString())
    }

    @Test
    fun answersThePingAndReportsPrinterStatus() {
        UsbPrinterStub.attach(app)
        val activity = open()
        activity.awaitConnected()
        waitUntil { activity.text(R.id.printerNameText) == UsbPrinterStub.PRODUCT_NAME }
        server.sendPing(12345)
        waitUntil { sent("pong").isNotEmpty() }
        assertEquals(12345, sent("pong").single().get("timestamp").asLong)

        // Advances the main looper clock by a minute, after which the test expects a status
        // report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        waitUntil { sent("status").isNotEmpty() }
        val status = sent("status").first()
        assertTrue(status.get("printer_connected").asBoolean)
        assertEquals("ok", status.get("paper_status").asString)
        assertEquals(100, status.get("paper_level_percent").asInt)
    }

    @Test
    fun serverCloseShowsReconnectingThenReconnects() {
        val activity = open()
        activity.awaitConnected()
        server.closeConnection()

        waitUntil { activity.text(R.id.statusText) == activity.getString(R.string.status_reconnecting) }
        waitUntil {
            // Each round moves the looper clock one second, letting delayed reconnect work posted
            // there come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            activity.text(R.id.statusText) == activity.getString(R.string.status_connected)
        }
        waitUntil { sent("hello").size == 2 }
        assertEquals(2, prefs.getDeviceId())
    }

    @Test
    fun expiredTokenShowsDialogAndReturnsToWelcome() {
        // Overrides configure's token with one the stub does not accept.
        prefs.saveToken("old-token")
        val activity = open()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the work the click posted before the assertions read its results.
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(prefs.getToken())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun disconnectReturnsToWelcome() {
        val activity = open()
        activity.awaitConnected()
        // The click handler clears the token and starts WelcomeActivity directly, so no waiting is
        // needed.
        activity.findViewById<View>(R.id.disconnectButton).performClick()

        assertNull(prefs.getToken())
        assertEquals(WelcomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
    }
}
