package org.bitbucket.briririo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Scanner;

/**
 * Starts the stand-in in stubs/ once for the test JVM, on a free port, and points DefaultSourceJuicerAPI at it
 */
public final class SourceJuicerStubServer {
    private static String url;

    private SourceJuicerStubServer() {
    }

    public static synchronized void start() throws IOException {
        // Starts at most one stub per JVM; later calls, from any test class, reuse its url.
        if (url == null) {
            Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                    "stubs/SourceJuicerStub.java", "0", "demo:secret", "other:secret")
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            // Kills the stub when the JVM exits, since nothing else stops it.
            Runtime.getRuntime().addShutdownHook(new Thread(stub::destroy));
            // Blocks until the stub prints its first line, the listening message carrying the port
            // picked for port 0.
            String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
            url = "http://localhost:" + line.replaceAll("\\D", "");
            // Sign-in and service URLs both point at the one stub.
            System.setProperty("sourcejuicer.auth.url", url);
            System.setProperty("sourcejuicer.url", url);
        }
    }

    /** The stand-in's page of a submission: its name, and each revision with its comment and files. */
    public static String submissionPage(long id) throws IOException {
        try (Scanner page = new Scanner(new URL(url + "/review/packages/" + id).openStream(), "UTF-8")) {
            return page.useDelimiter("\\A").next();
        }
    }
}
