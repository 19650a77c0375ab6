/*
 * Callback that receives the response message for a sent request.
 */
package org.syrorio.irp.irpclient;

import org.syrorio.irp.irplib.core.IrpMessage;

public interface IrpMessageCallback {
    public void onResult(IrpMessage response);
}
