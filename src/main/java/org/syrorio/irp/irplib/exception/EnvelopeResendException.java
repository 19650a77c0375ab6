/*
 * Checked exception that carries only a message and no cause.
 */
package org.syrorio.irp.irplib.exception;

public class EnvelopeResendException extends Exception {
    public EnvelopeResendException(String message) {
        super(message);
    }
}
