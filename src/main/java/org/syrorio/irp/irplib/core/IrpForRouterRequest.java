/*
 * Router authentication request. newVerifyRouterAuthRequest builds it with opcode 800 and no DOID,
 * carrying a public key, a name and signed information as strings.
 */
package org.syrorio.irp.irplib.core;

/**
 * 路由认证请求（opcode 800）
 */
public class IrpForRouterRequest extends IrpRequest {

    public String pubkey;
    public String name;
    public String signInfo;

    public IrpForRouterRequest(int opCode) {
        super(opCode, (byte[]) null);
    }

    public static IrpForRouterRequest newVerifyRouterAuthRequest(String pubkey, String name, String signInfo) {
        IrpForRouterRequest req = new IrpForRouterRequest(800);
        req.pubkey = pubkey;
        req.name = name;
        req.signInfo = signInfo;
        return req;
    }
}
