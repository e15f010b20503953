package d.fad7;

import android.os.Message;

/**
 * Receives the messages of a {@link Fad7}: button clicks, resume, dismiss and its own messages.
 * Delivery happens on the main thread.
 */
public interface Fad7Handler {
    /**
     * A stable id, the same after recreation. A Fad7 keeps the ids of its handlers in its
     * arguments and finds the handlers again by them.
     */
    String fad7HandlerId();

    void handleFad7Msg(Fad7 fad7, String taskId, Message msg);
}
