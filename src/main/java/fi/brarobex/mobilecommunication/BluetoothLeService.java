/*
 * Wraps Android's BluetoothGatt so that a bound client drives one reader connection through plain
 * method calls, while every outcome comes back later as an Intent broadcast. A client binds, gets
 * the instance through LocalBinder, calls initialize to fetch the adapter, then calls connect with
 * a MAC address. The callback starts service discovery on connect, and the characteristic methods
 * have services to work on only after the services-discovered broadcast. Bytes from reads, writes
 * and notifications all go out under one data action with the raw value. Failures go out as text
 * wrapped in b tags under a log action. The bluetoothGatt field is the shared state: connect sets
 * it, close releases and clears it, and unbinding calls close.
 */
package fi.brarobex.mobilecommunication;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

/* Holds the GATT connection to one reader. Every GATT event is broadcast to DeviceControlActivity. */
public class BluetoothLeService extends Service {

    /**
     * Set by initialize; while it is null, connect only logs and returns false.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Non-null from a connect that reached connectGatt until close. Disconnect keeps the object,
     * so the callback still reports the disconnection.
     */
    private BluetoothGatt bluetoothGatt;

    /**
     * Sends a bare action with no extras, so receivers tell events apart by the action string
     * alone.
     */
    private void broadcastUpdate(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * Log text travels under its own action in the messageToLog extra, so receivers can keep it
     * apart from data broadcasts; callers wrap the text in b tags.
     */
    private void broadcastMessage(String newMessage) {
        Intent messageIntent = new Intent("com.example.bluetooth.le.LOG_MESSAGE");
        messageIntent.putExtra("messageToLog", newMessage);
        sendBroadcast(messageIntent);
    }

    // Reads, writes and notifications all hand the characteristic's bytes on in the same way.
    private void broadcastData(BluetoothGattCharacteristic characteristic) {
        Intent dataIntent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        // getValue gives the characteristic's current bytes, so the receiver sees whatever was
        // last read, written or notified.
        dataIntent.putExtra("com.example.bluetooth.le.EXTRA_DATA", characteristic.getValue());
        sendBroadcast(dataIntent);
    }

    // A completed read or write hands the bytes on, a failed one is reported.
    private void broadcastResult(BluetoothGattCharacteristic characteristic, int status, String operation) {
        // Example: a read that ends with GATT_SUCCESS (0) broadcasts the bytes, while any other
        // status, say 5, becomes the bold text "Reading failed: 5".
        if (status == BluetoothGatt.GATT_SUCCESS)
            broadcastData(characteristic);
        else
            broadcastMessage("<b>" + operation + " failed: " + status + "</b>.");
    }

    /**
     * Created once per service and passed to every connectGatt call, so each connection reports
     * through the same broadcasts.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Other states, such as connecting or disconnecting, are ignored. Status is not
            // checked, so a connect attempt that ends in the disconnected state still yields the
            // disconnected broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // The services are discovered as soon as the reader is connected.
                if (!gatt.discoverServices())
                    broadcastMessage("<b>Service discovery failed</b>.");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only success announces the services. On failure, clients waiting for the services
            // broadcast get the log message instead.
            if (status == BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            else
                broadcastMessage("<b>Service discovery failed: " + status + "</b>.");
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastResult(characteristic, status, "Reading");
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            broadcastResult(characteristic, status, "Writing");
        }

        // Notifications carry no status, so their bytes are always passed on.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastData(characteristic);
        }
    };

    /**
     * Lets a client in the same process reach this instance directly once bound.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind, but every one returns this same service.
        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // onUnbind runs once the last client has unbound, so closing here keeps the GATT
        // connection from outliving its users.
        close();
        return super.onUnbind(intent);
    }

    /* Returns false when the device has no Bluetooth adapter. */
    public boolean initialize() {
        // A null from getSystemService means the platform offers no Bluetooth service.
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            return false;
        bluetoothAdapter = bluetoothManager.getAdapter();
        // This must be called, and return true, before connect can do anything.
        return bluetoothAdapter != null;
    }

    /* Connects to the GATT server of the reader. The result arrives as a broadcast. */
    public boolean connect(String address) {
        if (bluetoothAdapter == null) {
            broadcastMessage("<b>Bluetooth not initialized</b>.");
            return false;
        }
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, which is
            // the case caught below. A well-formed address of an absent reader still gets a device
            // object.
            final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
            // autoConnect false asks for a direct connection attempt. A true result from connect
            // means only that the request was issued, not that the reader is connected.
            bluetoothGatt = device.connectGatt(this, false, gattCallback);
        } catch (IllegalArgumentException ex) {
            broadcastMessage("<b>Device not found: " + address + "</b>.");
            return false;
        }
        return true;
    }

    public void disconnect() {
        // The object stays in place after disconnect, so close is still needed to free it.
        if (bluetoothGatt != null)
            bluetoothGatt.disconnect();
    }

    public void close() {
        if (bluetoothGatt != null) {
            // Clearing the field lets close be called again harmlessly and sends later
            // getSupportedGattServices calls down the null branch.
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    /**
     * Returns null before connect and after close. The list can be empty until discovery has
     * finished.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null)
            return null;
        return bluetoothGatt.getServices();
    }

    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        // A false return means the request was not started. The value itself arrives later through
        // onCharacteristicRead.
        if (!bluetoothGatt.readCharacteristic(characteristic))
            broadcastMessage("<b>Reading failed</b>.");
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        // Writes the value already set on the characteristic; the outcome comes back through
        // onCharacteristicWrite.
        if (!bluetoothGatt.writeCharacteristic(characteristic))
            broadcastMessage("<b>Writing failed</b>.");
    }

    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Changes only local delivery of notifications, and its return value is not checked.
        bluetoothGatt.setCharacteristicNotification(characteristic, enabled);
    }
}
