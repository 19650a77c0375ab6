/*
 * Tests CdiIrpClient against one LhsStub server started for the whole class. They cover the
 * register, resolve, re-register and unregister cycle, failure on error replies, batch
 * registration, signatures made with an EC key, and the string MapToString builds. Each test
 * creates its own client from lhsUrl. The signature test reads the fields the stub last received.
 */
package com.syrorio.irp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.nimbusds.jose.jwk.Curve;
import com.nimbusds.jose.jwk.ECKey;
import com.nimbusds.jose.jwk.gen.ECKeyGenerator;

import java.math.BigInteger;
import java.security.Signature;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.DoStateInfo;
import org.syrorio.irp.stateinfo.StateInfoBase;

import stubs.LhsStub;

public class CdiIrpClientTest {
    static LhsStub lhs;
    static String lhsUrl;

    @BeforeClass
    public static void startLhs() throws Exception {
        lhs = new LhsStub(0);
        // start returns the base URL every test builds its client from.
        lhsUrl = lhs.start();
    }

    @AfterClass
    public static void stopLhs() {
        lhs.stop();
    }

    @Test
    public void registerResolveReRegisterUnRegister() throws Exception {
        CdiIrpClient client = new CdiIrpClient(null, "client-1", lhsUrl);
        String identifier = client.register(new DoStateInfo("repo-1", "alice"));
        // The identifier doubles as the assertion message, so a failure shows the value received.
        assertTrue(identifier, identifier.startsWith("lhs/do/"));

        StateInfoBase resolved = client.resolve(identifier);
        assertEquals(identifier, resolved.identifier);
        assertEquals("repo-1", resolved.handleValues.get("repository").getAsString());
        assertEquals("alice", resolved.handleValues.get("owner").getAsString());
        // The client adds its own name under dou to the registered values.
        assertEquals("client-1", resolved.handleValues.get("dou").getAsString());

        DoStateInfo changed = new DoStateInfo("repo-1", "bob");
        changed.identifier = identifier;
        // reRegister takes the identifier from the record and must return it unchanged.
        assertEquals(identifier, client.reRegister(changed));
        assertEquals("bob", client.resolve(identifier).handleValues.get("owner").getAsString());

        assertTrue(client.unRegister(identifier).contains(identifier));
        try {
            client.resolve(identifier);
            fail("resolved an unregistered identifier");
        } catch (IrpClientException expected) {
            // Resolving after unregister must fail with an IrpClientException whose message
            // mentions status.
            assertTrue(expected.getMessage().contains("status"));
        }
    }

    @Test
    public void nonJsonRepliesAreClientExceptions() throws Exception {
        // The stand-in answers 404 under an unknown path, which the client reads as "服务器异常"
        CdiIrpClient client = new CdiIrpClient(null, "client-1", lhsUrl + "nowhere/");
        try {
            client.resolve("lhs/do/1");
            fail("resolved through a failing server");
        } catch (IrpClientException expected) {
        }
        try {
            client.register(new DoStateInfo("repo-1", "alice"));
            fail("registered through a failing server");
        } catch (IrpClientException expected) {
        }
    }

    @Test
    public void batchRegisterGivesDistinctIdentifiers() throws Exception {
        CdiIrpClient client = new CdiIrpClient(null, "client-1", lhsUrl);
        List<String> identifiers = client.batchRegister(new DoStateInfo("repo-2", "alice"), 3);
        // Three identifiers must be distinct, so their set has size 3, and each must resolve to
        // the shared values.
        assertEquals(3, new HashSet<String>(identifiers).size());
        for (String identifier : identifiers) {
            assertEquals("repo-2", client.resolve(identifier).handleValues.get("repository").getAsString());
        }
    }

    @Test
    public void registerWithKeySendsAVerifiableSignature() throws Exception {
        ECKey key = new ECKeyGenerator(Curve.P_256).generate();
        CdiIrpClient client = new CdiIrpClient(key, "client-1", lhsUrl);
        client.register(new DoStateInfo("repo-3", "alice"));

        // Copied because MapToString removes the signature entry, which would otherwise change the
        // stub's own map.
        Map<String, String> sent = new HashMap<String, String>(lhs.lastFields);
        // Read before MapToString removes the entry.
        byte[] signature = new BigInteger(sent.get("signature"), 16).toByteArray();
        // Builds, from the received fields, the string the signature must cover.
        String signed = client.MapToString(sent);
        assertFalse(sent.containsKey("signature"));
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(key.toPublicKey());
        verifier.update(signed.getBytes());
        // DER signatures start with 0x30, so BigInteger keeps every byte
        assertTrue(verifier.verify(signature));
    }

    @Test
    public void mapToStringJoinsValuesInKeyOrder() {
        Map<String, String> map = new HashMap<String, String>();
        map.put("identifier", "x");
        map.put("action", "forceDelete");
        map.put("dou", "u1");
        map.put("owner", null);
        map.put("signature", "old");
        // The expected result is the values of action, dou and identifier in that key order; the
        // null owner adds nothing and signature is left out. The map also loses its signature
        // entry, as the next line checks.
        assertEquals("forceDeleteu1x", new CdiIrpClient(null, "u1", lhsUrl).MapToString(map));
        assertFalse(map.containsKey("signature"));
    }
}
