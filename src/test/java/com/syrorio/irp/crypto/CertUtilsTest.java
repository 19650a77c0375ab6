package com.syrorio.irp.crypto;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;

import org.junit.Test;

public class CertUtilsTest {

    static boolean verifies(String algorithm, PublicKey key, byte[] data, String hex) throws Exception {
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(key);
        verifier.update(data);
        byte[] signature = new BigInteger("01" + hex, 16).toByteArray();
        byte[] raw = new byte[signature.length - 1];
        System.arraycopy(signature, 1, raw, 0, raw.length);
        return verifier.verify(raw);
    }

    @Test
    public void signatureVerifiesWithThePublicPart() throws Exception {
        byte[] data = "forceRegisteru1repo".getBytes(StandardCharsets.UTF_8);
        JWK ec = new ECKeyGenerator(Curve.P_256).generate();
        String ecSignature = CertUtils.Sign(data, ec);
        assertTrue(ecSignature.matches("([0-9a-f]{2})+"));
        assertTrue(verifies("SHA256withECDSA", ec.toECKey().toPublicKey(), data, ecSignature));

        JWK rsa = new RSAKeyGenerator(2048).generate();
        assertTrue(verifies("SHA256withRSA", rsa.toRSAKey().toPublicKey(), data, CertUtils.Sign(data, rsa)));

        try {
            CertUtils.Sign(data, ec.toPublicJWK());
            fail("signed with a public key");
        } catch (Exception expected) {
        }
    }
}
