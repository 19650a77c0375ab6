/*
 * Reply to a handle resolution with opcode 1 and response code 1. newResolveHandleResponse sets
 * the handle and its values to the arrays it is given.
 */
package org.syrorio.irp.irplib.core;

import com.syrorio.irp.util.GlobalUtils;

/**
 * Handle 解析响应（opcode 1）
 */
public class HandleResponse extends IrpMessage {

    public byte[] handle;
    public byte[][] handleValues;

    public HandleResponse() {
        super(1, 1);
    }

    @Override
    public String getDoid() {
        return GlobalUtils.decodeString(handle);
    }

    public static HandleResponse newResolveHandleResponse(byte[] handle, byte[][] values) {
        HandleResponse res = new HandleResponse();
        res.handle = handle;
        res.handleValues = values;
        return res;
    }
}
