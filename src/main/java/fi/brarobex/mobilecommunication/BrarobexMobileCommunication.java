package fi.brarobex.mobilecommunication;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class BrarobexMobileCommunication {

    public Context context;
    public DeviceControlActivity deviceControl;
    public ArrayList<String> unknownAppIDMACs = new ArrayList<String>();

    public final HashMap<String,Calendar> lastSeenTimes = new HashMap<String, Calendar>();
    public final HashMap<String,Integer> signalStrengths = new HashMap<String, Integer>();
    public final HashMap<String,Boolean> dynamicIDSupportHashMap = new HashMap<String, Boolean>();
    public String lastConnectedReader = "";

    public String defaultKeyId = ""; //Dynamic ID
    public byte[] key; //Dynamic ID
    public int keyPtr32 = 0; //Dynamic ID
    public long keyPtr64 = 0; //Dynamic ID

    public MobileIdClient mobileIdClient;
    public volatile boolean bound = false;

    public String debugLog = "";

    /* Logging hook; does nothing. */
    public void addToLog(String newMessage) {
    }

    /* Connected reader at the time of the last "To buffer" log message,
       used to avoid repeating that message. */
    public String lastBufferedReader = "";

    // Code to manage Service lifecycle.
    public final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            deviceControl = ((DeviceControlActivity.LocalBinder) service).getService();
            // bound stays true after onServiceDisconnected, because the binding lives until it is
            // unbound, so close() still unbinds.
            bound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // deviceControl is null before the first connection and after a disconnect. connect,
            // isBusy, isMACUnusable and getCustomParameters need it set.
            deviceControl = null;
        }
    };

    // Receives broadcasts of the registered action.
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String address = intent.getStringExtra("ScannedDevice");
            lastSeenTimes.put(address, Calendar.getInstance(TimeZone.getTimeZone("UTC")));
            signalStrengths.put(address, intent.getIntExtra("ScannedRssi", 0));
            dynamicIDSupportHashMap.put(address, isDynamicIDSupported(intent.getByteArrayExtra("ScannedBytes")));
        }
    };

    /* The last byte of the manufacturer specific data (AD type 0xFF) in the scan record tells
       whether the reader supports dynamic IDs. A record without it gives false. */
    private static boolean isDynamicIDSupported(byte[] scanRecord) {
        int i = 0;
        while (scanRecord != null && i + 1 < scanRecord.length && scanRecord[i] != 0) {
            int length = scanRecord[i] & 0xFF;
            if ((scanRecord[i + 1] & 0xFF) == 0xFF && i + length < scanRecord.length)
                return scanRecord[i + length] != 0;
            i += length + 1;
        }
        return false;
    }

        //DYNAMIC ID START

        /*
        Methods to initialize the reader encryption keys.
        */
        public void initializeKey(int keyPtr32, int keyId1, int dynamicIDParamsAddress, int slotNum, String id, byte[] keyUtf8Bytes)
        {
            this.keyPtr32 = keyPtr32;
            addToLog("Initialized default key (32-bit arch).");
            this.defaultKeyId = id;
            this.key = keyUtf8Bytes;
        }

        public void initializeKey64(long keyPtr64, int keyId1, int dynamicIDParamsAddress, int slotNum, String id, byte[] keyUtf8Bytes)
        {
            this.keyPtr64 = keyPtr64;
            addToLog("Initialized default key (64-bit arch).");
            this.defaultKeyId = id;
            this.key = keyUtf8Bytes;
        }

        //DYNAMIC ID END

    /* Returns list of devices seen within the time window.
       The maximum time window determines from how long ago the device can be after which it is not listed.
       The time window is in seconds.
    */
    public ArrayList<String> getDevicesInRange(int maximumTimeWindow) {
        ArrayList<String> ret = new ArrayList<String>();
        Calendar currentTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        currentTime.add(Calendar.SECOND, -maximumTimeWindow);
        for (Map.Entry<String, Calendar> elem: lastSeenTimes.entrySet()) {
            // A device stays listed when it was last seen at or after now minus the window. With a
            // 10 s window at 12:00:10, a device seen at 12:00:00 is listed and one seen at
            // 11:59:59 is not.
            if (!elem.getValue().getTime().before(currentTime.getTime()))
                ret.add(elem.getKey());
        }
        return ret;
    }


    public ActivateStatus activateId(String url, String telephone, String pin) {
        // Every activation replaces the client. registerId returns null until activateId has run
        // once.
        mobileIdClient = new MobileIdClient(url);
        return mobileIdClient.activateId(telephone, pin);
    }

    public RegisterStatus registerId(String uuid, String telephone) {
        if (mobileIdClient != null)
            return mobileIdClient.registerId(uuid, telephone);
        return null;
    }

    /* Returns custom scanner parameters. */
    public byte[] getCustomParameters(String mac) {
        return deviceControl.GetCustomParameters(mac);
    }

    /* Starts background service to scan devices. */
    public void startScan(boolean start) {
        startScan(start, null);
    }

    /* Starts background service to scan devices.
       filterMAC - Specify a MAC to only detect a single device. Otherwise set to null. */
    public void startScan(boolean start, String filterMAC) {
        Intent bluetoothIntent = new Intent(context, BackgroundIntentService.class);
        bluetoothIntent.putExtra("mac", filterMAC);
        // Stopping destroys the background service, which ends its loop and stops the BLE scan. To
        // change filterMAC, stop the scan and then start it again.
        if (start)
            context.startService(bluetoothIntent);
        else
            context.stopService(bluetoothIntent);
    }

    public int getSignalStrength(String mac) {
        if (signalStrengths.containsKey(mac))
            try {
                // Unboxes the stored dBm value. A MAC with no reading gives 0.
                return signalStrengths.get(mac);
            } catch (IllegalArgumentException ex) {
                addToLog("<b>CRASH: Get dBm</b>.");
                ex.printStackTrace();
            }
        return 0;
    }

    /* Clears and resets connection variables. */
    public void close() {
        lastConnectedReader = "";
        defaultKeyId = ""; //Dynamic ID
        keyPtr32 = 0; //Dynamic ID
        keyPtr64 = 0; //Dynamic ID
        key = null; //Dynamic ID

        unknownAppIDMACs.clear();
        signalStrengths.clear();
        lastSeenTimes.clear();
        dynamicIDSupportHashMap.clear();
        if (bound) {
            context.unregisterReceiver(receiver);
            context.unbindService(serviceConnection);
            bound = false;
        }
    }

    /* Function to establish RFID connection. */
    public void connect(String readerMAC, String[] appIds, byte[] keys, byte[] idData, boolean isBuffered) {
        // One 64-bit length goes to each group of up to 8 ID bytes, rounded up: 9 bytes
        // give 2 entries, and 0 bytes give none.
        int[] arrLen = new int[(idData.length + 7) / 8];
        for (int i=0;i<arrLen.length;i++) {
            arrLen[i] = 64;
        }
        connect(readerMAC, appIds, keys, idData, arrLen, isBuffered);
    }

    public void connect(String readerMAC, String[] appIds, byte[] keys, byte[] idData, int[] dataBitLengths, boolean isBuffered) {
        // The empty string gets its own message. null fails at the format check below.
        if ("".equals(readerMAC)) {
            addToLog("MAC Empty. Cancelling.");
            return;
        }
        // Accepts six hex pairs separated by ':' or '-' (for example AA:BB:CC:DD:EE:FF) or three
        // dot-separated groups of four hex digits. matches() requires the whole string to fit.
        Pattern p = Pattern.compile("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})|([0-9a-fA-F]{4}\\.[0-9a-fA-F]{4}\\.[0-9a-fA-F]{4})$");
        if (readerMAC == null || !p.matcher(readerMAC).matches()) {
            addToLog("MAC in invalid format.");
            return;
        }
        if (unknownAppIDMACs.contains(readerMAC)) {
            addToLog("Wrong AppID. Cancelling.");
            return;
        }
        // While a connection is in progress, a call for the same reader is ignored. Any other
        // reader is handed to the device buffer instead of being connected.
        if (deviceControl.isBusy) {
            Log.d("", "Is busy...");
            if (lastConnectedReader.equals(readerMAC))
                return;
            deviceControl.DeviceBuffer(readerMAC, isBuffered);
            // The "To buffer" message is logged once for each active connection, not once for each
            // buffered reader.
            if (!lastBufferedReader.equals(lastConnectedReader)) {
                addToLog("<b>To buffer: " +  readerMAC + ".</b>");
                lastBufferedReader = lastConnectedReader;
            }
            return;
        }
        // Resetting lets the next busy period log its first buffered reader again.
        lastBufferedReader = "";
        lastConnectedReader = readerMAC;
        // Busy is set before Connect, so calls that arrive during the connection take the buffer
        // path.
        deviceControl.isBusy = true;
        /* Key pointer, depending on the architecture. */
        if (key != null) {
            // A nonzero 32-bit pointer wins. In every other case the 64-bit pointer is sent, even
            // when it is 0.
            if (keyPtr32 != 0) //32-bit
                deviceControl.SendPtr(keyPtr32);
            else //64-bit
                deviceControl.SendPtr64(keyPtr64);
        }
        if (key != null) //Dynamic ID
            deviceControl.DefineDefaultParameters(defaultKeyId, key);
        deviceControl.Connect(BrarobexMobileCommunication.this, readerMAC, appIds, keys, idData, dataBitLengths, isBuffered, false);
    }

    public boolean isBusy() {
        return deviceControl.isBusy;
    }
    public boolean isMACUnusable(String mac) {
        return deviceControl.unusableMACs.contains(mac);
    }

    public void initialize(Context baseContext, int timeoutPerIterationFFMS, boolean setFrameworkParameters) {
        initialize(baseContext, timeoutPerIterationFFMS, setFrameworkParameters, "fi.brarobex.BRAROBEX_SCANNED");
    }

    public void initialize(Context baseContext, int timeoutPerIterationFFMS, boolean setFrameworkParameters, String broadcastIntentFilterString) {
        context = baseContext;
        final Intent gattServiceIntent = new Intent(context, DeviceControlActivity.class);
        // DeviceControlActivity receives the iteration timeout under the "BufferSize" key.
        gattServiceIntent.putExtra("BufferSize", timeoutPerIterationFFMS);
        gattServiceIntent.putExtra("UseBrarobexParameters", setFrameworkParameters);
        context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        addToLog("DeviceControlActivity bind.");
        // Register the broadcast receiver.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(broadcastIntentFilterString);
        // The default action is the one the scan service broadcasts for each device it finds.
        ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        addToLog("BroadcastReceiver bind.");

    }

}
