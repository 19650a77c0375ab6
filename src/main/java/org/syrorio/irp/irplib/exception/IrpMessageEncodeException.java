/*
 * Raised when an IRP message cannot be turned into bytes. It keeps a text message and no cause.
 */
package org.syrorio.irp.irplib.exception;

/**
 * Checked exception holding only a message, so callers must catch or declare it.
 */
public class IrpMessageEncodeException extends Exception {
    public IrpMessageEncodeException(String message) {
        super(message);
    }
}
