package mil.bravinix.fnmoc.rulebot.agent.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.PatternSyntaxException;

import javax.swing.DefaultListModel;

import mil.bravinix.fnmoc.commons.http.HttpHandler;
import mil.bravinix.fnmoc.commons.http.HttpHandlerException;
import mil.bravinix.fnmoc.commons.multipart.MimeItemEvent;
import mil.bravinix.fnmoc.commons.multipart.MimeItemException;
import mil.bravinix.fnmoc.commons.multipart.MimeItemListener;
import mil.bravinix.fnmoc.commons.multipart.MimeItemReader;
import mil.bravinix.fnmoc.rulebot.agent.AgentMimeItemReaderFactory;
import mil.bravinix.fnmoc.rulebot.agent.CountingBufferedInputStream;
import mil.bravinix.fnmoc.rulebot.agent.DataSessionInterface;
import mil.bravinix.fnmoc.rulebot.agent.DownloadObserver;
import mil.bravinix.fnmoc.rulebot.agent.ProcessingThread;
import mil.bravinix.fnmoc.rulebot.agent.ReceiptCache;
import mil.bravinix.fnmoc.rulebot.agent.ServerConfiguration;
import mil.bravinix.fnmoc.rulebot.agent.SubscriptionMetadata;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class handles a download session from the Data Subscription Service.
 * 
 */
public class DataSession implements Runnable, MimeItemListener, DataSessionInterface {
	/** Key for customer id in MIME headers */
	private static final String CUSTOMER_ID = "customerid";
	
	/** Key for subscription id in MIME headers */
	private static final String SUBSCRIPTION_ID = "subscriptionid";
	
	/** Key for login name in MIME headers */
	private static final String LOGIN_NAME = "loginname";
	
	/** Key for aoi name in MIME headers */
	private static final String AOI_NAME = "aoiname";
	
	/** Key for subscription name in MIME headers */
	private static final String SUBSCRIPTION_NAME = "subscriptionname";
	
	/** Name of this session */
	protected String name;

	/** Subscription metadata for subscription we are processing. */
	protected transient Stack<Object> activeSub = new Stack<Object>();

	/** Thread for running actions */
	private transient ProcessingThread processor = null;
	
	/** HttpHandler to get files from server */
	private transient HttpHandler handler = null;
	
	/** Input stream for contents of HTTP response to request */
	private transient CountingBufferedInputStream inputStream = null;

	/** HTTP headers in MIME response from server */
	private transient Map<String, String> headerMap;

	/** Reader for MIME item stream from server */
	private transient MimeItemReader rdr = null;

	/** Customer id from server */
	private transient String customerId;

	/** Number of files downloaded in this session */
	private transient int fileCount = 0;

	/** Time download session started */
	private transient long startTime = 0;
	
	/** Cache to hold receipt confirmation records */
	private transient ReceiptCache receiptCache = null;
	
	/** Logger to use */
	private transient Log logger;
	
	/** Difference between server GMT time and system time (for sync with server times). */
	private transient long serverTimeOffset = 0;
	
	/** List of DownloadObservers to notify of new downloads. */
	private transient List<DownloadObserver> downloadObservers = new ArrayList<DownloadObserver>();
	
	/** Agent model for this session. */
	private AgentModel model;
	
	/** Server configuration settings used for this session. */
	private ServerConfiguration server;
	
	/** State of this agent; INITIAL while setting up */
	private int state = INITIAL;
	
	/** Id of subscription for this session */
	private String subscriptionId;
	
	/** User login name for subscription */
	private String loginName;
	
	/** Name of AOI for subscription */
	private String aoiName;
	
	/** Name of subscription for this session */
	private String subscriptionName;
	
	/** List of messages */
	private DefaultListModel messageModel = null;
	
	/**
	 * Creates new session to acquire data.
	 * 
	 * @param model       AgentModel providing connection and file settings.
	 * @param server      ServerConfiguration specifying server to connect to.
	 * @param name        Name of this session thread.
	 */
	public DataSession(AgentModel model, ServerConfiguration server, String name) {
		this.logger = LogFactory.getLog(getClass());
		setName(name);
		this.model = model;
		this.server = server;
	}
	
