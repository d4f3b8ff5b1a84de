package org.bitbucket.briririo.api;

import java.util.Collection;

import org.bitbucket.briririo.api.exception.ApplicationException;
import org.bitbucket.briririo.api.exception.AuthenticationException;
import org.bitbucket.briririo.api.exception.SubmitException;

/**
 * SourceJuicer API definition
 */
public interface SourceJuicerAPI {

    /**
     * Login at "sourcejuicer" service
     *
     * @param username Opensolaris username
     * @param password Opensolaris password
     * @return new authentication token
     * @throws AuthenticationException in case of wrong username or password
     */
    AuthToken login(String username, String password)
            throws AuthenticationException;

    /**
     * Publish new submission at SJ.
     *
     * @param token valid authentication token
     * @param identifier submission name
     * @param files list of submission files
     * @throws SubmitException in case of exception
     */
    void submit(AuthToken token, String identifier, Collection<TypeFilePair> files)
            throws SubmitException;

    /**
     * Try to find submission identifier at SourceJuicer
     *
     * @param token valid authentication token
     * @param identifier submission name
     * @return submission identifier or -1 if unable to find
     * @throws ApplicationException in case of exception
     */
    long findSubmissionId(AuthToken token, String identifier)
            throws ApplicationException;

    /**
     * Re-publish existed submission
     *
     * @param token valid authentication token
     * @param submissionId existed submission identifier
     * @param comment comment
     * @param files list of submission files
     * @throws SubmitException in case of exception
     */
    void resubmit(AuthToken token, long submissionId, String comment, Collection<TypeFilePair> files)
            throws ApplicationException;
}
