/*
 * Drives an in-process AgentModel against the stub server. setUp seeds drop/sub/a.txt, starts the
 * stub with any extra flags, writes agent.properties, then calls loadSettings and initialize in
 * that order before a test calls start. Outcomes are read from isRunning, the message model's
 * text, and files appearing under data. Settings changes are made on a copy built with the
 * AgentSettings copy constructor and passed to modifySettings, then checked by re-reading the
 * saved file and by where later files land. tearDown stops the model before the server.
 */
package mil.bravinix.fnmoc.rulebot.agent.model;

import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.configURL;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.freePort;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.messages;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.startStub;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.waitFor;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import mil.bravinix.fnmoc.rulebot.agent.AgentSettings;
import mil.bravinix.fnmoc.rulebot.agent.DataSessionInterface;
import mil.bravinix.fnmoc.rulebot.agent.SessionObserver;

/**
 * AgentModel against the server stand-in: configuration failures reported in the messages,
 * settings changed through modifySettings (saved, and restarting downloads), NESSO sign-on and
 * purging of old files.
 */
class AgentModelTest {

    /**
     * One day in milliseconds (86,400,000), kept as long so sums with currentTimeMillis stay in
     * long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @TempDir
    Path dir;

    /**
     * JUnit makes a new instance for each test, so every test gets a fresh model.
     */
    private AgentModel model = new AgentModel();

    private HttpServer server;

    /** Starts the stand-in with one file to send and loads settings for it. */
    private Path setUp(String password, Properties extra, String... stubArgs) throws Exception {
        Path drop = dir.resolve("drop");
        Files.createDirectories(drop.resolve("sub"));
        Files.writeString(drop.resolve("sub/a.txt"), "first");
        server = startStub(drop, stubArgs);
        Path cfg = dir.resolve("agent.properties");
        writeSettings(cfg, configURL(server), password, dir.resolve("data"), extra);
        model.loadSettings(cfg.toString());
        model.initialize();
        return drop;
    }

    @AfterEach
    void tearDown() {
        // stop runs even for the test that never calls initialize or gets downloading going.
        model.stop();
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    void wrongPasswordIsReportedThenFixedAndSavedThroughModifySettings() throws Exception {
        Properties extra = new Properties();
        // The loader command is set only so the test can check that it survives the copy and the
        // save.
        extra.setProperty("softCertLoader", "cat client.p12");
        Path drop = setUp("wrong", extra);
        model.start();
        // The stub refuses the wrong password, which leaves downloading stopped and puts the HTTP
        // status 401 into the messages.
        assertFalse(model.isRunning());
        assertTrue(messages(model.getMessageModel()).contains("(401)"));

        AgentSettings copy = new AgentSettings(model.getSettings());
        copy.setPassword("rulebot");
        model.modifySettings(copy);
        AgentSettings saved;
        // Reading the file back with readAgentSettings proves that modifySettings wrote the new
        // password to agent.properties.
        try (InputStream in = Files.newInputStream(dir.resolve("agent.properties"))) {
            saved = AgentSettings.readAgentSettings(in);
        }
        assertEquals("rulebot", saved.getPassword());
        assertEquals("cat client.p12", saved.getSoftCertLoader(), "the loader survives copy and save");
        model.start();
        assertTrue(model.isRunning());
        waitFor("the first file", () -> Files.exists(dir.resolve("data/sub/a.txt")));

        // changed settings while running restart downloading with them
        Files.writeString(drop.resolve("sub/b.txt"), "second");
        AgentSettings moved = new AgentSettings(model.getSettings());
        moved.setDestFolder(dir.resolve("data2").toFile());
        model.modifySettings(moved);
        waitFor("the next file in the new folder", () -> Files.exists(dir.resolve("data2/sub/b.txt")));
    }

    @Test
    void unreachableConfigurationLeavesDownloadingStopped() throws Exception {
        Path cfg = dir.resolve("agent.properties");
        // freePort gives a port nothing listens on, so fetching the configuration fails; this test
        // never calls initialize.
        writeSettings(cfg, "http://localhost:" + freePort() + "/rulebot/config", "rulebot", dir, null);
        model.loadSettings(cfg.toString());
        model.start();
        assertFalse(model.isRunning());
        assertTrue(messages(model.getMessageModel()).contains("Could not get the configuration"));
    }

    @Test
    void nessoSignOnShowsTheReasonOrLetsEverythingThrough() throws Exception {
        // The stub's --nesso flag switches it to the sign-on that answers a wrong password with
        // "Invalid user name or password".
        Path drop = setUp("wrong", null, "--nesso");
        model.start();
        assertFalse(model.isRunning());
        assertTrue(messages(model.getMessageModel()).contains("Invalid user name or password"));

        AgentSettings fixed = new AgentSettings(model.getSettings());
        fixed.setPassword("rulebot");
        model.modifySettings(fixed);
        model.start();
        waitFor("the file", () -> Files.exists(dir.resolve("data/sub/a.txt")));
        // The stub writes receipts.log in the drop folder; the wait treats a missing or unreadable
        // log as not yet and stops once the closing receipts tag appears.
        Path log = drop.resolve("receipts.log");
        waitFor("the receipts", () -> {
            try {
                return Files.readString(log).contains("</receipts>");
            } catch (IOException e) {
                return false;
            }
        });
        // trackid= in the log shows that the agent's receipts carried a tracking id.
        assertTrue(Files.readString(log).contains("trackid="));
    }

    @Test
    void purgeDeletesFilesOlderThanTheSetDaysWhenDownloadingStarts() throws Exception {
        Path old = dir.resolve("data/aoi/old.txt");
        Path recent = dir.resolve("data/aoi/recent.txt");
        Files.createDirectories(old.getParent());
        Files.writeString(old, "old");
        Files.writeString(recent, "recent");
        // old is 3 days old and recent 1 day old; with purgeOlderThan 2, old (3 > 2) is deleted
        // and recent (1 < 2) is kept.
        old.toFile().setLastModified(System.currentTimeMillis() - 3 * DAY);
        recent.toFile().setLastModified(System.currentTimeMillis() - DAY);
        List<Integer> states = new CopyOnWriteArrayList<>();
        // The observer is registered before setUp so it sees the first session's states;
        // CopyOnWriteArrayList lets callbacks add while waitFor reads.
        model.registerObserver((SessionObserver) s -> states.add(s.getState()));
        Properties extra = new Properties();
        // 0 turns purging off, which the first start checks.
        extra.setProperty("purgeOlderThan", "0");
        setUp("rulebot", extra);
        model.start();
        // Waiting for SUCCESS lets the first session finish, so a purge it might have done would
        // already be visible.
        waitFor("the session's end", () -> states.contains(DataSessionInterface.SUCCESS));
        model.stop();
        assertTrue(Files.exists(old), "0 never purges");

        AgentSettings two = new AgentSettings(model.getSettings());
        two.setPurgeOlderThan(2);
        model.modifySettings(two);
        model.start();
        // The purge runs when downloading starts again with 2 days set, so the wait polls for old
        // to disappear.
        waitFor("the purge", () -> !Files.exists(old));
        assertTrue(Files.exists(recent));
    }
}
