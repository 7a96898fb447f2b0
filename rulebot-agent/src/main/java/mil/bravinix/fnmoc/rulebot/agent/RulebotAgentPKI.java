/*
 * Holds the agent's client-certificate and trust settings and turns them into the https socket
 * factory used by commons-httpclient. A singleton reads the PKCS#11 token settings from the
 * configuration file when it is first created. Building the SSLContext combines an optional
 * PKCS#11 provider, an optional PKCS#12 key file and an optional key store printed by an external
 * command into one key manager, and pairs it with a JKS trust store. Once setupHttpsConnection has
 * registered the protocol, changing the key settings, the token settings or the trust store
 * registers it again, so later connections pick up the new keys.
 */
package mil.bravinix.fnmoc.rulebot.agent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.LinkedList;
import java.util.List;

import javax.jnlp.BasicService;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.KeyStoreBuilderParameters;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

import mil.bravinix.fnmoc.commons.http.AuthSSLInitializationError;
import mil.bravinix.fnmoc.commons.http.AuthSSLProtocolSocketFactory;
import mil.bravinix.fnmoc.commons.http.SSLContextBuilder;
import mil.bravinix.fnmoc.rulebot.agent.model.RulebotUtilities;

import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulebotAgentPKI {

    /**
     * Name of the token configuration file. getPkcs11Provider looks for it on the JNLP codebase,
     * then in the working directory, then on the class path; the load and store methods reach it
     * through RulebotUtilities.
     */
    public static final String PKCS_CONFIG_FILENAME = "pkcs11.properties";

    /**
     * Used both as the RulebotUtilities stream name and, in setupHttpsConnection, as a File path,
     * so createSocketFactory reads the same store that saveTrustStore writes.
     */
    private static final String TRUST_STORE_NAME = "rulebotTrustStore";

    /**
     * The same password is used both to store and to load the trust store, so the two must stay in
     * step or loading fails.
     */
    private static final char[] TRUST_STORE_PASSWORD = "rulebotAgent".toCharArray();

    /**
     * The PKCS#12 key file. The empty default path is skipped by createSocketFactory because it
     * only uses a file that exists.
     */
    private File softCertFile = new File("");

    /**
     * Password for the PKCS#12 file and for the loader's output. It must not be null, because
     * setupHttpsConnection calls toCharArray on it.
     */
    private String softCertPassword = "";

    /**
     * Command line run by loadCertificate. Null means no external loader is used.
     */
    private String softCertLoader = null;

    /**
     * Set true only after loadCac has read the whole configuration file, or by setCacSettings. It
     * decides whether storeCac writes the file or removes it.
     */
    private boolean cacEnabled = false;

    private String cacName = "";

    private File cacLibrary = new File("");

    /**
     * Every configuration line other than the name and library lines, kept verbatim and joined
     * with newlines.
     */
    private String cacOther = "";

    /**
     * Created on first demand and added to the JVM-wide provider list. It is null until a provider
     * has been built and again after resetPkcs11Provider.
     */
    private AuthProvider pkcs11Provider = null;

    /**
     * Non-null once setupHttpsConnection has run. The setters use it as the signal to register the
     * https protocol again.
     */
    private Protocol pkiProtocol = null;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * Used for token login through the PKCS#11 key store builder. It logs a PasswordCallback
     * without filling in a password, and throws UnsupportedCallbackException for any other
     * callback type.
     */
    private CallbackHandler callbackHandler = new CallbackHandler() {

        public void handle(Callback[] callbacks) throws IOException,
                UnsupportedCallbackException {

            for (int i = 0; i < callbacks.length; i++) {
                if (callbacks[i] instanceof PasswordCallback) {
                    logger.debug("PasswordCallback");
                } else {
                    throw new UnsupportedCallbackException(callbacks[i],
                            "Unrecognized Callback");
                }
            }
        }
    };

    private static RulebotAgentPKI agentPKI = null;

    private RulebotAgentPKI() {
    }

    /**
     * The first call creates the instance and runs loadCac; later calls return that same object
     * and read nothing again.
     */
    public static RulebotAgentPKI getInstance() {
        if (agentPKI == null) {
            agentPKI = new RulebotAgentPKI();
            agentPKI.loadCac();
        }
        return agentPKI;
    }

    /**
     * Returns the cached provider if there is one. Otherwise it loads a provider class by name and
     * builds it from the first configuration source found. It returns null when no provider class
     * exists or no configuration could be read.
     */
    public synchronized Provider getPkcs11Provider() {

        // already initialized
        if (pkcs11Provider != null) {
            return pkcs11Provider;
        }

        // try and get the correct PKCS#11 provider class
        Class<?> providerClass = null;

        try {
            // Loading by reflection lets the agent run on JVMs that have neither provider class;
            // in that case it returns null without logging.
            providerClass = Class.forName("sun.security.pkcs11.SunPKCS11");
        } catch (ClassNotFoundException e) {
            try {
                providerClass = Class.forName("com.ibm.crypto.pkcs11.provider.IBMPKCS11");
            } catch (ClassNotFoundException e2) {
                // no PKCS#11 provider available
                return null;
            }
        }

        try {
            logger.debug("Making new PKCS#11 Provider");

            // check if JWS is available
            PersistenceService persistence = (PersistenceService) ServiceManager.lookup("javax.jnlp.PersistenceService");
            BasicService basic = (BasicService) ServiceManager.lookup("javax.jnlp.BasicService");

            logger.debug("PersistenceService found.");

            // try and get the pkcs11.properties file from the code base
            FileContents contents = persistence.get(new URL(basic.getCodeBase().toString()
                    + PKCS_CONFIG_FILENAME));
            InputStream is = contents.getInputStream();
            // This is the provider constructor that reads its configuration from a stream.
            pkcs11Provider = (AuthProvider) providerClass.getConstructor(new Class[] { InputStream.class })
                    .newInstance(new Object[] { is });
            is.close();

        } catch (IOException ioException) {
            logger.debug("No pkcs11.properties file found");
        } catch (UnavailableServiceException e) {
            try {
                // no JWS: use a local file, or else the one on the class path
                File pkcsFile = new File(PKCS_CONFIG_FILENAME);
                if (pkcsFile.exists()) {
                    logger.debug("JWS not found -- using " + pkcsFile.getPath());
                    // This constructor takes a path, which is resolved against the working
                    // directory.
                    pkcs11Provider = (AuthProvider) providerClass.getConstructor(new Class[] { String.class })
                            .newInstance(new Object[] { PKCS_CONFIG_FILENAME });
                } else {
                    URL url = getClass().getResource("/" + PKCS_CONFIG_FILENAME);
                    if (url != null) {
                        logger.debug("No initialization file " + pkcsFile.getPath() + " found -- using "
                                + url);
                        // a class path resource has no file name, so the provider reads it as a stream
                        InputStream is = url.openStream();
                        pkcs11Provider = (AuthProvider) providerClass.getConstructor(new Class[] { InputStream.class })
                                .newInstance(new Object[] { is });
                        is.close();
                    }
                }
            } catch (Exception notLoaded) {
                logger.warn("CAC can not be initialized under this Java version");
            }
        } catch (Exception otherException) {
            logger.warn("CAC can not be initialized under this Java version");
        }

        if (pkcs11Provider != null) {
            // Registering adds the provider to the JVM-wide list that resetPkcs11Provider removes
            // it from by name. Setting the handler routes token login prompts to callbackHandler.
            Security.addProvider(pkcs11Provider);
            pkcs11Provider.setCallbackHandler(callbackHandler);
            logger.debug("pkcs11 provider initialized");
        } else {
            logger.debug("No pkcs11 provider available");
        }

        return pkcs11Provider;
    }

    /**
     * Clears the cache so the next getPkcs11Provider call builds a new provider, for example from
     * a changed library path.
     */
    public synchronized void resetPkcs11Provider() {
        if (pkcs11Provider != null) {
            Security.removeProvider(pkcs11Provider.getName());
        }
        pkcs11Provider = null;
    }

    /**
     * Compares only the settings fields, and treats two nulls as equal; the provider and the
     * protocol are ignored.
     */
    @Override
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }

        if (other == null || other.getClass() != getClass()) {
            return false;
        }

        RulebotAgentPKI that = (RulebotAgentPKI) other;
        return cacEnabled == that.cacEnabled
                && (cacName == that.cacName || (cacName != null && cacName
                        .equals(that.cacName)))
                && (cacLibrary == that.cacLibrary || (cacLibrary != null && cacLibrary
                        .equals(that.cacLibrary)))
                && (cacOther == that.cacOther || (cacOther != null && cacOther
                        .equals(that.cacOther)))
                && (softCertFile == that.softCertFile || (softCertFile != null && softCertFile
                        .equals(that.softCertFile)))
                && (softCertPassword == that.softCertPassword || (softCertPassword != null && softCertPassword
                        .equals(that.softCertPassword)))
                && (softCertLoader == that.softCertLoader || (softCertLoader != null && softCertLoader
                        .equals(that.softCertLoader)));
    }

    @Override
    public int hashCode() {
        // Folds in the same fields as equals, each multiplied by 31 in turn, with null counting as
        // 0, so that equal objects hash alike.
        int hash = 7;
        hash = 31 * hash + (cacEnabled ? 1 : 0);
        hash = 31 * hash + (cacName == null ? 0 : cacName.hashCode());
        hash = 31 * hash + (cacLibrary == null ? 0 : cacLibrary.hashCode());
        hash = 31 * hash + (cacOther == null ? 0 : cacOther.hashCode());
        hash = 31 * hash + (softCertFile == null ? 0 : softCertFile.hashCode());
        hash = 31 * hash + (softCertPassword == null ? 0 : softCertPassword.hashCode());
        hash = 31 * hash + (softCertLoader == null ? 0 : softCertLoader.hashCode());
        return hash;
    }

    /**
     * The anonymous builder captures the arguments, and the context is made when the returned
     * factory calls createSSLContext. Because getPkcs11Provider is called at that point, a
     * provider reset in between is rebuilt.
     */
    public ProtocolSocketFactory createSocketFactory(final File keyFile,
            final char[] keyPassword, final File trustFile, final char[] trustPassword,
            final String keyLoader) {
        logger.debug("Creating new ProtocolSocketFactory");
        SSLContextBuilder builder = new SSLContextBuilder() {

            public SSLContext createSSLContext() {
                try {
                    logger.debug("Creating SSLContext");
                    // The key sources are added in this order: token, PKCS#12 file, external
                    // loader. All of them are offered to a single key manager.
                    List<KeyStore.Builder> builderList = new LinkedList<KeyStore.Builder>();

                    // the PKCS#11 provider, if available
                    Provider provider = getPkcs11Provider();
                    if (provider != null) {
                        // CallbackHandlerProtection makes the token ask for its PIN through
                        // callbackHandler rather than through a fixed password.
                        builderList.add(KeyStore.Builder.newInstance("PKCS11", provider, new KeyStore.CallbackHandlerProtection(
                                RulebotAgentPKI.this.callbackHandler)));
                    }

                    // PKCS#12 keyFile if available
                    if ((keyFile != null) && keyFile.exists()) {
                        // A null provider selects the default PKCS12 implementation. Because of
                        // the exists check, the default empty path is skipped.
                        builderList.add(KeyStore.Builder.newInstance("PKCS12", null, keyFile,
                                new KeyStore.PasswordProtection(keyPassword)));
                    }

                    // certificate obtained from an external process
                    if (keyLoader != null) {
                        // The loader output is decrypted with the same password as the PKCS#12
                        // file.
                        KeyStore certStore = loadCertificate(keyLoader, keyPassword);
                        if (certStore != null) {
                            builderList.add(KeyStore.Builder.newInstance(certStore,
                                    new KeyStore.PasswordProtection(keyPassword)));
                        }
                    }

                    KeyManagerFactory kmf = null;
                    KeyManager[] kms = null;

                    // With no key sources, kms stays null, and SSLContext.init then falls back to
                    // its default key managers.
                    if (!builderList.isEmpty()) {
                        KeyStoreBuilderParameters parameter = new KeyStoreBuilderParameters(
                                builderList);
                        // NewSunX509 is the key manager algorithm that accepts
                        // KeyStoreBuilderParameters, which lets several key stores be offered
                        // together.
                        kmf = KeyManagerFactory.getInstance("NewSunX509");
                        kmf.init(parameter);
                        kms = kmf.getKeyManagers();

                        for (int i = 0; i < kms.length; ++i) {
                            if (kms[i] instanceof X509KeyManager) {
                                kms[i] = new AgentX509KeyManagerImpl((X509KeyManager) kms[i]);
                            }
                        }
                    }

                    // form the trust managers
                    TrustManager[] tm = null;
                    // A null trustFile leaves tm null, so SSLContext.init uses the JVM's default
                    // trust managers.
                    if (trustFile != null) {

                        TrustManagerFactory tmf = null;
                        KeyStore trustStore = KeyStore.getInstance("JKS");
                        try {
                            // A missing trust file gives an empty store, so the first run works
                            // before saveTrustStore has written one.
                            final InputStream is = RulebotUtilities.makeInputStream(trustFile.getPath());
                            trustStore.load(is, trustPassword);
                            is.close();
                        } catch (FileNotFoundException notFound) {
                            trustStore.load(null, "".toCharArray());
                        }
                        final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
                        logger.debug("Default algorithm is '" + algorithm + '\'');
                        tmf = TrustManagerFactory.getInstance(algorithm);

                        tmf.init(trustStore);
                        tm = tmf.getTrustManagers();

                        // Used when the default algorithm yields no trust managers; the store is
                        // the same and only the algorithm changes.
                        if (tm.length == 0) {
                            // the default algorithm gave no trust managers, so fall back to "IbmX509"
                            logger.debug("Got no trust managers--trying IbmX509");
                            tmf = TrustManagerFactory.getInstance("IbmX509");
                            tmf.init(trustStore);
                            tm = tmf.getTrustManagers();
                            logger.debug("myTM has " + tm.length + " elements");
                        }

                        // wrap the X509 trust managers
                        for (int i = 0; i < tm.length; ++i) {
                            if (tm[i] instanceof X509TrustManager) {
                                // The wrapper gets this instance along with the original trust
                                // manager.
                                tm[i] = new AgentX509TrustManagerImpl((X509TrustManager) tm[i],
                                        RulebotAgentPKI.this);
                            }
                        }
                    }

                    SSLContext sslcontext = SSLContext.getInstance("TLS");
                    // A null SecureRandom makes the context use the default source.
                    sslcontext.init(kms, tm, null);
                    return sslcontext;
                } catch (NoSuchAlgorithmException e) {
                    logger.error("Unsupported algorithm exception: " + e, e);
                    throw new AuthSSLInitializationError(
                            "Unsupported algorithm exception: " + e.getMessage());
                } catch (KeyStoreException e) {
                    logger.error("Keystore exception: " + e, e);
                    throw new AuthSSLInitializationError("Keystore exception: "
                            + e.getMessage());
                } catch (GeneralSecurityException e) {
                    logger.error("General security exception: " + e, e);
                    throw new AuthSSLInitializationError(
                            "Key management exception: " + e.getMessage());
                } catch (IOException e) {
                    logger.error("I/O exception: " + e, e);
                    throw new AuthSSLInitializationError(
                            "I/O error reading keystore/truststore file: "
                                    + e.getMessage());
                }
            }
        };
        return new AuthSSLProtocolSocketFactory(builder);
    }

    /**
     * Runs the command, parses its standard output as a PKCS#12 store using the password, and logs
     * its error output. It returns null if starting the process, parsing or reading fails, or if
     * the command exits with a non-zero code.
     */
    protected KeyStore loadCertificate(String command, char[] password) {

        KeyStore result = null;
        Runtime runtime = Runtime.getRuntime();
        try {

            // start an external process and load the certificate from its output
            final Process process = runtime.exec(command);
            // Error output is drained on its own thread so the process cannot stall on a full
            // error pipe while standard output is being read here.
            Thread errorThread = new Thread(new Runnable() {

                public void run() {
                    BufferedReader bufferedReader = new BufferedReader(
                            new InputStreamReader(process.getErrorStream()));
                    String errorInput = null;
                    try {
                        while ((errorInput = bufferedReader.readLine()) != null) {
                            logger.warn(errorInput);
                        }
                    } catch (IOException e) {
                        logger.warn(e.getLocalizedMessage(), e);
                    } finally {
                        try {
                            bufferedReader.close();
                        } catch (IOException e) {
                            logger.warn(e.getLocalizedMessage(), e);
                        }
                    }
                }
            });
            errorThread.start();
            BufferedInputStream bufferedInputStream = new BufferedInputStream(
                    process.getInputStream());
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(bufferedInputStream, password);
                result = keyStore;
            } catch (NoSuchAlgorithmException e) {
                logger.warn(e.getLocalizedMessage(), e);
            } catch (CertificateException e) {
                logger.warn(e.getLocalizedMessage(), e);
            } catch (IOException e) {
                logger.warn(e.getLocalizedMessage(), e);
            } finally {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    logger.warn(e.getLocalizedMessage(), e);
                }
            }

            try {
                // exitValue throws if the process is still running, so the wait has to happen
                // first. The join makes sure all error lines are logged before returning.
                process.waitFor();
                errorThread.join();
            } catch (InterruptedException e) {
                logger.warn(e.getLocalizedMessage(), e);
            }
            final int SUCCESS = 0;

            // A non-zero exit discards the store even if it parsed.
            if (process.exitValue() != SUCCESS) {
                result = null;
            }
        } catch (IOException e) {
            logger.warn(e.getLocalizedMessage(), e);
        } catch (KeyStoreException e) {
            logger.warn(e.getLocalizedMessage(), e);
        }
        return result;
    }

    /**
     * Builds a factory from the current soft-cert fields and the trust store file. Registering
     * under "https" replaces any earlier https protocol for every commons-httpclient connection,
     * using default port 443.
     */
    public void setupHttpsConnection() {
        ProtocolSocketFactory factory = createSocketFactory(softCertFile,
                softCertPassword.toCharArray(), new File(TRUST_STORE_NAME),
                TRUST_STORE_PASSWORD, softCertLoader);

        pkiProtocol = new Protocol("https", factory, 443);
        Protocol.registerProtocol("https", pkiProtocol);
    }

    /**
     * The finally block re-registers https even when storing fails, but only if it was already set
     * up, so the next context reads the trust store from disk again.
     */
    public void saveTrustStore(KeyStore keyStore) throws IOException, KeyStoreException,
            NoSuchAlgorithmException, CertificateException {
        try {
            OutputStream os = RulebotUtilities.makeOutputStream(TRUST_STORE_NAME, true);
            keyStore.store(os, TRUST_STORE_PASSWORD);
            os.close();
        } finally {
            if (pkiProtocol != null) {
                setupHttpsConnection();
            }
        }
    }

    /**
     * Returns an empty but usable store when the file does not exist yet, because load(null, ...)
     * initialises an empty key store.
     */
    public KeyStore loadTrustStore() throws KeyStoreException, IOException,
            NoSuchAlgorithmException, CertificateException {
        KeyStore result = KeyStore.getInstance(KeyStore.getDefaultType());

        try {
            InputStream is = RulebotUtilities.makeInputStream(TRUST_STORE_NAME);
            result.load(is, TRUST_STORE_PASSWORD);
            is.close();
        } catch (FileNotFoundException notFound) {
            result.load(null, "".toCharArray());
        }

        return result;
    }

    /**
     * Parses the configuration file into a fresh PKIConfiguration. enabled is true only if the
     * whole file was read. If the file is missing or unreadable, enabled is false, but any fields
     * parsed before the error keep their values.
     */
    public static ConfigurePane.PKIConfiguration loadPKIConfiguration() {
        ConfigurePane.PKIConfiguration result = new ConfigurePane.PKIConfiguration();
        result.enabled = false;
        try {
            InputStream is = RulebotUtilities.makeInputStream(PKCS_CONFIG_FILENAME);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer otherConfig = new StringBuffer();
            String line = reader.readLine();
            int eqPosition;
            while (line != null) {
                String compareLine = line.trim().toLowerCase();
                // Matching is on the trimmed, lower-cased prefix. "Name = token" gives the name
                // "token", and a line with no '=' gives indexOf -1 and keeps the whole trimmed
                // line.
                if (compareLine.startsWith("name")) {
                    eqPosition = line.indexOf('=');
                    result.name = line.substring(eqPosition + 1).trim();
                } else if (compareLine.startsWith("library")) {
                    eqPosition = line.indexOf('=');
                    result.library = new File(line.substring(eqPosition + 1).trim());
                } else {
                    if (otherConfig.length() > 0) {
                        otherConfig.append('\n');
                    }
                    otherConfig.append(line);
                }
                line = reader.readLine();
            }
            result.other = otherConfig.toString();
            result.enabled = true;

            is.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
        return result;
    }

    /**
     * Writes the name line, then the library line with an absolute path, then the other lines, in
     * a form loadPKIConfiguration parses back. A disabled configuration deletes the file instead.
     */
    public static void storePKIConfiguration(ConfigurePane.PKIConfiguration config) throws IOException {
        if (config.enabled) {
            OutputStream os = RulebotUtilities.makeOutputStream(PKCS_CONFIG_FILENAME, true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            StringBuffer allConfig = new StringBuffer("name=" + config.name
                    + '\n');
            allConfig.append("library=" + config.library.getAbsolutePath()
                    + '\n');
            allConfig.append(config.other);
            writer.write(allConfig.toString());
            writer.close();
        } else {
            RulebotUtilities.removeFile(PKCS_CONFIG_FILENAME);
        }
    }

    /**
     * Uses the same parsing as loadPKIConfiguration, but fills this instance's fields. cacEnabled
     * is set only after every line has been read.
     */
    private void loadCac() {
        cacEnabled = false;
        try {
            InputStream is = RulebotUtilities.makeInputStream(PKCS_CONFIG_FILENAME);

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer otherConfig = new StringBuffer();
            String line = reader.readLine();
            int eqPosition;
            while (line != null) {
                String compareLine = line.trim().toLowerCase();
                if (compareLine.startsWith("name")) {
                    eqPosition = line.indexOf('=');
                    cacName = line.substring(eqPosition + 1).trim();
                } else if (compareLine.startsWith("library")) {
                    eqPosition = line.indexOf('=');
                    cacLibrary = new File(line.substring(eqPosition + 1).trim());
                } else {
                    if (otherConfig.length() > 0) {
                        otherConfig.append('\n');
                    }
                    otherConfig.append(line);
                }
                line = reader.readLine();
            }
            cacOther = otherConfig.toString();
            cacEnabled = true;

            is.close();
        } catch (FileNotFoundException ex) {
        } catch (IOException ex) {
        }
    }

    /**
     * getPkcs11Provider builds providers only from the configuration file, never from these
     * fields, so the file must be written before https is registered again.
     */
    private void storeCac() throws IOException {
        if (cacEnabled) {
            OutputStream os = RulebotUtilities.makeOutputStream(PKCS_CONFIG_FILENAME, true);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os));
            StringBuffer allConfig = new StringBuffer("name=" + cacName + '\n');
            allConfig.append("library=" + cacLibrary.getAbsolutePath() + '\n');
            allConfig.append(cacOther);
            writer.write(allConfig.toString());
            writer.close();
        } else {
            RulebotUtilities.removeFile(PKCS_CONFIG_FILENAME);
        }

        if (pkiProtocol != null) {
            setupHttpsConnection();
        }
    }

    public File getSoftCertFile() {
        return softCertFile;
    }

    public String getSoftCertPassword() {
        return softCertPassword;
    }

    public void setSoftCertFile(File softCertFile, String softCertPassword,
            String softCertLoader) {
        // Does nothing unless the file, the password or the loader differs from the current value,
        // each compared so that two nulls are equal. This avoids needless rebuilds of the https
        // protocol.
        if (!((softCertFile == this.softCertFile) || ((softCertFile != null) && softCertFile
                .equals(this.softCertFile)))
                || !((softCertPassword == this.softCertPassword) || ((softCertPassword != null) && softCertPassword
                        .equals(this.softCertPassword)))
                || !((softCertLoader == this.softCertLoader) || ((softCertLoader != null) && softCertLoader
                        .equals(this.softCertLoader)))) {
            this.softCertFile = softCertFile;
            this.softCertPassword = softCertPassword;
            this.softCertLoader = softCertLoader;
            if (pkiProtocol != null) {
                setupHttpsConnection();
            }
        }
    }

    public String getSoftCertLoader() {
        return softCertLoader;
    }

    public boolean isCacEnabled() {
        return cacEnabled;
    }

    public File getCacLibrary() {
        return cacLibrary;
    }

    public String getCacName() {
        return cacName;
    }

    public String getCacOther() {
        return cacOther;
    }

    public void setCacSettings(boolean cacEnabled, String cacName,
            File cacLibrary, String cacOther) throws IOException {
        if ((cacEnabled != this.cacEnabled)
                || !((cacName == this.cacName) || ((cacName != null) && cacName
                        .equals(this.cacName)))
                || !((cacLibrary == this.cacLibrary) || ((cacLibrary != null) && cacLibrary
                        .equals(this.cacLibrary)))
                || !((cacOther == this.cacOther) || ((cacOther != null) && cacOther
                        .equals(this.cacOther)))) {
            // The old provider is dropped before the new settings are stored, so the context built
            // by storeCac makes a provider from the newly written file.
            resetPkcs11Provider();
            this.cacEnabled = cacEnabled;
            this.cacName = cacName;
            this.cacLibrary = cacLibrary;
            this.cacOther = cacOther;
            storeCac();
        }
    }
}
