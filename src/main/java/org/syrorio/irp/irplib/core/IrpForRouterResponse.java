/*
 * Answer to router authentication with opcode 800. newVerifyRouterAuthResponse sets response code
 * 1 and carries a prefix, a port and router information as plain fields.
 */
package org.syrorio.irp.irplib.core;

/**
 * 路由认证响应（opcode 800）
 */
public class IrpForRouterResponse extends IrpResponse {

    public String prefix;
    public int port;
    public String routerInfo;

    public IrpForRouterResponse(int opCode, int responseCode) {
        super(opCode, responseCode);
    }

    public static IrpForRouterResponse newVerifyRouterAuthResponse(String prefix, int port, String routerInfo) {
        IrpForRouterResponse res = new IrpForRouterResponse(800, 1);
        res.prefix = prefix;
        res.port = port;
        res.routerInfo = routerInfo;
        return res;
    }
}
