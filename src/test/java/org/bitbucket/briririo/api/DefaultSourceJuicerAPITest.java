/*
 * Checks that DefaultSourceJuicerAPI turns the server's error pages into SubmitException messages.
 * It signs in as other and submits refused. It then tries a duplicate submit, and a resubmit by
 * demo of other's submission.
 */
package org.bitbucket.briririo.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

import org.bitbucket.briririo.SourceJuicerStubServer;
import org.bitbucket.briririo.api.exception.SubmitException;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefaultSourceJuicerAPITest {
    private static final Collection<TypeFilePair> FILES = Collections.singletonList(
            new TypeFilePair(SubmitType.SPEC, new File("example/project/hello.spec")));

    @BeforeClass
    public static void startStub() throws Exception {
        SourceJuicerStubServer.start();
    }

    @Test
    public void serverRefusalsComeBackAsSubmitExceptions() throws Exception {
        SourceJuicerAPI api = new DefaultSourceJuicerAPI();
        AuthToken token = api.login("other", "secret");
        // The first submit of the name succeeds; no other test sharing the server uses the name
        // refused.
        api.submit(token, "refused", FILES);
        try {
            api.submit(token, "refused", FILES);
            fail("Second submit of a name was taken");
        } catch (SubmitException ex) {
            // The message is the text of the server's error heading with its tags removed.
            assertEquals("ERROR: a submission named refused already exists", ex.getMessage());
        }
        try {
            // The id is looked up with other's token; demo then tries to resubmit it, and the
            // server refuses because demo is not the owner.
            api.resubmit(api.login("demo", "secret"), api.findSubmissionId(token, "refused"), "mine", FILES);
            fail("Re-submit of another user's submission was taken");
        } catch (SubmitException ex) {
            assertEquals("ERROR submission of another user", ex.getMessage());
        }
    }
}
