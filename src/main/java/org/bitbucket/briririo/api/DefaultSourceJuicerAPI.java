/*
 * Drives the submission service's web pages through an HttpUnit WebConversation, acting like a
 * browser instead of calling a machine API. login walks the home page, the redirecting login page
 * and the login page to pick up session cookies, submits the login form, and packs three required
 * cookies into an AuthToken. submit, findSubmissionId and resubmit each start a fresh conversation
 * seeded with those cookies through initConversation. Success or failure is read from the returned
 * HTML: error spans after login, headings starting with ERROR after posting, and links in the
 * first table when searching.
 */
package org.bitbucket.briririo.api;

import com.meterware.httpunit.HTMLElement;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.PostMethodWebRequest;
import com.meterware.httpunit.WebConversation;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.WebTable;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bitbucket.briririo.api.exception.ApplicationException;
import org.bitbucket.briririo.api.exception.AuthenticationException;
import org.bitbucket.briririo.api.exception.SubmitException;
import org.xml.sax.SAXException;

/**
 * Default SourceJuicerAPI implementation with HttpUnit usage
 */
public class DefaultSourceJuicerAPI implements SourceJuicerAPI {
    /**
     * Both hosts can be replaced through system properties, which are read once when the class
     * loads, so they must be set before first use; every URL below is built from them.
     */
    private static final String AUTH_HOST = System.getProperty("sourcejuicer.auth.url", "https://auth.opensolaris.org");
    private static final String JUICER_HOST = System.getProperty("sourcejuicer.url", "http://jucr.opensolaris.org");

    private static final String AUTH_URL = AUTH_HOST + "/login.action";

    private static final String JUICER_HOME_URL = JUICER_HOST + "/home/";
    /**
     * The login page with a targetUrl pointing back at the home page.
     */
    private static final String JUICER_AUTH_URL = AUTH_HOST + "/login.action?targetUrl="
            + JUICER_HOME_URL;
    private static final String JUICER_SUBMIT_URL = JUICER_HOST + "/submit/";
    private static final String JUICER_SEARCH_URL = JUICER_HOST + "/myjucr/";
    /**
     * Filled in with String.format; e.g. id 42 gives JUICER_HOST followed by /review/submit/42.
     */
    private static final String JUICER_RESUBMIT_MASK = JUICER_HOST + "/review/submit/%d";

    /**
     * login fails unless each of these cookies is present and non-empty after the form is
     * submitted.
     */
    private static final String[] REQUIRED_COOKIES = {"sessionid", "OSOU", "oss"};

    private final Logger log = Logger.getLogger(DefaultSourceJuicerAPI.class.getName());

    public AuthToken login(String username, String password) throws AuthenticationException {
        // A null token gives a conversation with no cookies; all requests below share this
        // conversation, so cookies set by each response are sent with the next request.
        WebConversation wc = initConversation(null);
        WebResponse loginResult = null;
        try {
            // The first two responses are discarded; they are fetched only for the cookies they
            // set.
            debug("Collecting cookies from [%s]", JUICER_HOME_URL);
            wc.getResponse(JUICER_HOME_URL);

            debug("Collecting cookies from [%s]", JUICER_AUTH_URL);
            wc.getResponse(JUICER_AUTH_URL);

            debug("Collecting cookies from [%s]", AUTH_URL);
            WebResponse loginPage = wc.getResponse(AUTH_URL);

            WebForm loginForm = null;
            // Only the form whose action is exactly /login.action is used; any other forms on the
            // page are ignored.
            for (WebForm form : loginPage.getForms()) {
                if (form.getAction().equals("/login.action")) {
                    loginForm = form;
                    break;
                }
            }
            if (loginForm == null) {
                throw new AuthenticationException("Unable to find login form at [%s]", AUTH_URL);
            }

            loginForm.setParameter("userName", username);
            loginForm.setParameter("password", password);

            debug("Submit login form");
            loginResult = loginForm.submit();
        } catch (IOException ex) {
            throw new AuthenticationException(ex);
        } catch (SAXException ex) {
            throw new AuthenticationException(ex);
        }
        // loginResult is always set when this line is reached, since every exception above is
        // rethrown.
        if (loginResult.getResponseCode() != 200) {
            throw new AuthenticationException("Wrong response code for login page - %s", loginResult.getResponseCode());
        }

        StringBuilder messages = new StringBuilder();
        try {
            // A rejected login can still return 200, so the text of each span with class error is
            // concatenated, and any text at all fails the login.
            for (HTMLElement e : loginResult.getElementsWithAttribute("class", "error")) {
                if (e.getTagName().equalsIgnoreCase("span")) {
                    messages.append(e.getText());
                }
            }
        } catch (SAXException e) {
            throw new AuthenticationException(e);
        }
        if (messages.length() != 0) {
            throw new AuthenticationException(messages.toString());
        }

        // The token holds only cookie names and values, one entry per required cookie.
        AuthToken token = new AuthToken();
        for (String cookie : REQUIRED_COOKIES) {
            String value = wc.getCookieValue(cookie);
            if (value == null || value.length() == 0) {
                throw new AuthenticationException("Unable to find required cookie - %s", cookie);
            }
            token.addCookie(cookie, value);
        }
        debug("New auth token - %s", token);
        return token;
    }


