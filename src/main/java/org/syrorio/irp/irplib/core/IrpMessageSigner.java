/*
 * Signs a message, either with a supplied Signature or by itself.
 */
package org.syrorio.irp.irplib.core;

import java.security.Signature;

public interface IrpMessageSigner {

    public void signMessage(IrpMessage message, Signature clientSignature);

    public void signMessage(IrpMessage message);
}
