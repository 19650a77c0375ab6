package org.syrorio.irp.irplib.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.irp.util.GlobalUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.embedded.EmbeddedChannel;

import java.security.Signature;

import org.junit.Test;
import org.syrorio.irp.irplib.core.HandleRequest;
import org.syrorio.irp.irplib.core.HandleResponse;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpForRouterResponse;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageEnvelope;
import org.syrorio.irp.irplib.core.IrpMessageHeader;
import org.syrorio.irp.irplib.core.IrpMessageSigner;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpRequestFactory;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.exception.IrpMessageDecodeException;
import org.syrorio.irp.irplib.exception.IrpMessageEncodeException;

public class EncoderUtilsTest {
    static final IrpRequestFactory factory = new IrpRequestFactory(null);

    static byte[] bytes(String s) {
        return GlobalUtils.encodeString(s);
    }

    static byte[][] list(String... items) {
        byte[][] list = new byte[items.length][];
        for (int i = 0; i < items.length; i++) {
            list[i] = bytes(items[i]);
        }
        return list;
    }

    /** Frames the message as it goes on the wire (envelope, body, credential) and reads it back. */
    static <T extends IrpMessage> T roundTrip(IrpMessage msg, Class<T> type) {
        EmbeddedChannel channel = new EmbeddedChannel(new IrpMessageFrameCodec());
        channel.writeOutbound(msg);
        channel.writeInbound((Object) channel.readOutbound());
        IrpMessage decoded = channel.readInbound();
        assertTrue(type.isInstance(decoded));
        assertEquals(msg.header.opCode, decoded.header.opCode);
        assertEquals(msg.header.responseCode, decoded.header.responseCode);
        return type.cast(decoded);
    }

    static void assertValues(byte[][] expected, byte[][] actual) {
        assertEquals(expected.length, actual.length);
        for (int i = 0; i < expected.length; i++) {
            assertArrayEquals(expected[i], actual[i]);
        }
    }

    @Test
    public void everyRequestKindDecodesBack() throws Exception {
        IrpRequest resolve = roundTrip(factory.newIrsResolveRequest(bytes("86.1/a"), list("url")), IrpRequest.class);
        assertEquals("86.1/a", resolve.getDoid());
        assertValues(list("url"), resolve.requestedKeys);

        for (IrpRequest valuesRequest : new IrpRequest[] {
                factory.newIrsCreateDoidRequest(bytes("86.1/b"), list("url", "http://x")),
                factory.newIrsUpdateDoidRequest(bytes("86.1/b"), list("url", "http://y")),
                new IrpRequest(213, "86.1/b")}) {
            IrpRequest decoded = roundTrip(valuesRequest, IrpRequest.class);
            assertEquals("86.1/b", decoded.getDoid());
            assertValues(valuesRequest.doidValues == null ? new byte[0][] : valuesRequest.doidValues, decoded.doidValues);
        }
        assertEquals("86.1/c", roundTrip(factory.newIrsDeleteDoidRequest(bytes("86.1/c")), IrpRequest.class).getDoid());
        assertEquals("86.1/d", roundTrip(new IrpRequest(212, "86.1/d"), IrpRequest.class).getDoid());

        IrpRequest batch = roundTrip(factory.newIrsBatchCreateDoidRequest(3, list("k", "v")), IrpRequest.class);
        assertEquals(3, batch.createNumber);
        assertValues(list("k", "v"), batch.doidValues);

        IrpRequest verify = roundTrip(factory.newVerityIrsServerRequest(bytes("86.1"), bytes("tcp://h:1")), IrpRequest.class);
        assertEquals("86.1", verify.getDoid());
        assertEquals("tcp://h:1", verify.getAddress());

        IrpForRouterRequest router = roundTrip(
                IrpForRouterRequest.newVerifyRouterAuthRequest("pk", "child", "sig"), IrpForRouterRequest.class);
        assertEquals("pk", router.pubkey);
        assertEquals("child", router.name);
        assertEquals("sig", router.signInfo);

        IrpRequest query = new IrpRequest(802, (String) null);
        query.doidValues = list("0", "10");
        assertValues(list("0", "10"), roundTrip(query, IrpRequest.class).doidValues);
    }

