package mil.bravinix.fnmoc.rulebot.agent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * AgentSettings
 * 
 * <br><br>
 * 
 * This class holds the Agent's user settings and reads/writes them as a properties stream.
 * <br><br>
 * The settings include:
 * <li> Access settings for the configuration server (URL, username, domain, encrypted password). </li>
 * <li> Listening port (default: 8100). </li>
 * <li> Number of downloading processes (default: 4). </li>
 * <li> Command words used to control the Agent (e.g.: SHOW, HIDE, START, STOP, SHUTDOWN). </li>
 * <li> Whether the output should be verbose (default: false). </li>
 */
public class AgentSettings {

	/** The default URL from which the configuration settings are downloaded */
	private static final String DEFAULT_CONFIGURATION_URL = "http://configserver.example/rulebot/ConfigServer";
	/** Set whenever a setting that affects downloading has changed */
	private boolean downloadSettingsChanged = false;
	/** The username used to access the configuration server */
	private String username = "";
	/** The domain in which the username resides */
	private String domain = "";
	/** The password used to access the configuration server (kept encrypted) */
	private String password = "";
	/** The soft certificate file */
	private File softCertFile = new File("");
	/** The soft certificate password (kept encrypted) */
	private String softCertPassword = "";
	/** The classname of the SoftCertLoader that needs to be used */
	private String softCertLoader = null; 
	/** The host name of the proxy */
	private String proxyHost = "";
	/** The port of the proxy */
	private int proxyPort = -1;
	/** The user name for the proxy */
	private String proxyUser = "";
	/** The password for the proxy (kept encrypted) */
	private String proxyPassword = "";
	/** The age threshold for purging older files */
	private int purgeOlderThan = 0;
	/** The port the Agent listens on */
	private int port = 8100;
	/** The root destination folder in which the local Rulebot data will be stored */
	private File destFolder = new File("rulebotdata");
	/** 
	 * The subfolder pattern (below destFolder) into which each file is put, using %{...} placeholders.
	 */
	private String subFolder = "%{aoiname}/%{filename}";
	/** The number of downloading processes that are allowed */
	private int processes = 4;
	/** The command word to shut down the Agent */
	private String shutdown = "SHUTDOWN";
	/** The command word to show the Agent console window */
	private String show = "SHOW";
	/** The command word to hide the Agent console window */
	private String hide = "HIDE";
	/** The command word to start the Agent */
	private String start = "START";
	/** The command word to stop the Agent */
	private String stop = "STOP";
	/** Whether the Agent should output extra information for debugging purposes */
	private boolean verbose = false;
	/** The URL from which the agent configuration settings come */
	private URL configURL;
	/** The location of the help file */
	private String helpFileName = "/AgentHelp.html";
	
	/** Whether we are using CAC for certificate loading */
	public boolean cacEnabled = false;
	/** The CAC reader (by name) which should be used */
	public String cacName = "";
	/** The PKCS11 shared library to use for the CAC */
	public File cacLibrary = new File("");
	/** An additional CAC setting */
	public String cacOther = "";	

	/** Title written into the properties stream */
	private static final String CONFIG_TITLE = "Rulebot Agent Properties";
	
