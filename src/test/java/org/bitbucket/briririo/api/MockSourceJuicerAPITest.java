/*
 * Checks the log lines that MockSourceJuicerAPI writes for each API call by attaching a collecting
 * handler to the logger named after that class. The four calls run in order and each must add
 * exactly one message at the index asserted below. The handler is removed in finally, so later
 * tests log as before even when a call throws.
 */
package org.bitbucket.briririo.api;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class MockSourceJuicerAPITest {
    @Test
    public void callsLogIdentifierAndFiles() throws Exception {
        final List<String> messages = new ArrayList<String>();
        Logger logger = Logger.getLogger(MockSourceJuicerAPI.class.getName());
        // Keeps only each record's raw message text, in arrival order.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                messages.add(record.getMessage());
            }

            public void flush() {
            }

            public void close() {
            }
        };
        logger.addHandler(handler);
        try {
            SourceJuicerAPI api = new MockSourceJuicerAPI();
            List<TypeFilePair> files = Collections.singletonList(new TypeFilePair(SubmitType.PATCH, new File("a.diff")));
            AuthToken token = api.login("demo", "secret");
            long id = api.findSubmissionId(token, "hello");
            api.submit(token, "hello", files);
            api.resubmit(token, id, "again", files);
        } finally {
            logger.removeHandler(handler);
        }
        // The password is logged as *** rather than its value.
        assertEquals("Got login request with [username=demo;password=***]", messages.get(0));
        // AuthToken[] shows that the mock's login token holds no cookies, since AuthToken prints
        // only cookie names.
        assertEquals("Searching for submission [token=AuthToken[];id=hello]", messages.get(1));
        assertEquals("Got submit request with [token=AuthToken[];id=hello;files=[patch:a.diff]]", messages.get(2));
        // 100 is the id that findSubmissionId returned for hello and that was passed on to
        // resubmit; the comment again does not appear in the logged line.
        assertEquals("Got resubmit request with [token=AuthToken[];id=100;files=[patch:a.diff]]", messages.get(3));
    }
}
