/*
 * Starts an agent through AgentTestSupport.startAgent on a drop folder served by the stub, then
 * waits until done, the set of sessions that ended in SUCCESS, reaches the expected count. The
 * drop's contents decide what the agent does: plain files are saved under tmp/dest by subfolder,
 * and a subscription.xml maps MIME types to save or execute actions whose templates use %
 * placeholders. Results are checked as saved bytes, files written by commands under tmp/out, and
 * message lines such as totals and "File already saved as". Two tests skip the server and call the
 * multipart reader, InputStreamWithCount and expandCommandString directly.
 */
package mil.bravinix.fnmoc.rulebot.agent.model;

import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.configURL;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.messages;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.startStub;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import mil.bravinix.fnmoc.commons.multipart.InputStreamWithCount;
import mil.bravinix.fnmoc.commons.multipart.MimeItem;
import mil.bravinix.fnmoc.commons.multipart.MimeItemEvent;
import mil.bravinix.fnmoc.commons.multipart.MimeItemException;
import mil.bravinix.fnmoc.commons.multipart.MimeItemReaderFactory;
import mil.bravinix.fnmoc.commons.multipart.MimeMultipartItemReader;
import mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport;
import mil.bravinix.fnmoc.rulebot.agent.DataSessionInterface;

/**
 * Covers the download session and its execute actions through the agent against the server
 * stand-in: where files are saved without and with subscription metadata, the commands of execute
 * actions, the session's totals, and the rules of expandCommandString.
 */
class DataSessionTest {

    @TempDir
    Path tmp;

    private HttpServer server;

    private AgentModel model;

    /** Sessions seen to end with SUCCESS */
    private final Set<DataSessionInterface> done = ConcurrentHashMap.newKeySet();

