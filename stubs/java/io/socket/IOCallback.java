package io.socket;

import org.json.JSONObject;

/**
 * Stand-in for the old socket.io client's callback interface (io.socket.IOCallback), which no
 * registry serves. SocketIO calls it from the socket.io client's own event thread.
 */
public interface IOCallback {
    void onConnect();

    void onDisconnect();

    void onMessage(String data, IOAcknowledge ack);

    void onMessage(JSONObject json, IOAcknowledge ack);

    void on(String event, IOAcknowledge ack, Object... args);

    void onError(SocketIOException socketIOException);
}