    public void submit(AuthToken token, String identifier, Collection<TypeFilePair> files)
            throws SubmitException {
        WebConversation wc = initConversation(token);

        // true makes the POST multipart-encoded, which selectFile needs in order to upload file
        // contents.
        PostMethodWebRequest post = new PostMethodWebRequest(JUICER_SUBMIT_URL, true);
        post.setParameter("identifier", identifier);

        // Pairs are numbered from 0 in iteration order: the first becomes type0 and attachment0,
        // the second type1 and attachment1, and so on.
        int i = 0;
        for (TypeFilePair pair : files) {
            // Every file is checked before anything is sent, so one missing file aborts the whole
            // request.
            if (!pair.getFile().exists()) {
                throw new SubmitException("File [%s] not exists", pair.getFile());
            }
            post.setParameter("type" + i, pair.getType().getPublicName());
            post.selectFile("attachment" + i, pair.getFile());
            i++;
        }

        try {
            WebResponse submitResponse = wc.getResponse(post);
            // The page reports failure in an h2 whose text starts with ERROR:, and that text
            // becomes the SubmitException message; a SubmitException thrown here is not caught by
            // the handlers below.
            for (HTMLElement e : submitResponse.getElementsByTagName("h2")) {
                if (e.getText().startsWith("ERROR:")) {
                    throw new SubmitException(e.getText());
                }
            }
        } catch (IOException ex) {
            throw new SubmitException(ex);
        } catch (SAXException ex) {
            throw new SubmitException(ex);
        }
        debug("Successfully submit project [%s]", identifier);
    }

    public long findSubmissionId(AuthToken token, String identifier) throws ApplicationException {
        WebConversation wc = initConversation(token);
        try {
            WebResponse searchPage = wc.getResponse(JUICER_SEARCH_URL);

            WebTable[] tables = searchPage.getTables();
            // Only the first table is read, starting at row 1 and stepping by 2 (rows 1, 3, 5 and
            // so on); the tables.length check makes a page with no tables return -1.
            for (int i = 1; tables.length > 0 && i < tables[0].getRowCount(); i += 2) {
                WebLink[] links = tables[0].getTableCell(i, 0).getLinks();
                // The second link in the row's first cell carries the submission name, which is
                // compared ignoring case; the first match wins.
                if (links.length > 1 && links[1].getText().equalsIgnoreCase(identifier)) {
                    // Keeps only the digits after /review/packages/, e.g. a URL ending in
                    // /review/packages/123/ gives 123; a URL without that pattern is left whole,
                    // and Long.parseLong then throws NumberFormatException.
                    String id = links[1].getURLString().replaceAll(".*/review/packages/(\\d+).*", "$1");
                    debug("Found submission id - %s", id);
                    return Long.parseLong(id);
                }
            }
        } catch (IOException ex) {
            throw new ApplicationException(ex);
        } catch (SAXException ex) {
            throw new ApplicationException(ex);
        }

        debug("Submission with name [%s] not found", identifier);
        // -1 is the not-found value the caller tests for.
        return -1;
    }

    @Override
    public void resubmit(AuthToken token, long submissionId, String comment, Collection<TypeFilePair> files)
            throws ApplicationException {
        WebConversation wc = initConversation(token);

        PostMethodWebRequest post = new PostMethodWebRequest(
                String.format(JUICER_RESUBMIT_MASK, submissionId), true);
        // The comment is sent in the same multipart form as the files, and attachments are
        // numbered as in submit.
        post.setParameter("comment", comment);

        int i = 0;
        for (TypeFilePair pair : files) {
            if (!pair.getFile().exists()) {
                throw new SubmitException("File [%s] not exists", pair.getFile());
            }
            post.setParameter("type" + i, pair.getType().getPublicName());
            post.selectFile("attachment" + i, pair.getFile());
            i++;
        }

        try {
            WebResponse submitResponse = wc.getResponse(post);
            // Unlike submit, errors here appear in h3 elements, and their text is trimmed before
            // checking for the ERROR prefix.
            for (HTMLElement e : submitResponse.getElementsByTagName("h3")) {
                String text = e.getText().trim();
                if (text.startsWith("ERROR")) {
                    throw new SubmitException(text);
                }
            }
        } catch (IOException ex) {
            throw new SubmitException(ex);
        } catch (SAXException ex) {
            throw new SubmitException(ex);
        }
        debug("Successfully re-submit project [%s]", submissionId);
    }

    protected void info(String message, Object... args) {
        // The level check skips String.format when the message would not be logged.
        if (log.isLoggable(Level.INFO)) {
            log.info(String.format(message, args));
        }
    }

    protected void debug(String message, Object... args) {
        if (log.isLoggable(Level.FINE)) {
            log.fine(String.format(message, args));
        }
    }

    protected WebConversation initConversation(AuthToken token) {
        // This is a global HttpUnit setting that applies to every conversation in the JVM, so
        // pages are parsed without running their scripts.
        HttpUnitOptions.setScriptingEnabled(false);
        WebConversation wc = new WebConversation();
        if (token != null) {
            // Replays each token cookie so the new conversation is treated as logged in.
            for (Map.Entry<String, String> entry : token.getCookies().entrySet()) {
                wc.putCookie(entry.getKey(), entry.getValue());
            }
        }
        return wc;
    }
}
