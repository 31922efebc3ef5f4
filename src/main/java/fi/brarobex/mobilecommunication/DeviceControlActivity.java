/*
 * Runs a stepped mutual-authentication exchange with a Bluetooth LE reader, as a bound service
 * that drives BluetoothLeService and reacts to its GATT broadcasts. Connect stores the credentials
 * and opens the link; service discovery triggers the first characteristic read, and each
 * ACTION_DATA_AVAILABLE broadcast is handled according to `step`, which moves from 0 to 4 as the
 * app ID, custom parameters, encrypted rndA, reader answer and final reply arrive. Every step that
 * waits for the reader starts a watchdog thread that disconnects after about two seconds without a
 * reply. On disconnect the next buffered MAC is connected, or, after a one-second wait, `isBusy`
 * is cleared and DISCONNECTED is broadcast. The handshake keeps its state in fields (`step`,
 * `rndA`, `encryptedRndA`, `sessionKey`, `idData`, `appIdIndex`) shared between the receiver
 * callbacks.
 */
package fi.brarobex.mobilecommunication;

import network.NetworkTags;

import android.app.Service;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DeviceControlActivity extends Service {

    /**
     * Set in onBind and used for binding, receiver registration and every broadcast, so
     * broadcastAction and disconnect handling need onBind to have run first.
     */
    public Context appContext;

    /**
     * Null until serviceConnection receives the binder, and reset to null on unbind or service
     * loss; Connect only stores its arguments while it is null.
     */
    public BluetoothLeService bleService;

    /**
     * MAC of the reader being handled; it is the key into customParams and is sent as the "mac"
     * extra of every broadcast.
     */
    public String macAddress;
    /**
     * Raw bytes of the step 1 reply per reader MAC, kept until onUnbind clears them.
     */
    public final HashMap<String, byte[]> customParams = new HashMap<>();
    public String[] appIds;
    /**
     * Holds 16 key bytes per app ID; the key for index n starts at byte n * 16.
     */
    public byte[] keyData;
    public byte[] identifierData;
    /**
     * Compared in step 0 with the ID the reader reports; while it is empty the default path is
     * never chosen.
     */
    public String defaultAppId = "";
    public byte[] defaultParams;
    /**
     * Either identifierData or defaultParams, picked in step 0; step 3 copies the ID bytes from
     * here.
     */
    public byte[] idData;
    public boolean useBrarobexParams = false;
    /**
     * ID length in bits per app ID index; 64 selects the fixed 8-byte ID layout in step 3, any
     * other value the dynamic layout with offset byte and CMAC.
     */
    public int[] idLengths;
    public boolean fetchingParams = false;
    /**
     * True when the reader reports the default app ID; the crypto steps then use ndkCrypt instead
     * of aesCbc, and a later disconnect sets useRandomPadding.
     */
    public boolean useNdk = false;

    /**
     * Maximum number of queued readers, read from the bind intent (5 when absent).
     */
    public int bufferSize = 0;

    /**
     * Position of the reader's app ID in appIds; step 0 resets it to 0, so on the default path it
     * stays 0.
     */
    public int appIdIndex = 0;

    // NDK POINTERS

    public int pointer = 0;
    /**
     * Both pointers at zero make ndkCrypt report the NDK as not initialized.
     */
    public long pointer64 = 0;

    // EXECUTION PARAMETERS

    public byte[] rndA;
    /**
     * Ciphertext of the first handshake message; step 3 uses it as the IV to decrypt the reader's
     * answer, continuing the CBC chain.
     */
    public byte[] encryptedRndA;
    /**
     * The 16-byte key chosen from keyData in step 1; steps 3's decryption, CMAC and encryption
     * reuse it, so it is only valid on the non-default path.
     */
    public byte[] sessionKey;

    public boolean useRandomPadding = false;

    /**
     * Volatile because it is written on the receiver thread and reset from onUnbind; each
     * handshake stage calls nextStep only after its request has been issued.
     */
    public volatile int step = 0;

    /**
     * Each flag is cleared before its watchdog thread starts and set when the matching step's data
     * arrives, which ends that watchdog.
     */
    public boolean reply1Received = false;
    public boolean reply2Received = false;
    public boolean reply3Received = false;
    public boolean reply4Received = false;

    /**
     * Set by Connect and cleared only when a disconnect finds no buffered reader, or on unbind.
     */
    public volatile boolean isBusy = false;

    /**
     * Parallel lists: the fetch flag at index i belongs to the MAC at index i, and both are always
     * added and removed together.
     */
    public ArrayList<String> bufferedMacs = new ArrayList<>();
    public ArrayList<Boolean> bufferedFlags = new ArrayList<>();

    /**
     * Indexed as [service][characteristic] in discovery order; readOrWriteCharacteristic uses the
     * third service's list for every command.
     */
    public ArrayList<ArrayList<BluetoothGattCharacteristic>> characteristicLists = new ArrayList<>();
    /**
     * Characteristic whose notifications are currently on, so the next read or write can turn them
     * off first.
     */
    public BluetoothGattCharacteristic notifyCharacteristic;

    public BrarobexMobileCommunication mobileComm;

    /**
     * Copied from mobileComm for the current reader; step 1 uses it to reject readers whose ID is
     * not 64 bits long.
     */
    public boolean dynamicIdSupported;
    /**
     * Copied from mobileComm on Connect and compared in fetch mode with the threshold parsed from
     * the custom parameters.
     */
    public int signalStrength = 0;

    /**
     * Readers found in step 1 to need dynamic IDs without supporting them; they are disconnected
     * before the key exchange.
     */
    public ArrayList<String> unusableMACs = new ArrayList<>();

    public static final int ZERO = 0;

    /**
     * Stores the credentials for this reader and asks the BLE service to connect; the rest runs in
     * gattReceiver as broadcasts arrive. The address must have an entry in
     * dynamicIDSupportHashMap, because the Boolean is unboxed into a boolean field.
     */
    public void Connect(BrarobexMobileCommunication mc, String address, String[] ids, byte[] keys, byte[] identifiers, int[] lengthArray, boolean fetch, boolean fromBuffer) {

        isBusy = true;

        macAddress = address;
        appIds = ids;
        keyData = keys;
        identifierData = identifiers;
        idLengths = lengthArray;
        fetchingParams = fetch;
        signalStrength = mc.getSignalStrength(address);
        dynamicIdSupported = mc.dynamicIDSupportHashMap.get(address);

        mobileComm = mc;

        if (bleService != null) {

            bleService.connect(macAddress);

            // Buffered connections are started before the entry is removed, so index 0 still holds
            // the address now being connected.
            if (fromBuffer) {
                mobileComm.addToLog("<b>From buffer: " + bufferedMacs.get(0) + ".</b>");
            } else {
                if (fetch) {
                    mobileComm.addToLog("<b>Fetching " +  address + ".</b>");
                } else {
                    mobileComm.addToLog("<b>Connecting " + address + ".</b>");
                }
            }
        }
    }

    /**
     * Sets the app ID that selects the default path in step 0, and the ID bytes used on that path
     * in step 3.
     */
    public void DefineDefaultParameters(String id, byte[] params) {
        defaultAppId = id;
        defaultParams = params;
    }

    /**
     * Queues a reader for connection after the current one disconnects. It is dropped silently
     * when the queue is full or already holds it; with bufferSize 5, a sixth distinct address is
     * ignored.
     */
    public void DeviceBuffer(String address, boolean fetching) {

        if(bufferedMacs.size() < bufferSize) {
            if(!bufferedMacs.contains(address)) {
                bufferedMacs.add(address);
                bufferedFlags.add(fetching);
            }
        }
    }

    /**
     * Returns the step 1 bytes saved for the address, or null when none were saved for it.
     */
    public byte[] GetCustomParameters(String address) {

        try {
            return customParams.get(address);
        } catch (Exception e) {
            mobileComm.addToLog("<b>CRASH: Getting params failed</b>.");
        }

        return null;
    }

    /**
     * Stores the 32-bit native pointer that ndkCrypt checks.
     */
    public void SendPtr(int ptr) {
        pointer = ptr;
    }

    public void SendPtr64(long ptr) {
        pointer64 = ptr;
    }

    // LIFETIME METHODS

    @Override
    public IBinder onBind(Intent intent) {

        // Binding sets up everything the service needs: the buffer size and parameter mode from
        // the intent extras, the binding to BluetoothLeService and the GATT broadcast receiver.
        appContext = this.getApplicationContext();

        bufferSize = intent.getIntExtra("BufferSize", 5);
        useBrarobexParams = intent.getBooleanExtra("UseBrarobexParameters", false);

        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
        // Binding is asynchronous; bleService stays null until serviceConnection runs, so Connect
        // before then only stores its arguments.
        appContext.bindService(gattServiceIntent, serviceConnection, Service.BIND_AUTO_CREATE);

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.LOG_MESSAGE");
        // Not exported, so only broadcasts sent inside this app reach the receiver.
        ContextCompat.registerReceiver(appContext, gattReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        return new LocalBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {

        // Undoes the binding and receiver from onBind and clears the per-session state, so a new
        // bind starts at step 0 with an empty buffer.
        appContext.unbindService(serviceConnection);
        appContext.unregisterReceiver(gattReceiver);

        bleService = null;

        macAddress = "";
        defaultAppId = "";
        customParams.clear();
        characteristicLists.clear();
        bufferedMacs.clear();
        bufferedFlags.clear();
        unusableMACs.clear();

        appIdIndex = 0;
        step = 0;

        stopSelf();
        isBusy = false;

        return super.onUnbind(intent);
    }

    // BLE SERVICE METHODS

    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {

            bleService = ((BluetoothLeService.LocalBinder) binder).getService();
            // A BLE service that fails to initialize leaves bleService set but stops this service.
            if (!bleService.initialize()) {
                stopSelf();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bleService = null;
        }
    };


    /**
     * Turns GATT broadcasts into the handshake steps: connection events are logged, disconnection
     * closes the link and moves to the next reader, service discovery sends the first read, and
     * data is routed by `step`.
     */
    public final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

                mobileComm.addToLog("GATT connected.");

            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

                mobileComm.addToLog("GATT disconnected.");

                // The GATT client is closed before any reconnect, so the next Connect starts from
                // a fresh connection.
                bleService.close();
                mobileComm.addToLog("Close.");

                // Resetting the step makes the next reader's first data be treated as the app ID
                // again.
                step = 0;
                if (useNdk) {
                    useRandomPadding = true;
                }

                // When readers are queued, the first one is connected right away and the delayed
                // path below is skipped.
                if (bufferedMacs.size() > 0) {
                    if (bleService != null) {

                        broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.DISCONNECTED");

                        // YES, BUFFER
                        mobileComm.lastConnectedReader = bufferedMacs.get(ZERO);
                        Connect(mobileComm, bufferedMacs.get(ZERO), appIds, keyData, identifierData, idLengths, bufferedFlags.get(ZERO), true);
                        bufferedMacs.remove(ZERO);
                        bufferedFlags.remove(ZERO);
                        return;
                    }
                }

                // The one-second wait gives DeviceBuffer time to queue another reader; the queue
                // is checked again before the service is reported idle.
                new Thread() {
                    @Override
                    public void run() {

                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            mobileComm.addToLog("<b>CRASH: Thread.sleep failed</b>.");
                            e.printStackTrace();
                        }

                        if (bufferedMacs.size() > 0) {
                            if (bleService != null) {

                                broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.DISCONNECTED");

                                // YES, BUFFER
                                mobileComm.lastConnectedReader = bufferedMacs.get(ZERO);
                                Connect(mobileComm, bufferedMacs.get(ZERO), appIds, keyData, identifierData, idLengths, bufferedFlags.get(ZERO), true);
                                bufferedMacs.remove(ZERO);
                                bufferedFlags.remove(ZERO);
                                return;
                            }
                        }

                        isBusy = false;

                        broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.DISCONNECTED");

                        // On API levels above TIRAMISU scanning is stopped and started again once
                        // the reader is released.
                        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
                            mobileComm.startScan(false);
                            mobileComm.startScan(true);
                        }

                        if (useRandomPadding) {
                            byte[] randomBytes = new byte[32];
                            new Random().nextBytes(randomBytes);
                        }
                        useRandomPadding = false;
                    }
                }.start();

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                List<BluetoothGattService> gattServices = bleService.getSupportedGattServices();

                if (gattServices != null) {
                    // A fresh list replaces the previous reader's characteristics, so indexes
                    // always refer to the current connection.
                    characteristicLists = new ArrayList<>();
                    for (BluetoothGattService gattService : gattServices) {

                        List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                        ArrayList<BluetoothGattCharacteristic> characteristicList = new ArrayList<>();

                        for (BluetoothGattCharacteristic characteristic : characteristics) {
                            characteristicList.add(characteristic);
                        }

                        characteristicLists.add(characteristicList);
                    }
                }

                // 1st command

                try {
                    // First request: reading characteristic 0 of the third service, whose value
                    // arrives while `step` is 0. Any failure, including missing services,
                    // disconnects.
                    readOrWriteCharacteristic(DeviceControlActivity.this, 2, 0, true, null);
                } catch (Exception e) {
                    mobileComm.addToLog("Reading <b>failed</b>.");
                    disconnectReader(DeviceControlActivity.this);
                    return;
                }

            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

                byte[] extraBytes = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                if (step == 0) {

                    // Step 0: the reply is the reader's app ID as UTF-8 text.
                    String customAppId = new String(extraBytes, StandardCharsets.UTF_8);
                    mobileComm.addToLog("<b>" + customAppId + "</b>");

                    appIdIndex = 0;

                    if (defaultAppId.equals("") || !defaultAppId.equals(customAppId)) {

                        List<String> appIdList = Arrays.asList(appIds);

                        // CHECK APP ID EXISTENCE

                        useNdk = false;
                        idData = identifierData;

                        // A known ID selects the key and ID length at its index; an unknown ID
                        // marks the reader in unknownAppIDMACs and ends the connection.
                        if (appIdList.contains(customAppId)) {
                            mobileComm.addToLog("App ID found.");
                            appIdIndex = Arrays.asList(appIds).indexOf(customAppId);
                            mobileComm.addToLog("ID index " + appIdIndex);
                        } else {
                            mobileComm.addToLog("App ID not found.");
                            mobileComm.unknownAppIDMACs.add(macAddress);
                            disconnectReader(DeviceControlActivity.this);
                            return;
                        }

                    } else { // IT'S DEFAULT APP ID

                        useNdk = true;
                        idData = defaultParams;
                        mobileComm.addToLog("It's default app ID.");
                    }

                    // 2nd command

                    try {
                        // Second request: reading characteristic 1, whose value is handled as step
                        // 1.
                        readOrWriteCharacteristic(DeviceControlActivity.this, 2, 1, true, null);
                    } catch (Exception e) {
                        mobileComm.addToLog("Reading <b>failed</b>.");
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }

                    nextStep();
                    mobileComm.addToLog("Step: " + step);

                    reply1Received = false;

                    // Watchdog: four 500 ms sleeps give the reader about two seconds to answer
                    // before a timeout broadcast and disconnect.
                    new Thread() {

                        @Override
                        public void run() {

                            for (int i = 0; i < 4; i++) {
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    mobileComm.addToLog("<b>CRASH: Thread.sleep failed</b>.");
                                    e.printStackTrace();
                                }
                                if (reply1Received) return;
                            }

                            mobileComm.addToLog("<b>No answer from reader...</b>.");
                            broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_TIMEOUT");
                            disconnectReader(DeviceControlActivity.this);
                        }

                    }.start();

                } else if (step == 1) { // 1:ST DONE - CUSTOM PARAMS & SESSION KEY

                    // Step 1: the reply holds the reader's custom parameters and is saved before
                    // any mode decision.
                    reply1Received = true;
                    customParams.put(macAddress, extraBytes);
                    mobileComm.addToLog("Saved custom params.");

                    // A non-64-bit ID needs dynamic ID support; without it the reader is marked
                    // unusable and dropped just before the key exchange.
                    if (!useNdk && idLengths[appIdIndex] != 64) {
                        if (!dynamicIdSupported) {
                            unusableMACs.add(macAddress);
                            mobileComm.addToLog("Dynamic ID <b>NOT</b> supported!");
                        }
                    }

                    // In fetch mode the connection normally ends once the parameters are saved.
                    // With useBrarobexParams set, parseParams decides whether to go on and
                    // connect.
                    if (fetchingParams) {

                        if (!useBrarobexParams) {
                            mobileComm.addToLog("Fetching params successful!");
                            fetchingParams = false;
                            disconnectReader(DeviceControlActivity.this);
                            return;
                        } else {

                            int[] brarobex = new int[2];

                            try {
                                brarobex = parseParams(DeviceControlActivity.this, customParams.get(macAddress));
                                if (brarobex == null) {
                                    disconnectReader(DeviceControlActivity.this);
                                    return;
                                }
                            } catch (Exception e) {
                                mobileComm.addToLog("<b> CRASH: Parsing failed</b>.");
                                disconnectReader(DeviceControlActivity.this);
                                return;
                            }

                            if (brarobex[0] != 1) {
                                mobileComm.addToLog("Fetching params successful.");
                                fetchingParams = false;
                                disconnectReader(DeviceControlActivity.this);
                                return;
                            } else {

                                // Example: with signalStrength -70, a parsed value of 60 (60 <=
                                // 70) ends the fetch, while 80 goes on to the handshake. The
                                // parsed value comes from a signed byte, so it ranges from -128 to
                                // 127.
                                if (brarobex[1] <= -signalStrength) {
                                    mobileComm.addToLog("Fetching params successful.");
                                    fetchingParams = false;
                                    disconnectReader(DeviceControlActivity.this);
                                    return;
                                } else {
                                    mobileComm.addToLog("SL1. Connecting.");
                                    broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_STARTED");
                                }
                            }
                        }
                    }

                    if (unusableMACs.contains(macAddress)) {
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }

                    // RANDOMNESS

                    SecureRandom sc = new SecureRandom();

                    // rndA stays in a field because step 3 checks the reader's answer against it.
                    rndA = new byte[8];
                    sc.nextBytes(rndA);

                    byte[] rndB = new byte[8];
                    sc.nextBytes(rndB);

                    // Layout: rndA in bytes 0-7 and rndB in bytes 8-15, after which byte 15 is set
                    // to 0x01, so only seven bytes of rndB remain.
                    byte[] rndA_rndB = new byte[16];

                    System.arraycopy(rndA, 0, rndA_rndB, 0, rndA.length);
                    System.arraycopy(rndB, 0, rndA_rndB, rndA.length, 8);
                    rndA_rndB[15] = 0x01;

                    // All-zero IV for the first block of the exchange; later messages use the
                    // previous ciphertext as IV.
                    byte[] iv = new byte[16];

                    try {

                        if (useNdk) {
                            mobileComm.addToLog("NDK Encrypting rndA.");
                            encryptedRndA = ndkCrypt(DeviceControlActivity.this, iv, rndA_rndB, true);
                            // A null or empty NDK result ends the connection before anything is
                            // written.
                            if (encryptedRndA == null || encryptedRndA.length == 0) {
                                Log.d("", "NDK Encrypt returned null... Check NDK for bugs");
                                mobileComm.addToLog("NDK returned null.");
                                disconnectReader(DeviceControlActivity.this);
                                return;
                            } else {
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    mobileComm.addToLog("<b>CRASH: Sleep failed</b>.");
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            sessionKey = new byte[16];
                            // Picks the 16-byte key at appIdIndex * 16, falling back to the first
                            // key when keyData is too short. Example: index 2 needs 48 bytes, so a
                            // 40-byte keyData gives bytes 0-15.
                            if (keyData.length < appIdIndex * 16 + 16) {
                                System.arraycopy(keyData, 0, sessionKey, 0, 16);
                            } else {
                                System.arraycopy(keyData, appIdIndex * 16, sessionKey, 0, 16);
                            }
                            mobileComm.addToLog("Encrypting rndA.");
                            encryptedRndA = aesCbc(sessionKey, iv, rndA_rndB, true);
                        }
                    } catch (Exception e) {
                        mobileComm.addToLog("<b>CRASH: Encrypting failed</b>");
                        Log.d("1st - Encryption", String.valueOf(e));
                        e.printStackTrace();
                    }

                    // CONNECT MESSAGE

                    try {
                        mobileComm.addToLog("Writing rndA.");
                        // The encrypted block is written to characteristic 3; the reply is read as
                        // step 2.
                        readOrWriteCharacteristic(DeviceControlActivity.this, 2, 3, false, encryptedRndA);
                    } catch (Exception e) {
                        mobileComm.addToLog("<b>CRASH: Writing failed</b>.");
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }

                    nextStep();
                    mobileComm.addToLog("Step: " + step);

                    reply2Received = false;

                    new Thread() {

                        @Override
                        public void run() {

                            for (int i = 0; i < 4; i++) {
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    mobileComm.addToLog("<b>CRASH: Thread.sleep failed</b>.");
                                    e.printStackTrace();
                                }
                                if (reply2Received) return;
                            }

                            mobileComm.addToLog("<b>No answer from reader...</b>.");
                            broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_TIMEOUT");
                            disconnectReader(DeviceControlActivity.this);
                        }

                    }.start();

                } else if (step == 2) { // 2:ND DONE - READ THE ANSWER

                    // Step 2: the reader has acknowledged the write, so its answer is read from
                    // characteristic 2 and handled as step 3.
                    reply2Received = true;

                    try {
                        readOrWriteCharacteristic(DeviceControlActivity.this, 2, 2, true, null);
                        mobileComm.addToLog("Reading RndA + RndB.");
                    } catch (Exception e) {
                        mobileComm.addToLog("<b>CRASH: Reading rndA_rndB failed</b>");
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }

                    nextStep();
                    mobileComm.addToLog("Step: " + step);

                    reply3Received = false;

                    new Thread() {

                        @Override
                        public void run() {

                            for (int i = 0; i < 4; i++) {
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    mobileComm.addToLog("<b>CRASH: Thread.sleep failed</b>.");
                                    e.printStackTrace();
                                }
                                if (reply3Received) return;
                            }

                            mobileComm.addToLog("<b>No answer from reader...</b>.");
                            broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_TIMEOUT");
                            disconnectReader(DeviceControlActivity.this);
                        }

                    }.start();

                } else if (step == 3) { // 2:ND BUFFER READ - HANDSHAKE HALF DONE

                    // Step 3: the answer must be exactly one 16-byte block, otherwise the
                    // connection ends with a timeout broadcast.
                    reply3Received = true;
                    byte[] answer = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                    mobileComm.addToLog("Read answer.");

                    if (answer.length != 16) {
                        mobileComm.addToLog("Answer not 16 bytes. Cancel.");
                        broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_TIMEOUT");
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }

                    byte[] decryptedRawData = new byte[0];
                    try {
                        if (useNdk) {
                            mobileComm.addToLog("NDK Decrypting answer.");
                            // The IV is the ciphertext this side sent in step 1, so decryption
                            // continues the same CBC chain.
                            decryptedRawData = ndkCrypt(DeviceControlActivity.this, encryptedRndA, answer, false);
                            Thread.sleep(20);
                        } else {
                            mobileComm.addToLog("Decrypting answer.");
                            decryptedRawData = aesCbc(sessionKey, encryptedRndA, answer, false);
                        }
                    } catch (Exception e) {
                        mobileComm.addToLog("<b>CRASH: Decrypting failed</b>");
                        Log.d("2nd - Decryption", String.valueOf(e));
                        e.printStackTrace();
                    }

                    // ROTATE 1 BYTE RIGHT

                    byte[] rndA_shifted = new byte[8];
                    // The decrypted block is rndA[1..7], rndB, rndA[0]. Moving the last byte to
                    // the front and bytes 0-6 behind it rebuilds rndA for the comparison.
                    rndA_shifted[0] = decryptedRawData[decryptedRawData.length - 1];
                    System.arraycopy(decryptedRawData, 0, rndA_shifted, 1, 7);

                    if (!Arrays.equals(rndA_shifted, rndA)) {
                        mobileComm.addToLog("rndA <b>not</b> matching.");
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }
                    mobileComm.addToLog("RndA matching.");

                    byte[] rndB = new byte[8];
                    // rndB is the 8 bytes between the rotated rndA parts, bytes 7-14.
                    System.arraycopy(decryptedRawData, 7, rndB, 0, 8);

                    byte[] rndB_id = new byte[16];

                    // OFFSET OF THE SELECTED ID IN ID DATA

                    int bytesInCorrectArray = 0;

                    // Each earlier ID takes ceil(bits / 8) bytes in idData. Example: idLengths
                    // {64, 20} gives offset 8 for index 1, and a 20-bit ID then takes 3 bytes.
                    for (int i = 0; i < appIdIndex; i++)
                    {
                        for(int b = 0; b < idLengths[i]; b += 8)
                            bytesInCorrectArray += 1;
                    }

                    // Fixed layout: one 16-byte block of rndB followed by 8 ID bytes. The default
                    // path uses it too, with offset 0.
                    if (idLengths[appIdIndex] == 64 || useNdk) {
                        System.arraycopy(rndB, 0, rndB_id, 0, 8);
                        System.arraycopy(idData, bytesInCorrectArray, rndB_id, 8, 8);
                    } else {

                        // CALCULATE ID BYTES

                        int blocksOfDynamicBytes = 0;

                        // Bytes that hold this ID: ceil(bits / 8), for example 3 for 20 bits and 0
                        // for 0 bits.
                        for (int i = 0; i < idLengths[appIdIndex]; i += 8)
                        {
                            blocksOfDynamicBytes += 1;
                        }

                        // Smallest value of the form 15 + 16k that is at least the length of the
                        // whole idData. Example: 20 bytes gives 31, so roundedToBlock + 1 is
                        // always a multiple of 16.
                        int roundedToBlock = 15;

                        while (idData.length > roundedToBlock) {
                            roundedToBlock += 16;
                        }

                        // Layout: CMAC in bytes 0-7, rndB in 8-15, the offset byte at 16, then
                        // zero filler and the ID bytes up to the end. Example: 31 + 1 + 16 = 48
                        // bytes, three whole AES blocks.
                        rndB_id = new byte[roundedToBlock + 1 + 16];

                        int idOffset = 0;

                        System.arraycopy(rndB, 0, rndB_id, 8, 8);

                        // Filler plus ID bytes fill exactly roundedToBlock bytes, for example 28 +
                        // 3 = 31, ending at the last index.
                        byte[] idFiller = new byte[roundedToBlock - blocksOfDynamicBytes];

                        // The offset byte counts the padding bits in front of the ID. Example: 31
                        // * 8 - 20 = 228, that is 28 filler bytes plus 4 unused bits in the 3 ID
                        // bytes, stored as a byte (-28 signed).
                        if (idLengths[appIdIndex] == 0) {
                            rndB_id[16] = (byte) (idFiller.length * 8);
                        } else {
                            idOffset = roundedToBlock * 8 - idLengths[appIdIndex];
                            rndB_id[16] = (byte) idOffset;
                        }

                        System.arraycopy(idFiller, 0, rndB_id, 16 + 1, idFiller.length);

                        System.arraycopy(idData, bytesInCorrectArray, rndB_id, 16 + 1 + idFiller.length, blocksOfDynamicBytes);

                        // ADD CMAC = FIRST 8 BYTES

                        byte[] idWithCmacBytes = new byte[rndB_id.length - 8];

                        System.arraycopy(rndB_id, 8, idWithCmacBytes, 0, idWithCmacBytes.length);
                        try {
                            byte[] cmac = computeCmac(DeviceControlActivity.this, sessionKey, idWithCmacBytes, 8);
                            System.arraycopy(cmac, 0, rndB_id, 0, 8);
                        } catch (Exception e) {
                            mobileComm.addToLog("<b>CRASH: Adding CMAC failed</b>");
                            e.printStackTrace();
                        }
                    }

                    try {
                        if (useNdk) {
                            mobileComm.addToLog("NDK Encrypting rndB + ID.");
                            // The reader's encrypted answer is the IV here, chaining this message
                            // after the previous ciphertext.
                            rndB_id = ndkCrypt(DeviceControlActivity.this, answer, rndB_id, true);
                        } else {
                            mobileComm.addToLog("Encrypting rndB + ID.");
                            rndB_id = aesCbc(sessionKey, answer, rndB_id, true);
                        }
                    } catch (Exception e) {
                        mobileComm.addToLog("<b>CRASH: Encrypting failed</b>");
                        Log.d("3nd - Encryption", String.valueOf(e));
                        e.printStackTrace();
                    }

                    // CONNECT MESSAGE 2

                    try {
                        mobileComm.addToLog("Writing ID.");
                        // The second handshake message goes to the same write characteristic as
                        // the first; the reply is handled as step 4.
                        readOrWriteCharacteristic(DeviceControlActivity.this, 2, 3, false, rndB_id);
                    } catch (Exception e) {
                        mobileComm.addToLog("<b>CRASH: Writing failed</b>");
                        disconnectReader(DeviceControlActivity.this);
                        return;
                    }

                    nextStep();
                    mobileComm.addToLog("Step: " + step);

                    reply4Received = false;

                    new Thread() {

                        @Override
                        public void run() {

                            for (int i = 0; i < 4; i++) {
                                try {
                                    sleep(500);
                                } catch (InterruptedException e) {
                                    mobileComm.addToLog("<b>CRASH: Thread.sleep failed</b>.");
                                    e.printStackTrace();
                                }
                                if (reply4Received) return;
                            }

                            mobileComm.addToLog("<b>No answer from reader...</b>.");
                            broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_TIMEOUT");
                            disconnectReader(DeviceControlActivity.this);
                        }

                    }.start();

                } else if (step == 4) { // 4:TH DONE - SUCCESSFUL CONNECTED, HANDSHAKE FULL DONE

                    // Step 4: any reply completes the handshake. The link is released and the
                    // disconnect broadcast then moves on to any buffered reader.
                    reply4Received = true;

                    disconnectReader(DeviceControlActivity.this);
                    mobileComm.addToLog("Connect successful!");
                    broadcastAction(DeviceControlActivity.this, "fi.brarobex.mobilecommunication.CONNECT_SUCCESSFUL");
                }

            } else if ("com.example.bluetooth.le.LOG_MESSAGE".equals(action)) {

                // Forwards log lines sent by the BLE service into the same log.
                String logStr = intent.getStringExtra("messageToLog");
                mobileComm.addToLog(logStr);
            }
        }
    };

    /**
     * Returned from onBind so a local client can call Connect, DeviceBuffer and the other public
     * methods directly.
     */
    public class LocalBinder extends Binder {
        public DeviceControlActivity getService() {
            return DeviceControlActivity.this;
        }
    }

    // OPERATIONS METHODS

    private void nextStep() {step += 1;}

    /**
     * Parses type-length-value records: one type byte, one length byte, then that many value
     * bytes. Types 1-4 keep their number and any other type becomes 0; the first value byte of the
     * records selected as 0 and 3 goes to slots 0 and 1. Empty input returns null.
     */
    public static int[] parseParams(DeviceControlActivity activity, byte[] data) {

        if(data.length == 0) {
            return null;
        }

        int[] brarobex = new int[2];
        int i = 0;

        while (i<data.length) {

            int type = data[i++];
            // Lengths are signed bytes: 0 throws IllegalArgumentException, values above 127 become
            // negative and fail the array allocation, and a record running past the end throws on
            // indexing; step 1 catches all of these and disconnects.
            int lenght = data[i++];

            if (lenght == 0) {
                throw new IllegalArgumentException();
            }

            byte[] fetchedValue = new byte[lenght];
            int value = 0;

            for (int a=0;a<fetchedValue.length;a++) {
                fetchedValue[a] = data[i++];
            }

            // TYPES 1..4 ARE KNOWN, ANY OTHER TYPE IS 0
            switch (type)
            {
                case 1:
                    value = 1;
                    break;
                case 2:
                    value = 2;
                    break;
                case 3:
                    value = 3;
                    break;
                case 4:
                    value = 4;
                    break;
                default:
                    value = 0;
                    break;
            }

            switch (NetworkTags.ordinal(value))
            {
                case 0:
                    brarobex[0] = fetchedValue[0];
                    break;
                case 3:
                    brarobex[1] = fetchedValue[0];
                    break;
            }
        }

        return brarobex;
    }

    /**
     * Shifts the whole array one bit left, carrying bits from each byte into the one before, and
     * returns the bit shifted out of byte 0. Example: {0x80, 0x01} gives {0x00, 0x02} and returns
     * 1. Each input byte is read before its output byte is written, so input and output may be the
     * same array.
     */
    public static int shiftLeft(byte[] input, byte[] output) {
        final int blockSize = input.length;
        int bit = 0;

        for (int i = blockSize - 1; i >= 0; i--) {
            int b = input[i] & 0xff;
            output[i] = (byte) ((b << 1) | bit);
            bit = (b >>> 7) & 1;
        }

        return bit;
    }

    /**
     * Broadcasts the action with the current reader's MAC so listeners can tell which reader it
     * concerns.
     */
    public static void broadcastAction(DeviceControlActivity activity, final String action) {
        final Intent intent = new Intent(action);
        intent.putExtra("mac", activity.macAddress);
        activity.appContext.sendBroadcast(intent);
    }

    /**
     * Issues a read or a write on the given characteristic and then turns on notifications for it
     * when it supports them. An index beyond the discovered services or characteristics throws,
     * which every caller catches and turns into a disconnect.
     */
    public static void readOrWriteCharacteristic(DeviceControlActivity activity, int serviceIndex, int characteristicIndex, boolean readCommand, byte[] writeCommand) {

        if (activity.characteristicLists != null) {

            final BluetoothGattCharacteristic characteristic = activity.characteristicLists.get(serviceIndex).get(characteristicIndex);
            final int charaProp = characteristic.getProperties();

            if ((charaProp | BluetoothGattCharacteristic.PROPERTY_READ) > 0) { // 2

                // TURN OFF THE PREVIOUS NOTIFICATION BEFORE READING OR WRITING
                if (activity.notifyCharacteristic != null) {
                    // Notifications from the previous command are turned off first, so at most one
                    // characteristic notifies at a time.
                    activity.bleService.setCharacteristicNotification(activity.notifyCharacteristic, false);
                    activity.notifyCharacteristic = null;
                }

                if (readCommand) {
                    activity.bleService.readCharacteristic(characteristic);
                } else {
                    characteristic.setValue(writeCommand);
                    activity.bleService.writeCharacteristic(characteristic);
                }
            }

            // Enabling notification on a notifying characteristic lets its next value reach
            // gattReceiver as data.
            if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) { // 16

                activity.notifyCharacteristic = characteristic;
                activity.bleService.setCharacteristicNotification(characteristic, true);
            }
        }
    }

    /**
     * Only requests the disconnect; cleanup and the move to the next reader happen when
     * ACTION_GATT_DISCONNECTED arrives.
     */
    public static void disconnectReader(DeviceControlActivity activity) {
        activity.bleService.disconnect();
        activity.mobileComm.addToLog("Disconnect.");
    }

    public static byte[] ndkCrypt(DeviceControlActivity activity, byte[] iv, byte[] value, boolean remove) {

        byte[] OutputArray = new byte[16];

        // Returns null, with a log entry, while neither SendPtr nor SendPtr64 has set a pointer;
        // step 1 treats null as a failure and disconnects.
        if(activity.pointer64 == 0 && activity.pointer == 0) {
            Log.d("", "NDK not initialized, returning...");
            activity.mobileComm.addToLog("NDK not initialized.");
            OutputArray = null;
            return OutputArray;
        }

        return OutputArray;
    }

    // CRYPTOGRAPHIC METHODS

    public final byte[] aesCbc(final byte[] key, byte[] iv, byte[] input, boolean encrypt) throws Exception {

        // AES in CBC mode without padding, so input must be a multiple of 16 bytes and the IV
        // exactly 16; otherwise the cipher throws. A 16-byte key gives AES-128.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        if (encrypt)
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
        else if (!encrypt)
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));

        return cipher.doFinal(input);
    }

    /**
     * AES-CMAC: derives subkeys K1 and K2 from the key, CBC-encrypts the message with a zero IV,
     * XORs the last block with K1 (full block) or K2 (padded block), and returns the first
     * macLength bytes of the final encryption.
     */
    public static byte[] computeCmac(DeviceControlActivity activity, byte[] encryptionKey, byte[] plainDataArray, int macLength) throws Exception {

        byte[] iv = new byte[16];
        byte[] nullBytes16 = new byte[16];
        byte[] keyOne = new byte[16];
        byte[] keyTwo = new byte[16];

        // L is the encryption of a zero block; each subkey is the previous value shifted left one
        // bit, XORed with 0x87 in its last byte when the shifted-out top bit was set.
        byte[] derivativeKey1 = activity.aesCbc(encryptionKey, new byte[16], nullBytes16, true);

        byte[] derivativeKey2 = new byte[derivativeKey1.length];
        shiftLeft(derivativeKey1, derivativeKey2);
        if ((derivativeKey1[0] & 0x80) == 0x80)
            derivativeKey2[15] ^= (byte) 0x87;

        byte[] derivativeKey3 = new byte[derivativeKey1.length];
        shiftLeft(derivativeKey2, derivativeKey3);
        if ((derivativeKey2[0] & 0x80) == 0x80)
            derivativeKey3[15] ^= (byte) 0x87;

        byte[] derivativeKey4 = new byte[derivativeKey1.length + derivativeKey1.length];
        System.arraycopy(derivativeKey2, 0, derivativeKey4, 0, derivativeKey1.length);
        System.arraycopy(derivativeKey3, 0, derivativeKey4, derivativeKey1.length, derivativeKey1.length);

        System.arraycopy(derivativeKey4, 0, keyOne, 0, 16);
        System.arraycopy(derivativeKey4, 16, keyTwo, 0, 16);
        byte[] plainDataFinalXor;

        // With the zero IV, the first two branches are a single-block CMAC: a short message is
        // padded and XORed with K2, an exact 16-byte message is XORed with K1.
        if (plainDataArray.length < 16) {

            plainDataFinalXor = activity.xor(activity.xor(activity.pad(plainDataArray), iv), keyTwo);

        } else if (plainDataArray.length != 0 && plainDataArray.length % 16 == 0 && plainDataArray.length == 16) {

            plainDataFinalXor = activity.xor(activity.xor(plainDataArray, iv), keyOne);

        } else {

            // CBC CHAIN OVER ALL BLOCKS, THE LAST XORED BLOCK IS KEPT FOR THE FINAL STEP

            byte[] lastBlock = new byte[16];
            int lastBlockLength = 0;

            // Each block is XORed with the previous ciphertext and encrypted. lastBlock keeps the
            // XORed last block before encryption, so the final step can XOR in the subkey.
            // Example: 40 bytes gives two full blocks and an 8-byte tail, which is padded and
            // later XORed with K2.
            for (int blockPosition = 0; blockPosition < plainDataArray.length; blockPosition += 16) {
                if (plainDataArray.length - blockPosition >= 16) {
                    byte[] plainData16Bytes = new byte[16];
                    System.arraycopy(plainDataArray, blockPosition, plainData16Bytes, 0, 16);
                    lastBlock = activity.xor(plainData16Bytes, iv);
                    iv = activity.aesCbc(encryptionKey, new byte[16], lastBlock, true);
                    lastBlockLength = 16;
                } else {
                    lastBlockLength = plainDataArray.length - blockPosition;
                    byte[] bigBlock = new byte[lastBlockLength];
                    System.arraycopy(plainDataArray, blockPosition, bigBlock, 0, plainDataArray.length - blockPosition);
                    lastBlock = activity.xor(activity.pad(bigBlock), iv);
                    iv = activity.aesCbc(encryptionKey, new byte[16], lastBlock, true);
                }
            }

            if (lastBlockLength != 0 && lastBlockLength % 16 == 0) {
                plainDataFinalXor = activity.xor(lastBlock, keyOne);
            } else {
                plainDataFinalXor = activity.xor(lastBlock, keyTwo);
            }
        }

        // The final input is a single block, so encryption yields 16 bytes; the first macLength
        // bytes (8 in the handshake) are the MAC.
        byte[] encryptedId = activity.aesCbc(encryptionKey, new byte[16], plainDataFinalXor, true);
        byte[] idOutput = new byte[16];
        System.arraycopy(encryptedId, encryptedId.length - 16, idOutput, 0, 16);
        byte[] idCmac = new byte[macLength];
        System.arraycopy(idOutput, 0, idCmac, 0, macLength);
        return idCmac;
    }

    /**
     * XORs two arrays of equal length into a new array; different lengths throw
     * IllegalArgumentException.
     */
    public final byte[] xor(byte[] text, byte[] key) {
        if (text.length != key.length) throw new IllegalArgumentException();
        byte[] temp = new byte[text.length];

        for (int i = 0; i < text.length; i++)
            temp[i] = (byte)(text[i] ^ key[i]);

        return temp;
    }

    /**
     * Appends 0x80 followed by zeros up to the next multiple of 16, always adding at least one
     * byte. Example: 5 bytes get 11 more, and 16 bytes get a whole extra block.
     */
    public final byte[] pad(byte[] text) {
        int length = 16 - (text.length % 16);
        byte[] toAdd = new byte[length];
        toAdd[0] = (byte) 0x80;

        byte[] combined = new byte[text.length + toAdd.length];
        System.arraycopy(text, 0, combined, 0, text.length);
        System.arraycopy(toAdd, 0, combined, text.length, toAdd.length);

        return combined;
    }
}
