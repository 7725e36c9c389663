// Stand-in for the simulation engine (host): an error in the model, reported to the user.
package com.miremex.engine;

public class ModelException extends RuntimeException {
    private boolean systemMessage;

    public ModelException(String message) {
        super(message);
    }

    /** Marks the message as the engine's own (shown without the model's stack). */
    public void setSystemMessage(boolean systemMessage) {
        this.systemMessage = systemMessage;
    }
}
