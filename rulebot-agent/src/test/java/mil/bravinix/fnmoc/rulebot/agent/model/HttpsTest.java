/*
 * Runs in-process AgentModel instances against the stub serving HTTPS with a generated localhost
 * key, feeding console answers through System.in and capturing System.out. Key stores are made
 * once per class by the JDK keytool in a static temp folder. Before each test, setUp deletes
 * rulebotTrustStore in the working directory, tees stdout into a buffer and starts the stub;
 * tearDown stops the stub and restores both streams. start writes settings, runs loadSettings,
 * initialize and start, records isRunning and stops the model, so every call is a separate agent
 * reading only its own answers. The class timeout runs tests on a separate thread and ends one
 * that blocks.
 */
package mil.bravinix.fnmoc.rulebot.agent.model;

import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.startStub;
import static mil.bravinix.fnmoc.rulebot.agent.AgentTestSupport.writeSettings;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

import mil.bravinix.fnmoc.rulebot.agent.RulebotAgent;
import mil.bravinix.fnmoc.rulebot.agent.RulebotAgentPKI;

/**
 * The agent over HTTPS against the stand-in: the console trust prompt (no, once, install) with
 * rulebotTrustStore, and client certificates from a PKCS#12 file and from a loader command.
 */
@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpsTest {

    /**
     * A single password serves every generated store and key.
     */
    private static final String PW = "secret";

    @TempDir
    static Path keys;

    @TempDir
    Path dir;

    private HttpServer server;

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * The original streams are kept so tearDown can put them back after setUp and start replace
     * them.
     */
    private final PrintStream stdout = System.out;

    private final InputStream stdin = System.in;

    /** Makes a PKCS#12 key store with one RSA key for the given common name. */
    private static void keyStore(String cn) throws Exception {
        Path store = keys.resolve(cn + ".p12");
        // keytool from the running JDK makes an RSA key pair with a self-signed certificate for
        // CN=<cn>, valid 2 days; inheritIO shows its output in the test log.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", PW,
                "-alias", cn, "-keyalg", "RSA", "-dname", "CN=" + cn, "-validity", "2")
                .inheritIO().start();
        assertEquals(0, keytool.waitFor());
    }

    @BeforeAll
    static void makeKeyStores() throws Exception {
        // localhost is the server's key; softcert and loader are client certificates for the two
        // sources tested.
        keyStore("localhost");
        keyStore("softcert");
        keyStore("loader");
    }

    @BeforeEach
    void setUp() throws Exception {
        // Removes a trust store left in the working directory by an earlier test, so trust starts
        // without installed certificates.
        Files.deleteIfExists(Path.of("rulebotTrustStore"));
        // Each byte goes both to the real console and to out; synchronized keeps writes from
        // several threads from interleaving, and autoflush is on.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public synchronized void write(int b) {
                stdout.write(b);
                out.write(b);
            }
        }, true));
        // The keystore arguments make the stub serve HTTPS with the localhost key.
        server = startStub(dir.resolve("drop"), "--keystore", keys.resolve("localhost.p12").toString(),
                "--storepass", PW);
    }

    @AfterEach
    void tearDown() {
        server.stop(0);
        System.setOut(stdout);
        System.setIn(stdin);
    }

    /**
     * Starts a new agent with the given settings and console answers, and stops it again.
     *
     * @return whether downloading started
     */
    private boolean start(Properties extra, String answers) throws Exception {
        Path cfg = dir.resolve("agent.properties");
        // The host name localhost matches the CN of the server's certificate.
        writeSettings(cfg, "https://localhost:" + server.getAddress().getPort() + "/rulebot/config",
                "rulebot", dir.resolve("data"), extra);
        // Each call gets a fresh stdin holding exactly its answers; reaching the end of it counts
        // as a rejection.
        System.setIn(new ByteArrayInputStream(answers.getBytes()));
        AgentModel model = new AgentModel();
        model.loadSettings(cfg.toString());
        model.initialize();
        model.start();
        // Read before stop, since stop ends downloading.
        boolean running = model.isRunning();
        model.stop();
        return running;
    }

    @Test
    void untrustedServerIsAskedAboutOnTheConsole() throws Exception {
        // "once" after "no" is read only if "no" does not end the prompt
        RulebotAgent.setUseStdio(true);
        // "no" rejects the certificate, so downloading does not start.
        assertFalse(start(null, "no\nonce\n"));
        assertTrue(start(null, "once\n"));
        // once trusts only for that agent, so the next agent asks again and "no" rejects it.
        assertFalse(start(null, "no\n"), "once is asked again");
        // install reads an alias next; the certificate is stored under "stub", as the next line
        // checks.
        assertTrue(start(null, "install\nstub\n"));
        assertTrue(RulebotAgentPKI.getInstance().loadTrustStore().containsAlias("stub"));
        // a prompt now would read the end of the input, which rejects
        assertTrue(start(null, ""), "installed is trusted without asking");
        // The prompt printed the certificate's subject and issuer, both localhost because it is
        // self-signed.
        assertTrue(out.toString().contains("\nSubject: localhost\nIssuer: localhost\n"), out.toString());
    }

    @Test
    void clientCertificateComesFromFileOrLoader() throws Exception {
        // Here the server certificate is installed through the PKI API under alias stub, so no
        // prompt reads the empty input.
        RulebotAgentPKI pki = RulebotAgentPKI.getInstance();
        KeyStore serverKeys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keys.resolve("localhost.p12"))) {
            serverKeys.load(in, PW.toCharArray());
        }
        KeyStore trusted = pki.loadTrustStore();
        trusted.setCertificateEntry("stub", serverKeys.getCertificate("localhost"));
        pki.saveTrustStore(trusted);

        Properties file = new Properties();
        file.setProperty("softCertFile", keys.resolve("softcert.p12").toString());
        // The clear-text password property unlocks the PKCS#12 file.
        file.setProperty("softCertPasswordClearText", PW);
        assertTrue(start(file, ""));
        assertTrue(out.toString().contains("client certificate CN=softcert"), out.toString());

        Properties loader = new Properties();
        // The loader is a command whose standard output is the store's bytes; cat prints the
        // loader store.
        loader.setProperty("softCertLoader", "cat " + keys.resolve("loader.p12"));
        loader.setProperty("softCertPasswordClearText", PW);
        assertTrue(start(loader, ""));
        // out is never cleared, but only the loader store has CN=loader, so this line can come
        // only from the second start.
        assertTrue(out.toString().contains("client certificate CN=loader"), out.toString());
    }
}
