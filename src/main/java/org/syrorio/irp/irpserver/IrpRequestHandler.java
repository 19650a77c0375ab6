/*
 * Single-method contract mapping a request message to a response message.
 */
package org.syrorio.irp.irpserver;

import org.syrorio.irp.irplib.core.IrpMessage;

/**
 * 请求接口
 */
public interface IrpRequestHandler {
  IrpMessage onRequest(IrpMessage msg);
}
