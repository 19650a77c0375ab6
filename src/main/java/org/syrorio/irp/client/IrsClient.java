/*
 * Registry server client contract: check the server, resolve a prefix to a record, and sync
 * records to grs or to a parent server.
 */
package org.syrorio.irp.client;

import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;

public interface IrsClient {


    boolean verifyIrsServer();

    /**
     * irp 查找IrsServer
     */
    StateInfoBase resolvePrefix(String prefix) throws IrpClientException;

    /**
     * irp同步id到grs中
     */
    boolean syncPrefixToGrs(StateInfoBase id) throws IrpClientException;

    /**
     * 向父IrsServer同步前缀记录
     */
    boolean synPrefixToParent(StateInfoBase ir) throws IrpClientException;
}