	/**
	 * Starts the session running.
	 */
	public void start() {
		Thread thread = new Thread(this, name);
		thread.setPriority(Thread.NORM_PRIORITY);
		thread.start();
	}

	/**
	 * Acquires data
	 */
	public void run() {
		setState(INITIAL);
		if (!issueRequest()) {
			setState(FAIL);
			return;
		}
		
		try {
			receiptCache = new ReceiptCache(model.getSettings().getDestFolder());
		} catch (IOException ioe) {
			receiptCache = null;  // Can't write a receipt log, ignore it
		}

		logger.trace(getName() + ": Starting session");

		// Start a thread to run the execute actions for downloaded files
		processor = new ProcessingThread("Processor" + name);
		processor.start();
		try {
			fileCount = 0;
			customerId = null;  // a new run records only the subscriptions it reads
			startTime = System.currentTimeMillis();
			
				// Get a MimeItemReader and process the data from the server
			rdr = new AgentMimeItemReaderFactory().getMimeItemReader(headerMap);
			activeSub.push(null);  // Just hold a place until we get some metadata
			rdr.addMimeItemListener(this);
			rdr.readMimeItem(headerMap, inputStream);
		} catch (IOException ioe) {
			error(getName() + ": IOException - " + ioe, ioe);
		} catch (MimeItemException mie) {
			error(getName() + ": MimeItemException - " + mie, mie);
		} catch (Error error) {
			error(getName() + ": Error - " + error, error);
		} finally {
			processor.schedule(null);  // Tell processor we are done
			try {
				processor.join();
			} catch (InterruptedException e) {
			}
			processor = null;
			
			long endTime = System.currentTimeMillis();
			double totalSeconds = (endTime - startTime) / 1000.0;
			long numBytes = inputStream.getByteCount();
			handler.abort();
			try {
				inputStream.close();
			} catch (Throwable ignore) {
			}
			int rc = FAIL;  // Flag value; SUCCESS = files downloaded, FAIL = no data
			
			handler.releaseConnection();
			if (fileCount > 0) {
				rc = SUCCESS;
				double rate = numBytes / totalSeconds / 1000.0;
				NumberFormat format = NumberFormat.getNumberInstance();
				format.setMaximumFractionDigits(3);
				info(getName() + ": Total files downloaded: " + format.format(fileCount));
				info(getName() + ": Total bytes downloaded: " + format.format(numBytes));
				info(getName() + ": Total time (seconds):   " + format.format(totalSeconds));
				info(getName() + ": Download rate:          " + format.format(rate) + " KBps");

				try {
					if (receiptCache != null) {
						receiptCache.close();
						receiptCache.postReceipts(
							model.getLogServer().getUrl(), model.getSettings());
						double logSecs = (System.currentTimeMillis() - endTime) / 1000.0;
						info("Posted receipt confirmations to server ("
								+ format.format(logSecs) + " secs)");
					}
				} catch (IOException ioe) {
					warn("IOException posting receipt log: " + ioe.getMessage(), ioe);
				} catch (HttpHandlerException he) {
					warn("HttpHandlerException posting receipt log: " + he.getMessage(), he);
				}

				info(getName() + ": Session finished");
			}
			setState(rc);
		}
	}
	
