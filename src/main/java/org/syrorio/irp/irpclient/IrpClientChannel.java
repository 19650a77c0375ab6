/*
 * Channel contract: connect to a URI, send requests whose responses reach a callback, check state,
 * close.
 */
package org.syrorio.irp.irpclient;

import java.net.URISyntaxException;

import org.syrorio.irp.irplib.core.IrpMessage;

public interface IrpClientChannel {
    public void sendMessage(IrpMessage request, IrpMessageCallback callback);
    public void close();
    public void connect(String uri)throws URISyntaxException;
    public boolean isConnected();
}
