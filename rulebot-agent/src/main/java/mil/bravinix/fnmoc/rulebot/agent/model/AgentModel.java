package mil.bravinix.fnmoc.rulebot.agent.model;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.swing.DefaultListModel;
import javax.swing.ListModel;
import javax.xml.parsers.DocumentBuilderFactory;

import mil.bravinix.fnmoc.commons.http.HttpHandler;
import mil.bravinix.fnmoc.rulebot.agent.AgentModelInterface;
import mil.bravinix.fnmoc.rulebot.agent.AgentSettings;
import mil.bravinix.fnmoc.rulebot.agent.ConfigurePane;
import mil.bravinix.fnmoc.rulebot.agent.DataSessionInterface;
import mil.bravinix.fnmoc.rulebot.agent.DownloadObserver;
import mil.bravinix.fnmoc.rulebot.agent.RulebotAgentPKI;
import mil.bravinix.fnmoc.rulebot.agent.ServerConfiguration;
import mil.bravinix.fnmoc.rulebot.agent.SessionObserver;
import mil.bravinix.fnmoc.rulebot.agent.StateObserver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The agent's model: its settings, the server configuration, the data sessions that download on a
 * schedule, the totals of what they received, the messages and the observers of all of these.
 */
public class AgentModel implements AgentModelInterface, DownloadObserver {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AgentSettings settings = new AgentSettings();

    /** File the settings were read from and are saved to */
    private String settingsFile = DEFAULT_PROPERTIES_FILE_NAME;

    private DefaultListModel messageModel = new DefaultListModel();

    private List<SessionObserver> sessionObservers = new CopyOnWriteArrayList<SessionObserver>();

    private List<StateObserver> stateObservers = new CopyOnWriteArrayList<StateObserver>();

    private List<DataSession> sessions = new CopyOnWriteArrayList<DataSession>();

    private ServerConfiguration logServer = null;

    /** Runs the sessions and the purge while downloading; null while stopped */
    private ScheduledThreadPoolExecutor scheduler = null;

    private volatile boolean running = false;

    /** Guards the totals, apart from the lock that start and stop hold while sessions end */
    private final Object totalsLock = new Object();

    private int totalFiles = 0;

    private long totalBytes = 0;

    private long totalTime = 0;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Makes the timestamp that starts each message.
     *
     * @return the current local time, as yyyy-MM-dd HH:mm:ss
     */
    public static String makeTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * Hands the soft certificate settings to RulebotAgentPKI and routes every https request
     * through its socket factory and trust prompt.
     */
    public void initialize() {
        RulebotAgentPKI pki = RulebotAgentPKI.getInstance();
        pki.setSoftCertFile(settings.getSoftCertFile(), settings.getSoftCertPassword(),
                settings.getSoftCertLoader());
        pki.setupHttpsConnection();
    }

    /**
     * Reads the settings, and the CAC settings from pkcs11.properties, and remembers the file for
     * saving.
     *
     * @param filename the settings file: a local file, or else a classpath resource
     */
    public void loadSettings(String filename) throws IOException, FileNotFoundException {
        InputStream in = RulebotUtilities.makeInputStream(filename);
        try {
            settings = AgentSettings.readAgentSettings(in);
        } finally {
            in.close();
        }
        ConfigurePane.PKIConfiguration cac = RulebotAgentPKI.loadPKIConfiguration();
        settings.setCacEnabled(cac.enabled);
        settings.setCacName(cac.name);
        settings.setCacLibrary(cac.library == null ? new File("") : cac.library);
        settings.setCacOther(cac.other);
        settings.setDownloadSettingsChanged(false);
        settingsFile = filename;
    }

