/*
 * Stand-in for the hub host's exception: the hub cannot be had here.
 */
package com.ibm.mashuphub.model.exception;

public class HubException extends Exception {
    private static final long serialVersionUID = 1L;

    public HubException(String message) {
        super(message);
    }

    public HubException(Throwable cause) {
        super(cause);
    }
}