    @Test
    public void everyResponseKindDecodesBack() throws Exception {
        IrpResponse resolved = roundTrip(IrpResponse.newIrsResolveResponse(bytes("86.1/a"), list("url", "http://x")), IrpResponse.class);
        assertEquals("86.1/a", resolved.getDoid());
        assertValues(list("url", "http://x"), resolved.doidValues);
        assertNull(roundTrip(IrpResponse.newIrsResolveResponse(bytes("86.1/a"), null), IrpResponse.class).doidValues);

        IrpResponse created = IrpResponse.newIrsCreateDoidResponse(bytes("86.1/b"));
        IrpResponse orgCreated = new IrpResponse(213, 1);
        orgCreated.doid = bytes("86.1/b");
        for (IrpResponse doidResponse : new IrpResponse[] {created, orgCreated,
                IrpResponse.newIrsUpdateDoidResponse(bytes("86.1/b")), IrpResponse.newIrsDeleteDoidResponse(bytes("86.1/b"))}) {
            assertEquals("86.1/b", roundTrip(doidResponse, IrpResponse.class).getDoid());
        }

        assertValues(list("86.1/1", "86.1/2"),
                roundTrip(IrpResponse.newIrsBatchCreateDoidResponse(list("86.1/1", "86.1/2")), IrpResponse.class).doids);

        IrpResponse verified = roundTrip(IrpResponse.newVerifyIrsResponse(bytes("86.1"), bytes("ok")), IrpResponse.class);
        assertEquals("86.1", verified.getDoid());
        assertEquals("ok", GlobalUtils.decodeString(verified.responseMessage));

        IrpForRouterResponse router = roundTrip(
                IrpForRouterResponse.newVerifyRouterAuthResponse("86.2", 2641, "info"), IrpForRouterResponse.class);
        assertEquals("86.2", router.prefix);
        assertEquals(2641, router.port);
        assertEquals("info", router.routerInfo);

        IrpResponse query = new IrpResponse(802, 1);
        query.doidValues = list("86.1/1");
        assertValues(list("86.1/1"), roundTrip(query, IrpResponse.class).doidValues);

        IrpResponse error = roundTrip(IrpResponse.newErrorResponse(117, 2, "no such DOID"), IrpResponse.class);
        assertEquals("no such DOID", GlobalUtils.decodeString(error.responseMessage));

        assertEquals("tcp://router:2641",
                roundTrip(IrpResponse.newDelegateRouterResponse("tcp://router:2641"), IrpResponse.class).delegateTargetURL);
    }

    @Test
    public void signedRequestCarriesItsCredentialAndFlags() throws Exception {
        IrpRequestFactory signingFactory = new IrpRequestFactory(new IrpMessageSigner() {
            @Override
            public void signMessage(IrpMessage message, Signature clientSignature) {
            }

            @Override
            public void signMessage(IrpMessage message) {
                message.header.certified = true;
                message.credential.signerDoid = bytes("86.1/user");
                message.credential.signature = bytes("signature-bytes");
            }
        });
        IrpRequest request = roundTrip(signingFactory.newIrsDeleteDoidRequest(bytes("86.1/a")), IrpRequest.class);
        assertTrue(request.isAuthNeeded());
        assertEquals("86.1/user", GlobalUtils.decodeString(request.credential.signerDoid));
        assertEquals("signature-bytes", GlobalUtils.decodeString(request.credential.signature));
        assertEquals("SHA-256", GlobalUtils.decodeString(request.credential.signedInfoDigestAlgorithm));
        assertArrayEquals(EncoderUtils.encodeMessageCredential(request.credential), request.encodedCredential);
        assertFalse(roundTrip(factory.newIrsDeleteDoidRequest(bytes("86.1/a")), IrpRequest.class).isAuthNeeded());

        IrpMessageEnvelope envelope = new IrpMessageEnvelope();
        envelope.truncated = true;
        envelope.requestId = 7;
        envelope.messageLength = 30;
        IrpMessageEnvelope decoded = new IrpMessageEnvelope();
        EncoderUtils.decodeMessageEnvelope(EncoderUtils.encodeMessageEnvelope(envelope), decoded);
        assertTrue(decoded.truncated);
        assertFalse(decoded.compressed || decoded.encrypted);
        assertEquals(7, decoded.requestId);
        assertEquals(30, decoded.messageLength);
    }

