/*
 * Example: an IRP server with a small in-memory IRS handler (the caller's part), a client channel
 * that creates, resolves, updates and deletes a DOID over TCP, and, given an LHS base URL, a
 * DoStateInfo registered and resolved through CdiIrpClient.
 */
package example;

import com.syrorio.irp.client.CdiIrpClient;
import com.syrorio.irp.util.GlobalUtils;

import java.net.ServerSocket;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.syrorio.irp.client.IRPConfig;
import org.syrorio.irp.irpclient.IrpClientChannel;
import org.syrorio.irp.irpclient.NettyIrpClientChannel;
import org.syrorio.irp.irplib.core.IrpMessage;
import org.syrorio.irp.irplib.core.IrpRequest;
import org.syrorio.irp.irplib.core.IrpRequestFactory;
import org.syrorio.irp.irplib.core.IrpResponse;
import org.syrorio.irp.irpserver.IrpServerImpl;
import org.syrorio.irp.irpserver.IrsHandler;
import org.syrorio.irp.stateinfo.DoStateInfo;

/**
 * Runs a local IRP server whose IRS operations are answered from an in-memory map, then exercises
 * it over TCP. main starts IrpServerImpl on a free port with InMemoryIrsHandler, connects a
 * NettyIrpClientChannel, and sends create, resolve, update, delete and resolve requests built by
 * an IrpRequestFactory that has no signer. call turns each callback-based send into a blocking
 * wait, and print decodes each reply. The channel is closed before the server stops, in a finally
 * block, so a timed-out call still releases both. Given a first argument, main then registers and
 * resolves a DoStateInfo against that base URL with CdiIrpClient.
 */
public class IrpExample {

    /** An IRS that keeps each DOID's values in memory. */
    public static class InMemoryIrsHandler implements IrsHandler {
        /**
         * Keyed by the message's DOID string. put and replace keep the caller's values array
         * itself, so every DOID from one batch shares one array.
         */
        final Map<String, byte[][]> store = new ConcurrentHashMap<String, byte[][]>();
        /**
         * Shared by all batches of this handler, and incrementAndGet starts at 1, so batch-created
         * names run example/1, example/2 and onward without repeats.
         */
        final AtomicInteger counter = new AtomicInteger();

        @Override
        public IrpMessage doidResolve(IrpMessage msg) {
            byte[][] values = store.get(msg.getDoid());
            // Echoes the request's DOID bytes with the stored values. A DOID never created, or
            // already deleted, gets the notFound reply instead.
            return values == null ? notFound(msg) : IrpResponse.newIrsResolveResponse(((IrpRequest) msg).doid, values);
        }

        @Override
        public IrpMessage createDOID(IrpMessage msg) {
            IrpRequest req = (IrpRequest) msg;
            // put overwrites, so creating an existing DOID replaces its values rather than
            // failing.
            store.put(req.getDoid(), req.doidValues);
            return IrpResponse.newIrsCreateDoidResponse(req.doid);
        }

        @Override
        public IrpMessage batchCreateDOID(IrpMessage msg) {
            IrpRequest req = (IrpRequest) msg;
            // One new DOID per requested createNumber. On a fresh handler a count of 3 yields
            // example/1 to example/3, and a count of 0 yields an empty list.
            byte[][] doids = new byte[req.createNumber][];
            for (int i = 0; i < doids.length; i++) {
                String doid = "example/" + counter.incrementAndGet();
                store.put(doid, req.doidValues);
                doids[i] = GlobalUtils.encodeString(doid);
            }
            return IrpResponse.newIrsBatchCreateDoidResponse(doids);
        }

        @Override
        public IrpMessage updateDOID(IrpMessage msg) {
            IrpRequest req = (IrpRequest) msg;
            // replace only changes an existing entry and returns its old values. A null result
            // means the DOID was absent, so update never creates one.
            return store.replace(req.getDoid(), req.doidValues) == null ? notFound(msg)
                    : IrpResponse.newIrsUpdateDoidResponse(req.doid);
        }

