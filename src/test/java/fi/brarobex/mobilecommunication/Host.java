/*
 * Test harness shared by the Robolectric tests. initialize registers each service's binder with
 * the shadow application before calling the library's own initialize, so the binds made inside it
 * resolve to these instances. Scans run the intent service's onHandleIntent on a real thread while
 * the test keeps pumping the main looper. The await helpers poll broadcasts, the log and the busy
 * flag for up to ten seconds.
 */
package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import fi.brarobex.stubs.Reader;

/* Does the host's part, which Robolectric leaves out: builds and binds the services, grants the
   Bluetooth permissions, runs the scan service on a worker thread and idles the main looper. The
   app's log hook collects the library's messages. */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ShadowApplication shadowApp = shadowOf(app);
    /**
     * Every addToLog call appends here, so tests can check both which messages appeared and their
     * order.
     */
    public final List<String> log = new CopyOnWriteArrayList<>();
    public final BrarobexMobileCommunication mc = new BrarobexMobileCommunication() {
        @Override
        public void addToLog(String newMessage) {
            log.add(newMessage);
        }
    };
    public BluetoothLeService ble;
    public DeviceControlActivity dca;
    public BackgroundIntentService scanService;
    public Thread scanThread;

    public Host grantBluetooth() {
        shadowApp.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        return this;
    }

    public Host initialize(int bufferSize, boolean setFrameworkParameters) {
        // The binder handed to the shadow comes from the very instance kept in the field, so
        // assertions on ble and dca see the objects the library is bound to.
        ble = Robolectric.buildService(BluetoothLeService.class).create().get();
        Intent bleIntent = new Intent(app, BluetoothLeService.class);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bleIntent, new ComponentName(app, BluetoothLeService.class), ble.onBind(bleIntent));
        dca = Robolectric.buildService(DeviceControlActivity.class).create().get();
        Intent dcaIntent = new Intent(app, DeviceControlActivity.class)
                .putExtra("BufferSize", bufferSize).putExtra("UseBrarobexParameters", setFrameworkParameters);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(dcaIntent, new ComponentName(app, DeviceControlActivity.class), dca.onBind(dcaIntent));
        mc.initialize(app, bufferSize, setFrameworkParameters);
        // Bind callbacks are delivered through the main looper, so without this the services would
        // still be unconnected when initialize returns.
        idle();
        return this;
    }

    /* The last intent with which the library started or bound the service. */
    public Intent startedService(Class<?> service) {
        // Keeps overwriting, so the last matching intent wins; the result is null when the service
        // was never started.
        Intent intent = null;
        for (Intent started : shadowApp.getAllStartedServices())
            if (started.getComponent().getClassName().equals(service.getName()))
                intent = started;
        return intent;
    }

    /* Runs the service that the library's last startService asked for, until its scan is registered. */
    public void runScanService() {
        final Intent startIntent = startedService(BackgroundIntentService.class);
        scanService = Robolectric.buildIntentService(BackgroundIntentService.class, startIntent).create().get();
        // onHandleIntent stays in its loop while scanning, so it gets its own thread. The wait
        // ends once the service reports scanning or its thread has already finished, as it does
        // without permission.
        scanThread = new Thread(() -> scanService.onHandleIntent(startIntent));
        scanThread.start();
        idleUntil(() -> scanService.scanning || !scanThread.isAlive());
    }

    /* Ends the scan service as the host does when the library stops it. */
    public void stopScanService() throws InterruptedException {
        // onDestroy is what lets the worker return. The join waits at most five seconds, and
        // idling afterwards delivers anything posted on the way out.
        scanService.onDestroy();
        scanThread.join(5000);
        idle();
    }

    /* Lets the library see the readers, as an app does before it connects. */
    public void scan(Reader... readers) throws InterruptedException {
        // Order matters: the library must request the service before runScanService can find its
        // intent, and readers advertise only once the scan is registered.
        mc.startScan(true);
        runScanService();
        for (Reader reader : readers)
            reader.advertise();
        idle();
        mc.startScan(false);
        stopScanService();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public boolean idleUntil(BooleanSupplier condition) {
        // Ten-second deadline polled about every 10 ms; each pass runs the main looper first so
        // that posted work can change the condition.
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            idle();
            if (condition.getAsBoolean())
                return true;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a failure.
                return false;
            }
        }
        return false;
    }

    public List<Intent> broadcasts(String action) {
        // Covers every broadcast sent since the test began, so counts include earlier ones.
        return shadowApp.getBroadcastIntents().stream().filter(i -> action.equals(i.getAction())).collect(Collectors.toList());
    }

    /* Waits for the broadcast, then for the library to be free again. */
    public Intent awaitBroadcast(String action) {
        // Returns the first matching broadcast, not the newest.
        assertTrue(action, idleUntil(() -> !broadcasts(action).isEmpty()));
        assertTrue("not busy", idleUntil(() -> !dca.isBusy));
        return broadcasts(action).get(0);
    }

    public boolean awaitLog(String message) {
        return idleUntil(() -> log.contains(message));
    }
}
