/*
 * Contract to start, stop, and receive an IrpRequestHandler via setter.
 */
package org.syrorio.irp.irpserver;

public interface IrpListener {
  void start();

  void stop();

  void setRequestHandler(IrpRequestHandler handler);
}
