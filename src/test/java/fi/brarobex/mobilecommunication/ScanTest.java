/*
 * Scanning tests run against Robolectric's shadow LE scanner. startScan asks the library to start
 * BackgroundIntentService, Host runs it, and Reader objects advertise into the registered scan.
 * Results reach the tests as SCANNED broadcasts and, after a full Host.scan, through the library's
 * devices-in-range, signal-strength and dynamic-ID lookups. The service's own progress goes out as
 * LOG broadcasts.
 */
package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fi.brarobex.stubs.Reader;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    private static final String SCANNED = "fi.brarobex.BRAROBEX_SCANNED";
    private static final String LOG = "fi.brarobex.MESSAGE_TO_LOG";

    /**
     * Counts scans registered on the default adapter's shadow scanner, so 0 proves that a stop or
     * a refusal left nothing registered.
     */
    private static int activeScans() {
        return shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().size();
    }

    private static List<String> messages(Host host) {
        return host.broadcasts(LOG).stream().map(i -> i.getStringExtra("messageToLog")).collect(Collectors.toList());
    }

    @Test
    public void scanWithMacPassesOnlyThatBrarobexReaderUntilStopped() throws Exception {
        Host host = new Host().grantBluetooth().initialize(5, false);
        Reader wanted = new Reader("AA:BB:CC:DD:EE:01", "app", new byte[16], -50, true);
        Reader other = new Reader("AA:BB:CC:DD:EE:02", "app", new byte[16], -60, true);

        // Passing a MAC narrows the scan: the other reader advertises too but must not be
        // reported.
        host.mc.startScan(true, wanted.address());
        host.runScanService();
        assertEquals(1, activeScans());
        wanted.advertise();
        other.advertise();
        host.idle();

        List<Intent> scanned = host.broadcasts(SCANNED);
        assertEquals(1, scanned.size());
        // The broadcast carries the address, the RSSI and the raw scan record bytes unchanged.
        assertEquals(wanted.address(), scanned.get(0).getStringExtra("ScannedDevice"));
        assertEquals(-50, scanned.get(0).getIntExtra("ScannedRssi", 0));
        assertTrue(Arrays.equals(wanted.scanRecord(), scanned.get(0).getByteArrayExtra("ScannedBytes")));

        host.mc.startScan(false);
        // startScan(false) stops the service through the context; the test then drives the
        // shutdown itself.
        assertEquals(BackgroundIntentService.class.getName(), host.shadowApp.getNextStoppedService().getComponent().getClassName());
        host.stopScanService();
        assertFalse(host.scanThread.isAlive());
        assertEquals(0, activeScans());
        // Exactly one start message and one stop message, in that order.
        assertEquals(Arrays.asList("Scanning started.", "Scanning stopped."), messages(host));
    }

    @Test
    public void scanWithoutPermissionRegistersNoScan() throws Exception {
        // No grantBluetooth here, so the service starts but must not register a scan.
        Host host = new Host().initialize(5, false);

        host.mc.startScan(true);
        host.runScanService();
        host.scanThread.join(1000);
        host.idle();

        assertFalse(host.scanThread.isAlive());
        assertFalse(host.scanService.scanning);
        assertEquals(0, activeScans());
        // Only the start message is sent, because no scan was ever registered.
        assertEquals(Arrays.asList("Scanning started."), messages(host));

        // Stopped before its worker has run.
        Robolectric.buildIntentService(BackgroundIntentService.class).create().destroy();
    }

    @Test
    public void scannedReadersReachTheLibrary() throws Exception {
        Host host = new Host().grantBluetooth().initialize(5, false);
        Reader dynamic = new Reader("AA:BB:CC:DD:EE:01", "app", new byte[16], -50, true);
        Reader fixed = new Reader("AA:BB:CC:DD:EE:02", "app", new byte[16], -70, false);
        // A reader advertising under another name is left out of the devices in range.
        Reader otherName = new Reader("AA:BB:CC:DD:EE:03", "Printer", "app", new byte[] {1, 1, 0}, new byte[16], -40, true);

        host.scan(dynamic, fixed, otherName);

        // Compared as sets, so the order of the returned list does not matter.
        assertEquals(new HashSet<>(Arrays.asList(dynamic.address(), fixed.address())), new HashSet<>(host.mc.getDevicesInRange(10)));
        assertEquals(-50, host.mc.getSignalStrength(dynamic.address()));
        assertEquals(-70, host.mc.getSignalStrength(fixed.address()));
        // An address never seen reads 0 instead of failing.
        assertEquals(0, host.mc.getSignalStrength("AA:BB:CC:DD:EE:FF"));
        // Each reader's dynamic-ID flag is stored under its MAC as it was scanned.
        assertTrue(host.mc.dynamicIDSupportHashMap.get(dynamic.address()));
        assertFalse(host.mc.dynamicIDSupportHashMap.get(fixed.address()));
    }

    @Test
    public void devicesInRangeEndsAtTheWindow() {
        BrarobexMobileCommunication mc = new BrarobexMobileCommunication();
        // Last-seen times 9 and 11 seconds ago straddle a 10-second window, and only the 9-second
        // one is returned, so the window counts seconds back from now.
        Calendar inside = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        inside.add(Calendar.SECOND, -9);
        Calendar outside = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        outside.add(Calendar.SECOND, -11);
        mc.lastSeenTimes.put("inside", inside);
        mc.lastSeenTimes.put("outside", outside);

        assertEquals(Arrays.asList("inside"), mc.getDevicesInRange(10));
    }
}
