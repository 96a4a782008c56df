// The README's run, not a test: starts the app as a user does, on Robolectric (Android here),
// against the stand-in print server and the stand-in USB printer, and prints what happened.
//   mvn -B test -Dtest=AgentRun -Dtickets=stubs/sample_ticket.json [-Dtoken=another-token]
package com.belsatec.agent.stubs

import android.app.Activity
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.belsatec.agent.MainActivity
import com.belsatec.agent.R
import com.belsatec.agent.firstRow
import com.belsatec.agent.printedText
import com.belsatec.agent.settings.SettingsActivity
import com.belsatec.agent.waitUntil
import java.io.ByteArrayOutputStream
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [UsbPrinterStub.Connection::class])
class AgentRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = PrintServerStub(SERVER_TOKEN, "cafe-central", "Cafe Central").start()
        UsbPrinterStub.attach(app)
        try {
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<Activity>
            val welcome = Robolectric.buildActivity(launcher, launch).setup().get()

            welcome.findViewById<View>(R.id.settingsLink).performClick()
            val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
            settings.findViewById<EditText>(R.id.serverUrlEditText).setText(server.url)
            val usbList = settings.findViewById<RecyclerView>(R.id.usbDevicesRecyclerView)
            firstRow(usbList).performClick()
            settings.findViewById<View>(R.id.saveButton).performClick()

            welcome.findViewById<EditText>(R.id.tokenEditText).setText(System.getProperty("token") ?: SERVER_TOKEN)
            welcome.findViewById<View>(R.id.connectButton).performClick()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(welcome).nextStartedActivity).setup().get()
            waitUntil {
                main.text(R.id.statusText) == main.getString(R.string.status_connected) || ShadowDialog.getLatestDialog() != null
            }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (dialog != null) {
                println("Dialog: ${main.getString(R.string.token_expired_title)}: ${main.getString(R.string.token_expired_message)}")
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                waitUntil { main.isFinishing }
                println("Back to: ${shadowOf(main).nextStartedActivity.component?.shortClassName}")
                printMessages(server)
                return
            }
            waitUntil { main.text(R.id.printerNameText) == UsbPrinterStub.PRODUCT_NAME }

            val receipts = mutableListOf<String>()
            val tickets = System.getProperty("tickets")?.split(',') ?: listOf("stubs/sample_ticket.json")
            for (ticket in tickets) {
                val before = UsbPrinterStub.bytes().size
                val jobId = server.sendTicket(File(ticket.trim()).readText())
                waitUntil {
                    server.received().any { it.get("job_id")?.asString == jobId && it.get("type").asString != "job_ack" }
                }
                receipts += withoutCommands(UsbPrinterStub.bytes().copyOfRange(before, UsbPrinterStub.bytes().size))
            }
            val jobs = main.findViewById<RecyclerView>(R.id.jobsRecyclerView)
            waitUntil { jobs.adapter!!.itemCount == tickets.size }

            println("Status: ${main.text(R.id.statusText)} (${main.text(R.id.statusDetailText)})")
            println(main.text(R.id.tenantText))
            println("Printer: ${main.text(R.id.printerNameText)}")
            for (position in 0 until jobs.adapter!!.itemCount) {
                val row = jobs.adapter!!.createViewHolder(jobs, 0).also { jobs.adapter!!.bindViewHolder(it, position) }.itemView
                println("Job: " + listOf(R.id.jobTypeText, R.id.jobInvoiceText, R.id.jobAmountText, R.id.jobTimestampText, R.id.jobStatusText)
                    .joinToString(" | ") { row.findViewById<TextView>(it).text })
            }
            printMessages(server)
            receipts.forEach { println("Receipt:\n$it") }
        } finally {
            server.shutdown()
        }
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun printMessages(server: PrintServerStub) = server.received().forEach { println("Server received: $it") }

    /** The text of ESC/POS bytes, with the commands that the renderer writes left out. */
    private fun withoutCommands(bytes: ByteArray): String {
        val text = ByteArrayOutputStream()
        var i = 0
        while (i < bytes.size) {
            i += when (bytes[i].toInt()) {
                0x1B -> if (bytes[i + 1].toInt() == 0x40) 2 else 3
                0x1D -> if (bytes[i + 1].toInt() == 0x56) 3 else 5 + (bytes[i + 3].toInt() and 0xFF) + 256 * bytes[i + 4]
                else -> 1.also { text.write(bytes[i].toInt()) }
            }
        }
        return printedText(text.toByteArray())
    }

    private companion object {
        const val SERVER_TOKEN = "demo-token"
    }
}
