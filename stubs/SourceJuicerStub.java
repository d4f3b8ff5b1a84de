/*
 * Stand-in of the SourceJuicer package-review service and of its sign-in server, both gone: it answers
 * the pages that DefaultSourceJuicerAPI reads and keeps every submission in memory. JDK alone.
 *
 * Run: java stubs/SourceJuicerStub.java <port> <user:password>...   (port 0 takes a free one)
 * then point the task at it with -Dsourcejuicer.auth.url=http://localhost:<port>
 * and -Dsourcejuicer.url=http://localhost:<port>.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SourceJuicerStub {
    private static final Pattern PART_NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessionUsers = new HashMap<>();
    private final List<Submission> submissions = new ArrayList<>();

    /** A submission: its owner, its name and its revisions, each a comment and its files. */
    private static class Submission {
        long id;
        String owner;
        String name;
        List<String> comments = new ArrayList<>();
        List<List<String[]>> files = new ArrayList<>();
    }

    public static void main(String[] args) throws IOException {
        SourceJuicerStub stub = new SourceJuicerStub();
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split(":", 2);
            stub.passwords.put(pair[0], pair[1]);
        }
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try {
                stub.handle(exchange);
            } catch (RuntimeException ex) {
                ex.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("SourceJuicer stand-in listening on port " + server.getAddress().getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = ex.getRequestMethod().equals("POST");
        String user = sessionUsers.get(cookie(ex, "sessionid"));
        if (path.equals("/home/")) {
            session(ex);
            send(ex, "<h1>SourceJuicer</h1>");
        } else if (path.equals("/login.action") && !post) {
            send(ex, "<form method=\"post\" action=\"/login.action\">"
                    + "<input type=\"text\" name=\"userName\"/><input type=\"password\" name=\"password\"/>"
                    + "<input type=\"submit\" value=\"Sign in\"/></form>");
        } else if (path.equals("/login.action")) {
            Map<String, String> form = new HashMap<>();
            for (String field : read(ex).split("&")) {
                String[] pair = field.split("=", 2);
                form.put(URLDecoder.decode(pair[0], "UTF-8"), pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
            }
            String name = form.get("userName");
            if (!passwords.containsKey(name)) {
                send(ex, "<span class=\"error\">Unknown user name [" + esc(name) + "]</span>");
            } else if (!passwords.get(name).equals(form.get("password"))) {
                send(ex, "<span class=\"error\">Wrong password for [" + esc(name) + "]</span>");
            } else {
                sessionUsers.put(session(ex), name);
                setCookie(ex, "OSOU", UUID.randomUUID().toString());
                setCookie(ex, "oss", UUID.randomUUID().toString());
                send(ex, "<p>Signed in as " + esc(name) + "</p>");
            }
        } else if (path.equals("/myjucr/")) {
            StringBuilder table = new StringBuilder("<table><tr><th>Submission</th></tr>");
            for (Submission s : submissions) {
                if (s.owner.equals(user)) {
                    String href = "/review/packages/" + s.id;
                    table.append("<tr><td><a href=\"").append(href).append("\">#").append(s.id).append("</a> <a href=\"")
                            .append(href).append("\">").append(esc(s.name)).append("</a></td></tr><tr><td>")
                            .append(s.comments.size()).append(" revision(s)</td></tr>");
                }
            }
            send(ex, table.append("</table>").toString());
        } else if (path.equals("/submit/") && post) {
            Map<String, String> fields = new HashMap<>();
            List<String[]> files = readParts(ex, fields);
            String name = fields.get("identifier");
            String error = user == null ? "not signed in"
                    : name == null || name.isEmpty() ? "no identifier given"
                    : find(s -> s.name.equals(name)) != null ? "a submission named " + name + " already exists" : null;
            if (error != null) {
                send(ex, "<h2>ERROR: " + esc(error) + "</h2>");
                return;
            }
            Submission s = new Submission();
            s.id = submissions.size() + 1;
            s.owner = user;
            s.name = name;
            s.comments.add("New submission");
            s.files.add(files);
            submissions.add(s);
            System.out.println("Submit [" + name + "] as id " + s.id + " by " + user + " with " + files.size() + " file(s)");
            send(ex, "<h2>Submitted " + esc(name) + "</h2>");
        } else if (path.startsWith("/review/submit/") && post) {
            Map<String, String> fields = new HashMap<>();
            List<String[]> files = readParts(ex, fields);
            Submission s = byId(path.substring("/review/submit/".length()));
            if (s == null || !s.owner.equals(user)) {
                send(ex, "<h3>ERROR " + (s == null ? "no such submission" : "submission of another user") + "</h3>");
                return;
            }
            s.comments.add(fields.get("comment"));
            s.files.add(files);
            System.out.println("Re-submit [" + s.name + "] id " + s.id + " revision " + s.comments.size()
                    + " with " + files.size() + " file(s): " + fields.get("comment"));
            send(ex, "<h3>Revision " + s.comments.size() + " submitted</h3>");
        } else if (path.startsWith("/review/packages/")) {
            Submission s = byId(path.substring("/review/packages/".length()));
            if (s == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            StringBuilder page = new StringBuilder("<h1>").append(esc(s.name)).append("</h1>");
            for (int r = 0; r < s.comments.size(); r++) {
                page.append("<h2>Revision ").append(r + 1).append(": ").append(esc(s.comments.get(r))).append("</h2><ul>");
                for (String[] file : s.files.get(r)) {
                    page.append("<li>").append(esc(file[0])).append(": ").append(esc(file[1]))
                            .append(" (").append(file[2].length()).append(" bytes)</li>");
                }
                page.append("</ul>");
            }
            send(ex, page.toString());
        } else {
            ex.sendResponseHeaders(404, -1);
        }
    }

    private Submission find(Predicate<Submission> match) {
        for (Submission s : submissions) {
            if (match.test(s)) {
                return s;
            }
        }
        return null;
    }

    private Submission byId(String id) {
        return find(s -> String.valueOf(s.id).equals(id));
    }

    /**
     * Reads a multipart/form-data body: plain fields go to fields, each typeN/attachmentN pair comes back,
     * in index order, as {type, file name, content}.
     */
    private static List<String[]> readParts(HttpExchange ex, Map<String, String> fields) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        Map<Integer, String[]> files = new TreeMap<>();
        for (String part : read(ex).split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (split < 0 || !name.find() || name.start() > split) {
                continue;
            }
            String value = part.substring(split + 4, part.length() - 2);
            Matcher filename = PART_FILENAME.matcher(part.substring(0, split));
            String field = name.group(1);
            if (field.matches("(type|attachment)\\d+")) {
                String[] file = files.computeIfAbsent(Integer.valueOf(field.replaceAll("\\D", "")), k -> new String[3]);
                if (field.startsWith("type")) {
                    file[0] = value;
                } else {
                    file[1] = filename.find() ? filename.group(1).replaceAll(".*[/\\\\]", "") : "";
                    file[2] = value;
                }
            } else {
                fields.put(field, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return new ArrayList<>(files.values());
    }

    /** The request body, one char a byte. */
    private static String read(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    }

    private static String cookie(HttpExchange ex, String name) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv[0].equals(name) && kv.length > 1) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    /** The request's sessionid, set anew when it has none. */
    private static String session(HttpExchange ex) {
        String id = cookie(ex, "sessionid");
        if (id == null) {
            id = UUID.randomUUID().toString();
            setCookie(ex, "sessionid", id);
        }
        return id;
    }

    private static void setCookie(HttpExchange ex, String name, String value) {
        ex.getResponseHeaders().add("Set-Cookie", name + "=" + value + "; Path=/");
    }

    private static void send(HttpExchange ex, String body) throws IOException {
        byte[] bytes = ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String text) {
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
