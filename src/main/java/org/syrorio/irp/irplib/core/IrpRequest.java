/*
 * Request message holding a target identifier as bytes, optional values and requested keys as byte
 * arrays, an address, and a create count. Strings are converted to and from bytes through
 * GlobalUtils.
 */
package org.syrorio.irp.irplib.core;

import com.syrorio.irp.util.GlobalUtils;

import java.util.Map;

import org.syrorio.irp.irplib.exception.IrpMessageDecodeException;

public class IrpRequest extends IrpMessage {

    public byte[] doid;
    public byte[][] doidValues = null;
    public byte[][] requestedKeys = null;

    public byte[] address;
    public int createNumber = 0;

    public IrpRequest(int opCode, String doid) {
        super(opCode, 0);
        this.doid = GlobalUtils.encodeString(doid);
    }

    /**
     * Stores the given array reference as is, while the String constructor encodes through
     * GlobalUtils.
     */
    public IrpRequest(int opCode, byte[] doid) {
        super(opCode, 0);
        this.doid = doid;
    }

    public Map<String, String> getDoidValuesByMap() {
        Map<String, String> result = null;
        try {
            // A decode failure prints its trace and leaves the result null.
            result = fromBytes2Map(doidValues);
        } catch (IrpMessageDecodeException e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean isAuthNeeded() {
        // Without a header, the request reports that no authentication is needed.
        if (header != null) {
            return header.getCertifiedFlag();
        }
        return false;
    }

    @Override
    public String getDoid() {
        return GlobalUtils.decodeString(doid);
    }

    public String getAddress() {
        return GlobalUtils.decodeString(address);
    }
}
