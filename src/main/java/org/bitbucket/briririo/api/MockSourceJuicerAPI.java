/*
 * Stands in for the real API without any network access: each call only logs its arguments at INFO
 * level and returns fixed results.
 */
package org.bitbucket.briririo.api;

import java.util.Collection;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bitbucket.briririo.api.exception.ApplicationException;
import org.bitbucket.briririo.api.exception.AuthenticationException;
import org.bitbucket.briririo.api.exception.SubmitException;

public class MockSourceJuicerAPI implements SourceJuicerAPI {
    private final Logger log = Logger.getLogger(MockSourceJuicerAPI.class.getName());

    /**
     * Returns an empty AuthToken, and the password is never logged.
     */
    public AuthToken login(String username, String password) throws AuthenticationException {
        info("Got login request with [username=%s;password=***]", username);
        return new AuthToken();
    }

    public void submit(AuthToken token, String identifier, Collection<TypeFilePair> files) throws SubmitException {
        info("Got submit request with [token=%s;id=%s;files=%s]", token, identifier, files.toString());
    }

    public long findSubmissionId(AuthToken token, String identifier) throws ApplicationException {
        info("Searching for submission [token=%s;id=%s]", token, identifier);
        // Always reports 100, so a caller that tests for -1 always takes the resubmit path.
        return 100;
    }

    @Override
    public void resubmit(AuthToken token, long submissionId, String comment, Collection<TypeFilePair> files) throws ApplicationException {
        info("Got resubmit request with [token=%s;id=%d;files=%s]", token, submissionId, files.toString());        
    }

    /**
     * The level check skips String.format when INFO messages are not logged.
     */
    protected void info(String message, Object... args) {
        if (log.isLoggable(Level.INFO)) {
            log.info(String.format(message, args));
        }
    }
}
