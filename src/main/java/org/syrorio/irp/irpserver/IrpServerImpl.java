/*
 * Wires an IRP server: one IrpRequestHandlerImpl is created up front and handed to a
 * NettyIrpListener on the given port. The setters pass the caller's IRS, GRS and router handlers
 * to that same request handler, so they may be set before start.
 */
package org.syrorio.irp.irpserver;

/**
 * IRP 服务：把调用方的 IRS、GRS、路由处理器交给 IrpRequestHandlerImpl，由 NettyIrpListener 接收请求
 */
public class IrpServerImpl implements IrpServer {
  IrpRequestHandlerImpl requestHandler = new IrpRequestHandlerImpl();
  IrpListener listener;

  public IrpServerImpl(int port) {
    listener = new NettyIrpListener(port);
    listener.setRequestHandler(requestHandler);
  }

  @Override
  public void start() {
    listener.start();
  }

  @Override
  public void stop() {
    listener.stop();
  }

  @Override
  public void setIrsServerHandler(IrsHandler irsHandler) {
    requestHandler.setIrsHandler(irsHandler);
  }

  @Override
  public void setGrsServerHandler(GrsHandler grsHandler) {
    requestHandler.setGrsHandler(grsHandler);
  }

  @Override
  public void setRouterServerHandler(RouterHandler routerHandler) {
    requestHandler.setRouterHandler(routerHandler);
  }
}
