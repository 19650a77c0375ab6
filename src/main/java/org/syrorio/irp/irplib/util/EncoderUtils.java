/*
 * Turns protocol messages into big-endian byte arrays and back. A message is laid out as a 20-byte
 * envelope, a 24-byte header, a body whose fields depend on the header's response code and op
 * code, and an optional length-prefixed credential. The write and read helpers at the top handle
 * fixed-width integers and int-length-prefixed byte strings and arrays. Every body encoder first
 * works out its exact body size, allocates header plus body, writes the header and then appends
 * fields with those helpers. Decoding runs the other way: decodeMessage reads the header, picks a
 * body decoder from the two codes, then attaches the envelope, the header, raw byte copies and any
 * credential. Each write helper returns the number of bytes it wrote, and callers add that to a
 * running offset, so fields must be written in the same order the matching reader consumes them.
 */
package org.syrorio.irp.irplib.util;

import com.syrorio.irp.util.GlobalUtils;

import org.apache.log4j.Logger;
import org.syrorio.irp.irplib.core.HandleRequest;
import org.syrorio.irp.irplib.core.HandleResponse;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpForRouterResponse;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageCredential;
import org.syrorio.irp.irplib.core.IrpMessageEnvelope;
import org.syrorio.irp.irplib.core.IrpMessageHeader;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpRequestFactory;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irplib.exception.IrpMessageDecodeException;
import org.syrorio.irp.irplib.exception.IrpMessageEncodeException;

/**
 * All members are static, and the only shared state is the request factory, so each encode or
 * decode call works only on the arrays and objects passed to it.
 */
public class EncoderUtils {
    /**
     * Byte widths of the fixed-size fields. The write helpers return them as the count written,
     * and decoders add them to their running offset after each read.
     */
    public static final int SHORT_SIZE = 2;
    public static final int INT_SIZE = 4;
    public static final int LONG_SIZE = 8;
    // logger
    private static Logger logger = Logger.getLogger(EncoderUtils.class);

    /**
     * One factory, created once with a null argument, builds the decoded resolve, create, batch
     * create, update, delete and IRS verification requests.
     */
    static IrpRequestFactory factory = new IrpRequestFactory(null);

    /*****************************************************
     * The encode and decode methods
     *****************************************************/
    /**
     * short, big-endian
     */
    public static final int writeShortToBuffer(short value, byte[] buf, int offset) {
        // The high byte goes first, so 0x1234 is stored as 0x12 then 0x34. The increments of
        // offset change only the local copy, so the caller must still advance its own offset by
        // the returned 2.
        buf[offset++] = (byte) ((value & 0xFF00) >> 8);
        buf[offset++] = (byte) (value & 0x00FF);
        return SHORT_SIZE;
    }

    public static final short readShortFromBuffer(byte[] buf, int offset) {
        // Each byte is masked with 0xFF before shifting so that Java's sign extension of byte
        // values cannot fill the upper bits with ones. The bytes 0xFF, 0xFE give 0xFFFE, which the
        // short cast turns into -2.
        short value = (short) (((buf[offset] & 0xFF) << 8) | (buf[offset + 1] & 0xFF));
        return value;
    }

    /**
     * int, big-endian
     */
    public static final int writeIntToBuffer(int value, byte[] buf, int offset) {
        // Most significant byte first, so 0x0A0B0C0D is stored as 0A, 0B, 0C, 0D. The buffer must
        // have four free bytes from offset, otherwise the array store throws.
        buf[offset++] = (byte) ((value >> 24) & 0xFF);
        buf[offset++] = (byte) ((value >> 16) & 0xFF);
        buf[offset++] = (byte) ((value >> 8) & 0xFF);
        buf[offset++] = (byte) (value & 0xFF);
        return INT_SIZE;
    }

