/*
 * Tests the mobile identity calls against an IdentityService HTTP server and against a closed
 * local port, and tests JwtValidator with tokens it must reject.
 */
package fi.brarobex.mobilecommunication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fi.brarobex.stubs.IdentityService;

@RunWith(RobolectricTestRunner.class)
public class MobileIdTest {

    @Test
    public void activationIsRefusedAndRegisterFollowsIt() throws Exception {
        BrarobexMobileCommunication mc = new BrarobexMobileCommunication();
        // Called before activateId, registerId yields null rather than a status object.
        assertNull(mc.registerId("uuid", "0401234567"));

        try (IdentityService service = new IdentityService("/id/")) {
            // The service refuses, which must map to RefusedOrNotFound. The request goes to
            // mobile/activate under the given base path, with telephone and pin as JSON fields.
            ActivateStatus status = mc.activateId(service.url, "0401234567", "1234");
            assertFalse(status.getSuccess());
            assertEquals(ActivateErrorCode.RefusedOrNotFound, status.getErrorCode());
            assertEquals("/id/mobile/activate", service.lastPath);
            assertEquals("0401234567", service.lastRequest.get("telephone").getAsString());
            assertEquals("1234", service.lastRequest.get("pin").getAsString());

            // After a refused activation, registerId returns a failed status with an empty string
            // instead of null.
            assertEquals(new RegisterStatus(false, ""), mc.registerId("uuid", "0401234567"));
        }

        // Opening and closing a socket on port 0 gives a port with no listener, so the next
        // request fails to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A failed connection maps to the same RefusedOrNotFound status, with empty strings and
        // null in the last two fields.
        assertEquals(new ActivateStatus(false, "", "", "", "", "", ActivateErrorCode.RefusedOrNotFound, null, null),
                mc.activateId("http://127.0.0.1:" + closedPort + "/", "0401234567", "1234"));
    }

    @Test
    public void tokenNotSignedWithTheEmbeddedKeyIsRejected() throws Exception {
        // A freshly generated RSA pair signs a token with a matching issuer and a telephone claim,
        // so only the signature check can reject it.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String token = JWT.create().withIssuer("Brarobex Identity Service").withClaim("telephone", "0401234567")
                .sign(Algorithm.RSA256((RSAPublicKey) pair.getPublic(), (RSAPrivateKey) pair.getPrivate()));

        assertNull(new JwtValidator().validateToken(token));
        // Malformed input must yield null rather than an exception.
        assertNull(new JwtValidator().validateToken("not a token"));
    }
}
