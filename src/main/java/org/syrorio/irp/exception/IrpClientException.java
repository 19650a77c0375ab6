/*
 * Checked exception for client failures, carrying a message string.
 */
package org.syrorio.irp.exception;

public class IrpClientException extends Exception{
    public IrpClientException(String s)
    {
        super(s);
    }
}
