package mil.bravinix.fnmoc.commons.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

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
        return "http://localhost:" + server.getAddress().getPort() + "/rulebot/config";
    }

    @AfterEach
    void stopStub() {
        server.stop(0);
    }

    private HttpHandler configHandler(String url, String password) {
        HttpHandler handler = HttpHandler.getGetInstance(url, null);
        handler.setUsername("rulebot");
        handler.setPassword(password);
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

        HttpHandler.clearCookies();
        HttpHandlerException e = assertThrows(HttpHandlerException.class,
                () -> configHandler(url, "wrong").executeMethod());
        assertEquals("NESSO login failed - reason was 'Invalid user name or password'", e.getMessage());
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
        try (InputStream in = handler.getResponseBodyAsStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<configuration>"));
        }
        handler.releaseConnection();
    }
}
