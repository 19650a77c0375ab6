/*
 * Message header fields plus the op flag word, of which only the certified bit is written or read.
 */
package org.syrorio.irp.irplib.core;

/**
 * 消息头；op flag 位域中只保留代码读取的 certified 位（RFC 3652 2.2.2）
 */
public class IrpMessageHeader {
    public static final int CERTIFIED_FLAG = 0x40000000;

    public int opCode;
    public int responseCode;
    public int expirationTime;
    public int bodyLength;
    public short siteInfoSerialNumber;
    public byte recursionCount;
    public boolean certified = false;

    public IrpMessageHeader() {
    }

    public IrpMessageHeader(int opCode, int responseCode) {
        this.opCode = opCode;
        this.responseCode = responseCode;
    }

    public int getOpFlagByFlags() {
        return certified ? CERTIFIED_FLAG : 0;
    }

    /**
     * Any other bit in a decoded op flag is dropped, so a header round trip keeps only certified
     * (0x40000000).
     */
    public void setFlagsByOpFlag(int opFlag) {
        certified = (opFlag & CERTIFIED_FLAG) != 0;
    }

    public boolean getCertifiedFlag() {
        return certified;
    }
}
