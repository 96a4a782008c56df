/*
 * Runs the connected print agent: it opens a WebSocketManager with the saved server URL, token and
 * device identity, and answers its callbacks. Printer selection, each print job and each status
 * request go to the single worker thread. A selection queued earlier therefore finishes before a
 * later job prints. Results go back to the server from that thread, while the job history and
 * status widgets are touched only on the main thread. Returning from settings with RESULT_OK
 * reselects the printer and replaces the connection; disconnect or an expired token clears the
 * token and hands over to WelcomeActivity.
 */
package com.belsatec.agent

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsatec.agent.databinding.ActivityMainBinding
import com.belsatec.agent.printer.EscPosPrinter
import com.belsatec.agent.printer.PrintResult
import com.belsatec.agent.printer.TicketJob
import com.belsatec.agent.printer.UsbPrinter
import com.belsatec.agent.settings.SettingsActivity
import com.belsatec.agent.utils.Preferences
import com.belsatec.agent.websocket.WebSocketManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The print agent at work: keeps the server connection, prints each job on the printer chosen in
 * settings and lists the jobs. WebSocket callbacks arrive off the main thread; printer work runs
 * on one worker thread, and the screen is updated on the main thread.
 */
class MainActivity : AppCompatActivity(), WebSocketManager.WebSocketCallback {

    private lateinit var binding: ActivityMainBinding
    private lateinit var prefs: Preferences
    private lateinit var printer: EscPosPrinter
    private var wsManager: WebSocketManager? = null
    /**
     * One thread for all printer work, so selection, printing, status reads and destroy never
     * overlap and run in the order they were queued.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val jobAdapter = JobAdapter()
    /**
     * Newest first, touched only on the main thread; the adapter is handed a copy each time.
     */
    private val jobs = mutableListOf<PrintJobHistory>()