	/**
	 * Issues the request to the downstream server to acquire data.
	 * 
	 * @return  true if request successfully generated.
	 */
	public boolean issueRequest() {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
	
		pw.println("<?xml version=\"1.0\" encoding=\"iso-8859-1\"?>");
		pw.println("<agentRequest>");
		pw.println("    <user>" + escapeXml(model.getSettings().getUsername()) + "</user>");
		pw.println("    <domain>" + escapeXml(model.getSettings().getDomain()) + "</domain>");
		pw.println("    <password>" + escapeXml(model.getSettings().getPassword()) + "</password>");
		pw.println("</agentRequest>");
		pw.println();
		pw.close();
		
		try {
			handler = HttpHandler.getPostInstance(server.getUrl().toExternalForm(),
												  sw.toString(),
												  "application/xml",
												  "ISO-8859-1",
												  null);
			RulebotUtilities.setCredentials(handler, server.getUrl(), model.getSettings());
			
			int rc = handler.executeMethod();
			if (!model.isRunning()) {
				handler.releaseConnection();
				return false;
			}
		
			if (rc == HttpURLConnection.HTTP_OK) {
				headerMap = MimeItemReader.getMimeHeaders(handler.getResponseHeaders());
				inputStream = new CountingBufferedInputStream(
													handler.getResponseBodyAsStream(), 5000);
				setState(REQUESTED);
				return true;
			}
			else if (rc == HttpURLConnection.HTTP_NOT_MODIFIED)
				handler.releaseConnection();
			else {
				error("Unexpected HTTP response code: " + handler.getStatusText()
						+ " (" + rc + ")");
				handler.releaseConnection();
			}
		} catch (UnsupportedEncodingException e) {
			error("UnsupportedEncodingException: " + e);
		} catch (HttpHandlerException hhe) {
			error("HttpHandlerException: " + hhe, hhe);
			handler.releaseConnection();
		} catch (IOException ioe) {
			error("IOException: " + ioe, ioe);
			handler.releaseConnection();
		}
		return false;
	}

	/**
	 * Escapes characters that are special in XML text.
	 * 
	 * @param text  Text to escape; may be null.
	 * @return  the escaped text, or null if text was null.
	 */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Handles a MIME item read from the downstream server.
	 * 
	 * @param event  MimeItemEvent with the MIME stream.
	 */
	public void itemRead(MimeItemEvent event) {
		logger.debug("Received " + event.item.getContents().getClass().getName());
		if (event.item.getContents() instanceof SubscriptionMetadata) {
			activeSub.pop();  // This should be the marker pushed in run() for an unknown sub id.
			activeSub.push(event.item.getContents());  // and now we have the active sub
	
		} else if (event.item.getContents() instanceof String) {
			setState(RUNNING);  // Now we are running
	
			// Dump headers if debug level logging
			for (Map.Entry<String, String> mapEntry : event.item.getHeaders().entrySet())
				logger.debug(mapEntry.getKey() + "=" + mapEntry.getValue());
			
			// Data in file
			++fileCount;  // keep count of number of files downloaded
			
			// Print message if downloading verbosely
			if (model.getSettings().isVerbose()) {
				if (event.item.getTime() > 0) {
					double bytesPerSec = (double)event.item.getCount() / (double)(event.item.getTime());
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setMaximumFractionDigits(2);
					info(getName() + ": Transferred " + numberFormat.format(event.item.getCount())
						+ " bytes at rate of " + numberFormat.format(bytesPerSec) + " KBytes/s");
				} else {
					NumberFormat numberFormat = NumberFormat.getNumberInstance();
					numberFormat.setMaximumFractionDigits(3);
					info(getName() + ": Transferred " + numberFormat.format(event.item.getCount())
						+ " bytes in " + numberFormat.format(event.item.getTime() / 1000.0)
						+ " seconds");
				}
			
				logger.debug(getName() + ": Read: "
						+ event.item.getHeaders().get("content-type")
						+ " into " + event.item.getContents());
				if (event.item.getHeaders().get("content-description") != null)
					logger.debug(getName() + ":  '" +
							event.item.getHeaders().get("content-description") + "'");
			}
			
			Map<String,String> headers = event.item.getHeaders();
			
			// Write the tracking info to the receipt confirmation log, if applicable.
			trackItem(event, headers);
			
			String contentType = headers.get("content-type");
			if (model.getSettings().isVerbose()) {
				info(getName() + ": Process item "
						+ event.item.getContents() + "(" + contentType + ")");
			} else
				logger.debug(getName() + ": Process item "
						+ event.item.getContents() + "(" + contentType + ")");

			File contentFile = new File((String)event.item.getContents());

			// Find the action for this MIME type from the subscription metadata
			SubscriptionMetadata.Action action = null;
			SubscriptionMetadata meta = (SubscriptionMetadata)activeSub.peek();
			if (meta != null) {
				SubscriptionMetadata.Action[] actions = meta.getActions();
				for (int i = 0; i < actions.length; ++i) {
					String testType = actions[i].getMimeType();
					try {
						if (contentType.matches(testType)) {
							action = actions[i];
							break;
						}
					} catch (PatternSyntaxException pse) {
						warn(getName() + ": Illegal pattern syntax in MIME type: "
								+ testType, pse);
					}
				}
			}
			
			// Process based on the action type found
			String defaultDest = model.getSettings().getSubFolder();
			if (action == null) {
				if (!defaultDest.equals(""))
					doSave(contentFile,
						   expandCommandString(defaultDest, event.item.getHeaders(), contentFile));
				else
					error(getName() + ": No matching action found for " + contentType
							+ ". File stored as " + contentFile.getPath());
			} else if (action.getType().equalsIgnoreCase("save")) {
				if (defaultDest.equals(""))
					defaultDest = action.getAction();
				doSave(contentFile, 
					   expandCommandString(defaultDest, event.item.getHeaders(), contentFile));
			} else if (action.getType().equalsIgnoreCase("execute"))
				doExecute(contentFile,
						  expandCommandString(action.getAction(), event.item.getHeaders(), contentFile));
			
			// Notify the download observers
			notifyDownloadObservers(event.item.getCount(), event.item.getTime());
		}
	}
	