    @AfterEach
    void tearDown() {
        // model stays null in the two tests that never start an agent.
        if (model != null) {
            model.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the stand-in on the drop folder and an agent saving into tmp/dest. */
    private void startAgent(Path drop, Properties extra) throws Exception {
        server = startStub(drop);
        model = AgentTestSupport.startAgent(tmp.resolve("agent.properties"), configURL(server),
                tmp.resolve("dest"), extra, done);
    }

    private static void put(Path file, byte[] bytes) throws IOException {
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        // The seed is unseeded, so content changes per run; only the exact byte comparison
        // matters.
        new Random().nextBytes(bytes);
        return bytes;
    }

    private static boolean sameBytes(Path file, byte[] bytes) {
        try {
            // Any read failure, including a file not written yet, counts as a mismatch so that
            // waitFor can keep polling.
            return Arrays.equals(bytes, Files.readAllBytes(file));
        } catch (IOException e) {
            return false;
        }
    }

    @Test
    void savesFilesBySubFolderPatternAndReportsTotals() throws Exception {
        Path drop = tmp.resolve("drop");
        Path dest = tmp.resolve("dest");
        byte[] binary = random(20000);
        // Mixed CRLF and LF line ends make the exact string match show that text files are saved
        // without line-end conversion.
        String text = "wind 12 kt\r\nseas 2 m\n";
        put(drop.resolve("gulf/data.bin"), binary);
        put(drop.resolve("pacific/notes.txt"), text.getBytes());
        startAgent(drop, null);
        waitFor("the session", () -> done.size() == 1);

        assertArrayEquals(binary, Files.readAllBytes(dest.resolve("gulf/data.bin")));
        assertEquals(text, Files.readString(dest.resolve("pacific/notes.txt")));
        String messages = messages(done.iterator().next().getMessageModel());
        assertTrue(messages.contains("Total files downloaded: 2"), messages);
        assertTrue(messages.contains("Download rate:"), messages);
        Matcher bytes = Pattern.compile("Total bytes downloaded: (.*)").matcher(messages);
        assertTrue(bytes.find(), messages);
        // The two bodies add up to 20000 + 21 = 20021 bytes, and the reported total must be
        // strictly larger; the default-locale NumberFormat parses grouping separators in it.
        assertTrue(NumberFormat.getNumberInstance().parse(bytes.group(1)).longValue()
                > binary.length + text.length(), messages);
    }

    @Test
    void actsOnSubscriptionMetadata() throws Exception {
        Path drop = tmp.resolve("drop");
        Path dest = tmp.resolve("dest");
        Path out = Files.createDirectories(tmp.resolve("out"));
        byte[] grib = random(5000);
        put(drop.resolve("alpha/subscription.xml"), ("<subscription>\n"
                + "<action mimetype=\"text/.*\" type=\"save\">kept/%{subscriptionname}/%s</action>\n"
                + "<action mimetype=\"application/x-grib\" type=\"execute\">"
                + "mkdir " + out + "/%{aoiname}-one\ncp %p " + out + "/%{aoiname}-one/copy-%s\nsleep 1\n"
                + "cp %d/%{filename} " + out + "/%{aoiname}-one/again-%s</action>\n"
                + "</subscription>\n").getBytes());
        put(drop.resolve("alpha/note.txt"), "note".getBytes());
        put(drop.resolve("alpha/model.grb"), grib);
        // No action covers image/gif, which yields the "No matching action found" message checked
        // below.
        put(drop.resolve("alpha/chart.gif"), "GIF89a".getBytes());
        Properties extra = new Properties();
        // An empty subFolder leaves placement to the subscription's actions.
        extra.setProperty("subFolder", "");
        // Timing starts before startAgent, so the elapsed time includes the command sleep.
        long start = System.currentTimeMillis();
        startAgent(drop, extra);
        waitFor("the first session", () -> done.size() == 1);

        // the session ends after the commands before the last one, sleep included, have run
        assertTrue(System.currentTimeMillis() - start >= 1000, "session ended before its commands");
        assertTrue(sameBytes(out.resolve("alpha-one/copy-model.grb"), grib), "no copy");
        waitFor("the last command", () -> sameBytes(out.resolve("alpha-one/again-model.grb"), grib));
        assertEquals("note", Files.readString(dest.resolve("kept/alpha/note.txt")));
        String messages = messages(model.getMessageModel());
        assertTrue(messages.contains("No matching action found for image/gif"), messages);

        // with a subFolder pattern, that pattern wins over a save action's and takes unmatched types
        model.stop();
        // The pattern is set in place on the stopped model's settings and takes effect at the next
        // start.
        model.getSettings().setSubFolder("by-pattern/%s");
        put(drop.resolve("alpha/note2.txt"), "note2".getBytes());
        put(drop.resolve("alpha/chart2.gif"), "GIF89a2".getBytes());
        model.start();
        waitFor("the second session", () -> done.size() == 2);
        // note2.txt matches the text save action yet lands under by-pattern, and chart2.gif, which
        // had no action, is saved there too.
        assertEquals("note2", Files.readString(dest.resolve("by-pattern/note2.txt")));
        assertEquals("GIF89a2", Files.readString(dest.resolve("by-pattern/chart2.gif")));
    }

    /**
     * A command that writes much output, a file name with a space handed to a one-word command, and
     * a save to the file's own path beside a copy, which keeps the file there.
     */
    @Test
    void actionsKeepFilesAndRunWithLongOutputAndSpacedNames() throws Exception {
        Path drop = tmp.resolve("drop");
        Path out = Files.createDirectories(tmp.resolve("out"));
        Path script = tmp.resolve("copyarg");
        // The script copies its first argument into out; quoting $1 keeps a name with a space as
        // one word.
        Files.writeString(script, "#!/bin/sh\ncp \"$1\" " + out + "/\n");
        assertTrue(script.toFile().setExecutable(true));
        // The text action is only the script path, with no %p, yet the test expects the script to
        // receive the data file; the gif save has two lines, the file's own path and copies/%s.
        put(drop.resolve("alpha/subscription.xml"), ("<subscription>\n"
                + "<action mimetype=\"text/plain\" type=\"execute\">" + script + "</action>\n"
                // timeout ends a command blocked on its output, so that a failing run ends too
                + "<action mimetype=\"application/x-grib\" type=\"execute\">timeout 30 seq 1 300000\n"
                + "touch " + out + "/done</action>\n"
                + "<action mimetype=\"image/gif\" type=\"save\">%p\ncopies/%s</action>\n"
                + "</subscription>\n").getBytes());
        // The space in the name tests how the file path is passed to the one-word command.
        put(drop.resolve("alpha/model run.txt"), "wind".getBytes());
        put(drop.resolve("alpha/m.grb"), "grib".getBytes());
        put(drop.resolve("alpha/chart.gif"), "GIF89a".getBytes());
        Properties extra = new Properties();
        extra.setProperty("subFolder", "");
        startAgent(drop, extra);
        waitFor("the session", () -> done.size() == 1);

        // done already exists when the session ends, so the command with about 300,000 lines of
        // output ran to its end first.
        assertTrue(Files.exists(out.resolve("done")));
        // The text file's script is its action's last command, which may finish after the session
        // ends, so it is awaited.
        waitFor("the copy", () -> sameBytes(out.resolve("model run.txt"), "wind".getBytes()));
        assertEquals("GIF89a", Files.readString(tmp.resolve("dest/copies/chart.gif")));
        // The %p line names the file's own path, so the agent reports it as already saved there,
        // and that path still holds the bytes.
        Matcher kept = Pattern.compile("File already saved as (.*)")
                .matcher(messages(done.iterator().next().getMessageModel()));
        assertTrue(kept.find());
        assertEquals("GIF89a", Files.readString(Path.of(kept.group(1))));
    }

    /** A part stream ends with -1 after its count; input cut after a blank line is a MimeItemException. */
    @Test
    void partStreamsEndAtTheirCountAndCutInputIsAMimeItemException() {
        // A count of 5 over 12 bytes must stop readAllBytes at "hello"; the preemptive timeout
        // fails a stream that would wait for more input.
        InputStream part = new InputStreamWithCount(new ByteArrayInputStream("hello, world".getBytes()), 5);
        assertEquals("hello",
                assertTimeoutPreemptively(Duration.ofSeconds(5), () -> new String(part.readAllBytes())));
        // The part's two bytes are followed by CRLF and then end of input with no closing
        // boundary, which must raise MimeItemException.
        assertThrows(MimeItemException.class, () -> new MimeMultipartItemReader(new MimeItemReaderFactory())
                .readMimeItem(Map.of("boundary", "B"),
                        new ByteArrayInputStream("--B\r\nContent-Length: 2\r\n\r\nhi\r\n".getBytes())));
    }

    /** Lines split at CR/LF without empty ones, quotes kept whole, %{name}, %%, %p, %d and %s. */
    @Test
    void expandsCommandStrings() {
        // Pushing a null active subscription and one MimeItem with aoiname gulf and
        // subscriptionname sub1 gives %{...} session values to fall back on.
        DataSession session = new DataSession(new AgentModel(), null, "t");
        session.activeSub.push(null);
        session.pushLevel(new MimeItemEvent(this,
                new MimeItem(Map.of("aoiname", "gulf", "subscriptionname", "sub1"), null)));
        File data = new File("/in/x.grb");

        // Worked example with /in/x.grb: cp %p %d/%s.bak becomes cp /in/x.grb /in/x.grb.bak; the
        // blank line is dropped and leading spaces are trimmed; %{FileName} matches header
        // filename regardless of case; %{x} is kept as is; %% becomes %; quoted text keeps %p,
        // %{aoiname} and the line breaks inside it; the trailing CRLF adds no line.
        assertArrayEquals(new String[] {"cp /in/x.grb /in/x.grb.bak",
                "echo x.grb gulf sub1 %{x} 100% \"%p\nq %{aoiname}\" 'a\r\nb'"},
                session.expandCommandString("cp %p %d/%s.bak\r\n\r\n  echo %{FileName} %{aoiname}"
                        + " %{SubscriptionName} %{x} 100%% \"%p\nq %{aoiname}\" 'a\r\nb'\r\n",
                        Map.of("filename", "x.grb"), data));
        // a header wins over the session's name; %p, %d and %s need a data file
        assertArrayEquals(new String[] {"header-aoi %p %d %s"},
                session.expandCommandString("%{aoiname} %p %d %s", Map.of("aoiname", "header-aoi"), null));
    }
}