    /**
     * Fetches the configuration and downloads from each data server every period, at most
     * "processes" sessions at once. Does nothing if downloading already runs, and does not start
     * if the configuration cannot be had.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        HttpHandler.setDefaultMaxConnectionsPerHost(settings.getProcesses());
        List<ServerConfiguration> servers = fetchConfiguration();
        if (servers == null) {
            return;
        }
        sessions.clear();
        logServer = null;
        running = true;
        scheduler = new ScheduledThreadPoolExecutor(Math.max(1, settings.getProcesses()));
        scheduler.scheduleAtFixedRate(new Runnable() {
            public void run() {
                purge();
            }
        }, 0, 1, TimeUnit.DAYS);
        for (ServerConfiguration server : servers) {
            if ("log".equalsIgnoreCase(server.getType())) {
                logServer = server;
            } else if ("data".equalsIgnoreCase(server.getType())) {
                DataSession session = new DataSession(this, server, server.getDataType());
                session.registerObserver(this);
                sessions.add(session);
            }
        }
        // The observers see each session before it runs, so a view can give it a message list
        updateAllSessions();
        for (final DataSession session : sessions) {
            scheduler.scheduleAtFixedRate(new Runnable() {
                public void run() {
                    try {
                        session.run();
                    } catch (RuntimeException e) {
                        session.error(session.getName() + ": " + e, e);
                    }
                }
            }, 0, session.getServer().getPeriodMinutes(), TimeUnit.MINUTES);
        }
        message("Downloading started: " + sessions.size() + " data server(s)");
    }

    /**
     * Gets the server list from the configuration server.
     *
     * @return the servers, or null after saying in the messages why there are none
     */
    private List<ServerConfiguration> fetchConfiguration() {
        URL url = settings.getConfigURL();
        HttpHandler handler = HttpHandler.getGetInstance(url.toExternalForm(), null);
        try {
            RulebotUtilities.setCredentials(handler, url, settings);
            int rc = handler.executeMethod();
            if (rc != HttpHandler.SC_OK) {
                message("Configuration server " + url + " answered " + handler.getStatusText() + " (" + rc + ")");
                return null;
            }
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(handler.getResponseBodyAsStream()).getElementsByTagName("server");
            List<ServerConfiguration> servers = new ArrayList<ServerConfiguration>();
            for (int i = 0; i < nodes.getLength(); i++) {
                Element server = (Element) nodes.item(i);
                URL serverURL = new URL(server.getAttribute("url"));
                String dataType = server.getAttribute("datatype");
                if (server.hasAttribute("period")) {
                    servers.add(new ServerConfiguration(server.getAttribute("type"), serverURL, dataType,
                            Integer.parseInt(server.getAttribute("period").trim())));
                } else {
                    servers.add(new ServerConfiguration(server.getAttribute("type"), serverURL, dataType));
                }
            }
            return servers;
        } catch (Exception e) {
            logger.debug("Configuration failed", e);
            message("Could not get the configuration from " + url + ": " + e.getMessage());
            return null;
        } finally {
            handler.releaseConnection();
        }
    }

    /**
     * Stops new downloads, terminates the running sessions and returns once they have ended.
     */
    public synchronized void stop() {
        if (!running) {
            return;
        }
        running = false;
        scheduler.shutdown();
        for (DataSession session : sessions) {
            session.terminate();
        }
        try {
            scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            logger.warn("Interrupted while waiting for the sessions to end");
        }
        scheduler = null;
        message("Downloading stopped");
        notifyStateObservers();
    }

    /**
     * Stops downloading before the agent exits.
     */
    public void shutdown() {
        stop();
    }

