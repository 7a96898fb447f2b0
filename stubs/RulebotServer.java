/*
 * RulebotServer: a stand-in for the Rulebot configuration, data and log servers and the NESSO
 * sign-on service, for trying and testing the agent. It uses the JDK only and runs as a single
 * source file:
 *
 *     java stubs/RulebotServer.java [--port N] [--drop DIR] [--user NAME] [--password PW]
 *                                   [--nesso] [--keystore FILE.p12 --storepass PW]
 *
 * Each subfolder of the drop folder is one subscription. Every regular file in it (other than
 * subscription.xml, the subscription's metadata) is sent once to the agent and then moved into
 * the subfolder's "sent" folder. Receipts posted to the log server are appended to receipts.log
 * in the drop folder; make receipts.log a directory to have the log server refuse posts.
 */

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.helpers.DefaultHandler;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;

/**
 * Stand-in for the Rulebot configuration, data and log servers and the NESSO sign-on service.
 * All paths are served by one handler, which dispatches on the request path.
 */
public class RulebotServer implements HttpHandler {
    private static final String USAGE = "usage: java RulebotServer.java [--port N] [--drop DIR]"
            + " [--user NAME] [--password PW] [--nesso] [--keystore FILE.p12 --storepass PW]";
    private static final String COOKIE = "nessosession";
    private static final String METADATA = "subscription.xml";
    private static final String SENT = "sent";
    private static final String CRLF = "\r\n";

    private final Path drop;
    private final String user;
    private final String password;
    private final boolean nesso;
    private final String scheme;
    private int port;
    /** Sign-on cookie values handed out by /nesso/submit. */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    /** Held while a data answer is built, so that no file is sent twice. */
    private final Object dataLock = new Object();

    private RulebotServer(Path drop, String user, String password, boolean nesso, String scheme) {
        this.drop = drop;
        this.user = user;
        this.password = password;
        this.nesso = nesso;
        this.scheme = scheme;
    }

    /**
     * Starts the stand-in from the command line and leaves it running.
     *
     * @param args  the options described in {@link #start(String[])}.
     */
    public static void main(String[] args) {
        try {
            start(args);
        } catch (IllegalArgumentException iae) {
            System.err.println(iae.getMessage());
            System.err.println(USAGE);
            System.exit(2);
        } catch (IOException | GeneralSecurityException e) {
            System.err.println("RulebotServer cannot start: " + e);
            System.exit(1);
        }
    }

