/*
 * Runs a Bluetooth LE scan on the IntentService worker thread and keeps that thread alive in a
 * two-second sleep loop while `scanning` stays true. The scan is low-latency and filtered to one
 * service UUID. The callback turns each result named "Brarobex" into a
 * "fi.brarobex.BRAROBEX_SCANNED" broadcast carrying the address, RSSI and raw scan record. If the
 * "mac" extra was given, the address must also match it. onDestroy clears `scanning` to end the
 * loop and stops the scan with the same callback instance.
 */
package fi.brarobex.mobilecommunication;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

public class BackgroundIntentService extends IntentService {
    public static final int initialValue = 0;
    public BluetoothAdapter bluetoothAdapter;
    /**
     * Volatile because onDestroy writes it on the main thread while the loop in onHandleIntent
     * reads it on the worker thread.
     */
    public volatile boolean scanning = false;
    public String targetMac = null;

    public final void broadcastMessage(String action, String newMessage) {
        Intent messageIntent = new Intent(action);
        messageIntent.putExtra("messageToLog", newMessage);
        sendBroadcast(messageIntent);
    }

    public final ScanCallback scanCallback = new ScanCallback() {
        // Wraps after 1000: when the value reaches 1000 it resets to 0 and is incremented to 1.
        // Logged values therefore run 0 to 1000 on the first pass and 1 to 1000 afterwards.
        public int scanCounter = initialValue;

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                // A device with no name makes getName return null, so this throws. The catch below
                // reports it as a crash message instead of letting the callback fail.
                if (result.getDevice().getName().equals("Brarobex")) {
                    // A null targetMac means every "Brarobex" device passes. Otherwise the device's
                    // address must match the "mac" extra exactly.
                    if (targetMac == null || targetMac.equals(result.getDevice().getAddress()))  //MAC BASED FILTERING!
                    {
                        Log.d("", String.valueOf(scanCounter));
                        if (scanCounter >= 1000)
                            scanCounter = initialValue;

                        scanCounter++;
                        // Intent to make a broadcast IntentFilter for result
                        final Intent scannerResultIntent = new Intent();
                        scannerResultIntent.setAction("fi.brarobex.BRAROBEX_SCANNED");
                        scannerResultIntent.putExtra("ScannedDevice", result.getDevice().getAddress());
                        scannerResultIntent.putExtra("ScannedRssi", result.getRssi());
                        // Sends the whole advertisement, not just the manufacturer data, so the
                        // receiver can parse any AD structure from it.
                        scannerResultIntent.putExtra("ScannedBytes", result.getScanRecord().getBytes());
                        sendBroadcast(scannerResultIntent);
                    }
                }
            }
            catch(Exception ex)
            {
                broadcastMessage("fi.brarobex.MESSAGE_TO_LOG", "<b>CRASH: Scan result failed.</b>");
            }
        }
    };

    public BackgroundIntentService() {
        super("BackgroundIntentService");
    }

    @Override
    public void onDestroy() {
        Log.d("", "service destroyed");
        broadcastMessage("fi.brarobex.MESSAGE_TO_LOG",  "Scanning stopped.");
        super.onDestroy();
        // Clearing the flag is what ends the while loop in onHandleIntent and lets the worker
        // thread finish.
        scanning = false;
        // getBluetoothLeScanner gives no scanner while Bluetooth is off, so stopScan is attempted
        // only when the worker has set the adapter and it is not off.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() != BluetoothAdapter.STATE_OFF)
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
    }

    @Override
    public void onHandleIntent(@Nullable Intent intent) { //String mac to filter scanning
        if (intent != null) {
            // Null when the starting intent has no "mac" extra, which turns off address filtering
            // in the callback.
            targetMac = intent.getStringExtra("mac");
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // A local counter for the sleep loop, separate from the callback's own scanCounter.
            int scanCounter;
            ScanFilter.Builder scanFilterBuilder = new ScanFilter.Builder();
            scanFilterBuilder.setServiceUuid(ParcelUuid.fromString("00006900-0000-4000-4944-4553434F3330"));
            ScanFilter scanFilter = scanFilterBuilder.build();
            ArrayList<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(scanFilter);

            ScanSettings scanSettings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();

            broadcastMessage("fi.brarobex.MESSAGE_TO_LOG",  "Scanning started.");
            // On Android 12 and later, without BLUETOOTH_SCAN permission the handler returns
            // without scanning, even though "Scanning started." was already broadcast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            // onDestroy must pass this same scanCallback instance to stopScan for the scan to end.
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, scanCallback);
            scanning = true;
            scanCounter = initialValue;
            // IntentService handles one intent at a time, so later start intents wait until this
            // loop exits.
            while (scanning) {
                try {
                    // An interrupt only prints a stack trace. The loop keeps running until the
                    // flag is cleared.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Log.d("", String.valueOf(scanCounter));
                if (scanCounter >= 1000)
                    scanCounter = initialValue;

                scanCounter++;
            }
        }
    }
}
