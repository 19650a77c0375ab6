/*
 * Builds IRS requests by opcode: 11 resolve, 110 create, 120 batch create, 117 update, 111 delete
 * and 211 verify. Every builder passes its request through signed, which calls the signer given at
 * construction, or does nothing when that signer is null.
 */
package org.syrorio.irp.irplib.core;

/**
 * 生成IRS请求；给定签名器时，每个请求返回前先签名
 */
public class IrpRequestFactory {

    IrpMessageSigner signer;

    public IrpRequestFactory(IrpMessageSigner signer) {
        this.signer = signer;
    }

    /**
     * Signs the request in place and returns the same object.
     */
    private IrpRequest signed(IrpRequest req) {
        if (signer != null) {
            signer.signMessage(req);
        }
        return req;
    }

    /**
     * Shared by create and update, which differ only in opcode.
     */
    private IrpRequest newValuesRequest(int opCode, byte[] doid, byte[][] values) {
        IrpRequest req = new IrpRequest(opCode, doid);
        req.doidValues = values;
        return signed(req);
    }

    public IrpRequest newIrsResolveRequest(byte[] doid, byte[][] keys) {
        IrpRequest req = new IrpRequest(11, doid);
        req.requestedKeys = keys;
        return signed(req);
    }

    public IrpRequest newIrsCreateDoidRequest(byte[] doid, byte[][] values) {
        return newValuesRequest(110, doid, values);
    }

    public IrpRequest newIrsBatchCreateDoidRequest(int count, byte[][] values) {
        // No DOID is sent; the server chooses count names and returns them, as InMemoryIrsHandler
        // does.
        IrpRequest req = new IrpRequest(120, (byte[]) null);
        req.createNumber = count;
        req.doidValues = values;
        return signed(req);
    }

    public IrpRequest newIrsUpdateDoidRequest(byte[] doid, byte[][] values) {
        return newValuesRequest(117, doid, values);
    }

    public IrpRequest newIrsDeleteDoidRequest(byte[] doid) {
        return signed(new IrpRequest(111, doid));
    }

    public IrpRequest newVerityIrsServerRequest(byte[] doid, byte[] address) {
        IrpRequest req = new IrpRequest(211, doid);
        req.address = address;
        return signed(req);
    }
}