	/**
	 * Adds the contents of the specified item to the tracking cache.
	 * 
	 * @param event    MimeItemEvent describing the item.
	 * @param headers  Map of headers received.
	 */
	private void trackItem(MimeItemEvent event, Map<String,String>headers) {
		if ((receiptCache != null)
			&& headers.containsKey("trackid")) {
			// Create a properties object to pass info about the item received;
			// we will copy all headers except for some we want to ignore
			Properties props = new Properties();
			for (Map.Entry<String,String>entry : headers.entrySet()) {
				String key = entry.getKey();
				if (key.equalsIgnoreCase("content-type")
					|| key.equalsIgnoreCase("content-length")
					|| key.equalsIgnoreCase("last-modified")
					|| key.equalsIgnoreCase("content-disposition")
					|| key.equalsIgnoreCase("boundary"))
					continue;
				logger.debug("cacheTrackItem: key=\"" + key + "\", value=\""
						+ entry.getValue() + "\"");
				props.setProperty(key, entry.getValue());
			}
			
			try {
				receiptCache.cacheTrackItem(props, "received", event.item.getCount(),
											System.currentTimeMillis() + serverTimeOffset,
											event.item.getTime());
			} catch (IOException ioe) {
				warn("IOException writing track item record: " + ioe.getMessage(), ioe);
			}
		}
	}