    /**
     * Creates, starts and returns a stand-in server listening on the loopback address. Stop it
     * with {@code stop(0)}.
     *
     * @param args  options: {@code --port N} (default 8180, 0 picks a free port), {@code --drop DIR}
     *              (default "drop", created if missing), {@code --user NAME} and
     *              {@code --password PW} (default "rulebot" for both), {@code --nesso} (require
     *              the sign-on), {@code --keystore FILE.p12 --storepass PW} (serve HTTPS).
     * @return the running server; its address holds the bound port.
     * @throws IllegalArgumentException  if an option is unknown or lacks its value.
     * @throws IOException  if the drop folder, the key store or the port cannot be used.
     * @throws GeneralSecurityException  if the key store cannot give an SSL context.
     */
    public static HttpServer start(String[] args) throws IOException, GeneralSecurityException {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String name = args[i];
            if (name.equals("--nesso")) {
                opts.put(name, "true");
            } else if (List.of("--port", "--drop", "--user", "--password", "--keystore", "--storepass")
                    .contains(name)) {
                if (i + 1 >= args.length) {
                    throw new IllegalArgumentException("Option " + name + " needs a value");
                }
                opts.put(name, args[++i]);
            } else {
                throw new IllegalArgumentException("Unknown option: " + name);
            }
        }
        int port;
        try {
            port = Integer.parseInt(opts.getOrDefault("--port", "8180"));
        } catch (NumberFormatException nfe) {
            throw new IllegalArgumentException("Bad port: " + opts.get("--port"));
        }
        String keystore = opts.get("--keystore");
        if (keystore != null && !opts.containsKey("--storepass")) {
            throw new IllegalArgumentException("--keystore needs --storepass");
        }
        Path drop = Paths.get(opts.getOrDefault("--drop", "drop")).toAbsolutePath();
        Files.createDirectories(drop);
        RulebotServer stub = new RulebotServer(drop, opts.getOrDefault("--user", "rulebot"),
                opts.getOrDefault("--password", "rulebot"), opts.containsKey("--nesso"),
                keystore == null ? "http" : "https");

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(
                    sslContext(Paths.get(keystore), opts.get("--storepass").toCharArray())) {
                @Override
                public void configure(HttpsParameters params) {
                    SSLParameters ssl = getSSLContext().getDefaultSSLParameters();
                    ssl.setWantClientAuth(true);
                    params.setSSLParameters(ssl);
                }
            });
            server = https;
        }
        stub.port = server.getAddress().getPort();
        server.createContext("/", stub);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "RulebotServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        System.out.println("RulebotServer listening on " + stub.scheme + "://localhost:" + stub.port
                + "/rulebot/config (drop folder " + drop + ", user " + stub.user
                + (stub.nesso ? ", sign-on required" : "") + ")");
        return server;
    }

    /**
     * Builds an SSL context serving the key in a PKCS#12 store and accepting any client
     * certificate.
     */
    private static SSLContext sslContext(Path file, char[] storepass)
            throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, storepass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, storepass);
        TrustManager anyClient = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType)
                    throws CertificateException {
                throw new CertificateException("Server chains are not checked here");
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), new TrustManager[] {anyClient}, null);
        return context;
    }

    /**
     * Answers one request: sign-on pages, then the sign-on check, then the Rulebot servers.
     *
     * @param ex  the exchange to answer.
     */
    @Override
    public void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String line = ex.getRequestMethod() + " " + path + " from " + ex.getRemoteAddress();
        if (ex instanceof HttpsExchange) {
            try {
                Certificate[] peer = ((HttpsExchange)ex).getSSLSession().getPeerCertificates();
                line += ", client certificate " + ((X509Certificate)peer[0]).getSubjectX500Principal();
            } catch (SSLPeerUnverifiedException spue) {
                line += ", no client certificate";
            }
        }
        System.out.println(line);
        try {
            if (nesso && path.startsWith("/nesso/")) {
                handleSignOn(ex, path);
            } else if (nesso && !signedOn(ex)) {
                String query = ex.getRequestURI().getRawQuery();
                String asked = base(ex) + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
                redirect(ex, base(ex) + "/nesso/login?target=" + encode(asked));
            } else if (path.equals("/rulebot/config")) {
                if (checkMethod(ex, "GET") && checkBasic(ex)) {
                    String xml = "<configuration>\n"
                            + "  <server type=\"data\" url=\"" + base(ex) + "/rulebot/data\""
                            + " datatype=\"weather\" period=\"1\"/>\n"
                            + "  <server type=\"log\" url=\"" + base(ex) + "/rulebot/log\"/>\n"
                            + "</configuration>\n";
                    send(ex, 200, "text/xml", xml);
                }
            } else if (path.equals("/rulebot/data")) {
                if (checkMethod(ex, "POST")) {
                    handleData(ex);
                }
            } else if (path.equals("/rulebot/log")) {
                if (checkMethod(ex, "POST") && checkBasic(ex)) {
                    handleLog(ex);
                }
            } else {
                send(ex, 404, "text/plain", "Not found: " + path + "\n");
            }
        } catch (Exception e) {
            System.out.println("  failed: " + e);
            try {
                send(ex, 500, "text/plain", e + "\n");
            } catch (IOException | RuntimeException ignore) {
                // The answer was already started or the client has gone.
            }
        } finally {
            ex.close();
        }
    }

    /** Answers the agent's data request: 403, 304, or the files of every subscription. */
    private void handleData(HttpExchange ex) throws IOException {
        Document request;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            byte[] body = ex.getRequestBody().readAllBytes();
            DocumentBuilder builder = factory.newDocumentBuilder();
            builder.setErrorHandler(new DefaultHandler());  // throws on fatal errors, prints nothing
            request = builder.parse(new ByteArrayInputStream(body));
        } catch (Exception e) {
            send(ex, 400, "text/plain", "Bad agentRequest: " + e + "\n");
            return;
        }
        if (!user.equals(text(request, "user")) || !password.equals(text(request, "password"))) {
            send(ex, 403, "text/plain", "Wrong user or password\n");
            return;
        }
        synchronized (dataLock) {
            Map<Path, List<Path>> subscriptions = new TreeMap<>();
            try (Stream<Path> folders = Files.list(drop)) {
                for (Path folder : folders.filter(Files::isDirectory).collect(Collectors.toList())) {
                    try (Stream<Path> files = Files.list(folder)) {
                        List<Path> toSend = files.filter(Files::isRegularFile)
                                .filter(f -> !f.getFileName().toString().equals(METADATA))
                                .sorted().collect(Collectors.toList());
                        if (!toSend.isEmpty()) {
                            subscriptions.put(folder, toSend);
                        }
                    }
                }
            }
            if (subscriptions.isEmpty()) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
            String outer = "outer" + UUID.randomUUID().toString().replace("-", "");
            ex.getResponseHeaders().set("Content-Type", "multipart/mixed; boundary=" + outer);
            ex.getResponseHeaders().set("serverGMT", Long.toString(System.currentTimeMillis()));
            ex.sendResponseHeaders(200, 0);
            OutputStream out = new BufferedOutputStream(ex.getResponseBody());
            for (Map.Entry<Path, List<Path>> sub : subscriptions.entrySet()) {
                String name = sub.getKey().getFileName().toString();
                String inner = "inner" + UUID.randomUUID().toString().replace("-", "");
                write(out, "--" + outer + CRLF
                        + "Content-Type: multipart/mixed; boundary=" + inner + CRLF
                        + "customerid: " + user + CRLF + "subscriptionid: " + name + CRLF
                        + "aoiname: " + name + CRLF + "subscriptionname: " + name + CRLF
                        + "loginname: " + user + CRLF + CRLF);
                Path meta = sub.getKey().resolve(METADATA);
                if (Files.isRegularFile(meta)) {
                    byte[] bytes = Files.readAllBytes(meta);
                    write(out, "--" + inner + CRLF + "Content-Type: text/xml" + CRLF
                            + "Content-Description: subscription/meta-data" + CRLF
                            + "Content-Length: " + bytes.length + CRLF + CRLF);
                    out.write(bytes);
                    write(out, CRLF);
                }
                for (Path file : sub.getValue()) {
                    byte[] bytes = Files.readAllBytes(file);
                    write(out, "--" + inner + CRLF + "Content-Type: " + contentType(file) + CRLF
                            + "Content-Length: " + bytes.length + CRLF
                            + "filename: " + file.getFileName() + CRLF
                            + "trackid: " + UUID.randomUUID() + CRLF + CRLF);
                    out.write(bytes);
                    write(out, CRLF);
                }
                write(out, "--" + inner + "--" + CRLF);
            }
            write(out, "--" + outer + "--" + CRLF);
            out.flush();
            // The whole answer has been written: move the files so they are sent only once.
            for (Map.Entry<Path, List<Path>> sub : subscriptions.entrySet()) {
                Path sent = Files.createDirectories(sub.getKey().resolve(SENT));
                for (Path file : sub.getValue()) {
                    System.out.println("  sent " + drop.relativize(file) + ", " + Files.size(file) + " bytes");
                    Files.move(file, sent.resolve(file.getFileName()), REPLACE_EXISTING);
                }
            }
        }
    }

    /** Prints the posted receipts and appends them to receipts.log; 500 if that fails. */
    private void handleLog(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String text = new String(body, StandardCharsets.UTF_8);
        System.out.println("  receipts:\n" + text);
        try {
            Path log = drop.resolve("receipts.log");
            Files.write(log, body, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            if (!text.endsWith("\n")) {
                Files.write(log, new byte[] {'\n'}, StandardOpenOption.APPEND);
            }
        } catch (IOException ioe) {
            System.out.println("  could not append to receipts.log: " + ioe);
            send(ex, 500, "text/plain", "Could not store receipts: " + ioe + "\n");
            return;
        }
        send(ex, 200, "text/plain", "Receipts stored\n");
    }

    /** Serves the sign-on pages: login, submit and return. */
    private void handleSignOn(HttpExchange ex, String path) throws IOException {
        Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) {
            params.putAll(parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
        }
        String target = params.getOrDefault("target", "");
        if (path.equals("/nesso/login")) {
            String reason = params.get("reason");
            String html = "<html><head><title>Sign on</title></head><body>\n<h1>Sign on</h1>\n"
                    + (reason == null ? "" : "<p><b>" + escape(reason) + "</b></p>\n")
                    + "<form action=\"/nesso/submit\" method=\"post\">\n"
                    + "User name: <input type=\"text\" name=\"username\" value=\"\"><br>\n"
                    + "Password: <input type=\"password\" name=\"password\" value=\"\"><br>\n"
                    + "<input type=\"hidden\" name=\"target\" value=\"" + escape(target) + "\">\n"
                    + "<input type=\"submit\" name=\"login\" value=\"Log in\">\n"
                    + "</form>\n</body></html>\n";
            send(ex, 200, "text/html; charset=UTF-8", html);
        } else if (path.equals("/nesso/submit")) {
            if (user.equals(params.get("username")) && password.equals(params.get("password"))) {
                byte[] bytes = new byte[16];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.add(token);
                ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + "; Path=/");
                System.out.println("  signed on " + params.get("username"));
                redirect(ex, base(ex) + "/nesso/return?target=" + encode(target));
            } else {
                System.out.println("  sign-on refused for " + params.get("username"));
                redirect(ex, base(ex) + "/nesso/login?reason=" + encode("Invalid user name or password")
                        + "&target=" + encode(target));
            }
        } else if (path.equals("/nesso/return")) {
            // Only go back into this server, so the stand-in is no open redirector.
            redirect(ex, target.startsWith(base(ex) + "/") ? target : base(ex) + "/rulebot/config");
        } else {
            send(ex, 404, "text/plain", "Not found: " + path + "\n");
        }
    }

    /** Tells whether the request carries a sign-on cookie that this server issued. */
    private boolean signedOn(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE) && tokens.contains(pair[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Checks HTTP basic authentication; answers 401 and returns false when it is wrong. */
    private boolean checkBasic(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                byte[] decoded = Base64.getDecoder().decode(header.substring(6).trim());
                String expected = user + ":" + password;
                if (expected.equals(new String(decoded, StandardCharsets.UTF_8))
                        || expected.equals(new String(decoded, StandardCharsets.ISO_8859_1))) {
                    return true;
                }
            } catch (IllegalArgumentException iae) {
                // Not base 64: refused below.
            }
        }
        ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"rulebot\"");
        send(ex, 401, "text/plain", "Authentication required\n");
        return false;
    }

    /** Answers 405 and returns false when the request does not use the given method. */
    private boolean checkMethod(HttpExchange ex, String method) throws IOException {
        if (ex.getRequestMethod().equals(method)) {
            return true;
        }
        ex.getResponseHeaders().set("Allow", method);
        send(ex, 405, "text/plain", "Use " + method + "\n");
        return false;
    }

    /** Returns scheme://host:port of this server as the client named it. */
    private String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || !host.matches("[A-Za-z0-9.\\-]+(:[0-9]+)?|\\[[0-9A-Fa-f:.]+\\](:[0-9]+)?")) {
            host = "localhost:" + port;
        }
        return scheme + "://" + host;
    }

    /** Returns the guessed content type of a file, application/octet-stream if unknown. */
    private static String contentType(Path file) throws IOException {
        String name = file.getFileName().toString();
        String type = URLConnection.guessContentTypeFromName(name);
        if (type == null) {
            type = Files.probeContentType(file);
        }
        if (type == null && name.matches("(?i).*\\.(grb|grib|grb2|grib2)")) {
            type = "application/x-grib";
        }
        return type == null ? "application/octet-stream" : type;
    }

    /** Returns the text of the first element with the given name, or null. */
    private static String text(Document doc, String element) {
        NodeList nodes = doc.getElementsByTagName(element);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    /** Parses name=value pairs of a URL-encoded query or form body. */
    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null) {
            for (String pair : form.split("&")) {
                if (!pair.isEmpty()) {
                    String[] nv = pair.split("=", 2);
                    params.put(URLDecoder.decode(nv[0], StandardCharsets.UTF_8),
                            nv.length > 1 ? URLDecoder.decode(nv[1], StandardCharsets.UTF_8) : "");
                }
            }
        }
        return params;
    }

    private static String encode(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void write(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.ISO_8859_1));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        ex.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
