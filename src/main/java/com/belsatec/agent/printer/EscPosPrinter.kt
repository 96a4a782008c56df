/*
 * Holds at most one active IPrinter, either a UsbPrinter or a BluetoothPrinter, and routes
 * printing, test pages and status queries through it. selectUsb() and selectBluetooth() drop the
 * current printer, connect the new one and, only on success, store it and save the choice in the
 * printer_prefs SharedPreferences file, which the getSaved...() methods read back. print() tries
 * one reconnect when the printer has dropped, while printTestPage(), getStatus() and isReady() act
 * on the current state as it is.
 */
package com.belsatec.agent.printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbDevice
import android.util.Log
import java.io.IOException

/**
 * Main ESC/POS Printer Manager
 * Handles selection, printing, and status for thermal printers.
 * Supports USB and Bluetooth connections.
 */
class EscPosPrinter(private val context: Context) {

    companion object {
        private const val TAG = "EscPosPrinter"
        private const val PREF_PRINTER_TYPE = "printer_type"
        private const val PREF_USB_DEVICE_NAME = "usb_device_name"
        private const val PREF_BT_DEVICE_ADDRESS = "bt_device_address"
        const val TYPE_USB = "usb"
        const val TYPE_BLUETOOTH = "bluetooth"
    }

    /**
     * Null until a selection connects and again after disconnect(). Every public operation checks
     * it first.
     */
    private var currentPrinter: IPrinter? = null
    /**
     * Records the kind of the last successful selection. disconnect() does not reset it, so it can
     * name a type while no printer is held.
     */
    private var printerType: String = TYPE_USB
    /**
     * Used here only for test pages. BluetoothPrinter.print() builds its own renderer for each
     * job.
     */
    private val renderer = ThermalReceiptRenderer()

    fun getPrinterType(): String = printerType

    /**
     * Select and connect USB printer
     */
    fun selectUsb(device: UsbDevice): Boolean {
        // The old printer is disconnected before the new one tries to connect, so a failed
        // selection leaves no printer selected rather than keeping the old one.
        disconnect()
        val printer = UsbPrinter(context, device)
        if (printer.connect()) {
            currentPrinter = printer
            printerType = TYPE_USB
            // The saved USB identifier is the product name, or the system device name when the
            // product name is null.
            savePrinterSelection(TYPE_USB, device.productName ?: device.deviceName, null)
            Log.i(TAG, "USB printer selected: ${printer.getDisplayName()}")
            return true
        }
        return false
    }

    /**
     * Select and connect Bluetooth printer
     */
    fun selectBluetooth(address: String): Boolean {
        disconnect()
        // Returns false without touching prefs when there is no adapter. getRemoteDevice() throws
        // IllegalArgumentException for a malformed address string, which also returns false.
        val adapter = BluetoothAdapter.getDefaultAdapter() ?: return false
        val device: BluetoothDevice
        try {
            device = adapter.getRemoteDevice(address)
        } catch (e: IllegalArgumentException) {
            Log.e(TAG, "Invalid BT address: $address")
            return false
        }
        val printer = BluetoothPrinter(context, device)
        if (printer.connect()) {
            currentPrinter = printer
            printerType = TYPE_BLUETOOTH
            savePrinterSelection(TYPE_BLUETOOTH, null, address)
            Log.i(TAG, "BT printer selected: ${printer.getDisplayName()}")
            return true
        }
        return false
    }

    /**
     * Print a job
     */
    fun print(job: TicketJob): PrintResult {
        val printer = currentPrinter
        if (printer == null) {
            return PrintResult.Error("no_printer", "No hay impresora seleccionada", retryable = false)
        }
        // One reconnect attempt per job. This covers a BluetoothPrinter whose link was dropped by
        // an earlier write error.
        if (!printer.isConnected()) {
            Log.w(TAG, "Printer disconnected, trying reconnect...")
            if (!printer.connect()) {
                return PrintResult.Error("not_connected", "Impresora desconectada", retryable = true)
            }
        }
        return printer.print(job)
    }

    /**
     * Print test page
     */
    @Throws(IOException::class)
    fun printTestPage(paperWidth: Int = 80): PrintResult {
        val printer = currentPrinter
        if (printer == null) {
            return PrintResult.Error("no_printer", "No hay impresora seleccionada", retryable = false)
        }
        if (!printer.isConnected()) {
            return PrintResult.Error("not_connected", "Impresora desconectada", retryable = true)
        }

        val testData = renderer.renderTestPage(printer.getDisplayName(), paperWidth)

        // IPrinter has no raw-bytes method, so the concrete type is matched to reach printRaw().
        // Any other implementation gets a non-retryable unsupported error. Unlike print(), this
        // method makes no reconnect attempt.
        return when (printer) {
            is UsbPrinter -> printer.printRaw(testData)
            is BluetoothPrinter -> printer.printRaw(testData)
            else -> PrintResult.Error("unsupported", "Tipo de impresora no soportado", retryable = false)
        }
    }

    /**
     * Get printer status
     */
    fun getStatus(): PrinterStatus {
        val printer = currentPrinter
        if (printer != null) {
            return printer.getStatus()
        }
        // With no selection, the status has connected false and the remaining fields take their
        // PrinterStatus defaults.
        return PrinterStatus(
            connected = false,
            printerName = "Sin impresora"
        )
    }

    /**
     * Check if printer is ready
     */
    fun isReady(): Boolean = currentPrinter?.isConnected() == true

    /**
     * Get current printer name
     */
    fun getPrinterName(): String = currentPrinter?.getDisplayName() ?: "Sin impresora"

    /**
     * Disconnect current printer
     */
    fun disconnect() {
        currentPrinter?.disconnect()
        currentPrinter = null
    }

    /**
     * Clean up all resources
     */
    fun destroy() {
        disconnect()
    }

    /**
     * Save printer selection to shared preferences
     */
    private fun savePrinterSelection(type: String, usbName: String?, btAddress: String?) {
        // Only non-null values are written, so selecting Bluetooth keeps a previously saved USB
        // name and vice versa. The type key tells which of the two is current.
        val prefs = context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString(PREF_PRINTER_TYPE, type)
            usbName?.let { putString(PREF_USB_DEVICE_NAME, it) }
            btAddress?.let { putString(PREF_BT_DEVICE_ADDRESS, it) }
            apply()
        }
    }

    /**
     * Get saved printer type
     */
    fun getSavedPrinterType(): String? {
        return context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
            .getString(PREF_PRINTER_TYPE, null)
    }

    /**
     * Get saved USB device name
     */
    fun getSavedUsbDeviceName(): String? {
        return context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
            .getString(PREF_USB_DEVICE_NAME, null)
    }

    /**
     * Get saved Bluetooth device address
     */
    fun getSavedBtAddress(): String? {
        return context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
            .getString(PREF_BT_DEVICE_ADDRESS, null)
    }

    /**
     * Clear saved printer selection
     */
    fun clearSavedPrinter() {
        // clear() wipes the whole printer_prefs file, and then the live connection is dropped as
        // well.
        context.getSharedPreferences("printer_prefs", Context.MODE_PRIVATE)
            .edit().clear().apply()
        disconnect()
    }
}
