/*
 * IrpRequestHandlerImpl calls these, in order, for opcodes 11, 110, 120, 117 and 111.
 */
package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

public interface IrsHandler {
  IrpMessage doidResolve(IrpMessage msg);

  IrpMessage createDOID(IrpMessage msg);

  IrpMessage batchCreateDOID(IrpMessage msg);

  IrpMessage updateDOID(IrpMessage msg);

  IrpMessage deleteDOID(IrpMessage msg);
}