	/**
	 * Expands a command string, substituting values of field names for any that
	 * are prefixed by %. The string can also contain newlines which are used
	 * to generate multiple commands from a single string. Text between matching
	 * quotes ("" or '') is copied as is (i.e., the newlines,
	 * parameter substitution, etc. between them are not processed). If more
	 * than one command is generated by line breaks, the strings are returned
	 * as an array with one command in each element; otherwise there will be
	 * only a single command string with a single element (this is not checked
	 * for a valid command structure, it is simply the string we received).
	 * @param s         String to expand.
	 * @param headers   MIME headers used for %{name} substitution.
	 * @param dataFile  Data file used for %d, %p and %s substitution; may be null.
	 * @return  the expanded command strings, one per line.
	 */
	public String[] expandCommandString(String s, Map<String,String> headers, File dataFile) {
		
		// Convert string into array of strings
		Vector<String> stringList = new Vector<String>();
		StringBuffer sb = new StringBuffer();
		StringTokenizer st = new StringTokenizer(s, "%{}\"\'\r\n", true);
		String nextToken = null;
		while (nextToken != null || st.hasMoreTokens()) {
			if (nextToken == null)
				nextToken = st.nextToken();
			if (nextToken.equals("\"")
				|| nextToken.equals("\'")) {
				sb.append(nextToken);
				while (st.hasMoreTokens()) {
					String nextNextToken = st.nextToken();
					sb.append(nextNextToken);
					if (nextNextToken.equals(nextToken))
						break;
				}
				nextToken = null;
			} else if (nextToken.equals("%")
					   && st.hasMoreTokens()) {
						// Check for formatting an id
				String nextNextToken = st.nextToken();
				if (nextNextToken.equals("{")
					&& st.hasMoreTokens()) {
						// Extract the field name string
					String fieldToken = "";
					nextNextToken = st.nextToken();
					while (!nextNextToken.equals("}")
							&& st.hasMoreTokens()) {
						fieldToken += nextNextToken;
						nextNextToken = st.nextToken();
					}
					if (!nextNextToken.equals("}")) {
						// Don't have }; just treat  this string as normal text
						sb.append(nextToken + "{" + fieldToken + nextNextToken);
					} else {
						String newToken = headers.get(fieldToken.toLowerCase());
						if (newToken == null) {
							if (fieldToken.equalsIgnoreCase(AOI_NAME))
								newToken = aoiName;
							else if (fieldToken.equalsIgnoreCase(SUBSCRIPTION_NAME))
								newToken = subscriptionName;
							else if (fieldToken.equalsIgnoreCase(CUSTOMER_ID))
								newToken = customerId;
							else if (fieldToken.equalsIgnoreCase(SUBSCRIPTION_ID))
								newToken = subscriptionId;
							else if (fieldToken.equalsIgnoreCase(LOGIN_NAME))
								newToken = loginName;
							else
								newToken = nextToken + "{" + fieldToken + nextNextToken;
						}
						sb.append(newToken);
					}
					nextToken = null;
				} else if (nextNextToken.equals("%")) {
					sb.append(nextToken);
					nextToken = null;
				} else if (dataFile == null) {
					sb.append(nextToken);  // don't understand, just do it literally
					nextToken = nextNextToken;
				} else {
					nextToken = nextNextToken;
					switch(nextToken.charAt(0)) {
					case 'd':  // Parent directory
						sb.append(dataFile.getParent()); 
						nextToken = nextToken.substring(1);
						break;
					case 'p':  // Path of file
						sb.append(dataFile.getPath());
						nextToken = nextToken.substring(1);
						break;
					case 's':  // Simple name, minus directories
						sb.append(dataFile.getName());
						nextToken = nextToken.substring(1);
						break;
					default:   // don't understand, just do it literally
						sb.append("%");
					}
				}
			} else if (nextToken.equals("\r")) {
				nextToken = null;
			} else if (nextToken.equals("\n")) {
				// Ignore empty lines
				if (!sb.toString().trim().equals(""))
					stringList.add(sb.toString().trim());  // Save this line
				sb = new StringBuffer();  // Start a new one
				nextToken = null;
			} else {
				sb.append(nextToken);
				nextToken = null;
			}
		}
		
		if (sb.length() > 0)
			stringList.add(sb.toString().trim());  // Save the final string
		
		return stringList.toArray(new String[stringList.size()]);
	}
	
	/**
	 * Moves the content file to the destination path, or copies it when
	 * there are several destinations.  If a target is a directory,
	 * then the source file name is appended and it is saved there.
	 * 
	 */
	void doSave(File contentFile, String[] dest) {

		int rc = 0;
		for (int i = 0; i < dest.length; ++i) {
			File targetFile = new File(dest[i]);

				// If not an absolute path, prepend the global destination
			if (!targetFile.isAbsolute())
				targetFile = new File(model.getSettings().getDestFolder(), dest[i]);
	
				// Allow target to be a directory or file name
			if (targetFile.isDirectory())
				targetFile = new File(targetFile.getPath(), contentFile.getName());
	
				// Just check if it is this name that we just wrote
			if (targetFile.equals(contentFile)) {
				info(getName() + ": " + targetFile + ": File already saved as "
						+ targetFile.getPath());
				rc = 1;  // the source is one of the destinations, so it stays
			} else if (targetFile.exists()  &&  !targetFile.delete()) {
				// Error - couldn't delete old target file
				error(getName() + ": Could not delete existing target file: "
						+ targetFile.getPath());
				rc = -1;
			} else {
					// Create directories if they don't exist
				File parent = targetFile.getParentFile();
				if (parent != null  &&  !parent.exists()  &&  !parent.mkdirs()) {
					error(parent.getPath() + ": could not create directory.");
					rc = -1;
				} else if (dest.length == 1) {  // Only one destination, can move file
					if (!move(contentFile, targetFile)) {
						// File move failed
						error(getName() + ": File save failed. Target was "
								+ targetFile.getPath());
						rc = -1;
					} else if (model.getSettings().isVerbose())
						info(getName() + ": File saved to "
								+ targetFile.getPath());
				} else {  // Multiple destinations, so do copy
					if (!copy(contentFile, targetFile)) {
						// File copy failed
						error(getName() + ": File save failed. Target was "
								+ targetFile.getPath());
						rc = -1;
					} else if (model.getSettings().isVerbose())
						info(getName() + ": File saved to "
								+ targetFile.getPath());
				}
			}
		}
	
		// If we copied to multiple destinations, delete the source now
		// (if not we have already moved it to dest)
		if (dest.length > 1  &&  rc == 0)
			contentFile.delete();
	}

