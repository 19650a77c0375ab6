/*
 * Request for resolving a handle, built with opcode 1 and response code 0. getDoid decodes the
 * handle bytes as UTF-8, and indexes and types start null.
 */
package org.syrorio.irp.irplib.core;

import com.syrorio.irp.util.GlobalUtils;

/**
 * Handle 解析请求（opcode 1）
 */
public class HandleRequest extends IrpMessage {

    public byte[] handle;
    public int[] handleIndexes = null;
    public byte[][] handleTypes = null;

    public HandleRequest(byte[] handle) {
        super(1, 0);
        this.handle = handle;
    }

    @Override
    public String getDoid() {
        return GlobalUtils.decodeString(handle);
    }
}
