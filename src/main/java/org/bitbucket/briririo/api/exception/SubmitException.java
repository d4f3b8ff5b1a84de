package org.bitbucket.briririo.api.exception;

public class SubmitException extends ApplicationException {
    public SubmitException(Throwable cause) {
        super(cause);
    }

    /**
     * Formats msg with args like the parent; a format error surfaces here instead of the submit
     * failure.
     */
    public SubmitException(String msg, Object... args) {
        super(msg, args);
    }

    public SubmitException() {
        super();
    }
}
