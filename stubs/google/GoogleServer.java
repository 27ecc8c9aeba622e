/*
 * Stand-in for Google's ClientLogin sign-in and Calendar data API servers: an HTTPS
 * server on 127.0.0.1:443 that keeps accounts, tokens, calendars and events in memory and answers
 * POST /accounts/ClientLogin and the calendar feeds under /calendar/feeds/ in their Atom form.
 */
package google;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GoogleServer {

    private static final String NS = " xmlns='http://www.w3.org/2005/Atom'"
        + " xmlns:gCal='http://schemas.google.com/gCal/2005' xmlns:gd='http://schemas.google.com/g/2005'";
    private static final Pattern FEED = Pattern.compile("/calendar/feeds/([^/]+)/private/full(?:/([^/]+))?");

    private final HttpsServer server;
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> account
    private final Map<String, Map<String, String[]>> calendars = new HashMap<>(); // account -> id -> title, access level
    private final Map<String, Map<String, String[]>> events = new HashMap<>(); // calendar id -> event id -> title, content, start, end
    private int lastId = 0;

    /** Serves on 127.0.0.1:443 with the keystore of system property test.https.keystore. */
    public GoogleServer() throws Exception {
        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.https.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** An account signing in with the password, or, with a null password, a device account whose token is returned. */
    public synchronized String addAccount(String account, String password) {
        calendars.put(account, new LinkedHashMap<>());
        if (password != null) {
            passwords.put(account, password);
            return null;
        }
        String token = "T" + ++lastId;
        tokens.put(token, account);
        return token;
    }

    /** Returns the id of the account's new calendar. */
    public synchronized String addCalendar(String account, String title, String accessLevel) {
        String id = "C" + ++lastId;
        calendars.get(account).put(id, new String[] {title, accessLevel});
        events.put(id, new LinkedHashMap<>());
        return id;
    }

    /** The events of a calendar by id, each as title, content, start time and end time; the test may change them. */
    public synchronized Map<String, String[]> events(String calendarId) {
        return events.get(calendarId);
    }

    private synchronized void handle(HttpExchange ex) {
        int code = 200;
        String reply = "";
        try {
            String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String account = (auth == null) ? null : tokens.get(auth.replace("GoogleLogin auth=", ""));
            Matcher m = FEED.matcher(path);
            StringBuilder feed = new StringBuilder();
            if (path.equals("/accounts/ClientLogin")) {
                Map<String, String> form = new HashMap<>();
                for (String pair : body.split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                String email = form.get("Email");
                if (email == null || !form.get("Passwd").equals(passwords.get(email))) {
                    code = 403;
                    reply = "Error=BadAuthentication\n";
                } else {
                    String token = "T" + ++lastId;
                    // only a calendar ("cl") token opens the calendar feeds
                    if ("cl".equals(form.get("service")))
                        tokens.put(token, email);
                    // Google's ClientLogin also answers with an LSID line; this stub replies with
                    // only SID and Auth.
                    reply = "SID=S" + lastId + "\nAuth=" + token + "\n";
                }
            } else if (account == null) {
                code = 401;
            } else if (path.equals("/calendar/feeds/default/allcalendars/full") && method.equals("GET")) {
                for (Map.Entry<String, String[]> c : calendars.get(account).entrySet())
                    feed.append("<entry><id>").append(c.getKey()).append("</id><title>").append(esc(c.getValue()[0]))
                        .append("</title><gCal:accesslevel value='").append(c.getValue()[1]).append("'/></entry>");
                reply = feed(path, feed);
            } else if (!m.matches() || !calendars.get(account).containsKey(m.group(1))) {
                code = 404;
            } else {
                String access = calendars.get(account).get(m.group(1))[1], id = m.group(2);
                Map<String, String[]> cal = events.get(m.group(1));
                if (method.equals("GET") && id == null) {
                    // start-min keeps the events that end on or after that day
                    String query = ex.getRequestURI().getQuery();
                    // start-min is compared as plain text with each event's end time, with no date
                    // parsing or time zones, whereas the Calendar data API compared the values as
                    // times.
                    String min = (query == null) ? "" : query.replaceAll(".*start-min=([^&]*).*", "$1");
                    for (Map.Entry<String, String[]> e : cal.entrySet())
                        if (e.getValue()[3].compareTo(min) >= 0)
                            feed.append(entry("", e.getKey(), e.getValue()));
                    reply = feed(path, feed);
                } else if (method.equals("GET")) {
                    code = 404;
                } else if (!access.equals("owner") && !access.equals("editor")) {
                    code = 403;
                } else if (method.equals("POST") && id == null) {
                    id = "E" + ++lastId;
                    cal.put(id, parse(body));
                    reply = entry(NS, id, cal.get(id));
                    code = 201;
                } else if (id == null || !cal.containsKey(id)) {
                    code = 404;
                } else if (method.equals("PUT")) {
                    cal.put(id, parse(body));
                    reply = entry(NS, id, cal.get(id));
                } else if (method.equals("DELETE")) {
                    cal.remove(id);
                } else {
                    code = 405;
                }
            }
        } catch (Exception e) {
            code = 400;
            reply = "";
        }
        try {
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream o = ex.getResponseBody()) {
                o.write(bytes);
            }
        } catch (Exception ignored) {
        }
    }

    private static String feed(String path, StringBuilder entries) {
        return "<?xml version='1.0' encoding='UTF-8'?><feed" + NS + "><id>" + path + "</id><title>feed</title>" + entries + "</feed>";
    }

    private static String entry(String ns, String id, String[] e) {
        return "<entry" + ns + "><id>" + id + "</id><title type='text'>" + esc(e[0]) + "</title><content type='text'>"
            + esc(e[1]) + "</content><gd:when startTime='" + e[2] + "' endTime='" + e[3] + "'/></entry>";
    }

    /** title, content, start and end of a posted entry; it must have them all. */
    private static String[] parse(String xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        Element when = (Element) doc.getElementsByTagNameNS("*", "when").item(0);
        return new String[] {doc.getElementsByTagNameNS("*", "title").item(0).getTextContent(),
            doc.getElementsByTagNameNS("*", "content").item(0).getTextContent(),
            when.getAttribute("startTime"), when.getAttribute("endTime")};
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("'", "&apos;");
    }
}