    // A save in settings is applied on return: printer and server.
    private val settingsLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == RESULT_OK) {
            selectPrinter()
            // Torn down here because connect() simply overwrites wsManager and keeps no other
            // reference to the old manager.
            wsManager?.destroy()
            connect()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Preferences(this)
        printer = EscPosPrinter(this)

        binding.jobsRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.jobsRecyclerView.adapter = jobAdapter
        binding.settingsButton.setOnClickListener {
            settingsLauncher.launch(Intent(this, SettingsActivity::class.java))
        }
        binding.disconnectButton.setOnClickListener {
            wsManager?.disconnect()
            prefs.clearToken()
            backToWelcome()
        }

        selectPrinter()
        connect()
    }

    override fun onDestroy() {
        wsManager?.destroy()
        // Queued rather than called directly, so it runs after any print still waiting on the
        // worker; shutdown() lets queued tasks finish but accepts no new ones.
        worker.execute { printer.destroy() }
        worker.shutdown()
        super.onDestroy()
    }

    private fun connect() {
        // The server URL shows as detail while connecting; a missing token is passed as an empty
        // string, and the callback is attached before connect() starts.
        showStatus(R.string.connecting, R.color.status_reconnecting, R.drawable.ic_disconnected, prefs.getServerUrl())
        wsManager = WebSocketManager(
            prefs.getServerUrl(), prefs.getToken().orEmpty(), prefs.getDeviceName(), prefs.getDeviceType()
        ).also {
            it.callback = this
            it.connect()
        }
    }

    /** Selects the printer saved in settings: its type, then the USB device name or BT address. */
    private fun selectPrinter() {
        // Preferences are read on the calling thread; only the USB lookup and the selection move
        // to the worker.
        val type = prefs.getPrinterType()
        val usbName = prefs.getUsbDeviceName()
        val btAddress = prefs.getBtAddress()
        worker.execute {
            when (type) {
                EscPosPrinter.TYPE_BLUETOOTH -> btAddress?.let { printer.selectBluetooth(it) }
                // A USB device matches when its product name, or its device name if it has none,
                // equals the saved name; with no match or no saved address, no select call is made
                // and the printer is left as it was.
                EscPosPrinter.TYPE_USB -> UsbPrinter.findUsbPrinters(this)
                    .find { (it.productName ?: it.deviceName) == usbName }
                    ?.let { printer.selectUsb(it) }
            }
            // Read after selection on the same thread, so the label names the printer later jobs
            // will use.
            val name = printer.getPrinterName()
            runOnUiThread { binding.printerNameText.text = name }
        }
    }

    /**
     * A null detail leaves the detail line as it was.
     */
    private fun showStatus(text: Int, color: Int, icon: Int, detail: String?) {
        binding.statusIndicator.setImageResource(icon)
        binding.statusText.setText(text)
        binding.statusText.setTextColor(getColor(color))
        detail?.let { binding.statusDetailText.text = it }
    }

    private fun backToWelcome() {
        startActivity(Intent(this, WelcomeActivity::class.java))
        finish()
    }

    // ─── WebSocketCallback ──────────────────────────────────────────────────────

    override fun onWelcome(deviceId: Int, tenantName: String, tenantSlug: String, serverTime: Long) {
        prefs.saveTenantInfo(tenantSlug, tenantName)
        prefs.saveDeviceId(deviceId)
        runOnUiThread {
            showStatus(R.string.status_connected, R.color.status_connected, R.drawable.ic_connected, prefs.getServerUrl())
            binding.tenantText.text = getString(R.string.tenant_info, tenantName)
        }
    }

    override fun onConnectionStateChanged(connected: Boolean) {
        // Only the lost connection is shown here; the connected state waits for onWelcome, which
        // also brings the tenant.
        if (!connected) runOnUiThread {
            showStatus(R.string.status_disconnected, R.color.status_disconnected, R.drawable.ic_disconnected, null)
        }
    }

    override fun onError(message: String) {
        runOnUiThread {
            showStatus(R.string.status_disconnected, R.color.status_disconnected, R.drawable.ic_disconnected, message)
        }
    }

    override fun onReconnecting() {
        runOnUiThread {
            showStatus(R.string.status_reconnecting, R.color.status_reconnecting, R.drawable.ic_disconnected, null)
        }
    }

    override fun onPrintJob(job: TicketJob) {
        // Captured now, so the result goes back over the manager that delivered the job even if a
        // settings return replaces wsManager meanwhile.
        val ws = wsManager ?: return
        worker.execute {
            val result = printer.print(job)
            when (result) {
                is PrintResult.Success -> ws.sendJobDone(job.jobId, result.pagesPrinted)
                is PrintResult.Error -> ws.sendJobError(job.jobId, result.code, result.message, result.retryable)
            }
            runOnUiThread { addJob(job, result is PrintResult.Success) }
        }
    }

    private fun addJob(job: TicketJob, printed: Boolean) {
        val payload = job.payload
        // Top-level total first, then summary.total, else 0.0; for example 118.75 formats as "L
        // 118.75" and 1234.5 as "L 1,234.50", the US locale fixing comma and point.
        val total = payload.total ?: payload.summary?.total ?: 0.0
        jobs.add(0, PrintJobHistory(
            jobId = job.jobId,
            ticketType = payload.ticket_type ?: "",
            invoiceNumber = payload.invoice_number ?: "",
            totalAmount = String.format(Locale.US, "L %,.2f", total),
            formattedTimestamp = SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US).format(Date()),
            status = if (printed) "printed" else "failed",
            timestamp = System.currentTimeMillis()
        ))
        // A fresh list each time, so later inserts into jobs don't change what the adapter was
        // given.
        jobAdapter.updateJobs(jobs.toList())
        // Nothing in this class makes the empty text visible again once a job is listed.
        binding.emptyJobsText.visibility = View.GONE
    }

    override fun onRequestStatus() {
        val ws = wsManager ?: return
        worker.execute {
            // Read on the worker, so a status request waits behind any print already queued.
            val status = printer.getStatus()
            ws.sendStatus(status.connected, status.paperStatus, status.paperLevelPercent, status.lastError)
        }
    }

    override fun onPong() {}

    override fun onTokenExpired() {
        runOnUiThread {
            // Not cancelable, so OK, which drops the token and returns to the welcome screen, is
            // the only way out.
            AlertDialog.Builder(this)
                .setTitle(R.string.token_expired_title)
                .setMessage(R.string.token_expired_message)
                .setCancelable(false)
                .setPositiveButton(R.string.token_dialog_ok) { _, _ ->
                    prefs.clearToken()
                    backToWelcome()
                }
                .show()
        }
    }
}
