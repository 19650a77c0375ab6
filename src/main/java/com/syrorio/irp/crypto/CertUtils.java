/*
 * Signs bytes with the private part of a JOSE JWK and returns the signature as lowercase hex. The
 * key type selects both the SHA-256 JCA algorithm and the matching PrivateKey conversion.
 */
package com.syrorio.irp.crypto;

import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.JWK;
import com.nimbusds.jose.jwk.RSAKey;

import java.security.PrivateKey;
import java.security.Signature;

public class CertUtils {

    /**
     * 用JWK的私钥签名：EC 用 SHA256withECDSA，RSA 用 SHA256withRSA，返回小写十六进制签名。
     * 没有私钥的JWK抛出异常。
     */
    public static String Sign(byte[] data, JWK key) throws Exception {
        // Checked first, so a public-only key fails before any algorithm lookup.
        if (!key.isPrivate()) throw new Exception("the key has no private part");
        Signature signer;
        PrivateKey privateKey;
        if (key instanceof ECKey) {
            signer = Signature.getInstance("SHA256withECDSA");
            privateKey = key.toECKey().toPrivateKey();
        } else if (key instanceof RSAKey) {
            signer = Signature.getInstance("SHA256withRSA");
            privateKey = key.toRSAKey().toPrivateKey();
        } else {
            throw new Exception("unsupported key type: " + key.getKeyType());
        }
        signer.initSign(privateKey);
        signer.update(data);
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two hex digits, so n bytes give 2n characters. (byte) -1 formats
        // unsigned as "ff", and 10 keeps its leading zero as "0a".
        for (byte b : signer.sign()) hex.append(String.format("%02x", b));
        return hex.toString();
    }
}
