package mil.bravinix.fnmoc.rulebot.agent.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

import mil.bravinix.fnmoc.commons.http.HttpHandler;
import mil.bravinix.fnmoc.rulebot.agent.AgentSettings;

/**
 * Static utility methods for the Rulebot application.
 * 
 */
public class RulebotUtilities {

    /**
     * Makes an InputStream for a specified filename. The method first
     * tries to find the resource in the JNLP persistence store. If that fails,
     * the method looks for a file with the given pathname, and if that fails,
     * then it looks for a classpath resource with that name. If that fails, a
     * FileNotFoundException is thrown.
     * 
     * @param filename the pathname of the input stream.
     * @return an InputStream bound to the filename.
     * @throws FileNotFoundException in the event that the method fails to find
     *             an InputStream for the filename.
     */

    public static InputStream makeInputStream(String filename) throws FileNotFoundException {
        // Any failure here, whether JNLP is absent, the URL is malformed or no entry is stored,
        // falls through to the local file and then the classpath.
        try {
            PersistenceService store = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
            BasicService basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            // The store key is the codebase URL text with the filename appended directly, so the
            // same filename must be used when reading, writing and removing.
            return store.get(new URL(basic.getCodeBase().toString() + filename)).getInputStream();
        } catch (Exception e) {
            try {
                return new FileInputStream(filename);
            } catch (FileNotFoundException f) {
                // The leading slash makes the lookup start at the classpath root rather than this
                // class's package.
                InputStream in = RulebotUtilities.class.getResourceAsStream("/" + filename);
                if (in == null) {
                    throw new FileNotFoundException(filename);
                } else {
                    return in;
                }
            }
        }
    }

    /**
     * Makes an OutputStream for a specified filename. The method first
     * tries to use the JNLP persistence store, creating the entry if it does
     * not exist yet. If the JNLP services are unavailable, a local file with
     * the given pathname is opened instead.
     * 
     * @param filename the pathname of the output stream.
     * @param overwrite true to overwrite existing contents, false to append.
     * @return an OutputStream bound to the filename.
     * @throws IOException if the stream cannot be opened.
     */

    public static OutputStream makeOutputStream(String filename, boolean overwrite) throws IOException {
        try {
            PersistenceService store = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
            BasicService basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            URL url = new URL(basic.getCodeBase().toString() + filename);
            try {
                // With max 8192 and length 7500, only 692 bytes remain, so appending raises the
                // max to 16384.
                FileContents file = store.get(url);
                // grow the store entry when appending and little room is left
                if (!overwrite && ((file.getMaxLength() - file.getLength()) < 1024))
                    file.setMaxLength(file.getMaxLength() + 8192);
                return file.getOutputStream(overwrite);
            } catch (FileNotFoundException e) {
                // A new entry starts with an 8192-byte maximum.
                store.create(url, 8192);
                return store.get(url).getOutputStream(overwrite);
            }
        } catch (UnavailableServiceException e) {
            // FileOutputStream takes an append flag, so it is the inverse of overwrite.
            return new FileOutputStream(filename, !overwrite);
        }
    }

    /**
     * Removes the file that is bound to the filename.
     * 
     * @param filename the file to remove.
     */

    public static void removeFile(String filename) {
        try {
            PersistenceService store = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
            BasicService basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");
            store.delete(new URL(basic.getCodeBase().toString() + filename));
        } catch (Exception e) { // JNLP unavailable or no stored entry
        }
        (new File(filename)).delete();
    }

    /**
     * Gives a handler the settings' credentials, for NESSO sign-on and for basic authentication
     * with the server of the URL, and the settings' proxy, if one is set.
     *
     * @param handler  the handler of a request to url
     * @param url      the URL requested
     * @param settings the agent settings
     */
    public static void setCredentials(HttpHandler handler, URL url, AgentSettings settings) {
        handler.setUsername(settings.getUsername());
        handler.setPassword(settings.getPassword());
        int port = url.getPort();
        if (port < 0)
            port = url.getDefaultPort();
        handler.setAuthentication(url.getHost(), port, settings.getUsername(), settings.getPassword());
        String proxyHost = settings.getProxyHost();
        if (proxyHost != null  &&  !proxyHost.equals("")) {
            String proxyUser = settings.getProxyUser();
            if (proxyUser != null  &&  !proxyUser.equals(""))
                handler.setProxy(proxyHost, settings.getProxyPort(), proxyUser, settings.getProxyPassword());
            else
                handler.setProxy(proxyHost, settings.getProxyPort());
        }
    }
}