	/**
	 * Default Constructor - construct with our default values, set using defaults set in the variable declarations above.
	 * This also sets the "configURL" using the default URL constant.
	 */
	public AgentSettings() {
		try {
			this.configURL = new URL(DEFAULT_CONFIGURATION_URL);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
	}
	
	/**
	 * Copy Constructor.
	 * @param copyMe The AgentSettings object from which to copy the settings
	 */
	public AgentSettings(AgentSettings copyMe) {
		this.username = copyMe.getUsername();
		this.domain = copyMe.getDomain();
		this.setPassword(copyMe.getPassword());
		this.softCertFile = copyMe.getSoftCertFile();
		this.setSoftCertPassword(copyMe.getSoftCertPassword());
		this.softCertLoader = copyMe.getSoftCertLoader();
		
		this.proxyHost = copyMe.getProxyHost();
		this.proxyPort = copyMe.getProxyPort();
		this.proxyUser = copyMe.getProxyUser();
		this.setProxyPassword(copyMe.getProxyPassword());
		
		this.purgeOlderThan = copyMe.getPurgeOlderThan();
		this.destFolder = copyMe.getDestFolder();
		this.subFolder = copyMe.getSubFolder();
		this.processes = copyMe.getProcesses();
		this.verbose = copyMe.isVerbose();		
		
		this.cacEnabled = copyMe.isCacEnabled();
		this.cacName = copyMe.getCacName();
		this.cacLibrary = copyMe.getCacLibrary();
		this.cacOther = copyMe.getCacOther();
		
		this.configURL = copyMe.getConfigURL();
		this.helpFileName = copyMe.getHelpFileName();
		
		this.port = copyMe.getPort();
		this.hide = copyMe.getHide();
		this.show =copyMe.getShow();
		this.shutdown = copyMe.getShutdown();
		this.start = copyMe.getStart();
		this.stop = copyMe.getStop();		
	}
	
	/**
	 * Equals.
	 * Compare this class to another object, viewing all of our internal data.
	 */
	public boolean equals(Object obj)	{
		if (obj == this) {
			return true;
		}
		if((obj == null) || (obj.getClass() != this.getClass())) {
			return false;  
		}
		AgentSettings settings = (AgentSettings) obj;
		
		return ((this.username == settings.username) || (this.username != null && username.equals(settings.username)))
			&& ((this.domain == settings.domain) || (this.domain != null && domain.equals(settings.domain)))
			&& ((this.password == settings.password) || (this.password != null && password.equals(settings.password)))
			&& ((this.softCertFile == settings.softCertFile) || (this.softCertFile != null && softCertFile.equals(settings.softCertFile)))
			&& ((this.softCertPassword == settings.softCertPassword) || (this.softCertPassword != null && softCertPassword.equals(settings.softCertPassword)))
			&& ((this.softCertLoader == settings.softCertLoader) || (this.softCertLoader != null && softCertLoader.equals(settings.softCertLoader)))
			&& ((this.proxyHost == settings.proxyHost) || (this.proxyHost != null && proxyHost.equals(settings.proxyHost)))
			&&  this.proxyPort == settings.proxyPort
			&& ((this.proxyUser == settings.proxyUser) || (this.proxyUser != null && proxyUser.equals(settings.proxyUser)))
			&& ((this.proxyPassword == settings.proxyPassword) || (this.proxyPassword != null && proxyPassword.equals(settings.proxyPassword)))
			&& ((this.destFolder == settings.destFolder) || (this.destFolder != null && destFolder.equals(settings.destFolder)))
			&& ((this.subFolder == settings.subFolder) || (this.subFolder != null && subFolder.equals(settings.subFolder)))
			&&  this.port == settings.port
			&&  this.processes == settings.processes
			&& ((this.shutdown == settings.shutdown) || (this.shutdown != null && shutdown.equals(settings.shutdown)))
			&& ((this.show == settings.show) || (this.show != null && show.equals(settings.show)))
			&& ((this.stop == settings.stop) || (this.stop != null && stop.equals(settings.stop)))
			&& ((this.start == settings.start) || (this.start != null && start.equals(settings.start)))
			&& ((this.hide == settings.hide) || (this.hide != null && hide.equals(settings.hide)))
			&&  this.verbose == settings.verbose
			&& ((this.configURL == settings.configURL) || (this.configURL != null && configURL.equals(settings.configURL)))
			&& ((this.helpFileName == settings.helpFileName) || (this.helpFileName != null && helpFileName.equals(settings.helpFileName)))
			&&  this.purgeOlderThan == settings.purgeOlderThan
			&&  this.cacEnabled == settings.cacEnabled
			&& ((this.cacName == settings.cacName) || (this.cacName != null && cacName.equals(settings.cacName)))
			&& ((this.cacLibrary == settings.cacLibrary) || (this.cacLibrary != null && cacLibrary.equals(settings.cacLibrary)))
			&& ((this.cacOther == settings.cacOther) || (this.cacOther != null && cacOther.equals(settings.cacOther)));
	}
	
	/**
	 * Compute a hash of all of our internal data.
	 */
	public int hashCode() {
		int hash = 7;
		hash = 31 * hash + (username == null ? 0 : username.hashCode()); 
		hash = 31 * hash + (domain == null ? 0 : domain.hashCode()); 
		hash = 31 * hash + (password == null ? 0 : password.hashCode()); 
		hash = 31 * hash + (softCertFile == null ? 0 : softCertFile.hashCode()); 
		hash = 31 * hash + (softCertPassword == null ? 0 : softCertPassword.hashCode()); 
		hash = 31 * hash + (softCertLoader == null ? 0 : softCertLoader.hashCode()); 
		hash = 31 * hash + (proxyHost == null ? 0 : proxyHost.hashCode()); 
		hash = 31 * hash + proxyPort; 
		hash = 31 * hash + (proxyUser == null ? 0 : proxyUser.hashCode()); 
		hash = 31 * hash + (proxyPassword == null ? 0 : proxyPassword.hashCode()); 
		hash = 31 * hash + (destFolder == null ? 0 : destFolder.hashCode()); 
		hash = 31 * hash + (subFolder == null ? 0 : subFolder.hashCode()); 
		hash = 31 * hash + port; 
		hash = 31 * hash + processes; 
		hash = 31 * hash + (shutdown == null ? 0 : shutdown.hashCode()); 
		hash = 31 * hash + (show == null ? 0 : show.hashCode()); 
		hash = 31 * hash + (stop == null ? 0 : stop.hashCode()); 
		hash = 31 * hash + (start == null ? 0 : start.hashCode()); 
		hash = 31 * hash + (hide == null ? 0 : hide.hashCode()); 
		hash = 31 * hash + (verbose ? 1 : 0); 
		hash = 31 * hash + (configURL == null ? 0 : configURL.hashCode()); 
		hash = 31 * hash + (helpFileName == null ? 0 : helpFileName.hashCode()); 
		hash = 31 * hash + purgeOlderThan; 
		hash = 31 * hash + (cacEnabled ? 1 : 0); 
		hash = 31 * hash + (cacName == null ? 0 : cacName.hashCode()); 
		hash = 31 * hash + (cacLibrary == null ? 0 : cacLibrary.hashCode()); 
		hash = 31 * hash + (cacOther == null ? 0 : cacOther.hashCode()); 
		return hash;
	}

	/**
	 * Return a new settings object based upon settings read-in from the saved properties.
	 * @param inStream The stream from which to read-in the saved data; this stream will remain open after this method exits. Callers must close the stream. 
	 */
	public static AgentSettings readAgentSettings(InputStream inStream) throws IOException {
		Properties agentProps = new Properties();
		AgentSettings settings = new AgentSettings();

		// Read-in the saved properties
		agentProps.load(inStream);
		
		// Update the settings using the loaded data.
		settings.setUsername(agentProps.getProperty("user",settings.getUsername()));
		settings.setDomain(agentProps.getProperty("domain",settings.getDomain()));
		settings.setHelpFileName(agentProps.getProperty("helpFileName",settings.getHelpFileName()));

		settings.setDestFolder(new File(agentProps.getProperty("destFolder",settings.getDestFolder().getPath())));
		settings.setSubFolder(agentProps.getProperty("subFolder",settings.getSubFolder()));

		// A clear-text password gets encrypted; otherwise the stored value is already encrypted.
		if(agentProps.containsKey("passwordClearText")) {
			settings.setPassword(agentProps.getProperty("passwordClearText",""));
		} else {
			settings.password = agentProps.getProperty("password","");
		}
		
		settings.setSoftCertFile(new File(agentProps.getProperty("softCertFile",settings.getSoftCertFile().getPath())));
		// A clear-text password gets encrypted; otherwise the stored value is already encrypted.
		if(agentProps.containsKey("softCertPasswordClearText")) {
			settings.setSoftCertPassword(agentProps.getProperty("softCertPasswordClearText",""));
		} else {
			settings.softCertPassword = agentProps.getProperty("softCertPassword","");
		}

		settings.softCertLoader = agentProps.getProperty("softCertLoader",null);
		
		settings.proxyHost = agentProps.getProperty("proxyHost",settings.getProxyHost());
		settings.proxyUser = agentProps.getProperty("proxyUser",settings.getProxyUser());
		
		// A clear-text password gets encrypted; otherwise the stored value is already encrypted.
		if(agentProps.containsKey("proxyPasswordClearText")) {
			settings.setProxyPassword(agentProps.getProperty("proxyPasswordClearText",""));
		} else {
			settings.proxyPassword = agentProps.getProperty("proxyPassword","");
		}
		
		// An unparsable proxy port leaves the default in place
		try {
			settings.setProxyPort(Integer.parseInt(agentProps.getProperty("proxyPort",Integer.toString(settings.getProxyPort()))));
		} catch (NumberFormatException nfe) {
			// Keep the default. 
		}
		
		try {
			settings.setPurgeOlderThan(Integer.parseInt(agentProps.getProperty("purgeOlderThan",Integer.toString(settings.getPurgeOlderThan()))));	
		} catch (NumberFormatException nfe) {
			// Keep the default. 
		}
		
		// Configuration URL, falling back to the current one
		URL configURL = settings.getConfigURL();
		settings.setConfigURL(new URL(agentProps.getProperty("configURL", (configURL == null ? "" : configURL.toExternalForm()) ) ));		
		
		// An unparsable port leaves the default in place
		try {
			settings.setPort(Integer.parseInt(agentProps.getProperty("port",Integer.toString(settings.getPort()))));
		} catch (NumberFormatException nfe) {
			// Keep the default. 
		}

		// An unparsable process count leaves the default in place
		try {
			settings.setProcesses(Integer.parseInt(agentProps.getProperty("processes",Integer.toString(settings.getProcesses()))));
		} catch (NumberFormatException nfe) {
			// Keep the default. 
		}
		
		// If they aren't there, we shouldn't change our "settings" defaults
		settings.setShutdown(agentProps.getProperty("shutdown",settings.getShutdown()));
		settings.setShow(agentProps.getProperty("show",settings.getShow()));
		settings.setHide(agentProps.getProperty("hide",settings.getHide()));
		settings.setStart(agentProps.getProperty("start",settings.getStart()));
		settings.setStop(agentProps.getProperty("stop",settings.getStop()));
		// Only an exact "true" enables verbose output
		settings.setVerbose(agentProps.getProperty("verbose","false").equals("true"));

		// Update our help file
		settings.setHelpFileName(agentProps.getProperty("helpFile",settings.getHelpFileName()));
		
		return settings;
	}
	
	/**
	 * Write our settings as properties to the specified output stream.
	 * @param outStream The stream out which to write-out the saved data; this stream will remain open after this method exits. Callers must close the stream. 
	 */
	public void writeAgentSettings(OutputStream outStream) throws IOException {
		Properties agentProps = new Properties();
		
		// Here, we set all of our object data as properties 
		agentProps.setProperty("configURL",getConfigURL().toExternalForm());
		agentProps.setProperty("user",getUsername());
		agentProps.setProperty("domain",getDomain());
		agentProps.setProperty("helpFileName",getHelpFileName());
		
		agentProps.setProperty("purgeOlderThan",Integer.toString(getPurgeOlderThan()));
		agentProps.setProperty("destFolder",getDestFolder().getPath());
		agentProps.setProperty("subFolder",getSubFolder());
		
		// Passwords are written in their encrypted form
		agentProps.setProperty("password",password);		
		agentProps.setProperty("softCertFile",softCertFile.getPath());
		agentProps.setProperty("softCertPassword",softCertPassword);
		if (softCertLoader != null) {
			agentProps.setProperty("softCertLoader",softCertLoader);
		}
		agentProps.setProperty("proxyHost",getProxyHost());
		agentProps.setProperty("proxyPort",Integer.toString(getProxyPort()));
		agentProps.setProperty("proxyUser",getProxyUser());
		agentProps.setProperty("proxyPassword",proxyPassword);
		agentProps.setProperty("port",Integer.toString(getPort()));
		agentProps.setProperty("processes",Integer.toString(getProcesses()));
		
		// Control command words
		agentProps.setProperty("shutdown",getShutdown());
		agentProps.setProperty("show",getShow());
		agentProps.setProperty("hide",getHide());
		agentProps.setProperty("start",getStart());
		agentProps.setProperty("stop",getStop());
		agentProps.setProperty("verbose",Boolean.toString(verbose));

		agentProps.setProperty("helpFile",getHelpFileName());
		
		// Store the properties with our title
		agentProps.store(outStream, CONFIG_TITLE);		
	}
	
	/**
	 * Decrypt a hex-encoded DES string; an empty string decrypts to an empty string.
	 */
	private static String decrypt(String encStr) {
		// Empty passwords are kept as empty strings
		if(encStr.equals("")) {
			return "";
		}
		
		// Convert the hex text back into bytes
		byte decVal[] = new byte[encStr.length() / 2];
		for (int i = 0; i < encStr.length(); i += 2) {
			String hexByte = encStr.substring(i, i + 2);
			int val = Integer.parseInt(hexByte, 16);
			if (val > 127)
				val -= 256;
			decVal[i / 2] = (byte) val;
		}

		try {
			// Set up the DES cipher
			Cipher cipher = Cipher.getInstance("DES");
			DESKeySpec desKeySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes());

			// And then decrypt
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(desKeySpec));
			byte[] decrypted = cipher.doFinal(decVal);

			return new String(decrypted);
		} catch (GeneralSecurityException gse) {
			gse.printStackTrace();
		} catch (NumberFormatException nfe) {
			nfe.printStackTrace();
		}

