package org.syrorio.irp.irpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.syrorio.irp.util.GlobalUtils;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpResponse;

public class IrpRequestHandlerImplTest {
  String called;
  IrpMessage reply = IrpResponse.newIrsCreateDoidResponse(null);

  /** A handler of the given kind that records which of its methods was called. */
  <T> T recorder(final Class<T> type) {
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
        (proxy, method, args) -> {
          called = type.getSimpleName() + "." + method.getName();
          return reply;
        }));
  }

  @Test
  public void eachOpcodeReachesItsHandlerMethod() {
    IrpRequestHandlerImpl handler = new IrpRequestHandlerImpl();
    handler.setIrsHandler(recorder(IrsHandler.class));
    handler.setGrsHandler(recorder(GrsHandler.class));
    handler.setRouterHandler(recorder(RouterHandler.class));
    Map<Integer, String> routes = new LinkedHashMap<Integer, String>();
    routes.put(11, "IrsHandler.doidResolve");
    routes.put(110, "IrsHandler.createDOID");
    routes.put(111, "IrsHandler.deleteDOID");
    routes.put(117, "IrsHandler.updateDOID");
    routes.put(120, "IrsHandler.batchCreateDOID");
    routes.put(211, "GrsHandler.verifyIRS");
    routes.put(212, "GrsHandler.doidResolve");
    routes.put(213, "GrsHandler.createOrg");
    routes.put(214, "GrsHandler.updateOrg");
    routes.put(215, "GrsHandler.deleteOrg");
    routes.put(800, "RouterHandler.verifyChildRouter");
    routes.put(802, "RouterHandler.queryIdentifierByOffset");
    for (Map.Entry<Integer, String> route : routes.entrySet()) {
      called = null;
      assertSame(reply, handler.onRequest(new IrpRequest(route.getKey(), "86.1/a")));
      assertEquals("opcode " + route.getKey(), route.getValue(), called);
    }

    called = null;
    IrpResponse unknown = (IrpResponse) handler.onRequest(new IrpRequest(801, "86.1/a"));
    assertEquals(null, called);
    assertEquals(801, unknown.header.opCode);
    assertEquals(2, unknown.header.responseCode);
    assertEquals("Unknown opcode to handler", GlobalUtils.decodeString(unknown.responseMessage));
  }
}
