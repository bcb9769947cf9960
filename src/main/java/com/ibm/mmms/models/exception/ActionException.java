package com.ibm.mmms.models.exception;

/**
 * An action cannot be carried out: a bad request or a database error.
 */
public class ActionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ActionException(String message) {
        super(message);
    }

    public ActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
