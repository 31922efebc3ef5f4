package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrarobexMobileCommunicationTest {

    @Test
    public void initializeBindsTheServicesAndRegistersTheScanReceiver() {
        Host host = new Host().grantBluetooth().initialize(3, true);

        assertTrue(host.mc.bound);
        assertSame(host.dca, host.mc.deviceControl);
        assertSame(host.ble, host.dca.bleService);
        assertNotNull(host.ble.bluetoothAdapter);
        Intent bind = host.shadowApp.getAllStartedServices().stream()
                .filter(i -> i.getComponent().getClassName().equals(DeviceControlActivity.class.getName())).findFirst().get();
        assertEquals(3, bind.getIntExtra("BufferSize", 0));
        assertTrue(bind.getBooleanExtra("UseBrarobexParameters", false));
        assertTrue(host.shadowApp.hasReceiverForIntent(new Intent("fi.brarobex.BRAROBEX_SCANNED")));
    }
}