    @Test
    public void handleRequestEncodesAndHandleResponseDecodes() throws Exception {
        HandleRequest request = new HandleRequest(bytes("0.NA/86.1"));
        request.handleTypes = list("HS_SITE");
        byte[] encoded = EncoderUtils.encodeMessageBody(request);
        IrpMessageHeader header = new IrpMessageHeader();
        EncoderUtils.decodeMessageHeader(encoded, header, 0);
        assertEquals(1, header.opCode);
        assertEquals(encoded.length - 24, header.bodyLength);
        assertEquals("0.NA/86.1", GlobalUtils.decodeString(EncoderUtils.readStringByteFromBuffer(encoded, 24)));

        // One handle value: index, timestamp, TTL type, TTL, permission, type, data, no references
        byte[] value = new byte[14 + 4 + 3 + 4 + 2 + 4];
        EncoderUtils.writeIntToBuffer(100, value, 0);
        EncoderUtils.writeStringByteToBuffer(bytes("URL"), value, 14);
        EncoderUtils.writeStringByteToBuffer(bytes("ok"), value, 21);
        byte[] body = new byte[4 + 9 + 4 + value.length];
        int offset = EncoderUtils.writeStringByteToBuffer(bytes("0.NA/86.1"), body, 0);
        offset += EncoderUtils.writeIntToBuffer(1, body, offset);
        System.arraycopy(value, 0, body, offset, value.length);
        byte[] message = new byte[24 + body.length];
        EncoderUtils.encodeMessageHeader(new IrpMessageHeader(1, 1), message, body.length);
        System.arraycopy(body, 0, message, 24, body.length);
        IrpMessageEnvelope envelope = new IrpMessageEnvelope();
        envelope.messageLength = message.length;

        HandleResponse response = (HandleResponse) EncoderUtils.decodeMessage(message, 0, envelope);
        assertEquals("0.NA/86.1", response.getDoid());
        assertEquals(1, response.handleValues.length);
        assertArrayEquals(value, response.handleValues[0]);
    }

    @Test
    public void framingWaitsForTheWholeMessage() {
        EmbeddedChannel channel = new EmbeddedChannel(new IrpMessageFrameCodec());
        IrpRequest request = factory.newIrsDeleteDoidRequest(bytes("86.1/a"));
        request.envelope.requestId = 42;
        channel.writeOutbound(request);
        ByteBuf frame = channel.readOutbound();
        assertFalse(channel.writeInbound(frame.readRetainedSlice(IrpMessageFrameCodec.ENVELOPE_SIZE + 10)));
        assertTrue(channel.writeInbound(frame));
        IrpMessage decoded = channel.readInbound();
        assertEquals(42, decoded.envelope.requestId);
        assertEquals("86.1/a", decoded.getDoid());
    }

    static void assertDecodeFails(byte[] message, int messageLength) {
        IrpMessageEnvelope envelope = new IrpMessageEnvelope();
        envelope.messageLength = messageLength;
        try {
            EncoderUtils.decodeMessage(message, 0, envelope);
            fail("decoded a bad message");
        } catch (IrpMessageDecodeException expected) {
        }
    }

    static byte[] headerOnly(int opCode, int responseCode, int bodyLength) {
        byte[] message = new byte[24];
        EncoderUtils.encodeMessageHeader(new IrpMessageHeader(opCode, responseCode), message, bodyLength);
        return message;
    }

    @Test
    public void badMessagesAreRefused() throws Exception {
        try {
            EncoderUtils.decodeMessageEnvelope(new byte[19], new IrpMessageEnvelope());
            fail("short envelope decoded");
        } catch (IrpMessageDecodeException expected) {
        }
        IrpMessageEnvelope tooLong = new IrpMessageEnvelope();
        tooLong.messageLength = 262145;
        try {
            EncoderUtils.decodeMessageEnvelope(EncoderUtils.encodeMessageEnvelope(tooLong), new IrpMessageEnvelope());
            fail("over-long message accepted");
        } catch (IrpMessageDecodeException expected) {
        }

        assertDecodeFails(new byte[10], 10);
        assertDecodeFails(headerOnly(11, 0, -1), 24);
        assertDecodeFails(headerOnly(999, 0, 0), 24);
        assertDecodeFails(headerOnly(999, 1, 0), 24);
        assertDecodeFails(headerOnly(11, 7, 0), 24);

        byte[] resolve = EncoderUtils.encodeMessageBody(factory.newIrsDeleteDoidRequest(bytes("86.1/a")));
        byte[] badCredential = new byte[resolve.length + 8];
        System.arraycopy(resolve, 0, badCredential, 0, resolve.length);
        EncoderUtils.writeIntToBuffer(99, badCredential, resolve.length);
        assertDecodeFails(badCredential, badCredential.length);
        byte[] hugeBody = resolve.clone();
        EncoderUtils.writeIntToBuffer(Integer.MAX_VALUE, hugeBody, 20);
        assertDecodeFails(hugeBody, hugeBody.length);

        byte[] tooManyValues = new byte[24 + 8];
        EncoderUtils.encodeMessageHeader(new IrpMessageHeader(110, 0), tooManyValues, 8);
        EncoderUtils.writeIntToBuffer(129, tooManyValues, 28);
        assertDecodeFails(tooManyValues, tooManyValues.length);

        for (IrpMessage unknown : new IrpMessage[] {new IrpRequest(801, "x"), new IrpResponse(1, 1), new IrpResponse(11, 5)}) {
            try {
                EncoderUtils.encodeMessageBody(unknown);
                fail("encoded opCode " + unknown.header.opCode + " responseCode " + unknown.header.responseCode);
            } catch (IrpMessageEncodeException expected) {
            }
        }
    }
}
