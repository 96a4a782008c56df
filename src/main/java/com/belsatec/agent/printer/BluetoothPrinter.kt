/*
 * Drives a paired thermal printer over a Bluetooth RFCOMM serial link and implements IPrinter for
 * it. The companion lists bonded devices to pick from. connect() opens the socket and stores its
 * output stream, and isConnected(), print(), printRaw() and disconnect() all read that shared
 * state. connect() must succeed first, since both print paths return a not_connected error
 * otherwise. print() renders a TicketJob with ThermalReceiptRenderer and sends the bytes in one
 * write, while printRaw() sends bytes the caller has already encoded.
 */
package com.belsatec.agent.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.util.Log
import java.io.IOException
import java.io.OutputStream
import java.util.UUID

/**
 * Bluetooth printer (thermal) via SPP
 * Uses standard Bluetooth SPP UUID: 00001101-0000-1000-8000-00805F9B34FB
 */
class BluetoothPrinter(
    private val context: Context,
    private val btDevice: BluetoothDevice
) : IPrinter {

    companion object {
        private const val TAG = "BtPrinter"
        private const val SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB"
        private const val BT_CONNECT_TIMEOUT_MS = 10_000L

        fun findBtPrinters(context: Context): List<BluetoothDevice> {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            if (adapter == null) {
                Log.w(TAG, "No Bluetooth adapter")
                return emptyList()
            }
            // Bluetooth is available
            val bondedDevices = adapter.bondedDevices
            // Only the lambda's last expression decides the filter, so the name tests above it are
            // evaluated and then discarded. A null bondedDevices set yields an empty list.
            return bondedDevices?.filter { device ->
                val name = device.name?.lowercase() ?: ""
                // Common printer name patterns are checked, but every paired device is kept
                name.contains("printer") ||
                name.contains("thermal") ||
                name.contains("pos") ||
                name.contains("receipt") ||
                name.contains("esc") ||
                name.contains("bixolon") ||
                name.contains("epson") ||
                name.contains("star") ||
                name.contains("xprinter") ||
                name.contains("gprinter")
                true
            }?.toList() ?: emptyList()
        }
    }

    /**
     * connect() sets the socket and stream together, disconnect() clears them together, and
     * isConnected() requires both.
     */
    private var socket: BluetoothSocket? = null
    private var outputStream: OutputStream? = null
    /**
     * Busy flag for print(). It is set before the write and cleared on every exit path and in
     * disconnect(), so a print() call made while another is still writing on this instance gets a
     * retryable busy error.
     */
    private var isPrinting = false

    override fun getDisplayName(): String = btDevice.name ?: btDevice.address

    override fun connect(): Boolean {
        Log.d(TAG, "Connecting to BT device: ${getDisplayName()}")
        return try {
            socket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString(SPP_UUID))
            // Cancel discovery to speed up connection
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
            val sock = socket
            if (sock != null) {
                // connect() blocks until the link is up or throws IOException, and an IOException
                // routes to the fallback below.
                sock.connect()
                outputStream = sock.outputStream
                Log.i(TAG, "BT printer connected: ${getDisplayName()}")
                true
            } else {
                false
            }
        } catch (e: SecurityException) {
            Log.e(TAG, "BT security exception: ${e.message}")
            false
        } catch (e: IOException) {
            Log.e(TAG, "BT connection failed: ${e.message}")
            runCatching { socket?.close() }
            // Try fallback: connect via channel 1
            var fallbackSocket: BluetoothSocket? = null
            try {
                Log.d(TAG, "Trying fallback connection method...")
                // The fallback uses reflection to call the device's hidden
                // createRfcommSocket(int), which opens RFCOMM channel 1 directly and skips the
                // service-record lookup by UUID. Any failure here, including a reflection error,
                // makes connect() return false.
                val m = btDevice.javaClass.getMethod("createRfcommSocket", Int::class.javaPrimitiveType)
                fallbackSocket = m.invoke(btDevice, 1) as BluetoothSocket
                fallbackSocket.connect()
                socket = fallbackSocket
                outputStream = fallbackSocket.outputStream
                Log.i(TAG, "BT printer connected via fallback: ${getDisplayName()}")
                true
            } catch (e2: Exception) {
                Log.e(TAG, "Fallback also failed: ${e2.message}")
                runCatching { fallbackSocket?.close() }
                false
            }
        }
    }

    override fun isConnected(): Boolean = socket?.isConnected == true && outputStream != null

    override fun getStatus(): PrinterStatus {
        if (!isConnected()) return PrinterStatus(false, "unknown", 0, "BT not connected", getDisplayName())
        return PrinterStatus(true, "ok", 100, printerName = getDisplayName())
    }

    override fun print(job: TicketJob): PrintResult {
        // The connection is checked before the busy flag, and both errors are retryable.
        if (!isConnected()) return PrintResult.Error("not_connected", "BT printer not connected", retryable = true)
        if (isPrinting) return PrintResult.Error("busy", "Printer is busy", retryable = true)
        isPrinting = true

        return try {
            val renderer = ThermalReceiptRenderer()
            val data = renderer.render(job)
            Log.i(TAG, "Printing job ${job.jobId}: ${data.size} bytes via BT")
            outputStream?.write(data)
            outputStream?.flush()
            Log.i(TAG, "Successfully sent ${data.size} bytes for job ${job.jobId}")
            isPrinting = false
            PrintResult.Success(job.copies)
        } catch (e: IOException) {
            Log.e(TAG, "BT print error: ${e.message}", e)
            isPrinting = false
            // Drop the connection on write failure
            disconnect()
            PrintResult.Error("bt_write_error", e.message ?: "BT write failed", retryable = true)
        } catch (e: Exception) {
            Log.e(TAG, "BT print error: ${e.message}", e)
            isPrinting = false
            PrintResult.Error("print_error", e.message ?: "Unknown error", retryable = true)
        }
    }

    override fun disconnect() {
        Log.d(TAG, "Disconnecting BT printer")
        // If closing the stream throws, socket.close() is skipped. The fields below are still
        // nulled and the busy flag is reset, so the instance always reads as disconnected
        // afterwards.
        try {
            outputStream?.close()
            socket?.close()
        } catch (e: Exception) {
            Log.e(TAG, "Error disconnecting BT: ${e.message}")
        }
        outputStream = null
        socket = null
        isPrinting = false
    }

    /**
     * Print raw ESC/POS bytes (for test print)
     */
    fun printRaw(data: ByteArray): PrintResult {
        // Bypasses both the busy flag and the renderer, and reports one copy on success.
        if (!isConnected()) return PrintResult.Error("not_connected", "BT printer not connected", retryable = true)
        return try {
            outputStream?.write(data)
            outputStream?.flush()
            PrintResult.Success(1)
        } catch (e: Exception) {
            PrintResult.Error("print_error", e.message ?: "Unknown", retryable = true)
        }
    }
}
