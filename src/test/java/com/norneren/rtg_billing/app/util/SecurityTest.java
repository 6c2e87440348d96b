/*
 * Checks Security's signature helpers with a fresh RSA key pair: a SHA1withRSA signature over a
 * JSON string must verify only for that exact string, and a bad key must be rejected.
 */
package com.norneren.rtg_billing.app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;

public class SecurityTest {

    @Test
    public void verifyAcceptsOnlyTheSignedData() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        String data = "{\"productId\":\"gold\"}";
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(signer.sign());
        // Security takes the key as Base64 of its X.509 encoding, which getEncoded gives for an
        // RSA public key.
        java.security.PublicKey key = Security.generatePublicKey(
                Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));

        assertTrue(Security.verify(key, data, signature));
        assertFalse(Security.verify(key, "{\"productId\":\"silver\"}", signature));
        // A signature that is not Base64 must give false, not an exception.
        assertFalse(Security.verify(key, data, "not base64!"));
    }

    @Test
    public void generatePublicKeyRejectsABadKey() {
        // "AAAA" decodes to only three bytes, too few to be any key.
        assertThrows(IllegalArgumentException.class, () -> Security.generatePublicKey("AAAA"));
    }
}
