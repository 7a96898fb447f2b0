/*
 * Tests how an agent confirms receipts: an AgentModel is started against HTTP servers on the
 * loopback address, each test waits until the done set holds the sessions that ended with SUCCESS,
 * and the receipts documents that reached the log server are then parsed and checked. elements and
 * products flatten that XML into lists of "subscription:attribute" strings, so one assertEquals
 * covers the subscriptions, files, sizes and track ids. dayAheadServer serves a data answer whose
 * serverGMT is one day ahead, to check that receipt times follow server time. The tmp folder,
 * server and model are per-test state that tearDown releases.
 */
package mil.bravinix.fnmoc.rulebot.agent.model;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.configURL;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.messages;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.startStub;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpServer;

import mil.bravinix.fnmoc.rulebot.agent.AgentSettings;
import mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport;
import mil.bravinix.fnmoc.rulebot.agent.DataSessionInterface;
import mil.bravinix.fnmoc.rulebot.agent.ReceiptCache;
import mil.bravinix.fnmoc.rulebot.agent.ReceivedSession;
import mil.bravinix.fnmoc.rulebot.agent.ReceivedTrackItem;

/**
 * Covers receipt confirmations and the server time offset of a download: what the log server
 * receives after a download, the cache kept while it refuses posts, receipt times in server time,
 * and the ReceiptCache rules for which session an item belongs to.
 */
class ReceiptTest {

    /**
     * 86,400,000 ms. It is added to serverGMT, and the same amount is expected back in
     * receivedtime.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * A fresh folder for each test. It holds agent.properties, the dest folder the agent saves
     * into, and the drop folders the servers read.
     */
    @TempDir
    Path tmp;

    /**
     * Set by most tests and stopped in tearDown. It stays null when a test starts no server, as in
     * recordsWithoutPropertiesReadBack.
     */
    private HttpServer server;

    /**
     * Null when a test never starts an agent, which is why tearDown checks it before stopping it.
     */
    private AgentModel model;

    /** Sessions seen to end with SUCCESS */
    private final Set<DataSessionInterface> done = ConcurrentHashMap.newKeySet();

