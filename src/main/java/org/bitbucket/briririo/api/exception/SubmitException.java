/*
 * Checked ApplicationException subtype with no fields; its constructors hand their cause or
 * message arguments straight to the parent.
 */
package org.bitbucket.briririo.api.exception;

public class SubmitException extends ApplicationException {
    public SubmitException(Throwable cause) {
        super(cause);
    }

    /**
     * Formats msg with args like the parent.
     */
    public SubmitException(String msg, Object... args) {
        super(msg, args);
    }

    /**
     * Message and cause both stay null here.
     */
    public SubmitException() {
        super();
    }
}
