/*
 * Contract for fetching a router's auth info from its upper router.
 */
package org.syrorio.irp.client;

import org.syrorio.irp.exception.IrpClientException;

public interface IrpRouterClient {

    String authInfoFromUpperRouter(String routerId, String requester, String nonce) throws IrpClientException;
}
