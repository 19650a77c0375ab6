/*
 * Base of every IRP message. The constructor creates the header from the opcode and response code,
 * plus an empty envelope. Subclasses supply getDoid, and fromBytes2Map turns an alternating
 * key/value array into a map.
 */
package org.syrorio.irp.irplib.core;

import com.syrorio.irp.util.GlobalUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.syrorio.irp.irplib.exception.IrpMessageDecodeException;

/**
 * IRP消息基类：信封、消息头、消息体与凭证
 */
public abstract class IrpMessage {

    public IrpMessageHeader header;
    public IrpMessageEnvelope envelope;
    /**
     * Never null on a new message; IrpMessageFrameCodec writes credential bytes only when its
     * signature is set.
     */
    public IrpMessageCredential credential = new IrpMessageCredential();
    public byte[] encodedMessageBody;
    public byte[] encodedCredential;

    public IrpMessage(int opCode, int responseCode) {
        this.header = new IrpMessageHeader(opCode, responseCode);
        this.envelope = new IrpMessageEnvelope();
    }

    public abstract String getDoid();

    /**
     * 键值列表 key, value, key, value ... 转为Map；个数为奇数时解码失败
     */
    public Map<String, String> fromBytes2Map(byte[][] values) throws IrpMessageDecodeException {
        // Insertion order keeps the wire order of keys. A null array gives an empty map, and a
        // repeated key keeps its last value.
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (values == null) {
            return map;
        }
        // Five items fail here. Four items give two entries: items 0 and 2 are keys, and items 1
        // and 3 are their values.
        if (values.length % 2 != 0) {
            throw new IrpMessageDecodeException("Decode failed: odd count of key/value items: " + values.length);
        }
        for (int i = 0; i < values.length; i += 2) {
            map.put(GlobalUtils.decodeString(values[i]), GlobalUtils.decodeString(values[i + 1]));
        }
        return map;
    }
}
