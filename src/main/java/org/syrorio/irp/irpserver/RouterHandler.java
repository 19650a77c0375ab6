/*
 * Each method turns a request message into a reply that IrpRequestHandlerImpl returns unchanged.
 */
package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

public interface RouterHandler {
  //OpcoDE 800关联verifyChildRouter
  //OpcoDE 802关联queryIdentifierByOffset

  IrpMessage verifyChildRouter(IrpMessage msg);

  IrpMessage queryIdentifierByOffset(IrpMessage msg);
}
