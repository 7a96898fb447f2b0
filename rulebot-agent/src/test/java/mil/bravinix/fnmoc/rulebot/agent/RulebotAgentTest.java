/*
 * Runs the agent's main class as child JVMs, using the test's own java.home and class path. Each
 * child's merged output goes to out<n>.txt in the temp folder, where n is the child's index in
 * processes. run waits for a child to end and folds its exit code and output into one string that
 * tests match on, while agent leaves a long-lived child running. settings starts the stub HTTP
 * server on a drop folder and writes a settings file pointing at it. Control words such as start,
 * stop and shutdown come from a second child run with the same settings.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * RulebotAgent run as a user runs it, as separate processes: -version and the usage, the control
 * commands sent from a second process, and the start modes (suspend, -hidden RUN, -stdio run)
 * against the server stand-in.
 */
class RulebotAgentTest {

    @TempDir
    Path dir;

    /**
     * The list index doubles as the output file number: output finds a child's file by indexOf, so
     * children are only appended and never removed.
     */
    private final List<Process> processes = new ArrayList<>();
    private HttpServer server;

    @AfterEach
    void tearDown() {
        // Every child is killed, including ones that already ended, so a failed assertion leaves
        // no agent holding the folder or its control socket.
        processes.forEach(Process::destroyForcibly);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the agent in dir; its output goes to out<n>.txt there. */
    private Process agent(String... args) throws IOException {
        // Launching the test's own java binary with the test class path runs exactly the classes
        // under test.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), RulebotAgent.class.getName()));
        cmd.addAll(List.of(args));
        // processes.size() is read before the add, so the first child writes out0.txt and the
        // second out1.txt; merging stderr puts error text into the same file.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("out" + processes.size() + ".txt").toFile()).start();
        processes.add(p);
        return p;
    }

    private String output(Process p) {
        try {
            // Reads whatever the child has written so far, so the waitFor loops can poll it while
            // the agent is still running.
            return Files.readString(dir.resolve("out" + processes.indexOf(p) + ".txt"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the agent to its end and gives "exit N: output". */
    private String run(String... args) throws Exception {
        Process p = agent(args);
        // The 30-second cap turns a hung agent into a test failure instead of a blocked build.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS), "the agent did not end");
        return "exit " + p.exitValue() + ": " + output(p);
    }

    /** Starts the stand-in and writes dir/settings for it; the drop folder gets a subscription "area". */
    private void settings() throws Exception {
        // createDirectories returns drop/area and getParent gives drop, so the stub serves drop
        // and area appears as a subfolder under it.
        server = AgentTestSupport.startStub(Files.createDirectories(dir.resolve("drop/area")).getParent());
        AgentTestSupport.writeSettings(dir.resolve("settings"), AgentTestSupport.configURL(server), "rulebot",
                dir.resolve("data"), null);
    }

    /** Drops a file into the stand-in and gives where the agent saves it. */
    private Path drop(String name) throws IOException {
        Files.writeString(dir.resolve("drop/area").resolve(name), "forecast " + name);
        // The expected path repeats the server's subfolder under data, which is the layout the
        // tests check the agent keeps.
        return dir.resolve("data/area").resolve(name);
    }

    @Test
    void versionUsageAndNoAgentToControl() throws Exception {
        String out = run("-version");
        assertTrue(out.startsWith("exit 0") && out.contains("Version 2.09"), out);
        assertTrue(run("-bogus").contains("Usage: RulebotAgent"));
        assertTrue(run("bogus").contains("Usage: RulebotAgent"));
        // No agent runs with these settings, so a stop sent through them must fail with exit 1 and
        // the socket message.
        AgentTestSupport.writeSettings(dir.resolve("settings"), "http://localhost:1/rulebot/config", "rulebot",
                dir, null);
        out = run("-cfg", "settings", "stop");
        assertTrue(out.startsWith("exit 1") && out.contains("Could not connect to agent socket"), out);
    }

    @Test
    void suspendedAgentIsStartedStoppedAndShutDownFromSecondProcess() throws Exception {
        settings();
        Path landed = drop("a.txt");
        Process agent = agent("-cfg", "settings", "-hidden", "suspend");
        // The fixed pause gives a suspended agent time to download if it wrongly does; the file
        // still missing afterwards is the evidence that it stays idle.
        Thread.sleep(3000);
        assertFalse(Files.exists(landed), "suspend must start idle");
        assertTrue(agent.isAlive(), output(agent));
        assertTrue(run("-cfg", "settings", "start").startsWith("exit 0"));
        waitFor("the file to land", () -> Files.exists(landed));
        assertTrue(run("-cfg", "settings", "stop").startsWith("exit 0"));
        // Stopping leaves no trace in the file system, so the agent's own output is polled
        // instead.
        waitFor("downloading to stop", () -> output(agent).contains("Downloading stopped"));
        assertTrue(run("-cfg", "settings", "shutdown").startsWith("exit 0"));
        assertTrue(agent.waitFor(20, TimeUnit.SECONDS), "shutdown must end the agent");
    }

    @Test
    void hiddenRunInUpperCaseAndStdioRunDownloadAtOnce() throws Exception {
        settings();
        // Each pair is a window flag and a mode word; "RUN" in upper case checks that the mode
        // word is matched regardless of case.
        String[][] modes = {{"-hidden", "RUN"}, {"-stdio", "run"}};
        for (int i = 0; i < modes.length; i++) {
            // A distinct name per mode, f0.txt then f1.txt, keeps the second agent from passing on
            // the first agent's file.
            Path landed = drop("f" + i + ".txt");
            Process agent = agent("-cfg", "settings", modes[i][0], modes[i][1]);
            waitFor(modes[i][1] + " to download", () -> Files.exists(landed));
            // Each agent is shut down and awaited before the next mode starts one of its own.
            assertTrue(run("-cfg", "settings", "shutdown").startsWith("exit 0"));
            assertTrue(agent.waitFor(20, TimeUnit.SECONDS), "shutdown must end the agent");
        }
    }
}