    /**
     * @return true while downloading runs
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * @return true while a session is connected or downloading
     */
    public boolean isAnySessionActive() {
        for (DataSession session : sessions) {
            if (session.getState() == DataSessionInterface.RUNNING
                    || session.getState() == DataSessionInterface.REQUESTED) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return the settings in force
     */
    public AgentSettings getSettings() {
        return settings;
    }

    /**
     * Puts new settings in force: saves them to the settings file, hands the certificate and CAC
     * settings to RulebotAgentPKI, and restarts running downloads if the settings differ.
     *
     * @param newSettings the new settings
     */
    public void modifySettings(AgentSettings newSettings) {
        boolean restart = running && !newSettings.equals(settings);
        if (restart) {
            stop();
        }
        settings = newSettings;
        try {
            OutputStream out = RulebotUtilities.makeOutputStream(settingsFile, true);
            try {
                settings.writeAgentSettings(out);
            } finally {
                out.close();
            }
            message("Settings saved to " + settingsFile);
        } catch (IOException e) {
            logger.error("Could not save settings", e);
            message("Could not save settings to " + settingsFile + ": " + e.getMessage());
        }
        RulebotAgentPKI pki = RulebotAgentPKI.getInstance();
        pki.setSoftCertFile(settings.getSoftCertFile(), settings.getSoftCertPassword(),
                settings.getSoftCertLoader());
        try {
            pki.setCacSettings(settings.isCacEnabled(), settings.getCacName(), settings.getCacLibrary(),
                    settings.getCacOther());
        } catch (IOException e) {
            logger.error("Could not save CAC settings", e);
            message("Could not save CAC settings: " + e.getMessage());
        }
        if (restart) {
            start();
        }
    }

    /**
     * @return the server that receipts are posted to, or null if the configuration named none
     */
    public ServerConfiguration getLogServer() {
        return logServer;
    }

    /**
     * Deletes the files under the data folder that are older than the purgeOlderThan setting, in
     * days; 0 never purges.
     */
    void purge() {
        int days = settings.getPurgeOlderThan();
        if (days > 0) {
            int count = purge(settings.getDestFolder(), System.currentTimeMillis() - days * DAY_MILLIS);
            if (count > 0) {
                message("Purged " + count + " file(s) older than " + days + " day(s)");
            }
        }
    }

    private int purge(File folder, long before) {
        int count = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    count += purge(file, before);
                } else if (file.lastModified() < before && file.delete()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Adds a message, after a timestamp, to the message list, and logs it.
     *
     * @param text the message
     */
    public void message(String text) {
        logger.info(text);
        addMessage(messageModel, makeTimestamp() + " " + text);
    }

    /**
     * Adds a message to a message list on the event thread.
     *
     * @param messageModel the message list
     * @param msg          the message
     */
    static void addMessage(final DefaultListModel messageModel, final String msg) {
        if (EventQueue.isDispatchThread()) {
            messageModel.addElement(msg);
        } else {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    messageModel.addElement(msg);
                }
            });
        }
    }

    /**
     * @return the list of messages, changed on the event thread only
     */
    public ListModel getMessageModel() {
        return messageModel;
    }

    /**
     * Tells the observers that a session changed its state.
     *
     * @param session the session
     */
    public void sessionStateChanged(DataSession session) {
        notifySessionObservers(session);
        notifyStateObservers();
    }

    /**
     * Adds a received file to the totals and tells the observers.
     */
    public void fileReceived(DataSessionInterface session, long byteCount, long time) {
        synchronized (totalsLock) {
            totalFiles++;
            totalBytes += byteCount;
            totalTime += time;
        }
        notifySessionObservers(session);
        notifyStateObservers();
    }

    public int getTotalFiles() {
        synchronized (totalsLock) {
            return totalFiles;
        }
    }

    public long getTotalBytes() {
        synchronized (totalsLock) {
            return totalBytes;
        }
    }

    public long getTotalTime() {
        synchronized (totalsLock) {
            return totalTime;
        }
    }

    public void registerObserver(SessionObserver observer) {
        sessionObservers.add(observer);
    }

    public void removeObserver(SessionObserver observer) {
        sessionObservers.remove(observer);
    }

    public void registerObserver(StateObserver observer) {
        stateObservers.add(observer);
    }

    public void removeObserver(StateObserver observer) {
        stateObservers.remove(observer);
    }

    /**
     * Sends every session to the session observers.
     */
    public void updateAllSessions() {
        for (DataSession session : sessions) {
            notifySessionObservers(session);
        }
    }

    private void notifySessionObservers(DataSessionInterface session) {
        for (SessionObserver observer : sessionObservers) {
            observer.sessionUpdate(session);
        }
    }

    private void notifyStateObservers() {
        for (StateObserver observer : stateObservers) {
            observer.stateUpdate();
        }
    }
}