	/**
	 * Schedules the specified commands for execution on the processing thread.
	 *
	 */
	void doExecute(File contentFile, final String[] cmds) {
		
		// A single command without arguments gets the content file path appended, as one
		// argument whatever spaces it holds
		String[] pathArgs = null;
		if (cmds.length == 1) {
			String textCmd = cmds[0]; 
			
			if (textCmd.indexOf(' ') < 0) {
				cmds[0] = textCmd + " " + contentFile.getPath(); 
				pathArgs = new String[] {textCmd, contentFile.getPath()};
			}
		}
		final String[] fileArgs = pathArgs;

		processor.schedule(new Runnable() {
			public void run() {
				for (int iCmd = 0; iCmd < cmds.length; ++iCmd) {
					String cmd = cmds[iCmd];
					
					try {
						if (model.getSettings().isVerbose())
							info(getName() + ": Executing \"" + cmd + "\"");
						// Output is discarded, so a command that writes much of it does not block
						Process process = new ProcessBuilder(fileArgs != null ? fileArgs : cmd.split("\\s+"))
								.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
						if (iCmd + 1 < cmds.length) {
							try {
								process.waitFor();
							} catch (InterruptedException ie) {
								Thread.interrupted();
								info(getName() + ": Wait for process interrupted");
								process.destroy();
							}
						}
					} catch (IOException ioe) {
						error(getName() + ": IOException while executing process: "
								+ ioe.getMessage(), ioe);
					}
				}
			}
		});
	}