    public static final int readIntFromBuffer(byte[] buf, int offset) {
        // Inverse of writeIntToBuffer. The masks stop negative bytes from sign-extending, and the
        // top byte's high bit lands in bit 31, so four 0xFF bytes read back as -1.
        int value = ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16)
                | ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
        return value;
    }

    /**
     * long, big-endian
     */
    public static final int writeLongToBuffer(long value, byte[] buf, int offset) {
        // Same big-endian order over eight bytes. The shift is done on the long before truncating
        // to a byte, so the upper 32 bits survive.
        buf[offset++] = (byte) ((value >> 56) & 0xFF);
        buf[offset++] = (byte) ((value >> 48) & 0xFF);
        buf[offset++] = (byte) ((value >> 40) & 0xFF);
        buf[offset++] = (byte) ((value >> 32) & 0xFF);
        buf[offset++] = (byte) ((value >> 24) & 0xFF);
        buf[offset++] = (byte) ((value >> 16) & 0xFF);
        buf[offset++] = (byte) ((value >> 8) & 0xFF);
        buf[offset++] = (byte) (value & 0xFF);
        return LONG_SIZE;
    }

    public static final long readLongFromBuffer(byte[] buf, int offset) {
        // The masks are long literals (0xFFL), so each byte is widened to long before it is
        // shifted. With an int mask, a shift by 56 would be taken modulo 32 and the upper bytes
        // would land in the wrong place.
        long value = ((buf[offset] & 0xFFL) << 56) | ((buf[offset + 1] & 0xFFL) << 48)
                | ((buf[offset + 2] & 0xFFL) << 40) | ((buf[offset + 3] & 0xFFL) << 32)
                | ((buf[offset + 4] & 0xFFL) << 24) | ((buf[offset + 5] & 0xFFL) << 16)
                | ((buf[offset + 6] & 0xFFL) << 8) | (buf[offset + 7] & 0xFFL);
        return value;
    }

    /**
     * String bytes, prefixed with their int length
     */
    public static final int writeStringByteToBuffer(byte[] value, byte[] buf, int offset) {
        // A null array is written as length 0 and takes 4 bytes. The reader then returns an empty
        // array, so null and empty both decode as empty.
        if (value == null) {
            return writeIntToBuffer(0, buf, offset);
        }

        int byteLength = value.length;
        // The layout is a 4-byte length followed by the raw bytes, so a 3-byte value takes 7 bytes
        // and 7 is returned. The buffer must have room for both, or arraycopy throws
        // IndexOutOfBoundsException.
        writeIntToBuffer(byteLength, buf, offset);
        System.arraycopy(value, 0, buf, offset + INT_SIZE, byteLength);
        return byteLength + INT_SIZE;
    }

    public static final byte[] readStringByteFromBuffer(byte[] buf, int offset)
            throws IrpMessageDecodeException {
        int byteLength = readIntFromBuffer(buf, offset);
        // A negative length, or one above 1024 * 1024 bytes, is rejected before allocation, so a
        // corrupt prefix cannot force a huge array. A length that passes but runs past the end of
        // buf still makes arraycopy throw IndexOutOfBoundsException rather than this exception.
        if (byteLength < 0 || byteLength > 1024 * 1024) {
            throw new IrpMessageDecodeException(
                    "Decode UTF-8 String bytes from the bytesBuffer error!");
        }
        // Returns only the copied bytes, so callers must advance their offset by INT_SIZE plus the
        // returned length themselves.
        byte[] stringValue = new byte[byteLength];
        System.arraycopy(buf, offset + INT_SIZE, stringValue, 0, byteLength);
        return stringValue;
    }

    /**
     * String bytes array, prefixed with the int count of elements
     */
    public static final int writeStringByteArrayToBuffer(byte[][] values, byte[] buf, int offset) {
        // A null array is written as count 0, the same as an empty one. Each element is itself
        // length-prefixed, so a null element becomes a zero-length entry.
        if (values == null) {
            return writeIntToBuffer(0, buf, offset);
        }

        int arrayLength = values.length;
        // offsetLength starts at 4 for the count and grows by each element's size. Elements of 2
        // and 3 bytes give 4 + 6 + 7 = 17 in total.
        int offsetLength = writeIntToBuffer(arrayLength, buf, offset);
        for (byte[] value : values) {
            offsetLength += writeStringByteToBuffer(value, buf, offset + offsetLength);
        }

        return offsetLength;
    }

    public static final byte[][] readStringByteArrayFromBuffer(byte[] buf, int offset)
            throws IrpMessageDecodeException {
        byte[][] byteArray = null;

        int arrayLength = readIntFromBuffer(buf, offset);
        int offsetPos = offset + INT_SIZE;
        // The element count is capped at 128 before allocation. readStringByteFromBuffer then
        // checks each element against its own 1 MiB limit.
        if (arrayLength < 0 || arrayLength > 128) {
            throw new IrpMessageDecodeException(
                    "Decode UTF-8 String bytes from the bytesBuffer error!");
        }
        byteArray = new byte[arrayLength][];
        for (int i = 0; i < arrayLength; i++) {
            byteArray[i] = readStringByteFromBuffer(buf, offsetPos);
            // Elements are packed back to back with no padding, so the next one starts right after
            // this element's 4-byte prefix and its bytes.
            offsetPos += byteArray[i].length + INT_SIZE;
        }

        return byteArray;
    }

    /**
     * int array, prefixed with the int count of elements
     */
    public static final int writeIntArrayToBuffer(int[] values, byte[] buf, int offset) {
        // Null and empty both produce only the 4-byte count 0. Otherwise the size is 4 plus 4 per
        // element, for example 12 for two ints.
        if (values == null) {
            return writeIntToBuffer(0, buf, offset);
        }

        int intLength = values.length;
        int offsetLength = writeIntToBuffer(intLength, buf, offset);
        for (int value : values) {
            offsetLength += writeIntToBuffer(value, buf, offset + offsetLength);
        }

        return offsetLength;
    }

    public static final int[] readIntArrayFromBuffer(byte[] buf, int offset)
            throws IrpMessageDecodeException {
        int arrayLength = readIntFromBuffer(buf, offset);
        // Uses the same 128-element cap as the string array reader. The buffer is not checked to
        // hold all the ints, so a short buffer ends in an index exception from readIntFromBuffer.
        if (arrayLength < 0 || arrayLength > 128) {
            throw new IrpMessageDecodeException(
                    "Decode UTF-8 String bytes from the bytesBuffer error!");
        }

        // The ints follow the count directly, 4 bytes each, with no per-element prefix.
        int[] intArray = new int[arrayLength];
        int offsetPos = offset + INT_SIZE;
        for (int i = 0; i < arrayLength; i++) {
            intArray[i] = readIntFromBuffer(buf, offsetPos);
            offsetPos += INT_SIZE;
        }

        return intArray;
    }

    /*****************************************************
     * The message codec methods
     *****************************************************/
    public static final byte[] encodeMessageEnvelope(IrpMessageEnvelope envelope) {
        // Always returns a fresh 20-byte array. It holds the major and minor version bytes, then
        // the 2-byte flags packed by getMessageFlagByFlags, then session id, request id, sequence
        // number and message length as ints at offsets 4, 8, 12 and 16.
        int offsetPos = 0;
        byte[] buf = new byte[20];
        // Encode the version, flags, sessionId, requestId, sequenceNumber, and
        // the message length
        // The major version
        buf[offsetPos++] = envelope.majorVersion;
        // The minor version
        buf[offsetPos++] = envelope.minVersion;
        // The flags field
        offsetPos += writeShortToBuffer(envelope.getMessageFlagByFlags(), buf, offsetPos);
        // The session id
        offsetPos += writeIntToBuffer(envelope.sessionId, buf, offsetPos);
        // The request id
        offsetPos += writeIntToBuffer(envelope.requestId, buf, offsetPos);
        // The sequence number
        offsetPos += writeIntToBuffer(envelope.sequenceNumber, buf, offsetPos);
        // The message length
        offsetPos += writeIntToBuffer(envelope.messageLength, buf, offsetPos);

        return buf;
    }

    public static final void decodeMessageEnvelope(byte[] buf, IrpMessageEnvelope envelope)
            throws IrpMessageDecodeException {
        // Fills the envelope passed in, in place, rather than returning a new one.
        int offsetPos = 0;

        // Decode the envelope byte buffer
        // NOTICE: Assume that the envelope byte array has a length of at least 20 bytes
        if (buf == null || buf.length < 20) {
            throw new IrpMessageDecodeException("Decode failed: invalid message envelope!");
        }

        // Reads at the fixed offsets encodeMessageEnvelope uses. Only the first 20 bytes are read,
        // so a longer buffer is accepted.
        envelope.majorVersion = buf[0];
        envelope.minVersion = buf[1];
        // The 2-byte flag word goes back through setFlagsByMessageFlag, the counterpart of
        // getMessageFlagByFlags on the encoding side.
        envelope.setFlagsByMessageFlag(readShortFromBuffer(buf, 2));
        envelope.sessionId = readIntFromBuffer(buf, 4);
        envelope.requestId = readIntFromBuffer(buf, 8);
        envelope.sequenceNumber = readIntFromBuffer(buf, 12);
        // The message length is range-checked against 0..262144 only after it is stored, so on
        // failure the envelope is left holding the rejected value.
        envelope.messageLength = readIntFromBuffer(buf, 16);
        if (envelope.messageLength < 0
                || envelope.messageLength > 262144) {
            throw new IrpMessageDecodeException("Decode failed: invalid message body length!");
        }
    }

    /**
     * Writes the 24-byte header at index 0 of buf, ignoring any position the caller has reached,
     * so it must be the first write into a buffer of at least 24 bytes. As a side effect it stores
     * bodyLen into header.bodyLength. It returns the fixed 24 rather than the counted offset. The
     * reserved byte is skipped, not written, so it keeps whatever buf held, which is zero for the
     * freshly allocated arrays the body encoders pass in.
     */
    public static final int encodeMessageHeader(IrpMessageHeader header, byte[] buf, int bodyLen) {
        int offsetPos = 0;

        // Encode the opcode, response code, flags, siNumber, and the rest of the header
        // The opcode of the message
        offsetPos += writeIntToBuffer(header.opCode, buf, offsetPos);
        // The response code of the message
        offsetPos += writeIntToBuffer(header.responseCode, buf, offsetPos);
        // The op flags field
        offsetPos += writeIntToBuffer(header.getOpFlagByFlags(), buf, offsetPos);
        // The siNumber field
        offsetPos += writeShortToBuffer(header.siteInfoSerialNumber, buf, offsetPos);
        // The recursion count
        buf[offsetPos++] = header.recursionCount;
        // The reserved field
        offsetPos++;
        // The expiration time
        offsetPos += writeIntToBuffer(header.expirationTime, buf, offsetPos);
        // The body length
        header.bodyLength = bodyLen;
        // Field offsets are opCode 0, responseCode 4, flags 8, siteInfoSerialNumber 12, recursion
        // count 14, reserved 15, expiration 16 and body length 20, for 24 bytes in all.
        offsetPos += writeIntToBuffer(bodyLen, buf, offsetPos);
        return 24;
    }

    /**
     * Fills the given header from the 24 bytes starting at offset, in the order
     * encodeMessageHeader writes them; the reserved byte is read past and not stored.
     */
    public static final void decodeMessageHeader(byte[] buf, IrpMessageHeader header, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;

        // Decode the buffer for the header of the message,
        if (buf == null || buf.length < 24) {
            throw new IrpMessageDecodeException("Decode failed: invalid message header!");
        }

        // Decode the opcode, response code, flags, siNumber, and the rest of the header
        // The opcode of the message
        header.opCode = readIntFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE;
        // The response code of the message
        header.responseCode = readIntFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE;
        // The op flags field
        header.setFlagsByOpFlag(readIntFromBuffer(buf, offsetPos));
        // The flag int goes back through setFlagsByOpFlag, the counterpart of getOpFlagByFlags
        // used when encoding.
        offsetPos += INT_SIZE;
        // The siNumber field
        header.siteInfoSerialNumber = readShortFromBuffer(buf, offsetPos);
        offsetPos += SHORT_SIZE;
        // The recursion count
        header.recursionCount = buf[offsetPos++];
        // The reserved field
        offsetPos++;
        // The expiration time
        header.expirationTime = readIntFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE;
        // The body length
        header.bodyLength = readIntFromBuffer(buf, offsetPos);
        // The body must fit in what follows the header. With a 100-byte buf and offset 20 the
        // header ends at 44, so bodyLength may be at most 100 - 20 - 24 = 56.
        if (header.bodyLength < 0 || header.bodyLength > buf.length - offset - 24) {
            throw new IrpMessageDecodeException("Decode failed: invalid message body length!");
        }
    }

    /**
     * Builds a standalone array holding the credential behind its own 4-byte length prefix, and
     * overwrites signedInfoLength and credentialLength on the credential passed in. signerDoid,
     * signedInfoType, signedInfoDigestAlgorithm and signature must be non-null because their
     * lengths are read before any write.
     */
    public static final byte[] encodeMessageCredential(IrpMessageCredential credential) {
        // signedInfoLength covers the two length-prefixed fields that follow it. A 7-byte digest
        // algorithm and a 64-byte signature give 4 + 7 + 4 + 64 = 79.
        credential.signedInfoLength =
                INT_SIZE + credential.signedInfoDigestAlgorithm.length + INT_SIZE
                        + credential.signature.length;
        // credentialLength counts everything after its own prefix. LONG_SIZE stands for version,
        // reserved and options (4 bytes) plus the signerDoid prefix (4); the remaining INT_SIZE
        // terms are the other prefixes and the signedInfoLength int. With signerDoid 10, type 6,
        // digest 7 and signature 64 bytes the value is 8 + 10 + 4 + 6 + 4 + 4 + 7 + 4 + 64 = 111,
        // and the buffer is 115 bytes.
        credential.credentialLength =
                LONG_SIZE + credential.signerDoid.length + INT_SIZE + credential.signedInfoType.length + INT_SIZE
                        + INT_SIZE + credential.signedInfoDigestAlgorithm.length + INT_SIZE + credential.signature.length;
        byte[] credentialByteBuffer = null;

        // Encode the credential for the credentialLength, version, reserved,
        // options, signerDoid, signedInfoType,
        // credential.signedInfo
        int offsetPos = 0;
        credentialByteBuffer = new byte[credential.credentialLength + INT_SIZE];
        // The write order is length, version, reserved, options, signerDoid, signedInfoType,
        // signedInfoLength, digest algorithm, signature. decodeMessageCredential reads the fields
        // back in exactly this order.
        offsetPos += writeIntToBuffer(credential.credentialLength, credentialByteBuffer, offsetPos);
        credentialByteBuffer[offsetPos++] = credential.version;
        credentialByteBuffer[offsetPos++] = credential.reserved;
        offsetPos += writeShortToBuffer(credential.options, credentialByteBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(credential.signerDoid, credentialByteBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(credential.signedInfoType, credentialByteBuffer, offsetPos);
        // Encode the credential.signedInfo field
        offsetPos += writeIntToBuffer(credential.signedInfoLength, credentialByteBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(credential.signedInfoDigestAlgorithm, credentialByteBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(credential.signature, credentialByteBuffer, offsetPos);

        return credentialByteBuffer;
    }

    public static final void decodeMessageCredential(byte[] buf, int offset,
                                                     IrpMessageCredential credential) throws IrpMessageDecodeException {
        if (buf == null || buf.length < 0) {
            throw new IrpMessageDecodeException("Decode failed: invalid message credential!");
        }
        // Decode the header fields of the message credential
        int offsetPos = offset;
        // credentialLength is stored as read. decodeMessage checks the prefix against the bytes
        // left before calling here, and later uses this value to size its raw copy.
        credential.credentialLength = readIntFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE;
        credential.version = buf[offsetPos++];
        credential.reserved = buf[offsetPos++];
        credential.options = readShortFromBuffer(buf, offsetPos);
        offsetPos += SHORT_SIZE;
        // Each variable-length field moves the offset by its 4-byte prefix plus its byte count,
        // because readStringByteFromBuffer returns only the bytes.
        credential.signerDoid = readStringByteFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE + credential.signerDoid.length;
        credential.signedInfoType = readStringByteFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE + credential.signedInfoType.length;

        // Decode the signedInfo fields of the message credential
        credential.signedInfoLength = readIntFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE;
        credential.signedInfoDigestAlgorithm = readStringByteFromBuffer(buf, offsetPos);
        offsetPos += INT_SIZE + credential.signedInfoDigestAlgorithm.length;
        credential.signature = readStringByteFromBuffer(buf, offsetPos);
        // The stored signedInfoLength must equal the sizes actually read, using the same formula
        // as encodeMessageCredential. credentialLength itself is not compared here.
        if (credential.signedInfoLength != INT_SIZE + credential.signedInfoDigestAlgorithm.length
                + INT_SIZE + credential.signature.length) {
            throw new IrpMessageDecodeException(
                    "Decode failed: invalid message credential signature length!");
        }
    }

    /**
     * Chooses the body encoder from the header's response code and, for codes 0 and 1, from the op
     * code. The returned array already contains the 24-byte header. The message is cast to the
     * type the chosen encoder needs, so a mismatched object ends in ClassCastException. Request op
     * codes 212 and 213 reuse the encoders for 11 and 110.
     */
    public static final byte[] encodeMessageBody(IrpMessage msg) throws IrpMessageEncodeException {
        byte[] bodyBuffer = null;
        int opCode = msg.header.opCode;
        int responseCode = msg.header.responseCode;
        IrpResponse res;
        switch (responseCode) {
            // Response code 0 marks a request. Op code 1 is the only one cast to HandleRequest,
            // and 800 the only one cast to IrpForRouterRequest.
            case 0:
                switch (opCode) {
                    case 1:
                        bodyBuffer = encodeResolveHandleRequestBody((HandleRequest) msg);
                        break;
                    case 11:
                        bodyBuffer = encodeResolveDoidRequestBody((IrpRequest) msg);
                        break;
                    case 110:
                        bodyBuffer = encodeCreateDoidRequestBody((IrpRequest) msg);
                        break;
                    case 111:
                        bodyBuffer = encodeDeleteDoidRequestBody((IrpRequest) msg);
                        break;
                    case 120:
                        bodyBuffer = encodeBatchCreateDoidRequestBody((IrpRequest) msg);
                        break;
                    case 117:
                        bodyBuffer = encodeUpdateDoidRequestBody((IrpRequest) msg);
                        break;
                    case 211:
                        bodyBuffer = encodeVerifyIrsRequestBody((IrpRequest) msg);
                        break;
                    // router msg
                    case 800:
                        bodyBuffer = encodeVerifyRouterRequestBody((IrpForRouterRequest) msg);
                        break;
                    case 802:
                        bodyBuffer = encodeQueryIdentifiersRequestBody((IrpRequest) msg);
                        break;
                    case 212:
                        bodyBuffer = encodeResolveDoidRequestBody((IrpRequest) msg);
                        break;
                    case 213:
                        bodyBuffer = encodeCreateDoidRequestBody((IrpRequest) msg);
                        break;
                    default:
                        throw new IrpMessageEncodeException(
                                "Invalid opCode for the irp request: " + opCode);
                }
                break;

            // Response code 1 marks a successful response, cast once to IrpResponse. Only op code
            // 800 is cast further, to IrpForRouterResponse.
            case 1:
                res = (IrpResponse) msg;
                switch (opCode) {
                    case 11:
                        // Encode the response body of the DOID Resolution
                        // response
                        bodyBuffer = encodeResolveDoidResponseBody(res);
                        break;
                    case 110:
                        // Encode the response body of the DOID Creation
                        // response
                        bodyBuffer = encodeCreateDoidResponseBody(res);
                        break;
                    case 120:
                        // Encode the response body of the DOID batchCreation
                        // response
                        bodyBuffer = encodeBatchCreateDoidResponseBody(res);
                        break;
                    case 111:
                        // Encode the response body of the DOID Deletion response
                        bodyBuffer = encodeDeleteDoidResponseBody(res);
                        break;
                    case 117:
                        // Encode the response body of the DOID Update response
                        bodyBuffer = encodeUpdateDoidResponseBody(res);
                        break;
                    case 211:
                        // Encode the response body of the IRS verification response
                        bodyBuffer = encodeVerifyIrsResponseBody(res);
                        break;
                    // router msg
                    case 800:
                        bodyBuffer = encodeVerifyRouterResponseBody((IrpForRouterResponse) res);
                        break;
                    case 802:
                        bodyBuffer = encodeQueryIdentifiersResponseBody(res);
                        break;
                    case 213:
                        // Encode the response body of the IRS DOID creation response
                        bodyBuffer = encodeCreateDoidResponseBody(res);
                        break;
                    default:
                        throw new IrpMessageEncodeException(
                                "Invalid opCode for the irp response: " + opCode);
                }
                break;

            // Error (2) and delegate (303) responses each have a single encoder, whatever the op
            // code.
            case 2:
                // Encode the error response message
                bodyBuffer = encodeErrorResponseBody((IrpResponse) msg);
                break;
            case 303:
                // Encode the delegate response message to the next IRP router
                bodyBuffer = encodeDelegateResponseBody((IrpResponse) msg);
                break;

            default:
                throw new IrpMessageEncodeException(
                        "Invalid responseCode for the message: " + responseCode);
        }

        // Reached only if the selected encoder returned null. The message is logged before the
        // encode exception is thrown.
        if (bodyBuffer == null) {
            logger.error("Encode message body error [ " + msg.toString() + " ]");
            throw new IrpMessageEncodeException("Encode message body error!");
        }

        return bodyBuffer;
    }

    /**
     * Decodes one message whose 24-byte header starts at offset in msgBuf, followed by its body
     * and an optional credential. The envelope must already be decoded, because its messageLength,
     * measured from offset, decides whether a credential follows. Returns the body decoder's new
     * object with envelope, header and raw copies attached.
     */
    public static final IrpMessage decodeMessage(byte[] msgBuf, int offset,
                                                 IrpMessageEnvelope envelope) throws IrpMessageDecodeException {
        IrpMessageHeader header = new IrpMessageHeader();

        // Decode the message header
        decodeMessageHeader(msgBuf, header, offset);

        // Decode the message body
        int opCode = header.opCode;
        int responseCode = header.responseCode;
        IrpMessage msg = null;
        // Body decoders start right after the fixed 24-byte header.
        int offsetPos = offset + 24;
        switch (responseCode) {
            case 0:
                // For requests, op code 1 falls into the default and throws. Op codes 212 and 213
                // reuse the decoders for 11 and 110.
                switch (opCode) {
                    case 11:
                        // Decode the IRP request message
                        msg = decodeResolveDoidRequestBody(msgBuf, offsetPos);
                        break;
                    case 110:
                        // Decode the DOID creation message
                        msg = decodeCreateDoidRequestBody(msgBuf, offsetPos);
                        break;
                    case 120:
                        // Decode the DOID batchCreation message
                        msg = decodeBatchCreateDoidRequestBody(msgBuf, offsetPos);
                        break;
                    case 111:
                        // Decode the request to delete one DOID
                        msg = decodeDeleteDoidRequestBody(msgBuf, offsetPos);
                        break;
                    case 117:
                        // Decode the request to update one DOID
                        msg = decodeUpdateDoidRequestBody(msgBuf, offsetPos);
                        break;
                    case 211:
                        // Decode the request to verify an IRS
                        msg = decodeVerifyIrsRequestBody(msgBuf, offsetPos);
                        break;
                    // router msg
                    case 800:
                        // Decode the ROUTER REQUEST
                        msg = decodeVerifyRouterRequestBody(msgBuf, offsetPos);
                        break;
                    // The query-identifiers decoders receive the header because they build their
                    // objects directly instead of through a factory.
                    case 802:
                        // Decode the query identifiers request
                        msg = decodeQueryIdentifiersRequestBody(header, msgBuf, offsetPos);
                        break;
                    case 212:
                        msg = decodeResolveDoidRequestBody(msgBuf, offsetPos);
                        break;
                    case 213:
                        msg = decodeCreateDoidRequestBody(msgBuf, offsetPos);
                        break;
                    default:
                        throw new IrpMessageDecodeException(
                                "Decode failed: Invalid opCode for the irp request: " + opCode);
                }
                break;

            case 1:
                // For responses, op code 1 is decoded into a HandleResponse, and 213 reuses the
                // creation response decoder.
                switch (opCode) {
                    case 1:
                        // Decode the response body of the Handle Resolution
                        // response
                        msg = decodeResolveHandleResponseBody(msgBuf, offsetPos);
                        break;
                    case 11:
                        // Decode the response body of the DOID Resolution
                        // response
                        msg = decodeResolveDoidResponseBody(msgBuf, offsetPos);
                        break;
                    case 110:
                        // Decode the response body of the DOID creation response
                        msg = decodeCreateDoidResponseBody(msgBuf, offsetPos);
                        break;
                    case 120:
                        // Decode the response body of the DOID batchCreation response
                        msg = decodeBatchCreateDoidResponseBody(msgBuf, offsetPos);
                        break;
                    case 111:
                        // Decode the response body of the DOID Deletion response
                        msg = decodeDeleteDoidResponseBody(msgBuf, offsetPos);
                        break;
                    case 117:
                        // Decode the response body of the DOID Update response
                        msg = decodeUpdateDoidResponseBody(msgBuf, offsetPos);
                        break;
                    case 211:
                        // Decode the response body of the IRS verification response
                        msg = decodeVerifyIrsResponseBody(msgBuf, offsetPos);
                        break;
                    // for router
                    case 800:
                        // Decode the ROUTER response
                        msg = decodeVerifyRouterResponseBody(msgBuf, offsetPos);
                        break;
                    case 802:
                        // Decode the query identifiers response
                        msg = decodeQueryIdentifiersResponseBody(header, msgBuf, offsetPos);
                        break;
                    case 213:
                        // Decode the response body of the IRS DOID creation response
                        msg = decodeCreateDoidResponseBody(msgBuf, offsetPos);
                        break;
                    default:
                        throw new IrpMessageDecodeException(
                                "Decode failed: Invalid opCode for the irp response: " + opCode);
                }
                break;

            case 2:
                // The error decoder gets both codes and passes them to newErrorResponse together
                // with the message bytes.
                msg = decodeErrorResponseBody(opCode, responseCode, msgBuf, offsetPos);
                break;
            case 303:
                msg = decodeDelegateResponseBody(msgBuf, offsetPos);
                break;
            default:
                throw new IrpMessageDecodeException(
                        "Invalid responseCode for the message: " + responseCode);
        }

        if (msg == null) {
            logger.error("Decode message body error [ opCode: " + opCode + ", responseCode: "
                    + responseCode + " ]");
            throw new IrpMessageDecodeException("Decode message body error!");
        }
        // Copy the message header and body into msg field
        msg.encodedMessageBody = new byte[24 + header.bodyLength];
        System.arraycopy(msgBuf, offset, msg.encodedMessageBody, 0,
                24 + header.bodyLength);

        // Set the message envelope and header fields
        msg.envelope = envelope;
        // Envelope and header are set only after the body decoder has built msg, replacing any
        // header the decoder or factory set. The two query-identifiers decoders already hold this
        // same header object.
        msg.header = header;

        // Decode the message credential if exists
        offsetPos += header.bodyLength;
        // offsetPos now points just past the body. A credential is decoded only when at least 4
        // bytes remain within the envelope's messageLength, counted from offset.
        if (offset + envelope.messageLength >= offsetPos + INT_SIZE) {
            // Has the credential, decode it now
            int creLength = readIntFromBuffer(msgBuf, offsetPos);
            // The credential's length prefix must account for exactly the bytes left. With offset
            // 20, messageLength 100 and bodyLength 40, offsetPos is 84, so creLength must be 20 +
            // 100 - 84 - 4 = 32.
            if (creLength < 0 || creLength != offset + envelope.messageLength - offsetPos - INT_SIZE) {
                throw new IrpMessageDecodeException(
                        "Decode failed: invalid message credential!");
            }

            // A zero-length credential is recorded as length 0 with no encoded copy, and
            // decodeMessageCredential is not called.
            if (creLength == 0) {
                msg.credential.credentialLength = 0;
                msg.encodedCredential = null;
            } else {
                decodeMessageCredential(msgBuf, offsetPos, msg.credential);

                // Copy the encoded message credential into the msg
                msg.encodedCredential = new byte[msg.credential.credentialLength + INT_SIZE];
                // The copy includes the 4-byte length prefix, giving the same layout
                // encodeMessageCredential produces. Its size comes from the credentialLength that
                // decodeMessageCredential just read.
                System.arraycopy(msgBuf, offsetPos, msg.encodedCredential, 0,
                        msg.credential.credentialLength + INT_SIZE);
            }
        }
        return msg;
    }

    /**
     * ResolveDOIDRequest
     *
     * @param req
     * @return the encoded header and body
     */
    public static final byte[] encodeResolveDoidRequestBody(IrpRequest req) {
        int bodyLength = 0;

        int resolveKeysLength = 0;
        // Null requestedKeys adds nothing to the key size. writeStringByteArrayToBuffer still
        // writes its count 0, which is the INT_SIZE already counted below.
        if (req.requestedKeys != null) {
            for (byte[] requestedKey : req.requestedKeys) {
                resolveKeysLength += (INT_SIZE + requestedKey.length);
            }
        }

        // Body layout is the doid with its prefix, then the key count, then each key with its
        // prefix. A 5-byte doid with keys of 2 and 3 bytes gives 4 + 5 + 4 + 6 + 7 = 26, in a
        // 50-byte buffer. req.doid must be non-null because its length is read.
        bodyLength = INT_SIZE + req.doid.length + INT_SIZE + resolveKeysLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        // offsetPos becomes 24 after the header, so the body fields are written after it.
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doid and keys
        offsetPos += writeStringByteToBuffer(req.doid, bodyBuffer, offsetPos);
        offsetPos += writeStringByteArrayToBuffer(req.requestedKeys, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    /**
     * Reads the doid and then the key array that follows it, and passes both to the shared
     * factory. The header is attached later by decodeMessage.
     */
    public static final IrpRequest decodeResolveDoidRequestBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;


        // Decode the value fields: doid and keys
        byte[] doid = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + doid.length;
        byte[][] requestedKeys = readStringByteArrayFromBuffer(msgBuf, offsetPos);
        return factory.newIrsResolveRequest(doid, requestedKeys);
    }

    /**
     * ResolveDOIDResponse The message body of the DOID Resolution response: byte[]:
     * DOID String byte[][]: values
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeResolveDoidResponseBody(IrpResponse res) {
        int bodyLength = 0;

        // The fixed part is the doid with its prefix plus the 4-byte value count; each value then
        // adds its prefix and bytes in the loop below.
        bodyLength = INT_SIZE + res.doid.length + INT_SIZE
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);

        if (res.doidValues != null) {
            for (byte[] doidValue : res.doidValues) {
                bodyLength += INT_SIZE + doidValue.length;
            }
        }

        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        offsetPos += writeStringByteToBuffer(res.doid, bodyBuffer, offsetPos);
        // When there are no values, a count of 0 is still written so the decoder finds an empty
        // list marker.
        if (res.doidValues != null) {
            offsetPos += writeStringByteArrayToBuffer(res.doidValues, bodyBuffer, offsetPos);
        } else {
            writeIntToBuffer(0, bodyBuffer, offsetPos);
        }

        return bodyBuffer;
    }

    public static final IrpResponse decodeResolveDoidResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;


        // Decode the value fields: doid, value[]
        byte[] doid = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + doid.length;
        // Decode the doidValueArray field of the doidResponse
        int valuesLength = readIntFromBuffer(msgBuf, offsetPos);
        byte[][] requestedValues = null;
        // The count is peeked first, and zero leaves the values null instead of an empty array.
        // Otherwise readStringByteArrayFromBuffer rereads the same count at the same position,
        // which is why the offset is not advanced after the peek.
        if (valuesLength != 0) {
            requestedValues = readStringByteArrayFromBuffer(msgBuf, offsetPos);
        }

        return IrpResponse.newIrsResolveResponse(doid, requestedValues);
    }

    /**
     * CreateDOIDRequest The message body of the DOID creation request: String: doid String:
     * value[]
     *
     * @param req
     * @return the encoded header and body
     */
    public static final byte[] encodeCreateDoidRequestBody(IrpRequest req) {
        int bodyLength = 0;

        int valuesLength = 0;
        if (req.doidValues != null) {
            for (byte[] doidValue : req.doidValues) {
                valuesLength += INT_SIZE + doidValue.length;
            }
        }

        // Same layout as the resolve request, with values in place of keys. A 3-byte doid and one
        // 10-byte value give 4 + 3 + 4 + 14 = 25 body bytes.
        bodyLength = INT_SIZE + req.doid.length + INT_SIZE + valuesLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doid, doidValue[]
        offsetPos += writeStringByteToBuffer(req.doid, bodyBuffer, offsetPos);
        offsetPos += writeStringByteArrayToBuffer(req.doidValues, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    /**
     * Reads the doid and then the value array, matching encodeCreateDoidRequestBody. A null value
     * array was encoded as count 0 and comes back as an empty array.
     */
    public static final IrpRequest decodeCreateDoidRequestBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;


        // Decode the value fields: doid, values[]
        byte[] doid = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + doid.length;
        byte[][] doidValues = readStringByteArrayFromBuffer(msgBuf, offsetPos);
        return factory.newIrsCreateDoidRequest(doid, doidValues);
    }

    /**
     * CreateDOIDResponse The message body of the DOID creation response: byte[]: DOID String
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeCreateDoidResponseBody(IrpResponse res) {
        int bodyLength = 0;

        // This body carries only the length-prefixed doid, besides the optional digest term.
        bodyLength = INT_SIZE + res.doid.length
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        offsetPos += writeStringByteToBuffer(res.doid, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    /**
     * Shared by the 110 and 213 responses; it reads a single length-prefixed doid at offset.
     */
    public static final IrpResponse decodeCreateDoidResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {

        // Decode the value fields: doid
        byte[] doid = readStringByteFromBuffer(msgBuf, offset);

        return IrpResponse.newIrsCreateDoidResponse(doid);
    }

    /**
     * BatchCreateDOIDRequest
     * The message body of the DOID batch creation request:
     * int: createNumber
     * String: value[]
     *
     * @param req the batch create DOID request
     * @return the encoded header and body
     */
    public static final byte[] encodeBatchCreateDoidRequestBody(IrpRequest req) {
        int bodyLength;

        int valuesLength = 0;
        if (req.doidValues != null) {
            for (byte[] doidValue : req.doidValues) {
                valuesLength += INT_SIZE + doidValue.length;
            }
        }

        // Two ints lead the body, createNumber and then the value count, and the values follow
        // with their prefixes. Two 5-byte values give 8 + 9 + 9 = 26.
        bodyLength = INT_SIZE + INT_SIZE + valuesLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: createNumber and doidValue[]
        offsetPos += writeIntToBuffer(req.createNumber, bodyBuffer, offsetPos);
        offsetPos += writeStringByteArrayToBuffer(req.doidValues, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpRequest decodeBatchCreateDoidRequestBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;


        // Decode the value fields: count, values[]
        int count = readIntFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE;
        byte[][] doidValues = readStringByteArrayFromBuffer(msgBuf, offsetPos);

        // The create count is passed to the factory as read, with no range check.
        return factory.newIrsBatchCreateDoidRequest(count, doidValues);
    }

    /**
     * BatchCreateDOIDResponse
     * The message body of the DOID batch creation response:
     * byte[][]: DOID Strings
     *
     * @param res the batch create DOID response
     * @return the encoded header and body
     */
    public static final byte[] encodeBatchCreateDoidResponseBody(IrpResponse res) {
        int bodyLength;

        int doidsLength = 0;
        if (res.doids != null) {
            for (byte[] doidEl : res.doids) {
                doidsLength += INT_SIZE + doidEl.length;
            }
        }
        // The body is just the doid array: its count plus each doid with its prefix.
        bodyLength = INT_SIZE + doidsLength
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        offsetPos += writeStringByteArrayToBuffer(res.doids, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpResponse decodeBatchCreateDoidResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {

        // Decode the value fields: doids
        byte[][] doids = readStringByteArrayFromBuffer(msgBuf, offset);

        // A null doids array was written as count 0, so an empty batch decodes as an empty array,
        // not null.
        return IrpResponse.newIrsBatchCreateDoidResponse(doids);
    }

    /**
     * UpdateDOIDRequest The message body of the DOID updating request: String: doid String:
     * value[]
     *
     * @param req
     * @return the encoded header and body
     */
    public static final byte[] encodeUpdateDoidRequestBody(IrpRequest req) {
        int bodyLength = 0;

        int valuesLength = 0;
        if (req.doidValues != null) {
            for (byte[] doidValue : req.doidValues) {
                valuesLength += INT_SIZE + doidValue.length;
            }
        }

        // Same byte layout as the creation request: prefixed doid, value count, prefixed values.
        bodyLength = INT_SIZE + req.doid.length + INT_SIZE + valuesLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doid, doidValue[]
        offsetPos += writeStringByteToBuffer(req.doid, bodyBuffer, offsetPos);
        offsetPos += writeStringByteArrayToBuffer(req.doidValues, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpRequest decodeUpdateDoidRequestBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;


        // Decode the value fields: doid, doidValues[]
        byte[] doid = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + doid.length;
        byte[][] doidValues = readStringByteArrayFromBuffer(msgBuf, offsetPos);


        // The byte layout matches the creation request, so decodeMessage tells the two apart only
        // by the header's op code.
        return factory.newIrsUpdateDoidRequest(doid, doidValues);
    }

    /**
     * UpdateDOIDResponse The message body of the DOID Update response: byte[]: doid
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeUpdateDoidResponseBody(IrpResponse res) {
        int bodyLength = 0;

        bodyLength = INT_SIZE + res.doid.length
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        offsetPos += writeStringByteToBuffer(res.doid, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpResponse decodeUpdateDoidResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        byte[] doid = readStringByteFromBuffer(msgBuf, offset);

        return IrpResponse.newIrsUpdateDoidResponse(doid);
    }

    /**
     * DeleteDOIDRequest The message body of the DOID deletion request: String: DOID
     *
     * @param req
     * @return the encoded header and body
     */
    public static final byte[] encodeDeleteDoidRequestBody(IrpRequest req) {
        int bodyLength = 0;

        // The body is only the doid. A 9-byte doid gives 13 body bytes and a 37-byte buffer.
        bodyLength = INT_SIZE + req.doid.length;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doid
        offsetPos += writeStringByteToBuffer(req.doid, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpRequest decodeDeleteDoidRequestBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {

        // Decode the value fields: doid
        byte[] doid = readStringByteFromBuffer(msgBuf, offset);
        return factory.newIrsDeleteDoidRequest(doid);
    }

    /**
     * DeleteDOIDResponse The message body of the DOID Delete response: byte[]: doid
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeDeleteDoidResponseBody(IrpResponse res) {
        int bodyLength = 0;

        bodyLength = INT_SIZE + res.doid.length
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        offsetPos += writeStringByteToBuffer(res.doid, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpResponse decodeDeleteDoidResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        // Decode the value fields: doid
        byte[] doid = readStringByteFromBuffer(msgBuf, offset);

        return IrpResponse.newIrsDeleteDoidResponse(doid);
    }

    /**
     * ErrorResponse The message body of the error response: byte[]: response message
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeErrorResponseBody(IrpResponse res) {
        int bodyLength = 0;

        // The body is the response message with its 4-byte prefix. responseMessage must be
        // non-null because its length is read.
        bodyLength = INT_SIZE + res.responseMessage.length
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        // The returned count is not kept because this is the last field.
        writeStringByteToBuffer(res.responseMessage, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpResponse decodeErrorResponseBody(int opCode, int responseCode,
                                                            byte[] msgBuf, int offset) throws IrpMessageDecodeException {

        byte[] responseMessage = readStringByteFromBuffer(msgBuf, offset);
        return IrpResponse.newErrorResponse(opCode, responseCode, responseMessage);
    }

    /**
     * DelegateResponse The message body of the delegate response: byte[]: the information of
     * the delegate url
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeDelegateResponseBody(IrpResponse res) {
        int bodyLength = 0;

        // The target URL string is converted to bytes once, so the same array both sizes the body
        // and is written into it.
        byte[] urlBuffer = GlobalUtils.encodeString(res.delegateTargetURL);
        bodyLength = INT_SIZE + urlBuffer.length
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);

        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        writeStringByteToBuffer(urlBuffer, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpResponse decodeDelegateResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {

        byte[] urlInfo = readStringByteFromBuffer(msgBuf, offset);

        // The bytes are turned back into a String with GlobalUtils.decodeString, the counterpart
        // of the encodeString call in encodeDelegateResponseBody.
        return IrpResponse.newDelegateRouterResponse(GlobalUtils.decodeString(urlInfo));
    }

    /**
     * VerifyIrsRequest The message body of the irs verify request: String: DOID String:
     * address
     *
     * @param req
     * @return the encoded header and body
     */
    public static final byte[] encodeVerifyIrsRequestBody(IrpRequest req) {
        int bodyLength = 0;

        // Two length-prefixed fields, doid then address. Both must be non-null because their
        // lengths are read.
        bodyLength = INT_SIZE + req.doid.length + INT_SIZE + req.address.length;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doid, address
        offsetPos += writeStringByteToBuffer(req.doid, bodyBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(req.address, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpRequest decodeVerifyIrsRequestBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;


        // Decode the value fields: doid and address
        byte[] doid = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + doid.length;
        byte[] address = readStringByteFromBuffer(msgBuf, offsetPos);
        return factory.newVerityIrsServerRequest(doid, address);
    }

    /**
     * VerifyIrsResponse The message body of the irs verify response: byte[]: doid
     * byte[]: result message
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeVerifyIrsResponseBody(IrpResponse res) {
        int bodyLength = 0;

        // Doid then responseMessage, each with its own prefix. decodeVerifyIrsResponseBody reads
        // them in this order.
        bodyLength = INT_SIZE + res.doid.length + INT_SIZE + res.responseMessage.length
                + (res.requestDigestNeeded ? 1 + res.requestDigest.length : 0);
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the requestDigest of the request from client
        if (res.requestDigestNeeded) {
        }

        offsetPos += writeStringByteToBuffer(res.doid, bodyBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(res.responseMessage, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpResponse decodeVerifyIrsResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;
        // Decode the value fields: doid, result
        byte[] doid = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + doid.length;
        byte[] result = readStringByteFromBuffer(msgBuf, offsetPos);

        return IrpResponse.newVerifyIrsResponse(doid, result);
    }

    /**
     * Encodes a handle resolution request as the handle, an int array of requested indexes and a
     * string array of requested types, each with a count or length prefix. For a 6-byte handle,
     * indexes {1, 2} and one 3-byte type, the body is 4 + 6 + 4 + 8 + 4 + 7 = 33 bytes.
     */
    public static final byte[] encodeResolveHandleRequestBody(HandleRequest req) {
        int bodyLength = 0;
        int resolveTypesLength = 0;
        if (req.handleTypes != null) {
            for (byte[] requestedType : req.handleTypes) {
                resolveTypesLength += INT_SIZE + requestedType.length;
            }
        }

        // Null indexes or types still take a 4-byte count of 0, which is why the count ints are
        // added unconditionally.
        bodyLength = INT_SIZE + req.handle.length
                + INT_SIZE + (req.handleIndexes == null ? 0 : req.handleIndexes.length) * INT_SIZE
                + INT_SIZE + resolveTypesLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: handle, indexes and types
        offsetPos += writeStringByteToBuffer(req.handle, bodyBuffer, offsetPos);
        offsetPos += writeIntArrayToBuffer(req.handleIndexes, bodyBuffer, offsetPos);
        offsetPos += writeStringByteArrayToBuffer(req.handleTypes, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    /**
     * Decodes a handle response in which each value has no overall length prefix.
     * calculateHandleValueSize walks the value's inner structure to find where it ends, and that
     * many raw bytes are copied as one value.
     */
    public static final HandleResponse decodeResolveHandleResponseBody(byte[] msgBuf, int offset)
            throws IrpMessageDecodeException {
        int offsetPos = offset;
        // Decode the value fields: handle and handle value array
        byte[] handle = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + handle.length;
        // Decode the handleValueArray field of the Handle response
        int valuesLength = readIntFromBuffer(msgBuf, offsetPos);
        byte[][] handleValues;
        offsetPos += INT_SIZE;
        // The count is a plain int from the wire. Bounding it by the bytes remaining keeps the
        // allocated outer array no larger than the buffer itself.
        if (valuesLength < 0 || valuesLength > msgBuf.length - offsetPos) {
            throw new IrpMessageDecodeException(
                    "Decode failed: invalid handle value count!");
        }
        // A count of 0 yields null values rather than an empty array, as in the DOID resolution
        // response.
        if (valuesLength != 0) {
            handleValues = new byte[valuesLength][];
            for (int i = 0; i < valuesLength; i++) {
                int valLen = calculateHandleValueSize(msgBuf, offsetPos);
                // A corrupt inner length can make the computed size negative or run past the
                // buffer. Both cases are rejected before copying.
                if (valLen < 0 || valLen > msgBuf.length - offsetPos) {
                    throw new IrpMessageDecodeException(
                            "Decode failed: invalid handle value length!");
                }
                handleValues[i] = new byte[valLen];
                System.arraycopy(msgBuf, offsetPos, handleValues[i], 0, valLen);
                offsetPos += valLen;
            }
        } else
            handleValues = null;
        return HandleResponse.newResolveHandleResponse(handle, handleValues);
    }

    /**
     * Returns the byte size of one encoded handle value starting at offset, without copying it.
     * The value has 14 fixed bytes (a short and three ints), two length-prefixed fields, a count,
     * and that many entries, each a length-prefixed field plus a trailing int. Fields of 3 and 5
     * bytes with one 4-byte entry give 14 + 7 + 9 + 4 + 12 = 46. Lengths are not checked here;
     * reading past the end throws ArrayIndexOutOfBoundsException, and
     * decodeResolveHandleResponseBody checks the result.
     */
    public static final int calculateHandleValueSize(byte[] msgBuf, int offset) {
        int origOffset = offset;
        // Skip the fixed-size leading fields, then two length-prefixed fields
        // and a list of length-prefixed entries each followed by an int
        offset += SHORT_SIZE + 3 * INT_SIZE;
        int fieldLen = readIntFromBuffer(msgBuf, offset);
        offset += INT_SIZE + fieldLen;
        fieldLen = readIntFromBuffer(msgBuf, offset);
        offset += INT_SIZE + fieldLen;
        fieldLen = readIntFromBuffer(msgBuf, offset);
        offset += INT_SIZE;
        // The entry count is used as read, and a negative count skips the loop.
        for (int i = 0; i < fieldLen; i++) {
            int refLen = readIntFromBuffer(msgBuf, offset);
            offset += INT_SIZE + refLen + INT_SIZE;
        }
        return offset - origOffset;
    }

    /**
     * VerifyRouterRequest The message body of the router verify request: pubkey String: pubkey
     * name String: name signInfo String: signInfo
     *
     * @param req
     * @return the encoded header and body
     */
    public static final byte[] encodeVerifyRouterRequestBody(IrpForRouterRequest req) {
        int bodyLength = 0;
        // Each String is converted once with GlobalUtils.encodeString, and the resulting arrays
        // both size and fill the body, so the prefixes match the bytes written.
        byte[] pubkeyBuffer = GlobalUtils.encodeString(req.pubkey);
        byte[] nameBuffer = GlobalUtils.encodeString(req.name);
        byte[] signInfoBuffer = GlobalUtils.encodeString(req.signInfo);
        bodyLength = INT_SIZE + pubkeyBuffer.length + INT_SIZE + nameBuffer.length + INT_SIZE
                + signInfoBuffer.length;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: pubkey, name, signInfo
        offsetPos += writeStringByteToBuffer(pubkeyBuffer, bodyBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(nameBuffer, bodyBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(signInfoBuffer, bodyBuffer, offsetPos);
        return bodyBuffer;
    }

    public static final IrpForRouterRequest decodeVerifyRouterRequestBody(byte[] msgBuf,
                                                                          int offset) throws IrpMessageDecodeException {
        int offsetPos = offset;

        // Decode the value fields: pubkey, name and signInfo
        byte[] pubkeyBuffer = readStringByteFromBuffer(msgBuf, offsetPos);
        // Each field is converted back to a String right after reading. The offset advances by the
        // byte length, not the string length.
        String pubkey = GlobalUtils.decodeString(pubkeyBuffer);
        offsetPos += INT_SIZE + pubkeyBuffer.length;
        byte[] nameBuff = readStringByteFromBuffer(msgBuf, offsetPos);
        String name = GlobalUtils.decodeString(nameBuff);
        offsetPos += INT_SIZE + nameBuff.length;
        byte[] signInfoBuffer = readStringByteFromBuffer(msgBuf, offsetPos);
        String signInfo = GlobalUtils.decodeString(signInfoBuffer);
        return IrpForRouterRequest.newVerifyRouterAuthRequest(pubkey, name, signInfo);
    }

    /**
     * VerifyRouterResponse The message body of the router verify response: prefix
     * String port int routerInfo String
     *
     * @param res
     * @return the encoded header and body
     */
    public static final byte[] encodeVerifyRouterResponseBody(IrpForRouterResponse res) {
        int bodyLength = 0;

        byte[] prefixBuffer = GlobalUtils.encodeString(res.prefix);
        byte[] routerInfoBuffer = GlobalUtils.encodeString(res.routerInfo);
        // The body is prefix, a 4-byte port, then routerInfo; the lone final INT_SIZE is the port.
        // A 4-byte prefix and 10-byte routerInfo give 4 + 4 + 4 + 10 + 4 = 26.
        bodyLength = INT_SIZE + prefixBuffer.length + INT_SIZE + routerInfoBuffer.length + INT_SIZE;

        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the value fields: prefix, port and routerInfo
        offsetPos += writeStringByteToBuffer(prefixBuffer, bodyBuffer, offsetPos);
        // The port sits between the two strings, and decodeVerifyRouterResponseBody reads it in
        // the same position.
        offsetPos += writeIntToBuffer(res.port, bodyBuffer, offsetPos);
        offsetPos += writeStringByteToBuffer(routerInfoBuffer, bodyBuffer, offsetPos);
        return bodyBuffer;
    }

    public static final IrpForRouterResponse decodeVerifyRouterResponseBody(byte[] msgBuf,
                                                                            int offset) throws IrpMessageDecodeException {
        int offsetPos = offset;

        // Decode the value fields: prefix, port and routerInfo
        byte[] prefixBuffer = readStringByteFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE + prefixBuffer.length;
        String prefix = GlobalUtils.decodeString(prefixBuffer);
        int port = readIntFromBuffer(msgBuf, offsetPos);
        offsetPos += INT_SIZE;
        byte[] routerInfoBuffer = readStringByteFromBuffer(msgBuf, offsetPos);
        String routerInfo = GlobalUtils.decodeString(routerInfoBuffer);
        offsetPos += INT_SIZE + routerInfoBuffer.length;

        return IrpForRouterResponse.newVerifyRouterAuthResponse(prefix, port, routerInfo);
    }

    public static final byte[] encodeQueryIdentifiersRequestBody(IrpRequest req) {
        int bodyLength = 0;
        int valuesLength = 0;
        if (req.doidValues != null) {
            for (byte[] doidValue : req.doidValues) {
                valuesLength += INT_SIZE + doidValue.length;
            }
        }
        // The body is only the value array: its count plus each prefixed value.
        bodyLength = INT_SIZE + valuesLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doidValue[]
        offsetPos += writeStringByteArrayToBuffer(req.doidValues, bodyBuffer, offsetPos);

        return bodyBuffer;
    }

    public static final IrpRequest decodeQueryIdentifiersRequestBody(IrpMessageHeader header,
                                                                     byte[] msgBuf, int offset) throws IrpMessageDecodeException {
        // Builds the request directly with op code 802 and attaches the already decoded header,
        // instead of going through the shared factory.
        IrpRequest req = new IrpRequest(802, (String) null);
        req.header = header;

        // Decode the value fields: doidValues
        req.doidValues = readStringByteArrayFromBuffer(msgBuf, offset);

        return req;
    }

    public static final byte[] encodeQueryIdentifiersResponseBody(IrpResponse res) {
        int bodyLength = 0;
        int valuesLength = 0;
        if (res.doidValues != null) {
            for (byte[] doidValue : res.doidValues) {
                valuesLength += INT_SIZE + doidValue.length;
            }
        }
        bodyLength = INT_SIZE + valuesLength;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(res.header, bodyBuffer, bodyLength);

        // Encode the value fields: doidValue[]
        offsetPos += writeStringByteArrayToBuffer(res.doidValues, bodyBuffer, offsetPos);
        return bodyBuffer;
    }

    public static final IrpResponse decodeQueryIdentifiersResponseBody(IrpMessageHeader header,
                                                                       byte[] msgBuf, int offset) throws IrpMessageDecodeException {
        // Builds the response the same way, with op code 802 and response code 1, then attaches
        // the header.
        IrpResponse resp = new IrpResponse(802, 1);
        resp.header = header;

        // Decode the value fields: doidValues
        resp.doidValues = readStringByteArrayFromBuffer(msgBuf, offset);

        return resp;
    }

    /**
     * Encodes a body holding only the length-prefixed doid from an IrpForRouterRequest, after the
     * 24-byte header. req.doid must be non-null because its length is read.
     */
    public static final byte[] encodeResolveRouterRequestBody(IrpForRouterRequest req) {
        int bodyLength = 0;

        bodyLength = INT_SIZE + req.doid.length;
        byte[] bodyBuffer = null;
        bodyBuffer = new byte[bodyLength + 24];

        // Encode the message header
        int offsetPos = 0;
        offsetPos += encodeMessageHeader(req.header, bodyBuffer, bodyLength);

        // Encode the value fields: doid
        offsetPos += writeStringByteToBuffer(req.doid, bodyBuffer, offsetPos);

        return bodyBuffer;
    }
}
