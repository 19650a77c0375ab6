/*
 * Holds the envelope fields of an IRP message and converts the three boolean flags to and from the
 * 16-bit message flag word.
 */
package org.syrorio.irp.irplib.core;

/**
 * 消息信封；message flag 位域见 RFC 3652 2.2.1
 */
public class IrpMessageEnvelope {
    /**
     * 0x8000 exceeds Short.MAX_VALUE, so the cast gives the negative short with only the top bit
     * set.
     */
    public static final short COMPRESSED_FLAG = (short) 0x8000;
    public static final short ENCRYPTED_FLAG = 0x4000;
    public static final short TRUNCATED_FLAG = 0x2000;

    public byte majorVersion;
    public byte minVersion;
    public boolean compressed = false;
    public boolean encrypted = false;
    public boolean truncated = false;
    public int sessionId;
    public int requestId;
    public int sequenceNumber;
    public int messageLength;

    public short getMessageFlagByFlags() {
        // Compressed and truncated together give 0x8000 | 0x2000 = 0xA000. setFlagsByMessageFlag
        // ignores every other bit.
        return (short) ((compressed ? COMPRESSED_FLAG : 0) | (encrypted ? ENCRYPTED_FLAG : 0)
                | (truncated ? TRUNCATED_FLAG : 0));
    }

    public void setFlagsByMessageFlag(short messageFlag) {
        compressed = (messageFlag & COMPRESSED_FLAG) != 0;
        encrypted = (messageFlag & ENCRYPTED_FLAG) != 0;
        truncated = (messageFlag & TRUNCATED_FLAG) != 0;
    }
}
