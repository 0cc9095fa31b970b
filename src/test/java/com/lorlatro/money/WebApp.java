/*
 * Serves the webapp from src/main/webapp in an embedded Jetty bound to loopback on a port the OS
 * picks. The server starts on the first request and keeps running for the rest of the JVM. get and
 * post both encode their name/value pairs with form and go through send. send replays the last
 * cookie it saw and records any new one, so calls across tests share one session. Bodies are
 * written and read as ISO-8859-1, and error pages come back as text rather than as exceptions.
 */
package com.lorlatro.money;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/** Starts the real webapp once in an embedded Jetty on a free local port, and does GET/POST on it. */
public class WebApp {

    /**
     * Null until the first base() call, then fixed, so the server is started at most once.
     */
    private static String base;

    /** A cookie kept between calls, so that a test can follow a session. */
    public static String cookie;

    /**
     * Synchronized so that two first calls arriving together cannot start two servers.
     */
    static synchronized String base() throws Exception {
        if (base == null) {
            // Port 0 asks the OS for any free port; the real number is read back once the server
            // has started.
            Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
            WebAppContext context = new WebAppContext("src/main/webapp", "/");
            // Parent-first loading lets classes on the test classpath win over copies inside the
            // webapp.
            context.setParentLoaderPriority(true);
            server.setHandler(context);
            server.start();
            // The local port is only known after start(); this constructor creates a single
            // connector, hence index 0.
            base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        }
        return base;
    }

    /** GET path?query */
    public static String get(String path, String... fields) throws Exception {
        // With no fields the URL still ends in "?", followed by an empty query.
        return send(path + "?" + form(fields), null);
    }

    /** POST the fields, given as name, value, name, value, ... */
    public static String post(String path, String... fields) throws Exception {
        return send(path, form(fields));
    }

    static String form(String... fields) throws Exception {
        StringBuilder sb = new StringBuilder();
        // A trailing name without a value is dropped: ("a", "1", "b") encodes as "a=1".
        for (int i = 0; i + 1 < fields.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(fields[i], "ISO-8859-1")).append('=')
              .append(URLEncoder.encode(fields[i + 1], "ISO-8859-1"));
        }
        return sb.toString();
    }

    static String send(String path, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(base() + path).openConnection();
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        if (body != null) {
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = con.getOutputStream()) {
                out.write(body.getBytes("ISO-8859-1"));
            }
        }
        String setCookie = con.getHeaderField("Set-Cookie");
        // Keeps only the name=value part before the first ';', dropping attributes such as Path,
        // so it can be sent back as a Cookie header.
        if (setCookie != null) cookie = setCookie.split(";")[0];
        // getInputStream throws for 4xx/5xx responses, so error pages are read from the error
        // stream instead, which may be null.
        InputStream in = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Stops at end of stream (-1) or on a null error stream, leaving an empty body.
        for (int n; in != null && (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("ISO-8859-1");
    }
}
