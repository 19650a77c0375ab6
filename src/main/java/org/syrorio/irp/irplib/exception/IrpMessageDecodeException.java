/*
 * Raised when received IRP data cannot be decoded, for instance by fromBytes2Map on an odd
 * key/value count.
 */
package org.syrorio.irp.irplib.exception;

/**
 * Checked exception holding only a message, so callers must catch or declare it.
 */
public class IrpMessageDecodeException extends Exception {
    public IrpMessageDecodeException(String message) {
        super(message);
    }
}
