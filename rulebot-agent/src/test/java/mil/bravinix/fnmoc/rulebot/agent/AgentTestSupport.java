package mil.bravinix.fnmoc.rulebot.agent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import mil.bravinix.fnmoc.rulebot.agent.model.AgentModel;

/**
 * Shared test helpers: the server stand-in of stubs/, settings files pointing at it, and waiting.
 */
public final class AgentTestSupport {

    private AgentTestSupport() {
    }

    /**
     * Starts the stand-in (stubs/RulebotServer.java, compiled as a test source) on a free port.
     *
     * @param drop      its drop folder
     * @param extraArgs further options, such as --nesso
     * @return the running server; stop it with stop(0)
     */
    public static HttpServer startStub(Path drop, String... extraArgs) throws Exception {
        String[] args = new String[extraArgs.length + 4];
        args[0] = "--port";
        args[1] = "0";
        args[2] = "--drop";
        args[3] = drop.toString();
        System.arraycopy(extraArgs, 0, args, 4, extraArgs.length);
        // the stand-in lives in the default package, which only reflection can reach
        return (HttpServer) Class.forName("RulebotServer").getMethod("start", String[].class)
                .invoke(null, (Object) args);
    }

    /**
     * @param server a running stand-in
     * @return the configuration URL of the stand-in, over http
     */
    public static String configURL(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort() + "/rulebot/config";
    }

    /**
     * Writes an agent settings file for the stand-in's user "rulebot".
     *
     * @param file      the file to write
     * @param configURL the configuration URL
     * @param password  the password, in clear text
     * @param destFolder the data folder
     * @param extra     further settings, or null
     */
    public static void writeSettings(Path file, String configURL, String password, Path destFolder,
            Properties extra) throws IOException {
        Properties props = new Properties();
        props.setProperty("configURL", configURL);
        props.setProperty("user", "rulebot");
        props.setProperty("passwordClearText", password);
        props.setProperty("destFolder", destFolder.toString());
        props.setProperty("port", Integer.toString(freePort()));
        props.setProperty("processes", "2");
        if (extra != null) {
            props.putAll(extra);
        }
        try (OutputStream out = Files.newOutputStream(file)) {
            props.store(out, null);
        }
    }

    /**
     * Writes settings for the stand-in's user and starts an agent on them, as the program does.
     * Each session gets its own message list when first seen.
     *
     * @param settings  the settings file to write
     * @param configURL the configuration URL
     * @param destFolder the data folder
     * @param extra     further settings, or null
     * @param done      gets each session that ends with SUCCESS
     * @return the running model
     */
    public static AgentModel startAgent(Path settings, String configURL, Path destFolder, Properties extra,
            final Set<DataSessionInterface> done) throws Exception {
        writeSettings(settings, configURL, "rulebot", destFolder, extra);
        AgentModel model = new AgentModel();
        model.loadSettings(settings.toString());
        model.initialize();
        model.registerObserver((SessionObserver) session -> {
            synchronized (done) {
                if (session.getMessageModel() == null) {
                    session.setMessageModel(new DefaultListModel());
                }
            }
            if (session.getState() == DataSessionInterface.SUCCESS) {
                done.add(session);
            }
        });
        model.start();
        return model;
    }

    /**
     * @return a local port that was free a moment ago
     */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Waits up to 20 seconds for a condition.
     *
     * @param what      what is waited for, for the failure message
     * @param condition the condition
     */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Reads a message list on the event thread, after the messages queued for it.
     *
     * @param list a message list
     * @return its messages, one a line
     */
    public static String messages(final ListModel list) throws Exception {
        final StringBuilder text = new StringBuilder();
        SwingUtilities.invokeAndWait(() -> {
            for (int i = 0; i < list.getSize(); i++) {
                text.append(list.getElementAt(i)).append('\n');
            }
        });
        return text.toString();
    }
}
