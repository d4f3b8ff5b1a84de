/*
 * Checked ApplicationException subtype with no state of its own; each constructor only passes its
 * arguments up to the parent.
 */
package org.bitbucket.briririo.api.exception;

public class AuthenticationException extends ApplicationException {
    public AuthenticationException(Throwable cause) {
        super(cause);
    }

    /**
     * Formats msg with args like the parent.
     */
    public AuthenticationException(String msg, Object... args) {
        super(msg, args);
    }

    /**
     * The implicit super() call leaves both message and cause null.
     */
    public AuthenticationException() {
    }
}
