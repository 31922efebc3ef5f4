package fi.brarobex.mobilecommunication;

import android.os.Build;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

public class JwtValidator {

    /**
     * Returns the token's claims only when its RS256 signature verifies against the embedded
     * public key and its issuer is "Brarobex Identity Service". On any failure it returns null.
     */
    public Map<String, Claim> validateToken(String token) {
        try {
            final String SPKI_PUBLIC_KEY =  "-----BEGIN PUBLIC KEY-----\n" +
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsn+yPa7kVL5hfbD7Jzj/\n" +
                    "o9FBUC1Bp5Zue+7Uy3JlGTMf0hGGoEHruCVa36KEdFFN0Uh584AZLt4lJHd7orQU\n" +
                    "Btz8LNEeg9vmVPTdc6JFjrrCaEhtbHVUEqm5JEuMDUCJ0SBTdXQg6x5NcnzvZFV5\n" +
                    "QxT15NN0j3HkrwM04hJLVvd14O0CWKTWbTux+8VyYdklZXmYpEX8Rgb5aXhKZEnd\n" +
                    "rcKD24jFw0S7ONDaMWYrGeoJvz9CoAHizZcX2e2O6oQy+IIemW+6jXXbSVCfGwks\n" +
                    "Nn5VhfbCpnASYQiqx7eCDa9IXRXLRE/55+2iu+/Arc5hF4JW1XyJfFvVp4Xh0keX\n" +
                    "LQIDAQAB\n" +
                    "-----END PUBLIC KEY-----";
            //A consumer of a tokens which issuer uses RSA should use the corresponding public key.

            // Stripping the PEM armor and line breaks leaves the bare Base64 of the X.509
            // SubjectPublicKeyInfo.
            String publicKeyPEM = SPKI_PUBLIC_KEY.replaceAll("\\n", "").replaceAll("-----BEGIN PUBLIC KEY-----", "").replaceAll("-----END PUBLIC KEY-----", "");
            byte[] encodedPublicKey = new byte[0];

            // java.util.Base64 needs API 26. Below that the key bytes stay empty, generatePublic
            // throws, and the method returns null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                encodedPublicKey = Base64.getDecoder().decode(publicKeyPEM);
            }

            X509EncodedKeySpec spec = new X509EncodedKeySpec(encodedPublicKey);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey pk = kf.generatePublic(spec);

            // Passing no private key makes this algorithm usable only for verifying.
            Algorithm algorithm = Algorithm.RSA256((RSAPublicKey) pk, null);

            //JWT = Base64(Header).Base64(Payload).Signature
            //Header: Type of algo
            //Payload - claims.
            //Signature - basically proof that JWT was not altered.
            JWTVerifier verifier = JWT.require(algorithm)
                    .withIssuer("Brarobex Identity Service")
                    .build();

            DecodedJWT dec = JWT.decode(token);
            // verify throws on a bad signature, a wrong issuer or an expired token, so the claims
            // decoded above are returned only after every check has passed.
            verifier.verify(token);
            return dec.getClaims();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
