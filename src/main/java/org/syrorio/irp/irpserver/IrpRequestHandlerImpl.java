/*
 * Routes each request message to the IRS, GRS or router handler chosen by the opcode in its
 * header, and returns whatever that handler replies. Opcodes with no case get an error response
 * built here. Each handler is injected by its setter and must be set before any request with one
 * of its opcodes arrives, because the field is dereferenced directly.
 */
package org.syrorio.irp.irpserver;

import org.apache.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpResponse;

public class IrpRequestHandlerImpl implements IrpRequestHandler {
  static Logger logger = Logger.getLogger(NettyIrpListener.class);
  /**
   * Serves opcodes 11, 110, 111, 117 and 120.
   */
  IrsHandler irsHandler;
  /**
   * Serves opcodes 211 to 215.
   */
  GrsHandler grsHandler;
  /**
   * Serves opcodes 800 and 802.
   */
  RouterHandler routerHandler;

  public void setIrsHandler(IrsHandler irsHandler) {
    this.irsHandler = irsHandler;
  }

  public void setGrsHandler(GrsHandler grsHandler) {
    this.grsHandler = grsHandler;
  }

  public void setRouterHandler(RouterHandler routerHandler) {
    this.routerHandler = routerHandler;
  }

  @Override
  public IrpMessage onRequest(IrpMessage msg) {
    //根据OPCODE 生成不同的回包
    int opCode = msg.header.opCode;
    logger.debug("[Call operation] name: " + opCode);
    IrpMessage res;
    switch (opCode) {
        // IRS namespace 注册站
      case 11:
        res = irsHandler.doidResolve(msg);
        break;
      case 110:
        res = irsHandler.createDOID(msg);
        break;
      case 111:
        res = irsHandler.deleteDOID(msg);
        break;
      case 117:
        res = irsHandler.updateDOID(msg);
        break;
      case 120:
        res = irsHandler.batchCreateDOID(msg);
        break;

        // GRS namespace 主注册站
      case 211:
        res = grsHandler.verifyIRS(msg);
        break;

      case 212:
        res = grsHandler.doidResolve(msg);
        break;
      case 213:
        res=grsHandler.createOrg(msg);
        break;
      case 214:
        res=grsHandler.updateOrg(msg);
        break;
      case 215:
        res=grsHandler.deleteOrg(msg);
        break;

        // router namespace
      case 800:
        res = routerHandler.verifyChildRouter(msg);
        break;
      case 802:

        res = routerHandler.queryIdentifierByOffset(msg);
        break;
      // Any other opcode, such as 801, gets an error response carrying that opcode and code 2.
      default:
        logger.debug("Unknown opcode to handler");
        res =
            IrpResponse.newErrorResponse(
                opCode, 2, "Unknown opcode to handler");
        break;
    }
    return res;
  }
}