        @Override
        public IrpMessage deleteDOID(IrpMessage msg) {
            // remove returns the previous values, so a second delete of the same DOID finds
            // nothing and gets the notFound reply.
            return store.remove(msg.getDoid()) == null ? notFound(msg)
                    : IrpResponse.newIrsDeleteDoidResponse(((IrpRequest) msg).doid);
        }

        static IrpMessage notFound(IrpMessage msg) {
            // Keeps the request's opcode so the reply names the failed operation, with response
            // code 2 and the DOID in the message text.
            return IrpResponse.newErrorResponse(msg.header.opCode, 2, "DOID not found: " + msg.getDoid());
        }
    }

    /** Sends one request and waits for its reply. */
    public static IrpMessage call(IrpClientChannel channel, IrpMessage request) throws Exception {
        CompletableFuture<IrpMessage> reply = new CompletableFuture<IrpMessage>();
        // The channel calls the callback on its event loop when a reply with the matching
        // requestId arrives. If the write fails, the callback is dropped and never called, so get
        // throws TimeoutException after IRPClientDefaultTimeout milliseconds.
        channel.sendMessage(request, reply::complete);
        return reply.get(IRPConfig.IRPClientDefaultTimeout, TimeUnit.MILLISECONDS);
    }

    public static int freePort() throws Exception {
        // Port 0 lets the OS choose an unused port. The socket closes on leaving the try, freeing
        // that number for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void print(String step, IrpMessage reply) throws Exception {
        IrpResponse res = (IrpResponse) reply;
        // Only for replies, since the message is cast to IrpResponse. Values print through
        // fromBytes2Map, which throws on an odd item count, and message text appears only when
        // set.
        System.out.println(step + ": opCode " + res.header.opCode + ", responseCode " + res.header.responseCode
                + ", doid " + res.getDoid()
                + (res.doidValues == null ? "" : ", values " + res.fromBytes2Map(res.doidValues))
                + (res.responseMessage == null ? "" : ", message " + GlobalUtils.decodeString(res.responseMessage)));
    }

    static byte[][] values(String... keysAndValues) {
        // Arguments alternate key and value and are UTF-8 encoded in order, which is the layout
        // fromBytes2Map reads back. For example, values("url", u, "owner", o) gives four entries.
        byte[][] values = new byte[keysAndValues.length][];
        for (int i = 0; i < values.length; i++) {
            values[i] = GlobalUtils.encodeString(keysAndValues[i]);
        }
        return values;
    }

    public static void main(String[] args) throws Exception {
        int port = freePort();
        IrpServerImpl server = new IrpServerImpl(port);
        server.setIrsServerHandler(new InMemoryIrsHandler());
        server.start();
        NettyIrpClientChannel channel = new NettyIrpClientChannel();
        try {
            channel.connect("tcp://127.0.0.1:" + port);
            // A null signer makes the factory return every request unsigned.
            IrpRequestFactory factory = new IrpRequestFactory(null);
            byte[] doid = GlobalUtils.encodeString("example/demo");
            // The replies show the stored values, then the replaced ones. The final resolve after
            // delete comes back as the notFound error.
            print("create", call(channel, factory.newIrsCreateDoidRequest(doid, values("url", "http://a.example/1", "owner", "alice"))));
            print("resolve", call(channel, factory.newIrsResolveRequest(doid, null)));
            print("update", call(channel, factory.newIrsUpdateDoidRequest(doid, values("url", "http://a.example/2", "owner", "alice"))));
            print("resolve", call(channel, factory.newIrsResolveRequest(doid, null)));
            print("delete", call(channel, factory.newIrsDeleteDoidRequest(doid)));
            print("resolve", call(channel, factory.newIrsResolveRequest(doid, null)));
        } finally {
            channel.close();
            server.stop();
        }
        // Runs after the local server has stopped and does not use it. args[0] is the base URL
        // handed to CdiIrpClient.
        if (args.length > 0) {
            CdiIrpClient client = new CdiIrpClient(null, "example-client", args[0]);
            String identifier = client.register(new DoStateInfo("repo.example", "alice"));
            System.out.println("LHS register: " + identifier);
            System.out.println("LHS resolve: " + client.resolve(identifier).handleValues);
        }
    }
}