	/**
	 * Copies the specified input file to the specified destination.
	 * 
	 * @param srcFile  File to be copied.
	 * @param destFile File to copy file to.
	 * @return  true if it was successfully copied.
	 */
	private boolean copy(File srcFile, File destFile) {
	
		try (InputStream in = new FileInputStream(srcFile);
				OutputStream out = new FileOutputStream(destFile)) {
			
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) >= 0)
				out.write(buf, 0, len);
		} catch (IOException ioe) {
			logger.debug("IOException copying file: " + ioe);
			return false;
		}
		return true;
	}

	/**
	 * Moves the specified input file to the specified destination.
	 * 
	 * @param srcFile  File to be moved.
	 * @param destFile File to move file to.
	 * @return  true if it was successfully moved.
	 */
	private boolean move(File srcFile, File destFile) {
	
		if (!srcFile.renameTo(destFile)) {
			if (!copy(srcFile, destFile)) {
				logger.debug("Copy failed - " + srcFile.getPath() + " to " + destFile.getPath());
				return false;
			} else if  (!srcFile.delete()) {
				logger.debug("Delete failed - " + srcFile.getPath());
				destFile.delete();
				return false;
			}
		}
		return true;
	}
	
	/**
	 * This is called when new level is encountered.  A new entry in
	 * the active subscription list is pushed, or null if we don't
	 * have a subscription.
	 * 
	 * @see mil.bravinix.fnmoc.commons.multipart.MimeItemListener#pushLevel(MimeItemEvent)
	 */
	public void pushLevel(MimeItemEvent event) {
		logger.debug(getName() + ": Decending to level " + activeSub.size());

		Map<String,String> headers = event.item.getHeaders();
		String str = headers.get(CUSTOMER_ID);
		if (str != null)
			customerId = str;
		str = headers.get(SUBSCRIPTION_ID);
		if (str != null)
			subscriptionId = str;
		str = headers.get(AOI_NAME);
		if (str != null)
			aoiName = str;
		str = headers.get(SUBSCRIPTION_NAME);
		if (str != null)
			subscriptionName = str;
		str = headers.get(LOGIN_NAME);
		if (str != null)
			loginName = str;
		
		logger.debug("cid=" + customerId + ", sid=" + subscriptionId);
		if (customerId != null  &&  !customerId.equals("")) {
			try {
				logger.debug("Calling cacheSession, customerId=" + customerId
						+ ", subscriptionId=" + subscriptionId);
				if (receiptCache != null) {
					Properties sesHead = new Properties();
					sesHead.setProperty(CUSTOMER_ID, customerId);
					sesHead.setProperty(SUBSCRIPTION_ID, subscriptionId);
					receiptCache.cacheSession(server.getDataType(), sesHead);
				}
			} catch (IOException ioe) {
				warn("IOException writing session record", ioe);
			}
		}
		
		String serverGMT = headers.get("servergmt");
		if (serverGMT != null) {
			serverTimeOffset = Long.parseLong(serverGMT) - System.currentTimeMillis();
			logger.debug("serverGMT = " + serverGMT + ", serverTimeOffset = " + serverTimeOffset);
		}
		
		activeSub.push(activeSub.peek());
	}

	/**
	 * Called when exiting to next higher level by ending a MIME part or
	 * sub-part.  We pop the level off the stack, leaving the parent level
	 * active.
	 * 
	 * @see mil.bravinix.fnmoc.commons.multipart.MimeItemListener#popLevel(MimeItemEvent)
	 */
	public void popLevel(MimeItemEvent event) {
		activeSub.pop();

		// If the event includes an item, then the level contains tracking
		// information to log
		if (event.item != null) {
			Map<String, String> headers = event.item.getHeaders();
			
			// Write the tracking info to the receipt confirmation log, if applicable.
			trackItem(event, headers);
			
			String str = headers.get(CUSTOMER_ID);
			if (str != null)
			try {
				logger.debug("calling endOfSession, str=" + str);
				if (receiptCache != null)
					receiptCache.endOfSession();
			} catch (IOException ioe) {
				warn("IOException writing endOfSession record", ioe);
			}
		}

		logger.debug(getName() + ": Done at level " + activeSub.size());
	}

	/**
	 * Pokes the session to tell it to halt processing as soon as possible. 
	 */
	public void terminate() {
		if (rdr != null)
			rdr.setTerminated(true);
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}
	
	/**
	 * Returns the state of the agent.  Negative values indicate it is running,
	 * as follows:
	 * <dl><dt>-3 =</dt><dd>Downloading; +1 indicates success</dd> 
	 *     <dt>-2 =</dt><dd>Connected to server and waiting for response</dd>
	 *     <dt>-1 =</dt><dd>Setting up to make connection</dd>
	 * </dl>
	 * @return  the state
	 */
	public int getState() {
		return state;
	}

	/**
	 * Sets the state of the agent.
	 * @param state  One of the states described by the getState method.
	 */
	private void setState(int state) {
		if (this.state != state) {
			logger.trace("State set to " + state);
			this.state = state;
			model.sessionStateChanged(this);  // Notify model of state change; will update GUI
			if (state == RUNNING)
				info(getName() + ": Session running");
		}
	}

	/**
	 * Returns the customerId.
	 * @return String
	 */
	public String getCustomerId() {
		return customerId;
	}

	/**
	 * Returns the subscriptionId.
	 * @return String
	 */
	public String getSubscriptionId() {
		return subscriptionId;
	}

	/**
	 * Returns the loginName.
	 * @return String
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * Returns the aoiName.
	 * @return String
	 */
	public String getAoiName() {
		return aoiName;
	}

	/**
	 * Returns the subscriptionName.
	 * @return String
	 */
	public String getSubscriptionName() {
		return subscriptionName;
	}

	/**
	 * @return  the fileCount
	 */
	public int getFileCount() {
		return fileCount;
	}

	/**
	 * @return  the byteCount
	 */
	public long getByteCount() {
		return (inputStream == null ?
				0 :
				inputStream.getByteCount());
	}
	
	/**
	 * @return  the totalTime in milliseconds
	 */
	public long getTotalTime() {
		return System.currentTimeMillis() - startTime;
	}
	
	/**
	 * @return  the server
	 */
	public ServerConfiguration getServer() {
		return server;
	}

	/**
	 * Adds a download observer to this agent
	 * @param observer  A DownloadObserver to add. This will
	 *  be notified when a file is downlod.
	 */
	public void registerObserver(DownloadObserver observer) {
		downloadObservers.add(observer);
	}

	/**
	 * Removes a download observer from this model
	 * @param observer  A DownloadObserver to be removed
	 */
	public void removeObserver(DownloadObserver observer) {
		downloadObservers.remove(observer);
	}

	/**
	 * Notifies all attached DownloadObservers that a file was downloaded
	 * @param byteCount  Number of bytes in the file
	 * @param time		 Time in milliseconds it took to complete download
	 */
	public void notifyDownloadObservers(long byteCount, long time) {
		for (DownloadObserver observer : downloadObservers)
			observer.fileReceived(this, byteCount, time);
	}

	/**
	 * Logs and sends an error message
	 * @param msg  A descriptive message
	 * @param e    An exception causing the error
	 */
	public void error(String msg, Throwable e) {
		message(msg);
		model.message(msg);
		logger.error(msg, e);
	}
	
	/**
	 * Logs and sends an error message
	 * @param msg  A descriptive message
	 */
	public void error(String msg) {
		message(msg);
		model.message(msg);
		logger.error(msg);
	}

	/**
	 * Logs and sends an error message
	 * @param msg  A descriptive message
	 * @param e    An exception causing the error
	 */
	public void fatal(String msg, Throwable e) {
		message(msg);
		model.message(msg);
		logger.fatal(msg, e);
	}
	
	/**
	 * Logs and sends an error message
	 * @param msg  A descriptive message
	 */
	public void fatal(String msg) {
		message(msg);
		model.message(msg);
		logger.fatal(msg);
	}

	/**
	 * Logs and sends an informational message
	 * @param msg  A descriptive message
	 * @param e    An exception causing the error
	 */
	public void info(String msg, Throwable e) {
		message(msg);
		logger.info(msg, e);
	}

	/**
	 * Logs and sends an informational message
	 * @param msg  A descriptive message
	 */
	public void info(String msg) {
		message(msg);
		logger.info(msg);
	}

	/**
	 * @return true if the logger is error level
	 */
	public boolean isErrorEnabled() {
		return logger.isErrorEnabled();
	}

	/**
	 * @return true if the logger is fatal level
	 */
	public boolean isFatalEnabled() {
		return logger.isFatalEnabled();
	}

	/**
	 * @return true if the logger is info level
	 */
	public boolean isInfoEnabled() {
		return logger.isInfoEnabled();
	}

	/**
	 * @return true if the logger is warn level
	 */
	public boolean isWarnEnabled() {
		return logger.isWarnEnabled();
	}

	/**
	 * Logs but does not send a warning level message
	 * @param msg  A descriptive message
	 * @param e    An exception causing the error
	 */
	public void warn(String msg, Throwable e) {
		message(msg);
		logger.warn(msg, e);
	}

	/**
	 * Logs but does not send a warning level message
	 * @param msg  A descriptive message
	 */
	public void warn(String msg) {
		message(msg);
		logger.warn(msg);
	}

	/**
	 * Adds a message to this model to appear on the GUI
	 * @param message  Message to be added
	 */
	public void message(final String message) {
		// Prefix the message with a timestamp
		final String msg = AgentModel.makeTimestamp() + " " + message;

		if (messageModel != null)
			AgentModel.addMessage(messageModel, msg);
	}

	/**
	 * @return the messageModel
	 */
	public DefaultListModel getMessageModel() {
		return messageModel;
	}

	/**
	 * @param messageModel the messageModel to set
	 */
	public void setMessageModel(DefaultListModel messageModel) {
		this.messageModel = messageModel;
	}
}
