// Stand-in for a Bluetooth thermal printer, on Robolectric's Bluetooth shadows: a paired, named
// device on an enabled adapter, whose socket writes go to a stream that keeps them.
package com.belsatec.agent.stubs

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import java.io.ByteArrayOutputStream
import java.io.PipedOutputStream
import java.util.UUID
import org.robolectric.Shadows.shadowOf

object BluetoothPrinterStub {
    const val ADDRESS = "00:11:22:33:44:55"
    const val NAME = "BT Thermal Printer"
    private val SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")
    private var sink = Sink()

    /** Pairs the printer and forgets what it was sent before. */
    fun pair(app: Application): BluetoothDevice {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName(NAME)
        shadowOf(adapter).setBondedDevices(setOf(device))
        sink = Sink()
        // Robolectric hands every device the same socket, so its output stream is set here.
        shadowOf(device.createRfcommSocketToServiceRecord(SPP_UUID)).setOutputStream(sink)
        return device
    }

    /** The bytes that the printer was sent. */
    fun bytes(): ByteArray = sink.bytes()

    private class Sink : PipedOutputStream() {
        private val kept = ByteArrayOutputStream()

        @Synchronized override fun write(b: Int) = kept.write(b)

        @Synchronized override fun write(b: ByteArray, off: Int, len: Int) = kept.write(b, off, len)

        override fun flush() {}

        override fun close() {}

        @Synchronized fun bytes(): ByteArray = kept.toByteArray()
    }
}
