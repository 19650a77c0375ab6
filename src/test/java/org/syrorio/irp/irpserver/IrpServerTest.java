package org.syrorio.irp.irpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.irp.util.GlobalUtils;

import example.IrpExample;

import java.net.URISyntaxException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.syrorio.irp.irpclient.NettyIrpClientChannel;
import org.syrorio.irp.irplib.core.IrpForRouterRequest;
import org.syrorio.irp.irplib.core.IrpForRouterResponse;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequestFactory;
import org.syrorio.irp.irplib.core.IrpResponse;

public class IrpServerTest {
  IrpRequestFactory factory = new IrpRequestFactory(null);
  int port;
  IrpServerImpl server;
  NettyIrpClientChannel channel = new NettyIrpClientChannel();

  @Before
  public void start() throws Exception {
    port = IrpExample.freePort();
    server = new IrpServerImpl(port);
    server.setIrsServerHandler(new IrpExample.InMemoryIrsHandler());
    server.setRouterServerHandler(new RouterHandler() {
      @Override
      public IrpMessage verifyChildRouter(IrpMessage msg) {
        IrpForRouterRequest req = (IrpForRouterRequest) msg;
        return IrpForRouterResponse.newVerifyRouterAuthResponse("86.2." + req.name, 2641, req.pubkey);
      }

      @Override
      public IrpMessage queryIdentifierByOffset(IrpMessage msg) {
        return null;
      }
    });
    server.start();
    channel.connect("tcp://127.0.0.1:" + port);
    assertTrue(channel.isConnected());
  }

  @After
  public void stop() {
    channel.close();
    server.stop();
  }

  static byte[] bytes(String s) {
    return GlobalUtils.encodeString(s);
  }

  @Test
  public void createThenResolveThroughTheIrsHandler() throws Exception {
    IrpMessage created = IrpExample.call(channel,
        factory.newIrsCreateDoidRequest(bytes("86.1/a"), new byte[][] {bytes("url"), bytes("http://x")}));
    assertEquals(110, created.header.opCode);
    assertEquals(1, created.header.responseCode);

    IrpResponse resolved = (IrpResponse) IrpExample.call(channel, factory.newIrsResolveRequest(bytes("86.1/a"), null));
    assertEquals("86.1/a", resolved.getDoid());
    assertEquals("http://x", resolved.fromBytes2Map(resolved.doidValues).get("url"));
  }

  @Test
  public void requestsInFlightEachGetTheirOwnReply() throws Exception {
    CompletableFuture<IrpMessage> first = new CompletableFuture<IrpMessage>();
    CompletableFuture<IrpMessage> second = new CompletableFuture<IrpMessage>();
    channel.sendMessage(factory.newIrsCreateDoidRequest(bytes("86.1/first"), null), first::complete);
    channel.sendMessage(factory.newIrsDeleteDoidRequest(bytes("86.1/absent")), second::complete);
    IrpMessage firstReply = first.get(5, TimeUnit.SECONDS);
    IrpMessage secondReply = second.get(5, TimeUnit.SECONDS);
    assertEquals("86.1/first", firstReply.getDoid());
    assertEquals(110, firstReply.header.opCode);
    assertEquals(111, secondReply.header.opCode);
    assertEquals(2, secondReply.header.responseCode);
  }

  @Test
  public void routerVerifyReachesTheRouterHandler() throws Exception {
    IrpMessage reply = IrpExample.call(channel, IrpForRouterRequest.newVerifyRouterAuthRequest("pk", "child", "sig"));
    IrpForRouterResponse router = (IrpForRouterResponse) reply;
    assertEquals("86.2.child", router.prefix);
    assertEquals(2641, router.port);
    assertEquals("pk", router.routerInfo);
  }

  @Test
  public void badOrClosedAddressesDoNotConnect() throws Exception {
    NettyIrpClientChannel other = new NettyIrpClientChannel();
    try {
      other.connect("tcp://127.0.0.1:bad port");
      fail("connected to a bad URI");
    } catch (URISyntaxException expected) {
    }
    other.connect("tcp://127.0.0.1:" + IrpExample.freePort());
    assertFalse(other.isConnected());
    other.close();
  }
}
