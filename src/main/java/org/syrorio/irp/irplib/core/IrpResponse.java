/*
 * Reply message for IRS operations. Static builders fix the opcode to match the request and fill
 * the one payload field that operation uses: a DOID, its values, a DOID list, a message, or a
 * delegate URL. Every builder except newErrorResponse and newDelegateRouterResponse sets response
 * code 1, and error replies take the caller's code.
 */
package org.syrorio.irp.irplib.core;

import com.syrorio.irp.util.GlobalUtils;

public class IrpResponse extends IrpMessage {

    public byte[] doid;
    public byte[][] doidValues = null;
    public byte[][] doids = null;
    public boolean requestDigestNeeded = false;
    public byte[] requestDigest = null;
    public byte[] responseMessage;
    public String delegateTargetURL;

    public IrpResponse(int opCode, int responseCode) {
        super(opCode, responseCode);
    }

    @Override
    public String getDoid() {
        // Returns null when doid was never set, as in batch, error and delegate replies.
        return GlobalUtils.decodeString(doid);
    }

    private static IrpResponse newDoidResponse(int opCode, byte[] doid) {
        IrpResponse res = new IrpResponse(opCode, 1);
        res.doid = doid;
        return res;
    }

    public static IrpResponse newIrsResolveResponse(byte[] doid, byte[][] values) {
        IrpResponse res = newDoidResponse(11, doid);
        res.doidValues = values;
        return res;
    }

    public static IrpResponse newIrsCreateDoidResponse(byte[] doid) {
        return newDoidResponse(110, doid);
    }

    /**
     * Puts the new DOIDs in doids and leaves doid null, so getDoid returns null for this reply.
     */
    public static IrpResponse newIrsBatchCreateDoidResponse(byte[][] doids) {
        IrpResponse res = new IrpResponse(120, 1);
        res.doids = doids;
        return res;
    }

    public static IrpResponse newIrsUpdateDoidResponse(byte[] doid) {
        return newDoidResponse(117, doid);
    }

    public static IrpResponse newIrsDeleteDoidResponse(byte[] doid) {
        return newDoidResponse(111, doid);
    }

    public static IrpResponse newVerifyIrsResponse(byte[] doid, byte[] result) {
        IrpResponse res = newDoidResponse(211, doid);
        // The verification result travels as the response message bytes.
        res.responseMessage = result;
        return res;
    }

    public static IrpResponse newErrorResponse(int opCode, int responseCode, String message) {
        // The text is UTF-8 encoded first. A null message stays null, and print then shows no
        // message.
        return newErrorResponse(opCode, responseCode, GlobalUtils.encodeString(message));
    }

    public static IrpResponse newErrorResponse(int opCode, int responseCode, byte[] message) {
        IrpResponse res = new IrpResponse(opCode, responseCode);
        res.responseMessage = message;
        return res;
    }

    public static IrpResponse newDelegateRouterResponse(String url) {
        // Opcode 0 and response code 303, carrying only the target URL and no DOID.
        IrpResponse res = new IrpResponse(0, 303);
        res.delegateTargetURL = url;
        return res;
    }
}
