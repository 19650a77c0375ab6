/*
 * Contract to start, stop, and inject the IRS, GRS and router handlers.
 */
package org.syrorio.irp.irpserver;

public interface IrpServer {
  void start();

  void stop();

  void setIrsServerHandler(IrsHandler irsHandler);

  void setGrsServerHandler(GrsHandler grsHandler);

  void setRouterServerHandler(RouterHandler routerHandler);
}
