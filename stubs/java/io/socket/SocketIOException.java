package io.socket;

/**
 * Stand-in for the old socket.io client's error type (io.socket.SocketIOException), which no
 * registry serves. SocketIO hands it to IOCallback.onError when a connection fails.
 */
public class SocketIOException extends Exception {
    private static final long serialVersionUID = 1L;

    public SocketIOException(String message) {
        super(message);
    }

    public SocketIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
