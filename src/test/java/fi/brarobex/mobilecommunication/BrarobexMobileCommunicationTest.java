/*
 * Robolectric tests of the library's lifecycle around a Host. Initialize must bind both services
 * and register the scan receiver as not exported. Close must clear every piece of per-reader state
 * and unbind. Connect must sort out MAC strings before any Bluetooth work. Each test builds its
 * own Host, so no state carries over between tests.
 */
package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import fi.brarobex.stubs.Reader;

@RunWith(RobolectricTestRunner.class)
public class BrarobexMobileCommunicationTest {

    @Test
    public void initializeBindsTheServicesAndRegistersTheScanReceiver() {
        // Buffer size 3 and framework parameters true differ from the defaults used when reading
        // the extras back (0 and false), so the checks prove the values really were passed.
        Host host = new Host().grantBluetooth().initialize(3, true);

        assertTrue(host.mc.bound);
        assertSame(host.dca, host.mc.deviceControl);
        assertSame(host.ble, host.dca.bleService);
        // A true result shows that the BluetoothLeService reached through the bindings already has
        // its adapter, since connect returns false without one.
        assertTrue(host.ble.connect("AA:BB:CC:DD:EE:01"));
        Intent bind = host.startedService(DeviceControlActivity.class);
        assertEquals(3, bind.getIntExtra("BufferSize", 0));
        assertTrue(bind.getBooleanExtra("UseBrarobexParameters", false));
        assertTrue(host.shadowApp.hasReceiverForIntent(new Intent("fi.brarobex.BRAROBEX_SCANNED")));
        // Every registered receiver, not just the scan one, must carry the RECEIVER_NOT_EXPORTED
        // bit; masking lets other flags be set as well.
        for (ShadowApplication.Wrapper receiver : host.shadowApp.getRegisteredReceivers())
            assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags & Context.RECEIVER_NOT_EXPORTED);
    }

    @Test
    public void closeClearsStateAndUnbinds() throws Exception {
        Host host = new Host().grantBluetooth().initialize(5, false);
        Reader reader = new Reader("AA:BB:CC:DD:EE:01", "second", new byte[16], -50, true);
        host.scan(reader);
        // A non-zero key pointer and a key are set first, so the test can see close reset them to
        // 0 and null.
        host.mc.initializeKey64(1234L, 0, 0, 0, "default", new byte[8]);
        host.mc.unknownAppIDMACs.add(reader.address());

        host.mc.close();

        assertFalse(host.mc.bound);
        assertTrue(host.shadowApp.getUnboundServiceConnections().contains(host.mc.serviceConnection));
        assertTrue(host.mc.getDevicesInRange(10).isEmpty());
        assertTrue(host.mc.unknownAppIDMACs.isEmpty() && host.mc.dynamicIDSupportHashMap.isEmpty());
        // After close, the reader's signal strength reads 0, the same value an unseen MAC gives in
        // ScanTest.
        assertEquals(0, host.mc.getSignalStrength(reader.address()));
        assertEquals(0L, host.mc.keyPtr64);
        assertNull(host.mc.key);

        // These maps are filled by hand before onUnbind, which shows that onUnbind itself empties
        // them and drops the data receiver.
        host.dca.customParams.put(reader.address(), new byte[] {1});
        host.dca.bufferedMacs.add(reader.address());
        host.dca.onUnbind(new Intent(host.app, DeviceControlActivity.class));
        assertNull(host.dca.bleService);
        assertTrue(host.dca.customParams.isEmpty() && host.dca.bufferedMacs.isEmpty());
        assertTrue(host.shadowApp.getUnboundServiceConnections().contains(host.dca.serviceConnection));
        assertFalse(host.shadowApp.hasReceiverForIntent(new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE")));
    }

    @Test
    public void connectChecksTheMacFormat() {
        // No initialize is needed, since every case below is rejected with a log message.
        Host host = new Host();
        // Marking all three MAC spellings as unknown app IDs shows that each spelling passes the
        // format check and then reaches the unknown-app-ID check.
        for (String mac : new String[] {"AA:BB:CC:DD:EE:FF", "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff"})
            host.mc.unknownAppIDMACs.add(mac);

        // The logged order fixes how inputs are handled: a five-group MAC fails the format check,
        // an empty string gets its own message, and null is treated like a malformed MAC rather
        // than an empty one.
        for (String mac : new String[] {"AA:BB:CC:DD:EE:FF", "aa-bb-cc-dd-ee-ff", "aabb.ccdd.eeff", "AA:BB:CC:DD:EE", "", null})
            host.mc.connect(mac, new String[0], new byte[0], new byte[0], false);

        assertEquals(Arrays.asList("Wrong AppID. Cancelling.", "Wrong AppID. Cancelling.", "Wrong AppID. Cancelling.",
                "MAC in invalid format.", "MAC Empty. Cancelling.", "MAC in invalid format."), host.log);
    }
}
