package io.socket;

/**
 * Stand-in for the old socket.io client's acknowledgement interface (io.socket.IOAcknowledge),
 * which no registry serves. Answers an event the server sent with an acknowledgement request.
 */
public interface IOAcknowledge {
    void ack(Object... args);
}
