/*
 * Client side of an IRP TCP connection. connect builds a one-thread Netty client whose pipeline
 * frames bytes with IrpMessageFrameCodec and hands decoded replies to ResponseInboundHandler.
 * sendMessage stamps each request with a fresh requestId, records the callback under that id, and
 * writes the request. The handler then removes the callback by the reply's requestId and calls it.
 * Only a successful connect sets channel, so it must precede sendMessage, and close releases both
 * the channel and the event loop group.
 */
package org.syrorio.irp.irpclient;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.syrorio.irp.client.IRPConfig;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.util.IrpMessageFrameCodec;

/**
 * IRP 客户端通道：每个请求分配新的 requestId，回包按 requestId 交给对应的回调
 */
public class NettyIrpClientChannel implements IrpClientChannel {
    static Logger logger = Logger.getLogger(NettyIrpClientChannel.class);
    EventLoopGroup group;
    Channel channel;
    /**
     * Starts at 0 and is incremented before use, so the first request gets id 1. Past
     * Integer.MAX_VALUE it wraps to negative ids.
     */
    AtomicInteger nextRequestId = new AtomicInteger(0);
    /**
     * Holds one callback per request awaiting a reply. Entries leave on reply or on a failed
     * write, while a closed connection leaves its pending entries in place.
     */
    Map<Integer, IrpMessageCallback> callbacks = new ConcurrentHashMap<Integer, IrpMessageCallback>();

    /**
     * uri 形如 tcp://host:port；连接失败时记录日志，isConnected() 为 false
     */
    @Override
    public void connect(String uri) throws URISyntaxException {
        URI target = new URI(uri);
        // A single event loop thread does all reads, so callbacks run one at a time there, and a
        // blocking callback delays every later reply.
        group = new NioEventLoopGroup(1);
        Bootstrap bootstrap = new Bootstrap()
                .group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, (int) IRPConfig.IRPClientDefaultTimeout)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        ch.pipeline().addLast(new IrpMessageFrameCodec(), new ResponseInboundHandler());
                    }
                });
        // Blocks until the connect attempt finishes. On failure the group is shut down and channel
        // stays null, so isConnected reports false.
        ChannelFuture future = bootstrap.connect(target.getHost(), target.getPort()).awaitUninterruptibly();
        if (future.isSuccess()) {
            channel = future.channel();
        } else {
            logger.error("connect to " + uri + " failed", future.cause());
            group.shutdownGracefully();
        }
    }

    @Override
    public void sendMessage(IrpMessage request, IrpMessageCallback callback) {
        final int requestId = nextRequestId.incrementAndGet();
        request.envelope.requestId = requestId;
        // Registered before the write so that even an immediate reply finds its callback.
        callbacks.put(requestId, callback);
        channel.writeAndFlush(request).addListener(future -> {
            if (!future.isSuccess()) {
                // The caller is not told of a failed write; its callback is simply never called.
                callbacks.remove(requestId);
                logger.error("send request " + requestId + " failed", future.cause());
            }
        });
    }

    @Override
    public boolean isConnected() {
        return channel != null && channel.isActive();
    }

    @Override
    public void close() {
        if (channel != null) {
            // Waits for the close to finish before shutting down the group that runs the channel.
            channel.close().syncUninterruptibly();
        }
        if (group != null) {
            group.shutdownGracefully();
        }
    }

    class ResponseInboundHandler extends SimpleChannelInboundHandler<IrpMessage> {
        @Override
        protected void channelRead0(ChannelHandlerContext ctx, IrpMessage response) {
            // remove makes each callback fire at most once. A second reply with the same requestId
            // is logged as unmatched.
            IrpMessageCallback callback = callbacks.remove(response.envelope.requestId);
            if (callback == null) {
                logger.warn("no request waits for the reply with requestId " + response.envelope.requestId);
                return;
            }
            callback.onResult(response);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            logger.error("IRP connection closed on error: " + cause.getMessage(), cause);
            // Any pipeline error closes the connection. Callbacks still waiting stay in the map
            // and are never called.
            ctx.close();
        }
    }
}
