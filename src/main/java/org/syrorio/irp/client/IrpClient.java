/*
 * Identifier client contract: resolve an id to a record, register or re-register a record and get
 * its identifier, delete by handle, and register in batches.
 */
package org.syrorio.irp.client;

import java.util.List;

import org.syrorio.irp.exception.IrpClientException;
import org.syrorio.irp.stateinfo.StateInfoBase;

public interface IrpClient {

        StateInfoBase resolve(String id) throws IrpClientException;

        String register(StateInfoBase hr) throws IrpClientException;

        String reRegister(StateInfoBase hr) throws IrpClientException;

        String unRegister(String handle) throws IrpClientException;

        List<String> batchRegister(StateInfoBase hr, int number) throws IrpClientException;
}
