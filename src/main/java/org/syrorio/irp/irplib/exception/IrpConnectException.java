/*
 * Checked exception carrying only a message, with no cause attached.
 */
package org.syrorio.irp.irplib.exception;

public class IrpConnectException extends Exception {
    public IrpConnectException(String message) {
        super(message);
    }
}
