/*
 * Settings screen that fills a form from stored preferences, lets the user pick a paper width and
 * a USB or Bluetooth connection, lists matching printers, and writes the choices back. After
 * binding and creating the Preferences, onCreate calls loadSettings, which checks the saved chips
 * and opens one device section. Opening a section runs discovery again and rebuilds that list's
 * adapter. A tap in the list records the device and shows the test-print button. The fields
 * connectionType, selectedUsbDevice and selectedBtDevice are shared by the chip listener, the list
 * callbacks, saveSettings and the test print.
 */
package com.belsatec.agent.settings

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.belsatec.agent.databinding.ActivitySettingsBinding
import com.belsatec.agent.printer.BluetoothPrinter
import com.belsatec.agent.printer.EscPosPrinter
import com.belsatec.agent.printer.PrintResult
import com.belsatec.agent.printer.UsbPrinter
import com.belsatec.agent.utils.Preferences

class SettingsActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySettingsBinding
    private lateinit var prefs: Preferences
    /**
     * Set either by a tap in the list or during discovery from the saved preference. Switching
     * sections never clears it, so saveSettings uses only the device that matches connectionType.
     */
    private var selectedBtDevice: BluetoothDevice? = null
    private var selectedUsbDevice: UsbDevice? = null
    private var usbDevices = listOf<UsbDevice>()
    private var btDevices = listOf<BluetoothDevice>()
    /**
     * Holds either "usb" or "bluetooth". It is stored as the printer type and decides which
     * selected device is used.
     */
    private var connectionType = "usb"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        prefs = Preferences(this)

        setupToolbar()
        loadSettings()
        setupPrinterTypeChips()
        setupConnectionTypeChips()
        setupDeviceLists()
        setupSaveButton()
        setupTestPrintButton()
    }

    private fun setupToolbar() {
        binding.backButton.setOnClickListener { finish() }
    }

    private fun loadSettings() {
        binding.deviceNameEditText.setText(prefs.getDeviceName())
        binding.serverUrlEditText.setText(prefs.getServerUrl())

        // Any other stored value, including none, falls back to the 80 mm chip.
        when (prefs.getDeviceType()) {
            "thermal_58mm" -> binding.chip58mm.isChecked = true
            "thermal_76mm" -> binding.chip76mm.isChecked = true
            else -> binding.chip80mm.isChecked = true
        }

        // The connection chip listener is only attached later in onCreate, so checking a chip here
        // does not fire it. That is why connectionType and the section are also set by hand.
        if (prefs.getPrinterType() == "bluetooth") {
            binding.chipBluetooth.isChecked = true
            connectionType = "bluetooth"
            showBtSection()
        } else {
            binding.chipUsb.isChecked = true
            connectionType = "usb"
            showUsbSection()
        }
    }

    private fun setupPrinterTypeChips() {
        // Nothing happens on change. The paper width is read from the chips only when saving or
        // test printing.
        binding.printerTypeChipGroup.setOnCheckedStateChangeListener { _, _ ->
            // El ancho seleccionado se lee al guardar
        }
    }

    private fun setupConnectionTypeChips() {
        // If neither chip id is in checkedIds, nothing changes and connectionType keeps its
        // previous value.
        binding.connectionTypeChipGroup.setOnCheckedStateChangeListener { _, checkedIds ->
            when {
                checkedIds.contains(binding.chipUsb.id) -> {
                    connectionType = "usb"
                    showUsbSection()
                }
                checkedIds.contains(binding.chipBluetooth.id) -> {
                    connectionType = "bluetooth"
                    showBtSection()
                }
            }
        }
    }

    private fun showUsbSection() {
        binding.usbSelectorCard.visibility = View.VISIBLE
        binding.btSelectorCard.visibility = View.GONE
        // Hidden on every section switch. The user must tap a list entry again before testing,
        // even when a device was preselected from preferences.
        binding.testPrintButton.visibility = View.GONE
        discoverUsbDevices()
    }

    private fun showBtSection() {
        binding.usbSelectorCard.visibility = View.GONE
        binding.btSelectorCard.visibility = View.VISIBLE
        binding.testPrintButton.visibility = View.GONE
        discoverBtDevices()
    }

    private fun setupDeviceLists() {
        binding.usbDevicesRecyclerView.layoutManager = LinearLayoutManager(this)
        binding.btDevicesRecyclerView.layoutManager = LinearLayoutManager(this)
    }

    private fun discoverUsbDevices() {
        usbDevices = UsbPrinter.findUsbPrinters(this)

        if (usbDevices.isEmpty()) {
            binding.noUsbText.visibility = View.VISIBLE
            binding.usbDevicesRecyclerView.visibility = View.GONE
        } else {
            binding.noUsbText.visibility = View.GONE
            binding.usbDevicesRecyclerView.visibility = View.VISIBLE

            val adapter = UsbDeviceAdapter(usbDevices) { device ->
                selectedUsbDevice = device
                // Solicitar permiso USB
                val usbManager = getSystemService(USB_SERVICE) as UsbManager
                // Request code 0 with FLAG_UPDATE_CURRENT reuses and updates the same
                // PendingIntent on repeated taps. Android 12 and later require a mutability flag
                // such as FLAG_IMMUTABLE.
                val permissionIntent = android.app.PendingIntent.getBroadcast(
                    this, 0, Intent("android.hardware.usb.action.USB_DEVICE_ATTACHED"),
                    android.app.PendingIntent.FLAG_UPDATE_CURRENT or android.app.PendingIntent.FLAG_IMMUTABLE
                )
                usbManager.requestPermission(device, permissionIntent)
                Toast.makeText(this, "Impresora USB seleccionada: ${device.productName}", Toast.LENGTH_SHORT).show()
                binding.testPrintButton.visibility = View.VISIBLE
            }
            binding.usbDevicesRecyclerView.adapter = adapter

            // Pre-seleccionar si ya estaba guardada
            prefs.getUsbDeviceName()?.let { savedName ->
                val saved = usbDevices.find { it.productName == savedName }
                // Matches by productName only, and the first device with that name wins.
                // Preselection sets the field but asks for no permission and leaves the test
                // button hidden.
                if (saved != null) {
                    selectedUsbDevice = saved
                }
            }
        }
    }

    private fun discoverBtDevices() {
        btDevices = BluetoothPrinter.findBtPrinters(this)

        if (btDevices.isEmpty()) {
            binding.noBtText.visibility = View.VISIBLE
            binding.btDevicesRecyclerView.visibility = View.GONE
        } else {
            binding.noBtText.visibility = View.GONE
            binding.btDevicesRecyclerView.visibility = View.VISIBLE

            val adapter = BtDeviceAdapter(btDevices) { device ->
                selectedBtDevice = device
                Toast.makeText(this, "Impresora BT seleccionada: ${device.name}", Toast.LENGTH_SHORT).show()
                binding.testPrintButton.visibility = View.VISIBLE
            }
            binding.btDevicesRecyclerView.adapter = adapter

            // Pre-seleccionar si ya estaba guardada
            prefs.getBtAddress()?.let { savedAddress ->
                val saved = btDevices.find { it.address == savedAddress }
                // Matches by hardware address, so a renamed Bluetooth device is still found.
                if (saved != null) {
                    selectedBtDevice = saved
                }
            }
        }
    }

    private fun setupSaveButton() {
        binding.saveButton.setOnClickListener {
            saveSettings()
        }
    }

    /**
     * Prints the test page on the picked printer at the checked paper width. Connecting and
     * writing run off the main thread; the result comes back as a toast.
     */
    private fun setupTestPrintButton() {
        binding.testPrintButton.setOnClickListener {
            val paperWidth = when {
                binding.chip58mm.isChecked -> 58
                binding.chip76mm.isChecked -> 76
                else -> 80
            }
            // The values are copied on the main thread before the worker starts. Later chip or
            // list changes cannot alter a print that is already running. For Bluetooth, only the
            // address is passed on.
            val type = connectionType
            val usbDevice = selectedUsbDevice
            val btAddress = selectedBtDevice?.address
            Thread {
                val printer = EscPosPrinter(this)
                // At most one select call runs, chosen by the captured type. It is skipped if no
                // device of that type was picked.
                if (type == "usb" && usbDevice != null) printer.selectUsb(usbDevice)
                if (type == "bluetooth" && btAddress != null) printer.selectBluetooth(btAddress)
                val result = printer.printTestPage(paperWidth)
                // The printer is released on the worker thread before the result is posted to the
                // UI.
                printer.destroy()
                runOnUiThread {
                    // Any result that is not PrintResult.Error is reported as success.
                    val text = if (result is PrintResult.Error) result.message else "Prueba impresa"
                    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
                }
            }.start()
        }
    }

    private fun saveSettings() {
        // Null text becomes an empty string, and surrounding whitespace is trimmed before
        // validation.
        val deviceName = binding.deviceNameEditText.text?.toString()?.trim() ?: ""
        val serverUrl = binding.serverUrlEditText.text?.toString()?.trim() ?: ""

        // A blank name puts an error on the field and returns before anything is written.
        if (deviceName.isBlank()) {
            binding.deviceNameEditText.error = "Requerido"
            return
        }

        // Guardar nombre y servidor
        prefs.saveDeviceName(deviceName)
        // A blank URL leaves the stored server URL unchanged.
        if (serverUrl.isNotBlank()) {
            prefs.saveServerUrl(serverUrl)
        }

        // Guardar tipo de dispositivo
        val deviceType = when {
            // Uses the same chip-to-string mapping that loadSettings reads back.
            binding.chip58mm.isChecked -> "thermal_58mm"
            binding.chip76mm.isChecked -> "thermal_76mm"
            else -> "thermal_80mm"
        }
        prefs.saveDeviceType(deviceType)

        // Guardar tipo de conexión
        prefs.savePrinterType(connectionType)

        // Guardar impresora seleccionada
        when {
            // If no device of the current type was picked, the previously stored device is kept.
            // When productName is null, the USB fallback stores deviceName. Discovery compares
            // only productName, so such a name is never preselected.
            connectionType == "usb" && selectedUsbDevice != null -> {
                val name = selectedUsbDevice!!.productName ?: selectedUsbDevice!!.deviceName
                prefs.saveUsbDeviceName(name)
            }
            connectionType == "bluetooth" && selectedBtDevice != null -> {
                prefs.saveBtAddress(selectedBtDevice!!.address)
            }
        }

        Toast.makeText(this, "Configuración guardada", Toast.LENGTH_SHORT).show()
        // RESULT_OK is set only on a successful save. The back button finishes without setting a
        // result.
        setResult(RESULT_OK)
        finish()
    }
}
