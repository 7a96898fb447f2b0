package mil.bravinix.fnmoc.rulebot.agent;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import mil.bravinix.fnmoc.commons.http.HttpHandler;
import mil.bravinix.fnmoc.commons.http.HttpHandlerException;
import mil.bravinix.fnmoc.rulebot.agent.model.RulebotUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps receipt confirmation records in a file in the data folder until they are posted to the log
 * server. Each line is one record: a ReceivedSession, a ReceivedTrackItem, or the end of the
 * session above. An item belongs to the nearest session above it that has not ended. Records that
 * could not be posted stay in the file and go with the next post. Caches of sessions running at once
 * share the file; each writes its session's record again above its next line when another cache's
 * line or a post came in between.
 */
public class ReceiptCache {

    /** Name of the cache file in the data folder */
    public static final String CACHE_FILE_NAME = "receipts.cache";

    /** Line that ends a session */
    private static final String END_OF_SESSION = "EndOfSession";

    /** Sessions of several servers share the one file */
    private static final Object LOCK = new Object();

    /** Cache that wrote the last line, or null after a post; guarded by LOCK */
    private static ReceiptCache lastWriter;

    private File file;

    /** Record of the session the next items belong to, END_OF_SESSION when none is open */
    private String session = END_OF_SESSION;

    /** Whether the session's record is not written yet */
    private boolean pending;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Uses the cache file in the data folder, creating the folder if it is missing.
     *
     * @param folder the data folder
     * @throws IOException if the folder or the file cannot be written
     */
    public ReceiptCache(File folder) throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException(folder.getPath() + ": could not create directory");
        }
        file = new File(folder, CACHE_FILE_NAME);
    }

    /**
     * Records the start of a subscription's session, written above its first item or its end.
     *
     * @param dataType   data type of the server
     * @param properties the session's customer and subscription ids
     */
    public void cacheSession(String dataType, Properties properties) throws IOException {
        session = new ReceivedSession(properties, dataType).toString();
        pending = true;
    }

    /**
     * Records a received item.
     *
     * @param properties the item's headers
     * @param message    status message, such as "received"
     * @param bytes      number of bytes received
     * @param time       time it was received, in milliseconds since 1970
     * @param elapsed    milliseconds the transfer took
     */
    public void cacheTrackItem(Properties properties, String message, long bytes, long time,
            long elapsed) throws IOException {
        write(new ReceivedTrackItem(properties, message, time, bytes, elapsed).toString());
    }

    /**
     * Records the end of the current session.
     */
    public void endOfSession() throws IOException {
        write(END_OF_SESSION);
        session = END_OF_SESSION;
    }

    private void write(String line) throws IOException {
        synchronized (LOCK) {
            PrintWriter writer = new PrintWriter(new FileWriter(file, true));
            if (pending || (lastWriter != this && !line.equals(END_OF_SESSION))) {
                writer.println(session);
            }
            writer.println(line);
            writer.close();
            pending = false;
            lastWriter = this;
            if (writer.checkError()) {
                throw new IOException(file.getPath() + ": write failed");
            }
        }
    }

    /**
     * Ends the cache's writing; the records stay in the file, which is closed after each one.
     */
    public void close() {
    }

    /**
     * Posts every record in the cache file to the log server as a &lt;receipts&gt; document, and
     * removes the file when the server accepts it.
     *
     * @param url      URL of the log server
     * @param settings settings with the credentials and the proxy
     * @throws IOException          if the file cannot be read or the post fails
     * @throws HttpHandlerException if the server refuses the post or the sign-on fails
     */
    public void postReceipts(URL url, AgentSettings settings) throws IOException, HttpHandlerException {
        synchronized (LOCK) {
            if (!file.exists()) {
                return;
            }
            List<ReceivedSession> sessions = new ArrayList<ReceivedSession>();
            ReceivedSession session = null;
            BufferedReader reader = new BufferedReader(new FileReader(file));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("ReceivedSession[")) {
                        session = ReceivedSession.parse(line);
                        sessions.add(session);
                    } else if (line.startsWith("ReceivedTrackItem[") && session != null) {
                        ReceivedTrackItem.parse(line).setSession(session);
                    } else if (line.equals(END_OF_SESSION)) {
                        session = null;
                    } else {
                        logger.warn("Receipt record left out: " + line);
                    }
                }
            } finally {
                reader.close();
            }
            StringBuffer xml = new StringBuffer("<receipts>\n");
            for (ReceivedSession received : sessions) {
                xml.append(received.toXML());
            }
            xml.append("</receipts>\n");

            HttpHandler handler = HttpHandler.getPostInstance(url.toExternalForm(), xml.toString(),
                    "text/xml", "UTF-8", null);
            RulebotUtilities.setCredentials(handler, url, settings);
            try {
                int rc = handler.executeMethod();
                if (rc != HttpHandler.SC_OK) {
                    throw new HttpHandlerException("Log server refused the receipts: "
                            + handler.getStatusText() + " (" + rc + ")");
                }
            } finally {
                handler.releaseConnection();
            }
            if (!file.delete()) {
                logger.warn(file.getPath() + ": could not remove posted receipts");
            }
            lastWriter = null;
        }
    }
}
