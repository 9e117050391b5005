package com.prilavia.server.admin;

import com.prilavia.util.UtlText;

import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An admin connection to an XVM: a TCP connection over which requests go as {@link AdminRequest}
 * objects and replies, app events, heartbeats and trace records come back as objects.
 */
public final class AdminSession {
    /**
     * Receives what the XVM pushes and the end of the connection.
     */
    public interface Listener {
        /**
         * Called for each pushed object (app event, heartbeat or trace record).
         * 
         * @param message message
         */
        public void onMessage(Object message);

        /**
         * Called once when the connection ends.
         * 
         * @param session session
         * @param cause why it ended
         */
        public void onClose(AdminSession session, Exception cause);
    }

    private final String _xvmName;
    private final Socket _socket;
    private final ObjectOutputStream _out;
    private final ObjectInputStream _in;
    private final int _defaultTimeout;
    private final AtomicLong _nextId = new AtomicLong(1);
    private final ConcurrentHashMap<Long, CompletableFuture<AdminReply>> _pending = new ConcurrentHashMap<Long, CompletableFuture<AdminReply>>();
    private volatile boolean _closed;

    private AdminSession(final String xvmName, final Socket socket, final ObjectOutputStream out, final ObjectInputStream in, final int defaultTimeout) {
        _xvmName = xvmName;
        _socket = socket;
        _out = out;
        _in = in;
        _defaultTimeout = defaultTimeout;
    }

    /**
     * Connects to an XVM and handshakes with it.
     * 
     * @param xvmName name the xvm must answer the handshake with
     * @param host admin host
     * @param port admin port
     * @param handshakeTimeout ms to connect and handshake within
     * @param clientName this client's name
     * @param defaultTimeout ms that {@link #invokeCommand} waits for replies
     * @return the open session (its reader not yet started)
     * @exception ProtocolException
     *                if the peer is not that xvm
     * @exception IOException
     *                if it cannot connect or handshake in time
     */
    public static AdminSession open(final String xvmName, final String host, final int port, final int handshakeTimeout, final String clientName, final int defaultTimeout) throws IOException {
        final Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), handshakeTimeout);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(handshakeTimeout);
            final ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(new AdminRequest(AdminRequest.Type.Handshake, 1, null, clientName));
            out.flush();
            final ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            final Object reply = in.readObject();
            if (!(reply instanceof AdminReply) || !xvmName.equals(((AdminReply) reply).result)) {
                throw new ProtocolException("peer at " + host + ":" + port + " is not xvm '" + xvmName + "'");
            }
            socket.setSoTimeout(0);
            return new AdminSession(xvmName, socket, out, in, defaultTimeout);
        } catch (SocketTimeoutException e) {
            socket.close();
            throw new IOException("handshake with xvm '" + xvmName + "' timed out after " + handshakeTimeout + "ms");
        } catch (StreamCorruptedException | ClassNotFoundException e) {
            socket.close();
            throw new ProtocolException("peer at " + host + ":" + port + " does not speak the admin protocol (" + e + ")");
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    /**
     * Starts reading what the XVM sends, passing replies to their callers and the rest to the
     * listener.
     * 
     * @param listener listener
     */
    public final void start(final Listener listener) {
        final Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception cause;
                try {
                    while (true) {
                        final Object message = _in.readObject();
                        if (message instanceof AdminReply) {
                            final CompletableFuture<AdminReply> pending = _pending.remove(((AdminReply) message).id);
                            if (pending != null) {
                                pending.complete((AdminReply) message);
                            }
                        } else {
                            listener.onMessage(message);
                        }
                    }
                } catch (EOFException e) {
                    cause = new IOException("xvm '" + _xvmName + "' closed the connection");
                } catch (Exception e) {
                    cause = e;
                }
                close();
                for (CompletableFuture<AdminReply> pending : _pending.values()) {
                    pending.completeExceptionally(cause);
                }
                _pending.clear();
                listener.onClose(AdminSession.this, cause);
            }
        }, "X-AdminSession-" + _xvmName);
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Sends a request.
     * 
     * @param request request
     * @exception IOException
     *                if the connection is broken or closed
     */
    public final void send(final AdminRequest request) throws IOException {
        if (_closed) {
            throw new IOException("connection to xvm '" + _xvmName + "' is closed");
        }
        synchronized (_out) {
            _out.writeObject(request);
            _out.flush();
            _out.reset();
        }
    }

    /**
     * Invokes a command with arguments, waiting up to the model's command timeout. Each argument
     * is sent as its string form, quoted where needed.
     * 
     * @param target <code>server</code> or an app name
     * @param command command name
     * @param args arguments (may be null)
     * @return result
     * @exception Exception
     *                on error, {@link EAdminOpTimeoutException} on timeout
     */
    public final Object invokeCommand(final String target, final String command, final Object[] args) throws Exception {
        final StringBuilder line = new StringBuilder(command);
        if (args != null) {
            for (Object arg : args) {
                line.append(' ').append(UtlText.quoteAndEscape(String.valueOf(arg)));
            }
        }
        return invokeCommandLine(_defaultTimeout, target, line.toString());
    }

    /**
     * Invokes a command line.
     * 
     * @param timeout ms to wait for the result; -1 (any negative) sends without waiting
     * @param target <code>server</code> or an app name
     * @param line command and arguments
     * @return result, or null when not waiting
     * @exception Exception
     *                with the xvm's error message when the command failed,
     *                {@link EAdminOpTimeoutException} when no reply came in time
     */
    public final Object invokeCommandLine(final int timeout, final String target, final String line) throws Exception {
        if (timeout < 0) {
            send(new AdminRequest(AdminRequest.Type.Command, 0, target, line));
            return null;
        }
        final long id = _nextId.incrementAndGet();
        final CompletableFuture<AdminReply> pending = new CompletableFuture<AdminReply>();
        _pending.put(id, pending);
        final AdminReply reply;
        try {
            send(new AdminRequest(AdminRequest.Type.Command, id, target, line));
            reply = pending.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            throw new EAdminOpTimeoutException("'" + line + "' (to " + target + " in xvm '" + _xvmName + "') timed out after " + timeout + "ms");
        } catch (ExecutionException e) {
            throw new IOException("connection to xvm '" + _xvmName + "' lost: " + e.getCause().getMessage(), e.getCause());
        } finally {
            _pending.remove(id);
        }
        if (reply.error != null) {
            throw new Exception(reply.error);
        }
        return reply.result;
    }

    /**
     * Whether the connection has ended.
     * 
     * @return true if closed
     */
    public final boolean isClosed() {
        return _closed;
    }

    /**
     * Closes the connection.
     */
    public final void close() {
        _closed = true;
        try {
            _socket.close();
        } catch (IOException ignore) {
        }
    }
}