		return "";
	}

	/**
	 * Encrypt a string with DES and return it hex-encoded.
	 */
	private String encrypt(String clearStr) {
		try {
			// Set up the DES cipher
			Cipher cipher = Cipher.getInstance("DES");
			DESKeySpec desKeySpec = new DESKeySpec("DES_KEY_PLACEHOLDER".getBytes());

			// And then encrypt
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, secretKeyFactory.generateSecret(desKeySpec));
			byte[] encrypted = cipher.doFinal(clearStr.getBytes());

			StringBuffer buf = new StringBuffer();
			for (int i = 0; i < encrypted.length; i++) {
				int val = encrypted[i];
				if (val < 0)
					val += 256;

				String hex = Integer.toHexString(val);

				if (hex.length() == 1) {
					buf.append('0');
				}
				buf.append(hex);
			}

			return buf.toString();
		} catch (GeneralSecurityException gse) {
			gse.printStackTrace();
		}

		return "";
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return decrypt(password);
	}

	public int getPort() {
		return port;
	}

	public String getUsername() {
		return username;
	}

	public void setDomain(String domain) {
		// Mark the download settings as changed
		if(this.domain != domain && (this.domain == null || !this.domain.equals(domain))) {
			downloadSettingsChanged = true;
		}
		
		this.domain = domain;
	}

	public void setPassword(String password) {
		String encrypted = encrypt(password);
		// Mark the download settings as changed
		if(this.password != encrypted && (this.password == null || !this.password.equals(encrypted))) {
			downloadSettingsChanged = true;
		}
		
		this.password = encrypted;
	}

	public void setPort(int port) {
		// Mark the download settings as changed
		if(this.port != port) {
			downloadSettingsChanged = true;
		}
		
		this.port = port;
	}

	public void setUsername(String username) {
		// Mark the download settings as changed
		if(this.username != username && (this.username == null || !this.username.equals(username))) {
			downloadSettingsChanged = true;
		}
		
		this.username = username;
	}

	public String getShutdown() {
		return shutdown;
	}

	public void setShutdown(String shutdown) {
		this.shutdown = shutdown;
	}

	public String getStart() {
		return start;
	}

	public void setStart(String start) {
		this.start = start;
	}

	public String getStop() {
		return stop;
	}

	public void setStop(String stop) {
		this.stop = stop;
	}

	public int getProcesses() {
		return processes;
	}

	public void setProcesses(int processes) {
		this.processes = processes;
	}

	public String getShow() {
		return show;
	}

	public void setShow(String show) {
		this.show = show;
	}

	public boolean isVerbose() {
		return verbose;
	}

	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	public File getDestFolder() {
		return destFolder;
	}

	public void setDestFolder(File destFolder) {
		this.destFolder = destFolder;
	}

	public String getHelpFileName() {
		return helpFileName;
	}

	public void setHelpFileName(String helpFileName) {
		this.helpFileName = helpFileName;
	}

	public File getSoftCertFile() {
		return softCertFile;
	}

	public void setSoftCertFile(File softCertFile) {
		// Mark the download settings as changed
		if(this.softCertFile != softCertFile && (this.softCertFile == null || !this.softCertFile.equals(softCertFile))) {
			downloadSettingsChanged = true;
		}
		
		this.softCertFile = softCertFile;
	}

	public String getSoftCertPassword() {
		return decrypt(softCertPassword);
	}

	public void setSoftCertPassword(String softCertPassword) {
		String encrypted = encrypt(softCertPassword);

		// Mark the download settings as changed
		if(this.softCertPassword != encrypted && (this.softCertPassword == null || !this.softCertPassword.equals(encrypted))) {
			downloadSettingsChanged = true;
		}
		
		this.softCertPassword = encrypted;
	}
	
	/**
	 * The loader is just a class name.
	 */
	public String getSoftCertLoader() {
		return softCertLoader;
	}

	public void setSoftCertLoader(String name) {
		// Mark the download settings as changed
		if(this.softCertLoader != name && (this.softCertLoader == null || !this.softCertLoader.equals(name))) {
			downloadSettingsChanged = true;
		}
		
		this.softCertLoader = name;
	}	

	/**
	 * The command word used to hide the Agent console window
	 */
	public String getHide() {
		return hide;
	}

	public void setHide(String hide) {
		this.hide = hide;
	}

	/**
	 * The age threshold for purging older files.
	 */
	public int getPurgeOlderThan() {
		return purgeOlderThan;
	}

	public void setPurgeOlderThan(int purgeOlderThan) {
		this.purgeOlderThan = purgeOlderThan;
	}

	/**
	 * The host-name of the proxy system.
	 */
	public String getProxyHost() {
		return proxyHost;
	}

	public void setProxyHost(String proxyHost) {
		// Mark the download settings as changed
		if(this.proxyHost != proxyHost && (this.proxyHost == null || !this.proxyHost.equals(proxyHost))) {
			downloadSettingsChanged = true;
		}
		
		this.proxyHost = proxyHost;
	}

	/**
	 * The proxy password, returned in plain-text and kept encrypted.
	 */
	public String getProxyPassword() {
		return decrypt(proxyPassword);
	}

	public void setProxyPassword(String password) {
		String encrypted = encrypt(password);
		// Mark the download settings as changed
		if(this.proxyPassword != encrypted && (this.proxyPassword == null || !this.proxyPassword.equals(encrypted))) {
			downloadSettingsChanged = true;
		}
		
		this.proxyPassword = encrypted;
	}

	/**
	 * The port on the proxy system.
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int port) {
		// Mark the download settings as changed
		if(this.proxyPort != port) {
			downloadSettingsChanged = true;
		}
		
		this.proxyPort = port;
	}

	/**
	 * The user-name for the proxy system.
	 */
	public String getProxyUser() {
		return proxyUser;
	}

	public void setProxyUser(String user) {
		// Mark the download settings as changed
		if(this.proxyUser != user && (this.proxyUser == null || !this.proxyUser.equals(user))) {
			downloadSettingsChanged = true;
		}
		
		this.proxyUser = user;
	}

	/**
	 * The URL from which the configuration settings are loaded.
	 */
	public URL getConfigURL() {
		return configURL;
	}

	public void setConfigURL(URL url) {
		// Mark the download settings as changed
		if(this.configURL != url && (this.configURL == null || !this.configURL.equals(url))) {
			downloadSettingsChanged = true;
		}
		
		this.configURL = url;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	// CAC SETTINGS
	/////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Whether CAC is used for certificate loading.
	 */
	public boolean isCacEnabled() {
		return cacEnabled;
	}

	public void setCacEnabled(boolean enabled) {
		// Mark the download settings as changed
		if(this.cacEnabled != enabled) {
			downloadSettingsChanged = true;
		}
		
		this.cacEnabled = enabled;
	}

	public File getCacLibrary() {
		return cacLibrary;
	}

	public void setCacLibrary(File cacLibrary) {
		// Mark the download settings as changed
		if(this.cacLibrary != cacLibrary && (this.cacLibrary == null || !this.cacLibrary.equals(cacLibrary))) {
			downloadSettingsChanged = true;
		}

		this.cacLibrary = cacLibrary;
	}

	public String getCacName() {
		return cacName;
	}

	public void setCacName(String cacName) {
		// Mark the download settings as changed
		if(this.cacName != cacName && (this.cacName == null || !this.cacName.equals(cacName))) {
			downloadSettingsChanged = true;
		}

		this.cacName = cacName;
	}

	public String getCacOther() {
		return cacOther;
	}

	public void setCacOther(String cacOther) {
		// Mark the download settings as changed
		if(this.cacOther != cacOther && (this.cacOther == null || !this.cacOther.equals(cacOther))) {
			downloadSettingsChanged = true;
		}

		this.cacOther = cacOther;
	}

	public boolean isDownloadSettingsChanged() {
		return downloadSettingsChanged;
	}

	public void setDownloadSettingsChanged(boolean settingsChanged) {
		this.downloadSettingsChanged = settingsChanged;
	}

	public String getSubFolder() {
		return subFolder;
	}

	public void setSubFolder(String subFolder) {
		this.subFolder = subFolder;
	}	

}
