/*
 * Each Reader hooks its device's GATT connections through the shadow interceptor. Every new
 * connection counts itself in connections, clears rndB and receivedFrame, and builds fresh
 * services. It also wraps the app's callback so that a write to the command characteristic is
 * handled before the app hears of it. The handshake state carries across writes: the first command
 * after connecting sets the answer and rndB, and every later command overwrites receivedFrame, so
 * only a new connection starts the handshake again. The key must have a length AES accepts, or
 * every command is silently dropped. The link is announced on the main looper, so a test must run
 * that looper before the app sees the connection.
 */
package fi.brarobex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for a BLE RFID reader under Robolectric; it is no real device. It advertises a scan
 * record (flags, the reader service UUID, its name and manufacturer data whose last byte is the
 * dynamic ID flag) into the scans whose filters match it, and answers a GATT connection with the
 * reader's layout: service 2 holds the app ID, the custom parameters, the answer and the command.
 * It does the reader's side of the AES handshake with its own key and keeps what it received.
 */
public class Reader {

    public static final UUID SERVICE_UUID = UUID.fromString("00006900-0000-4000-4944-4553434F3330");

    public final BluetoothDevice device;
    public final String appId;
    public final byte[] customParameters;
    public final byte[] key;
    public final int rssi;
    public final boolean dynamicIdSupported;

    /* The reader's own rndB of the last handshake, and the second command it decrypted. */
    public volatile byte[] rndB;
    public volatile byte[] receivedFrame;
    public volatile int connections = 0;

    private BluetoothGattCharacteristic answer;
    private BluetoothGattCharacteristic command;

    public Reader(String address, String name, String appId, byte[] customParameters, byte[] key, int rssi, boolean dynamicIdSupported) {
        this.device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        this.appId = appId;
        this.customParameters = customParameters;
        this.key = key;
        this.rssi = rssi;
        this.dynamicIdSupported = dynamicIdSupported;
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public Reader(String address, String appId, byte[] key, int rssi, boolean dynamicIdSupported) {
        this(address, "Brarobex", appId, new byte[] {1, 1, 0}, key, rssi, dynamicIdSupported);
    }

    public String address() {
        return device.getAddress();
    }

    public byte[] scanRecord() {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.writeBytes(new byte[] {2, 0x01, 0x06});
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(SERVICE_UUID.getLeastSignificantBits()).putLong(SERVICE_UUID.getMostSignificantBits());
        record.write(17);
        record.write(0x07);
        record.writeBytes(uuid.array());
        byte[] name = device.getName().getBytes(StandardCharsets.UTF_8);
        record.write(name.length + 1);
        record.write(0x09);
        record.writeBytes(name);
        record.writeBytes(new byte[] {4, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) (dynamicIdSupported ? 1 : 0)});
        return record.toByteArray();
    }

    /* Later scans get the result through addScanResult; running scans get it as the host would
       hand it, when one of their filters matches. */
    public void advertise() {
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(scanRecord()), rssi, SystemClock.elapsedRealtimeNanos());
        ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ShadowBluetoothLeScanner.ScanParams scan : scanner.getActiveScans()) {
            List<ScanFilter> filters = scan.scanFilters();
            if (scan.scanCallback() != null && (filters == null || filters.stream().anyMatch(f -> f.matches(result))))
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private void onNewGattConnection(BluetoothGatt gatt) {
        connections++;
        rndB = null;
        receivedFrame = null;
        final ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();

        final List<BluetoothGattService> services = Arrays.asList(
                new BluetoothGattService(UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(UUID.fromString("00001801-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY),
                new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY));
        BluetoothGattService readerService = services.get(2);
        BluetoothGattCharacteristic appIdCharacteristic = characteristic(readerService, 1, BluetoothGattCharacteristic.PROPERTY_READ);
        appIdCharacteristic.setValue(appId.getBytes(StandardCharsets.UTF_8));
        BluetoothGattCharacteristic paramsCharacteristic = characteristic(readerService, 2, BluetoothGattCharacteristic.PROPERTY_READ);
        paramsCharacteristic.setValue(customParameters);
        answer = characteristic(readerService, 3, BluetoothGattCharacteristic.PROPERTY_READ);
        command = characteristic(readerService, 4, BluetoothGattCharacteristic.PROPERTY_WRITE);
        for (BluetoothGattService service : services)
            shadowGatt.addDiscoverableService(service);

        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // The shadow keeps discoverable services in a set: give them the reader's order.
                List<BluetoothGattService> discovered = ReflectionHelpers.getField(shadowGatt, "services");
                discovered.clear();
                discovered.addAll(services);
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicRead(g, c, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (c == command)
                    onCommand(c.getValue());
                app.onCharacteristicWrite(g, c, status);
            }
        });
        // The link comes up after connectGatt has returned, as on a device.
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, int n, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(
                new UUID(SERVICE_UUID.getMostSignificantBits() + n, SERVICE_UUID.getLeastSignificantBits()), properties, 0);
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /* First command: AES-CBC(key, IV zero, rndA|rndB). The answer is AES-CBC(key, IV = command,
       rndA[1..7]|own rndB|rndA[0]). Second command: decrypted with IV = the answer and kept. */
    private void onCommand(byte[] value) {
        try {
            if (rndB == null) {
                byte[] rndArndB = aes(Cipher.DECRYPT_MODE, new byte[16], value);
                byte[] ownRndB = new byte[8];
                new SecureRandom().nextBytes(ownRndB);
                byte[] plain = new byte[16];
                System.arraycopy(rndArndB, 1, plain, 0, 7);
                System.arraycopy(ownRndB, 0, plain, 7, 8);
                plain[15] = rndArndB[0];
                answer.setValue(aes(Cipher.ENCRYPT_MODE, value, plain));
                rndB = ownRndB;
            } else {
                receivedFrame = aes(Cipher.DECRYPT_MODE, answer.getValue(), value);
            }
        } catch (Exception e) {
            // A command that is no whole AES block gets no answer.
        }
    }

    private byte[] aes(int mode, byte[] iv, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(input);
    }
}
