/*
 * Checks that HttpHandler and HttpHandlerStd both sign on to a login server before their request
 * for the configuration is answered. Two kinds of server are used: the RulebotServer test server
 * reached by reflection, and a small HttpServer built in pageServer. Each test assigns the shared
 * server field, and stopStub stops it after the test. CookieHandler.setDefault and
 * Authenticator.setDefault change JVM-wide defaults that stay in place after the test that sets
 * them.
 */
package mil.bravinix.fnmoc.commons.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Both handlers sign on through the server stand-in's NESSO sequence (stubs/RulebotServer.java,
 * started with --nesso) before their request reaches the configuration server.
 */
public class NessoSignOnTest {

    @TempDir
    Path drop;

    private HttpServer server;

    private String startStub() throws Exception {
        // the stand-in lives in the default package, which only reflection can reach
        server = (HttpServer) Class.forName("RulebotServer").getMethod("start", String[].class)
                .invoke(null, (Object) new String[] { "--port", "0", "--drop", drop.toString(), "--nesso" });
        // Port 0 lets the system choose a free port, so the URL is built from the port the server
        // actually bound.
        return "http://localhost:" + server.getAddress().getPort() + "/rulebot/config";
    }

    @AfterEach
    void stopStub() {
        // A delay of 0 stops the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    private HttpHandler configHandler(String url, String password) {
        HttpHandler handler = HttpHandler.getGetInstance(url, null);
        handler.setUsername("rulebot");
        handler.setPassword(password);
        // The same user and password are also given for the server's host and port, so the handler
        // has credentials for both the form and host-level authentication.
        handler.setAuthentication("localhost", server.getAddress().getPort(), "rulebot", password);
        return handler;
    }

    @Test
    void httpHandlerSignsOnAndRejectedPasswordGivesReason() throws Exception {
        String url = startStub();
        HttpHandler handler = configHandler(url, "rulebot");
        try {
            assertEquals(HttpHandler.SC_OK, handler.executeMethod());
            assertTrue(handler.getResponseBodyAsString().contains("<configuration>"));
        } finally {
            handler.releaseConnection();
        }

        // Clears the cookies the first sign-on left, so the next handler signs on again and meets
        // the wrong password.
        HttpHandler.clearCookies();
        HttpHandlerException e = assertThrows(HttpHandlerException.class,
                () -> configHandler(url, "wrong").executeMethod());
        // The expected message carries the reason the sign-on server reported, word for word.
        assertEquals("NESSO login failed - reason was 'Invalid user name or password'", e.getMessage());
    }

    /**
     * A sign-on server of our own whose login page declares its charset in a meta tag and has a
     * submit button without a name before a hidden input, as login pages often do. It keeps
     * "method query body" of each form submitted.
     */
    private String pageServer(List<String> submits) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String base = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // ISO-8859-1 maps each byte to one char, so the recorded form body keeps its bytes
            // unchanged.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String page = "";
            String location = null;
            if (path.equals("/login")) {
                page = "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\">"
                        + "</head><body><form action=\"/submit\" method=\"post\">"
                        + "<input type=\"text\" name=\"username\" value=\"\">"
                        + "<input type=\"password\" name=\"password\" value=\"\">"
                        + "<input type=\"submit\" value=\"Log in\">"
                        + "<input type=\"hidden\" name=\"target\" value=\"home\"></form></body></html>";
            } else if (path.equals("/submit")) {
                // getRawQuery returns null when the form is posted with no query string, which
                // gives the "POST null " prefix the test checks.
                submits.add(ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + body);
                ex.getResponseHeaders().add("Set-Cookie", "page=signed; Path=/");
                location = base + "/return";
            } else if (path.equals("/return")) {
                location = base + "/config";
            } else if (String.valueOf(ex.getRequestHeaders().get("Cookie")).contains("page=signed")) {
                page = "<configuration/>";
            } else {
                location = base + "/login";
            }
            if (location != null) {
                ex.getResponseHeaders().set("Location", location);
            }
            byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html");
            // A length of -1 sends no body; 0 would mean a chunked body of unknown length.
            ex.sendResponseHeaders(location == null ? 200 : 302, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // The first request to /config has no cookie, so it is redirected to /login, then /submit,
        // then /return, and finally back to /config with the cookie set.
        return base + "/config";
    }

    /** Both handlers read such a page and post the form, so the password stays out of the URL. */
    @Test
    void signOnReadsCommonLoginPagesAndPostsTheForm() throws Exception {
        // The server's handler thread adds to this list while the test thread reads it.
        List<String> submits = new CopyOnWriteArrayList<>();
        String url = pageServer(submits);
        CookieHandler.setDefault(new CookieManager());
        HttpHandlerStd std = new HttpHandlerStd(url);
        std.setUsername("rulebot");
        std.setPassword("rulebot");
        assertEquals(HttpHandlerStd.SC_OK, std.executeMethod());
        std.releaseConnection();
        HttpHandler.clearCookies();
        HttpHandler handler = configHandler(url, "rulebot");
        try {
            assertEquals(HttpHandler.SC_OK, handler.executeMethod());
        } finally {
            handler.releaseConnection();
        }

        // Each handler should post the form exactly once; the list is printed if the count is
        // wrong.
        assertEquals(2, submits.size(), submits.toString());
        for (String submit : submits) {
            // "POST null " shows the credentials went in the body and not the URL, and target=home
            // shows the hidden input after the nameless submit button was still sent.
            assertTrue(submit.startsWith("POST null ") && submit.contains("password=rulebot")
                    && submit.contains("target=home"), submit);
        }
    }

    @Test
    void httpHandlerStdSignsOnAsInTheReadme() throws Exception {
        String url = startStub();
        CookieHandler.setDefault(new CookieManager());
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("rulebot", "rulebot".toCharArray());
            }
        });
        HttpHandlerStd handler = new HttpHandlerStd(url);
        handler.setUsername("rulebot");
        handler.setPassword("rulebot");
        assertEquals(HttpHandlerStd.SC_OK, handler.executeMethod());
        // Try-with-resources closes the body stream before releaseConnection runs.
        try (InputStream in = handler.getResponseBodyAsStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<configuration>"));
        }
        handler.releaseConnection();
    }
}
