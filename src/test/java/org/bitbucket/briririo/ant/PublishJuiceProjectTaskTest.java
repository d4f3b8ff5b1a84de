/*
 * Runs the publishJuiceProject Ant task end to end against the local SourceJuicer test server and
 * checks the outcome on the server's submission pages. Each test writes a one-target build file
 * and runs it with the example project as base directory. It then reads back the page of the
 * submission it made, whose id is looked up by name as user demo. The server starts once per JVM
 * and keeps every submission for its lifetime, shared with other test classes, so each test uses
 * its own submission name. Failure tests check the end of the BuildException message and, for
 * logins, the server's text carried in its cause.
 */
package org.bitbucket.briririo.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.bitbucket.briririo.SourceJuicerStubServer;
import org.bitbucket.briririo.api.DefaultSourceJuicerAPI;
import org.bitbucket.briririo.api.SourceJuicerAPI;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PublishJuiceProjectTaskTest {
    private static final String SAMPLE_FILES = "<copyright path=\"hello.copyright\"/><patch path=\"patches\"/>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * start does nothing after its first call, so this class and DefaultSourceJuicerAPITest share
     * one server and all its submissions.
     */
    @BeforeClass
    public static void startStub() throws IOException {
        SourceJuicerStubServer.start();
    }

    @Test
    public void newProjectIsSubmittedWithEachFileUnderItsType() throws Exception {
        publish("name=\"submit-new\" spec=\"hello.spec\" username=\"demo\" password=\"secret\"", SAMPLE_FILES);

        String page = SourceJuicerStubServer.submissionPage(findId("submit-new"));
        // A name not yet known becomes revision 1 with the server's comment New submission.
        assertTrue(page, page.contains("<h1>submit-new</h1><h2>Revision 1: New submission</h2>"));
        // The spec named by the spec attribute is sent with type spec, and the server reports its
        // size as the length of the content it received: 373 bytes for the example hello.spec.
        assertTrue(page, page.contains("spec: hello.spec (373 bytes)"));
        assertTrue(page, page.contains("copyright: hello.copyright"));
        // Each file under the patches directory arrives as its own patch entry, listed by file
        // name alone.
        assertTrue(page, page.contains("patch: hello-01-greeting.diff"));
        assertTrue(page, page.contains("patch: hello-02-manpath.diff"));
    }

    @Test
    public void publishedProjectIsResubmittedWithGivenOrDefaultComment() throws Exception {
        String attributes = "name=\"resubmit\" spec=\"hello.spec\" username=\"demo\" password=\"secret\"";
        // Publishing a name that already exists resubmits it, so these three calls make revisions
        // 1, 2 and 3; a second plain submit of the name would be refused by the server.
        publish(attributes, SAMPLE_FILES);
        publish(attributes + " comment=\"Fixed the patches\"", SAMPLE_FILES);
        // With no nested elements, this revision carries the spec only, which the endsWith check
        // below confirms: the spec is the sole and last entry of the last revision.
        publish(attributes, "");

        String page = SourceJuicerStubServer.submissionPage(findId("resubmit"));
        assertTrue(page, page.contains("<h2>Revision 2: Fixed the patches</h2>"));
        // Without a comment attribute, the task sends a default comment that starts with this
        // text; only this prefix is checked.
        assertTrue(page, page.contains("<h2>Revision 3: Resubmit from 'pusher' at "));
        assertTrue(page, page.endsWith("<li>spec: hello.spec (373 bytes)</li></ul></body></html>"));
    }

    @Test
    public void wrongPasswordFailsWithServersMessage() throws Exception {
        // The user demo exists but the password wrong does not match, so the server answers with
        // its wrong-password error.
        assertLoginFails("demo", "Wrong password for [demo]");
    }

    @Test
    public void serverTextWithPercentSignReachesTheMessage() throws Exception {
        // The user name holds a percent sign, and the cause's message must carry it through
        // unchanged.
        assertLoginFails("100%p", "Unknown user name [100%p]");
    }

    @Test
    public void missingSpecOrNestedPathFailsBeforeLogin() throws Exception {
        // The password is wrong on purpose: had the task logged in before checking paths, the
        // failure would end with Unable to login at SJ instead of the does-not-exist message.
        String wrongLogin = " username=\"demo\" password=\"wrong\"";
        assertFails("name=\"missing\" spec=\"missing.spec\"" + wrongLogin, SAMPLE_FILES, "missing.spec\" does not exist!");
        assertFails("name=\"missing\" spec=\"hello.spec\"" + wrongLogin, "<patch path=\"no-patches\"/>",
                "no-patches\" does not exist!");
    }

    /**
     * Nested elements are empty, so only the spec is involved; the task's message ends with Unable
     * to login at SJ and its cause's message equals the server's error text exactly.
     */
    private void assertLoginFails(String username, String serverMessage) throws IOException {
        BuildException ex = assertFails("name=\"login\" spec=\"hello.spec\" username=\"" + username
                + "\" password=\"wrong\"", "", "Unable to login at SJ");
        assertEquals(serverMessage, ex.getCause().getMessage());
    }

    /**
     * Returns the BuildException so callers can inspect its cause, and fails the test if the build
     * succeeds.
     */
    private BuildException assertFails(String attributes, String nested, String message) throws IOException {
        try {
            publish(attributes, nested);
        } catch (BuildException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().endsWith(message));
            return ex;
        }
        // fail throws an AssertionError, so the return below is there only to satisfy the
        // compiler.
        fail("Build did not fail");
        return null;
    }

    /** Runs the task from a build file on the sample project in example/, as Ant does for users. */
    private void publish(String attributes, String nested) throws IOException {
        // newFile creates an empty file inside the rule's folder, which is deleted after each
        // test.
        File buildFile = folder.newFile();
        try (OutputStream out = new FileOutputStream(buildFile)) {
            // taskdef binds the element name publishJuiceProject to the task class, as a user's
            // build file would; attributes and nested XML are spliced in verbatim, so callers must
            // pass them already quoted.
            out.write(("<project><taskdef name=\"publishJuiceProject\" classname=\"" + PublishJuiceProjectTask.class.getName() + "\"/>"
                    + "<target name=\"publish\"><publishJuiceProject " + attributes + ">" + nested
                    + "</publishJuiceProject></target></project>").getBytes(StandardCharsets.UTF_8));
        }
        Project project = new Project();
        project.init();
        project.setBasedir(new File("example/project").getAbsolutePath());
        ProjectHelper.configureProject(project, buildFile);
        // A failing task surfaces here as the BuildException that assertFails catches.
        project.executeTarget("publish");
    }

    /**
     * Logs in as demo, the account every publish in this class uses, and asks the API for the id
     * of the named submission.
     */
    private static long findId(String name) throws Exception {
        SourceJuicerAPI api = new DefaultSourceJuicerAPI();
        return api.findSubmissionId(api.login("demo", "secret"), name);
    }
}
