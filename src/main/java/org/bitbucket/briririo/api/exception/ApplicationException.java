package org.bitbucket.briririo.api.exception;

public class ApplicationException extends Exception {
    public ApplicationException() {
        super();
    }

    /**
     * The message is passed through String.format when args are given, and taken as it is without.
     */
    public ApplicationException(String msg, Object... args) {
        super(args.length == 0 ? msg : String.format(msg, args));
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }
}