    /**
     * Both fields are null-checked because some tests create only one of them, or neither.
     */
    @AfterEach
    void tearDown() {
        if (model != null) {
            model.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts an agent saving into tmp/dest. */
    private void startAgent(String configURL) throws Exception {
        model = AgentTestSupport.startAgent(tmp.resolve("agent.properties"), configURL, tmp.resolve("dest"),
                null, done);
    }

    /**
     * Creates the parent folders first, so that nested subscription paths such as gulf/a.txt can
     * be written into an empty drop folder.
     */
    private static void put(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    /** Returns the elements of a receipts document with the given name. */
    private static List<Element> elements(String xml, String name) throws Exception {
        // getElementsByTagName searches the whole tree in document order, so nested elements are
        // found at any depth. The text is turned back into bytes as ISO-8859-1 for the parser.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(ISO_8859_1))).getElementsByTagName(name);
        List<Element> list = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            list.add((Element) nodes.item(i));
        }
        return list;
    }

    /** Lists "subscription:product attribute" for each product of a receipts document, in order. */
    private static List<String> products(String xml, String attribute) throws Exception {
        // Products are found under each productstatus, so each one is labelled with its own
        // subscription. For example, gulf with a.txt and b.txt gives "gulf:a.txt", "gulf:b.txt".
        List<String> list = new ArrayList<>();
        for (Element status : elements(xml, "productstatus")) {
            NodeList items = status.getElementsByTagName("product");
            for (int i = 0; i < items.getLength(); i++) {
                list.add(status.getAttribute("subscriptionid") + ":"
                        + ((Element) items.item(i)).getAttribute(attribute));
            }
        }
        return list;
    }

    /**
     * A server of our own: the configuration, one data answer whose serverGMT is a day ahead of
     * our clock, then 304, and a log server that keeps the body posted to it.
     */
    private HttpServer dayAheadServer(AtomicReference<String> posted) throws IOException {
        // Port 0 lets the system pick a free port, so parallel or repeated runs do not clash.
        HttpServer fake = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Built after binding, because the port is known only once the server exists.
        String base = "http://localhost:" + fake.getAddress().getPort();
        // getAndSet(true) returns false only for the first /data request. Only that request gets
        // the multipart answer; every later one gets an empty body and therefore a 304.
        AtomicBoolean sent = new AtomicBoolean();
        fake.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The request body is read for every path; only /log keeps it in posted.
            String request = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
            String body = "";
            if (path.equals("/config")) {
                // Both the data server and the log server point back at this same server.
                body = "<configuration><server type=\"data\" url=\"" + base + "/data\" datatype=\"w\"/>"
                        + "<server type=\"log\" url=\"" + base + "/log\"/></configuration>";
            } else if (path.equals("/data") && !sent.getAndSet(true)) {
                ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=B");
                // Our clock plus DAY: at 1,000,000 ms the header is 87,400,000.
                ex.getResponseHeaders().set("serverGMT", Long.toString(System.currentTimeMillis() + DAY));
                // An outer part with boundary B carries subscription s1, with an inner part of
                // boundary C holding one 5-byte file f.txt ("hello") with track id T1.
                body = "--B\r\nContent-Type: multipart/mixed; boundary=C\r\n"
                        + "customerid: me\r\nsubscriptionid: s1\r\n\r\n"
                        + "--C\r\nContent-Type: text/plain\r\nContent-Length: 5\r\n"
                        + "filename: f.txt\r\ntrackid: T1\r\n\r\nhello\r\n--C--\r\n--B--\r\n";
            } else if (path.equals("/log")) {
                posted.set(request);
            }
            byte[] bytes = body.getBytes(ISO_8859_1);
            // 304 with length -1 sends no body, which is what the agent gets once the single
            // answer has gone.
            boolean notModified = path.equals("/data") && body.isEmpty();
            ex.sendResponseHeaders(notModified ? 304 : 200, notModified ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        fake.start();
        return fake;
    }

    @Test
    void postsOneProductStatusPerSubscription() throws Exception {
        Path drop = tmp.resolve("drop");
        // The file sizes 3, 5 and 1 are the byte counts checked below.
        put(drop.resolve("gulf/a.txt"), "aaa");
        put(drop.resolve("gulf/b.txt"), "bbbbb");
        put(drop.resolve("pacific/c.txt"), "c");
        server = startStub(drop);
        // The drop server's serverGMT comes from this same clock, so there is no offset, and
        // receivedtime must fall between before and after.
        long before = System.currentTimeMillis();
        startAgent(configURL(server));
        waitFor("the session", () -> done.size() == 1);
        long after = System.currentTimeMillis();

        String log = Files.readString(drop.resolve("receipts.log"));
        // One productstatus for each subscription folder, holding three products between them.
        assertEquals(2, elements(log, "productstatus").size(), log);
        assertEquals(List.of("gulf:a.txt", "gulf:b.txt", "pacific:c.txt"), products(log, "filename"));
        assertEquals(List.of("gulf:3", "gulf:5", "pacific:1"), products(log, "bytes"));
        for (Element product : elements(log, "product")) {
            // 36 hex digits and hyphens, the length of a UUID string.
            assertTrue(product.getAttribute("trackid").matches("[0-9a-f-]{36}"), log);
            assertTrue(Long.parseLong(product.getAttribute("mseconds")) >= 0, log);
            long received = Long.parseLong(product.getAttribute("receivedtime"));
            assertTrue(received >= before && received <= after, log);
        }
        // After a successful post, no receipts cache is left in dest.
        assertFalse(Files.exists(tmp.resolve("dest/receipts.cache")));
    }

    @Test
    void keepsRefusedReceiptsForTheNextSession() throws Exception {
        Path drop = tmp.resolve("drop");
        Path log = drop.resolve("receipts.log");
        Path cache = tmp.resolve("dest/" + ReceiptCache.CACHE_FILE_NAME);
        // With receipts.log a directory, appending to it fails, so the post is refused and the
        // agent must keep its receipts in the cache.
        Files.createDirectories(log);  // the stand-in then answers 500
        put(drop.resolve("gulf/a.txt"), "aaa");
        server = startStub(drop);
        startAgent(configURL(server));
        waitFor("the first session", () -> done.size() == 1);
        String messages = messages(done.iterator().next().getMessageModel());
        // The refused post is reported in the session's messages.
        assertTrue(messages.contains("posting receipt log"), messages);
        assertTrue(Files.exists(cache));

        model.stop();
        // Removing the directory lets the next post be stored. The same model is then restarted
        // with one new file.
        Files.delete(log);
        put(drop.resolve("gulf/b.txt"), "bb");
        model.start();
        waitFor("the second session", () -> done.size() == 2);
        // The cached a.txt receipt and the new b.txt receipt arrive together in one post, in that
        // order. The cache file is then gone.
        assertEquals(List.of("gulf:a.txt", "gulf:b.txt"), products(Files.readString(log), "filename"));
        assertFalse(Files.exists(cache));
    }

    /** The same session runs again a period (1 minute) later; that run posts only its own subscriptions. */
    @Test
    void nextPeriodDownloadsAgainAndPostsOnlyItsOwnReceipts() throws Exception {
        Path drop = tmp.resolve("drop");
        Path log = drop.resolve("receipts.log");
        put(drop.resolve("pacific/a.txt"), "a");
        server = startStub(drop);
        startAgent(configURL(server));
        waitFor("the first session", () -> done.size() == 1);
        put(drop.resolve("gulf/b.txt"), "b");
        // Waits up to 100,000 ms, checking every 200 ms, for the next period's run.
        long end = System.currentTimeMillis() + 100000;
        String[] posts;
        // The lookahead splits the log before each <receipts> without dropping the tag, so each
        // element is one post. A zero-width match at index 0 gives no empty leading element.
        while ((posts = Files.readString(log).split("(?=<receipts>)")).length < 2) {
            assertTrue(System.currentTimeMillis() < end, "no second run");
            Thread.sleep(200);
        }

        String second = posts[1];
        // pacific/a.txt was moved away after the first run, so the second post names only gulf.
        assertEquals(List.of("gulf:b.txt"), products(second, "filename"));
        assertEquals(1, elements(second, "productstatus").size(), second);
        // Downloads are saved as dest/<subscription>/<filename>.
        assertEquals("b", Files.readString(tmp.resolve("dest/gulf/b.txt")));
    }

    /**
     * Two data servers download at once, the second one long enough that the first posts while it
     * still writes to the shared cache; every file's receipt reaches the log server once, under its
     * own data type and subscription.
     */
    @Test
    void postsEveryReceiptOfTwoDataServersDownloadingAtOnce() throws Exception {
        Path drop = tmp.resolve("drop");
        Path drop2 = tmp.resolve("drop2");
        put(drop.resolve("gulf/a.txt"), "a");
        put(drop.resolve("gulf/b.txt"), "b");
        put(drop.resolve("gulf/c.txt"), "c");
        Files.createDirectories(drop2.resolve("pacific"));
        // 40 << 20 = 41,943,040 zero bytes, so the second download takes long enough to overlap
        // the first post.
        Files.write(drop2.resolve("pacific/big.bin"), new byte[40 << 20]);
        put(drop2.resolve("pacific/d.txt"), "d");
        server = startStub(drop);
        HttpServer second = startStub(drop2);
        // A separate configuration server lists both data servers, as w1 and w2, and one log
        // server on the first, so every receipt lands in drop/receipts.log.
        HttpServer config = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        String first = "http://localhost:" + server.getAddress().getPort() + "/rulebot/";
        String other = "http://localhost:" + second.getAddress().getPort() + "/rulebot/";
        config.createContext("/config", ex -> {
            byte[] xml = ("<configuration>"
                    + "<server type=\"data\" url=\"" + first + "data\" datatype=\"w1\"/>"
                    + "<server type=\"data\" url=\"" + other + "data\" datatype=\"w2\"/>"
                    + "<server type=\"log\" url=\"" + first + "log\"/></configuration>").getBytes(ISO_8859_1);
            ex.sendResponseHeaders(200, xml.length);
            ex.getResponseBody().write(xml);
            ex.close();
        });
        config.start();
        try {
            startAgent("http://localhost:" + config.getAddress().getPort() + "/config");
            waitFor("both sessions", () -> done.size() == 2);
        } finally {
            // These two servers are locals that tearDown does not know about, so the finally block
            // stops them.
            second.stop(0);
            config.stop(0);
        }

        // The log may hold several appended receipts documents, so they are wrapped in one root to
        // parse.
        String log = "<posts>" + Files.readString(drop.resolve("receipts.log")) + "</posts>";
        List<String> received = products(log, "filename");
        // Sorted, because the two sessions may post in either order.
        received.sort(null);
        assertEquals(List.of("gulf:a.txt", "gulf:b.txt", "gulf:c.txt", "pacific:big.bin", "pacific:d.txt"),
                received, log);
        for (Element status : elements(log, "productstatus")) {
            // gulf files came from the w1 server and pacific files from the w2 server.
            assertEquals(status.getAttribute("subscriptionid").equals("gulf") ? "w1" : "w2",
                    status.getAttribute("datatype"), log);
        }
    }

    @Test
    void receiptTimesFollowServerGMT() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>();
        server = dayAheadServer(posted);
        startAgent("http://localhost:" + server.getAddress().getPort() + "/config");
        waitFor("the receipts", () -> posted.get() != null);

        assertEquals(List.of("s1:T1"), products(posted.get(), "trackid"));
        long received = Long.parseLong(elements(posted.get(), "product").get(0).getAttribute("receivedtime"));
        // Within 60,000 ms of now plus a day, which shows the agent shifts receipt times by the
        // server's offset.
        assertEquals(System.currentTimeMillis() + DAY, received, 60000, posted.get());
    }

    @Test
    void cacheLinksItemsToTheOpenSessionAbove() throws Exception {
        AtomicReference<String> posted = new AtomicReference<>();
        server = dayAheadServer(posted);
        // This folder does not exist yet; the assertion below shows that the cache creates it.
        File folder = tmp.resolve("missing/data").toFile();
        ReceiptCache cache = new ReceiptCache(folder);
        cache.cacheSession("grib", props("subscriptionid", "s1"));
        cache.cacheTrackItem(props("trackid", "t1"), "received", 3, 1000, 7);
        cache.endOfSession();
        // Cached after endOfSession and before the next cacheSession, so it has no open session
        // and is not posted.
        cache.cacheTrackItem(props("trackid", "orphan"), "received", 1, 1000, 1);
        cache.cacheSession("grib", props("subscriptionid", "s2"));
        // t2 and t3 both follow the s2 session, so both are posted under s2.
        cache.cacheTrackItem(props("trackid", "t2"), "received", 4, 2000, 8);
        cache.cacheTrackItem(props("trackid", "t3"), "received", 5, 3000, 9);
        cache.close();
        File file = new File(folder, ReceiptCache.CACHE_FILE_NAME);
        assertTrue(file.isFile());

        // Posts straight to the log path with default settings.
        cache.postReceipts(new URL("http://localhost:" + server.getAddress().getPort() + "/log"),
                new AgentSettings());
        assertEquals(List.of("s1:t1", "s2:t2", "s2:t3"), products(posted.get(), "trackid"));
        assertFalse(posted.get().contains("orphan"), posted.get());
        // The cache file is deleted once the post succeeds.
        assertFalse(file.exists());
    }

    /** Cache records without properties read back as they were written. */
    @Test
    void recordsWithoutPropertiesReadBack() {
        // Empty Properties must survive toString and parse unchanged.
        ReceivedSession session = new ReceivedSession(new Properties(), "grib");
        assertEquals(session, ReceivedSession.parse(session.toString()));
        ReceivedTrackItem item = new ReceivedTrackItem(new Properties(), "received", 1000, 3, 7);
        assertEquals(item, ReceivedTrackItem.parse(item.toString()));
    }

    /**
     * Builds Properties with a single entry, for the session and item records above.
     */
    private static Properties props(String key, String value) {
        Properties props = new Properties();
        props.setProperty(key, value);
        return props;
    }
}
