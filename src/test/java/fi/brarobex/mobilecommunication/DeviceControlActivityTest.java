/*
 * Unit tests of two static helpers on DeviceControlActivity. parseParams reads type-length-value
 * bytes and returns the values of types 1 and 4. computeCmac must reproduce fixed expected tags
 * for several message lengths.
 */
package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.math.BigInteger;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceControlActivityTest {

    /**
     * The 01 prefix keeps leading zero bytes and stops toByteArray adding a sign byte. For
     * example, "00ff" becomes 0x0100ff, whose bytes are 01 00 ff, and dropping the first leaves 00
     * ff.
     */
    private static byte[] hex(String s) {
        byte[] b = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(b, 1, b.length);
    }

    @Test
    public void parseParamsFillsTypeOneAndTypeFour() {
        // Read as type, length, values: type 0 is skipped, type 1 gives 1, type 2's two bytes are
        // skipped, and type 4 gives 80. A length of 0 is rejected, and empty input yields null.
        byte[] params = {0, 1, 9, 1, 1, 1, 2, 2, 7, 7, 4, 1, 80};
        assertArrayEquals(new int[] {1, 80}, DeviceControlActivity.parseParams(null, params));
        assertThrows(IllegalArgumentException.class, () -> DeviceControlActivity.parseParams(null, new byte[] {1, 0}));
        assertNull(DeviceControlActivity.parseParams(null, new byte[0]));
    }

    @Test
    public void computeCmacMatchesRfc4493() throws Exception {
        DeviceControlActivity activity = new DeviceControlActivity();
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] message = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51"
                + "30c81c46a35ce411e5fbc1191a0a52eff69f2445df4f9b17ad2b417be66c3710");

        // Lengths 0, 16, 40 and 64 cover the padded empty case, an exact block, a partial last
        // block and several full blocks.
        assertArrayEquals(hex("bb1d6929e95937287fa37d129b756746"), DeviceControlActivity.computeCmac(activity, key, new byte[0], 16));
        assertArrayEquals(hex("070a16b46b4d4144f79bdd9dd04a287c"), DeviceControlActivity.computeCmac(activity, key, Arrays.copyOf(message, 16), 16));
        assertArrayEquals(hex("dfa66747de9ae63030ca32611497c827"), DeviceControlActivity.computeCmac(activity, key, Arrays.copyOf(message, 40), 16));
        assertArrayEquals(hex("51f0bebf7e3b9d92fc49741779363cfe"), DeviceControlActivity.computeCmac(activity, key, message, 16));
    }
}
