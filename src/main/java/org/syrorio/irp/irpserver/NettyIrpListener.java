/*
 * Server side of IRP over TCP. start binds the port with one accepting thread and a worker pool.
 * Each connection's pipeline decodes requests with IrpMessageFrameCodec, passes them to the
 * request handler and writes the reply back. setRequestHandler must be called before the first
 * request arrives, and stop closes the listening channel and shuts down both groups.
 */
package org.syrorio.irp.irpserver;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;

import org.apache.log4j.Logger;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.util.IrpMessageFrameCodec;

/**
 * TCP 监听：每条请求交给请求处理器，回包带上请求的 requestId 和 sessionId
 */
public class NettyIrpListener implements IrpListener {
  static Logger logger = Logger.getLogger(NettyIrpListener.class);
  int port;
  IrpRequestHandler requestHandler;
  EventLoopGroup bossGroup;
  EventLoopGroup workerGroup;
  Channel serverChannel;

  public NettyIrpListener(int port) {
    this.port = port;
  }

  @Override
  public void start() {
    // One boss thread accepts connections; the worker group uses Netty's default thread count and
    // runs each connection's reads.
    bossGroup = new NioEventLoopGroup(1);
    workerGroup = new NioEventLoopGroup();
    ServerBootstrap bootstrap = new ServerBootstrap()
        .group(bossGroup, workerGroup)
        .channel(NioServerSocketChannel.class)
        .childHandler(new ChannelInitializer<SocketChannel>() {
          @Override
          protected void initChannel(SocketChannel ch) {
            ch.pipeline().addLast(new IrpMessageFrameCodec(), new RequestInboundHandler());
          }
        });
    // Blocks until bound. A failed bind, such as a port already in use, throws here.
    serverChannel = bootstrap.bind(port).syncUninterruptibly().channel();
    logger.info("IRP listener started on port " + port);
  }

  @Override
  public void stop() {
    if (serverChannel != null) {
      serverChannel.close().syncUninterruptibly();
    }
    if (bossGroup != null) {
      // Both groups are created together in start, so checking bossGroup covers workerGroup.
      bossGroup.shutdownGracefully();
      workerGroup.shutdownGracefully();
    }
  }

  @Override
  public void setRequestHandler(IrpRequestHandler handler) {
    this.requestHandler = handler;
  }

  class RequestInboundHandler extends SimpleChannelInboundHandler<IrpMessage> {
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, IrpMessage request) {
      // Runs on the connection's worker thread, so a slow handler holds up later requests on that
      // connection.
      IrpMessage response = requestHandler.onRequest(request);
      // The client finds its callback by requestId, so without this copy the reply would match no
      // waiting request.
      response.envelope.requestId = request.envelope.requestId;
      response.envelope.sessionId = request.envelope.sessionId;
      ctx.writeAndFlush(response);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
      logger.error("IRP connection closed on error: " + cause.getMessage(), cause);
      // Closes only this connection; the listener and other connections keep running.
      ctx.close();
    }
  }
}
