/*
 * Frames IRP messages on a TCP stream for both the listener and the client pipelines. encode
 * records the combined body and credential length in the envelope, then writes envelope, body and
 * optional credential. decode peeks at the envelope, waits until the whole message has arrived,
 * then consumes it and decodes it through EncoderUtils.
 */
package org.syrorio.irp.irplib.util;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageCodec;

import java.util.List;

import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpMessageEnvelope;

/**
 * IRP 消息在 TCP 上的分帧，服务端监听与客户端通道共用：20 字节信封在前，
 * 之后是 messageLength 字节的消息头、消息体和（有签名时的）凭证。
 */
public class IrpMessageFrameCodec extends ByteToMessageCodec<IrpMessage> {
    public static final int ENVELOPE_SIZE = 20;

    @Override
    protected void encode(ChannelHandlerContext ctx, IrpMessage msg, ByteBuf out) throws Exception {
        byte[] body = EncoderUtils.encodeMessageBody(msg);
        // A message with a null credential, or an unsigned one, gets no credential bytes.
        byte[] credential = msg.credential != null && msg.credential.signature != null
                ? EncoderUtils.encodeMessageCredential(msg.credential) : new byte[0];
        // Must be set before the envelope is encoded. It counts body and credential but not the 20
        // envelope bytes.
        msg.envelope.messageLength = body.length + credential.length;
        out.writeBytes(EncoderUtils.encodeMessageEnvelope(msg.envelope));
        out.writeBytes(body);
        out.writeBytes(credential);
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) throws Exception {
        if (in.readableBytes() < ENVELOPE_SIZE) {
            return;
        }
        byte[] envelopeBytes = new byte[ENVELOPE_SIZE];
        // getBytes reads without moving the reader index, so an incomplete message stays buffered
        // for the next call.
        in.getBytes(in.readerIndex(), envelopeBytes);
        IrpMessageEnvelope envelope = new IrpMessageEnvelope();
        EncoderUtils.decodeMessageEnvelope(envelopeBytes, envelope);
        // 等待整条消息到齐
        if (in.readableBytes() < ENVELOPE_SIZE + envelope.messageLength) {
            return;
        }
        // With messageLength 100 the buffer held at least 120 bytes; these 20 are skipped and the
        // next 100 read as one message.
        in.skipBytes(ENVELOPE_SIZE);
        byte[] message = new byte[envelope.messageLength];
        in.readBytes(message);
        out.add(EncoderUtils.decodeMessage(message, 0, envelope));
    }
}
