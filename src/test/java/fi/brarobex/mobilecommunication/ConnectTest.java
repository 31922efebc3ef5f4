/*
 * End-to-end handshake tests. Each test first scans Reader objects through a Host so the library
 * knows them. It then calls connect with parallel arrays of app IDs, 16-byte keys and IDs, and
 * waits on broadcasts and log lines. A reader's app ID decides which slice of KEYS and IDS is
 * used, and the frame the reader finally receives carries its rndB and that ID. Failure paths are
 * checked through log messages, the disconnect broadcast, and the absence of rndB or receivedFrame
 * on the reader.
 */
package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.brarobex.stubs.Reader;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private static final String SUCCESSFUL = "fi.brarobex.mobilecommunication.CONNECT_SUCCESSFUL";
    /**
     * App ID i pairs with key bytes i*16 to i*16+15 and ID bytes i*8 to i*8+7. For "second" that
     * is KEY_2 (KEYS[16..31]) and ID_2 (IDS[8..15]).
     */
    private static final String[] APP_IDS = {"first", "second"};
    /**
     * Distinct start bytes keep the two keys apart: KEY_1 runs 0x10..0x1F and KEY_2 runs
     * 0x20..0x2F.
     */
    private static final byte[] KEY_1 = bytes(0x10, 16);
    private static final byte[] KEY_2 = bytes(0x20, 16);
    private static final byte[] KEYS = concat(KEY_1, KEY_2);
    private static final byte[] ID_1 = bytes(0x41, 8);
    private static final byte[] ID_2 = bytes(0x51, 8);
    private static final byte[] IDS = concat(ID_1, ID_2);

    /**
     * Counts upward, so bytes(0x41, 8) gives 0x41 through 0x48; the cast wraps values past 0x7F
     * into negative bytes.
     */
    private static byte[] bytes(int first, int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++)
            b[i] = (byte) (first + i);
        return b;
    }

    /**
     * copyOf pads a with zeros to the full length, and arraycopy then fills that zero tail with b.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    /**
     * Every test starts with its readers already advertised and the scan stopped, so connect works
     * on readers the library has seen.
     */
    private static Host scanned(int bufferSize, boolean setFrameworkParameters, Reader... readers) throws Exception {
        Host host = new Host().grantBluetooth().initialize(bufferSize, setFrameworkParameters);
        host.scan(readers);
        return host;
    }

    @Test
    public void handshakeHandsTheReaderTheIdOfItsAppId() throws Exception {
        Reader reader = new Reader("AA:BB:CC:DD:EE:01", "second", KEY_2, -50, true);
        Host host = scanned(5, false, reader);

        // isBusy is already true when connect returns, before any looper idling, so the handshake
        // runs asynchronously.
        host.mc.connect(reader.address(), APP_IDS, KEYS, IDS, false);
        assertTrue(host.mc.isBusy());

        // The reader's frame starts with 8 bytes echoing its rndB, followed by ID_2, the ID paired
        // with "second".
        assertEquals(reader.address(), host.awaitBroadcast(SUCCESSFUL).getStringExtra("mac"));
        assertArrayEquals(reader.rndB, Arrays.copyOfRange(reader.receivedFrame, 0, 8));
        assertArrayEquals(ID_2, Arrays.copyOfRange(reader.receivedFrame, 8, 16));
    }

    @Test
    public void wrongKeyOrUnknownAppIdEndsTheConnection() throws Exception {
        Reader wrongKey = new Reader("AA:BB:CC:DD:EE:01", "second", KEY_1, -50, true);
        Reader unknown = new Reader("AA:BB:CC:DD:EE:02", "third", KEY_2, -50, true);
        Host host = scanned(5, false, wrongKey, unknown);

        // A reader holding KEY_1 makes the rndA check fail: the library logs the mismatch,
        // disconnects, and no frame ever reaches the reader.
        host.mc.connect(wrongKey.address(), APP_IDS, KEYS, IDS, false);
        assertTrue(host.awaitLog("rndA <b>not</b> matching."));
        host.awaitBroadcast("fi.brarobex.mobilecommunication.DISCONNECTED");
        assertNull(wrongKey.receivedFrame);

        // An app ID that is missing from APP_IDS is logged and its MAC is put on unknownAppIDMACs.
        // The next connect is then refused before dialing, which is why connections stays at 1.
        host.mc.connect(unknown.address(), APP_IDS, KEYS, IDS, false);
        assertTrue(host.awaitLog("App ID not found."));
        assertTrue(host.idleUntil(() -> !host.mc.isBusy()));
        assertEquals(Arrays.asList(unknown.address()), host.mc.unknownAppIDMACs);
        host.mc.connect(unknown.address(), APP_IDS, KEYS, IDS, false);
        assertTrue(host.log.contains("Wrong AppID. Cancelling."));
        assertEquals(1, unknown.connections);
        // Neither failure may count as a success.
        assertTrue(host.broadcasts(SUCCESSFUL).isEmpty());
    }

    @Test
    public void dynamicIdFrameCarriesTheIdAndNeedsSupport() throws Exception {
        Reader dynamic = new Reader("AA:BB:CC:DD:EE:01", "second", KEY_2, -50, true);
        Reader fixed = new Reader("AA:BB:CC:DD:EE:02", "second", KEY_2, -50, false);
        Host host = scanned(5, false, dynamic, fixed);
        // Here the "second" slot holds a 4-byte dynamic ID, 0x61..0x64. The int array gives the
        // bit widths 64 and 32 that split ids into the 8-byte and 4-byte entries.
        byte[] ids = concat(ID_1, bytes(0x61, 4));

        host.mc.connect(dynamic.address(), APP_IDS, KEYS, ids, new int[] {64, 32}, false);
        host.awaitBroadcast(SUCCESSFUL);
        // The dynamic frame is 32 bytes: an 8-byte CMAC, rndB, one count byte, zero padding, and
        // the 4-byte ID at the end.
        byte[] frame = dynamic.receivedFrame;
        assertEquals(32, frame.length);
        assertArrayEquals(dynamic.rndB, Arrays.copyOfRange(frame, 8, 16));
        // The 15 bytes after the count byte hold 120 bits; minus the 32-bit ID that leaves 88,
        // which matches the 11 zero bytes checked next.
        assertEquals(15 * 8 - 32, frame[16]);
        assertArrayEquals(new byte[11], Arrays.copyOfRange(frame, 17, 28));
        assertArrayEquals(bytes(0x61, 4), Arrays.copyOfRange(frame, 28, 32));
        // The leading 8 bytes must equal an 8-byte CMAC under KEY_2 over the remaining 24 bytes,
        // computed with the library's own helper.
        byte[] cmac = DeviceControlActivity.computeCmac(host.dca, KEY_2, Arrays.copyOfRange(frame, 8, 32), 8);
        assertArrayEquals(cmac, Arrays.copyOfRange(frame, 0, 8));

        // The same dynamic ID sent to a reader without dynamic-ID support is refused, so that
        // reader never produces rndB. Only that reader's MAC becomes unusable.
        host.mc.connect(fixed.address(), APP_IDS, KEYS, ids, new int[] {64, 32}, false);
        assertTrue(host.awaitLog("Dynamic ID <b>NOT</b> supported!"));
        host.awaitBroadcast("fi.brarobex.mobilecommunication.DISCONNECTED");
        assertTrue(host.mc.isMACUnusable(fixed.address()));
        assertFalse(host.mc.isMACUnusable(dynamic.address()));
        assertNull(fixed.rndB);
    }

    @Test
    public void readerConnectingWhileBusyIsBufferedUpToBufferSize() throws Exception {
        Reader first = new Reader("AA:BB:CC:DD:EE:01", "second", KEY_2, -50, true);
        Reader second = new Reader("AA:BB:CC:DD:EE:02", "second", KEY_2, -50, true);
        Reader third = new Reader("AA:BB:CC:DD:EE:03", "second", KEY_2, -50, true);
        // Buffer size 1: while the first handshake runs, the second reader fills the buffer and
        // the third is dropped without any connection.
        Host host = scanned(1, false, first, second, third);

        host.mc.connect(first.address(), APP_IDS, KEYS, IDS, false);
        host.mc.connect(second.address(), APP_IDS, KEYS, IDS, false);
        host.mc.connect(third.address(), APP_IDS, KEYS, IDS, false);
        assertEquals(Arrays.asList(second.address()), host.dca.bufferedMacs);
        assertTrue(host.log.contains("<b>To buffer: " + second.address() + ".</b>"));

        // Both successes arrive, the buffered reader's second, and it still receives ID_2 just as
        // a direct connect would.
        assertTrue(host.idleUntil(() -> host.broadcasts(SUCCESSFUL).size() == 2));
        assertTrue(host.log.contains("<b>From buffer: " + second.address() + ".</b>"));
        assertEquals(second.address(), host.broadcasts(SUCCESSFUL).get(1).getStringExtra("mac"));
        assertArrayEquals(ID_2, Arrays.copyOfRange(second.receivedFrame, 8, 16));
        assertEquals(0, third.connections);
        // Also waits until the library is idle again after the buffered run.
        host.awaitBroadcast(SUCCESSFUL);
    }

    @Test
    public void fetchingStoresTheCustomParameters() throws Exception {
        // Type-length-value bytes: type 1 with length 1 and value 1, then type 4 with length 1 and
        // value 80, as parsed in DeviceControlActivityTest.
        byte[] params = {1, 1, 1, 4, 1, 80};
        Reader reader = new Reader("AA:BB:CC:DD:EE:01", "Brarobex", "second", params, KEY_2, -50, true);
        Host host = scanned(5, false, reader);

        // With fetching on and framework parameters off, connect only reads the parameters and
        // disconnects; rndB staying null shows no handshake began.
        host.mc.connect(reader.address(), APP_IDS, KEYS, IDS, true);
        assertTrue(host.awaitLog("Fetching params successful!"));
        host.awaitBroadcast("fi.brarobex.mobilecommunication.DISCONNECTED");

        assertArrayEquals(params, host.mc.getCustomParameters(reader.address()));
        assertNull(reader.rndB);
    }

    @Test
    public void fetchingWithFrameworkParametersGoesOnWhenTheSignalIsStrongEnough() throws Exception {
        // Both readers report RSSI -50 and differ only in the type-4 value, 80 versus 40, which
        // decides whether the handshake follows the fetch.
        Reader near = new Reader("AA:BB:CC:DD:EE:01", "Brarobex", "second", new byte[] {1, 1, 1, 4, 1, 80}, KEY_2, -50, true);
        Reader far = new Reader("AA:BB:CC:DD:EE:02", "Brarobex", "second", new byte[] {1, 1, 1, 4, 1, 40}, KEY_2, -50, true);
        Host host = scanned(5, true, near, far);

        host.mc.connect(near.address(), APP_IDS, KEYS, IDS, true);
        host.awaitBroadcast(SUCCESSFUL);
        // The SL1 log line and exactly one CONNECT_STARTED broadcast mark the path from fetch into
        // the handshake.
        assertTrue(host.log.contains("SL1. Connecting."));
        assertEquals(1, host.broadcasts("fi.brarobex.mobilecommunication.CONNECT_STARTED").size());
        assertArrayEquals(ID_2, Arrays.copyOfRange(near.receivedFrame, 8, 16));

        // For the reader with 40, the fetch ends on a differently punctuated log line and no
        // handshake, so the success count stays at one.
        host.mc.connect(far.address(), APP_IDS, KEYS, IDS, true);
        assertTrue(host.awaitLog("Fetching params successful."));
        assertTrue(host.idleUntil(() -> !host.mc.isBusy()));
        assertNull(far.rndB);
        assertEquals(1, host.broadcasts(SUCCESSFUL).size());
    }

    @Test
    public void defaultAppIdTakesTheNdkBranch() throws Exception {
        Reader reader = new Reader("AA:BB:CC:DD:EE:01", "default", KEY_2, -50, true);
        Host host = scanned(5, false, reader);
        // Eight bytes 0x71..0x78 that initializeKey64 should hand to DeviceControlActivity
        // unchanged.
        byte[] defaultParams = bytes(0x71, 8);

        // A non-zero pointer together with app ID "default" routes the handshake to the NDK
        // branch. The pointer and params land on DeviceControlActivity exactly as given.
        host.mc.initializeKey64(1234L, 0, 0, 0, "default", defaultParams);
        host.mc.connect(reader.address(), APP_IDS, KEYS, IDS, false);
        assertTrue(host.awaitLog("NDK Encrypting rndA."));
        assertTrue(host.log.contains("It's default app ID."));
        assertEquals(1234L, host.dca.pointer64);
        assertArrayEquals(defaultParams, host.dca.defaultParams);
        assertTrue(host.idleUntil(() -> !host.mc.isBusy()));

        // With pointer 0 the same reader only produces the not-initialized log line, and the
        // library still returns to idle.
        host.mc.initializeKey64(0L, 0, 0, 0, "default", defaultParams);
        host.mc.connect(reader.address(), APP_IDS, KEYS, IDS, false);
        assertTrue(host.awaitLog("NDK not initialized."));
        assertTrue(host.idleUntil(() -> !host.mc.isBusy()));
    }
}
