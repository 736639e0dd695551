package io.socket;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the old socket.io client class io.socket.SocketIO, which no registry serves. It
 * keeps only the members FuelTransactionAPI uses and hands the work on to the served client
 * io.socket:socket.io-client 2.x:
 * - the query string travels with the connection request;
 * - reconnection is off, so a failed connect reaches IOCallback.onError once;
 * - every event the server emits reaches IOCallback.on (a "message" event goes to onMessage);
 * - disconnect() first silences every callback of the connection, then closes it.
 * Callbacks run on the socket.io client's own event thread.
 */
public class SocketIO {
    private static final List<String> BUILT_IN_EVENTS =
            Arrays.asList(Socket.EVENT_CONNECT, Socket.EVENT_DISCONNECT, Socket.EVENT_CONNECT_ERROR);

    private String queryString;
    /** The live connection; callbacks coming from any other (closed) connection are dropped. */
    private volatile Socket socket;

    public SocketIO() {
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    /** Connects to url; a connection this object opened before is closed first. */
    public synchronized void connect(URL url, IOCallback callback) {
        disconnect();
        URI uri;
        try {
            uri = url.toURI();
        } catch (URISyntaxException exception) {
            callback.onError(new SocketIOException("Invalid URL " + url, exception));
            return;
        }
        IO.Options options = new IO.Options();
        options.forceNew = true;
        options.reconnection = false;
        options.query = queryString;
        Socket s = IO.socket(uri, options);
        socket = s;
        s.on(Socket.EVENT_CONNECT, args -> {
            if (socket == s) callback.onConnect();
        });
        s.on(Socket.EVENT_DISCONNECT, args -> {
            if (socket == s) callback.onDisconnect();
        });
        s.on(Socket.EVENT_CONNECT_ERROR, args -> {
            if (socket == s) callback.onError(connectError(args));
        });
        s.onAnyIncoming(args -> {
            if (socket == s) dispatch(callback, args);
        });
        s.connect();
    }

    public void emit(String event, Object... args) {
        Socket s = socket;
        if (s != null) {
            s.emit(event, args);
        }
    }

    public synchronized void disconnect() {
        Socket s = socket;
        socket = null; // from here on no callback of s reaches the IOCallback
        if (s != null) {
            s.off();
            s.offAnyIncoming();
            s.disconnect();
        }
    }

    /** args: the event name, its arguments, and an Ack last when the server asked for one. */
    private static void dispatch(IOCallback callback, Object[] args) {
        String event = String.valueOf(args[0]);
        if (BUILT_IN_EVENTS.contains(event)) {
            return;
        }
        Object[] data = Arrays.copyOfRange(args, 1, args.length);
        Ack remote = null;
        if (data.length > 0 && data[data.length - 1] instanceof Ack) {
            remote = (Ack) data[data.length - 1];
            data = Arrays.copyOf(data, data.length - 1);
        }
        Ack remoteAck = remote;
        IOAcknowledge ack = ackArgs -> {
            if (remoteAck != null) remoteAck.call(ackArgs);
        };
        if (!"message".equals(event)) {
            callback.on(event, ack, data);
        } else if (data.length > 0 && data[0] instanceof JSONObject) {
            callback.onMessage((JSONObject) data[0], ack);
        } else {
            callback.onMessage(data.length > 0 ? String.valueOf(data[0]) : "", ack);
        }
    }

    /** The client reports an exception (refused, transport error) or the server's error data. */
    private static SocketIOException connectError(Object[] args) {
        Object reason = args.length > 0 ? args[0] : null;
        if (!(reason instanceof Throwable)) {
            return new SocketIOException("Connection failed: " + reason);
        }
        StringBuilder message = new StringBuilder("Connection failed");
        for (Throwable t = (Throwable) reason; t != null; t = t.getCause()) {
            message.append(": ").append(t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());
        }
        return new SocketIOException(message.toString(), (Throwable) reason);
    }
}
