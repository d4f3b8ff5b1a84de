package org.bitbucket.briririo.api.exception;

public class ApplicationException extends Exception {
    public ApplicationException() {
        super();
    }

    /**
     * The message is passed through String.format, so a literal percent sign in msg must be
     * written as %% or formatting throws.
     */
    public ApplicationException(String msg, Object... args) {
        super(String.format(msg, args));
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
