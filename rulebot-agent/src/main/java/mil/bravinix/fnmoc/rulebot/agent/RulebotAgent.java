package mil.bravinix.fnmoc.rulebot.agent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.AccessControlException;
import java.util.Random;

import mil.bravinix.fnmoc.rulebot.agent.model.AgentModel;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Command-line entry point. It either sends a control string to an agent already listening on the
 * local port, or becomes that agent and serves control commands until shutdown.
 */
public class RulebotAgent {
	private static boolean useStdio = false;

	private static AgentModelInterface model = new AgentModel();

	private static AgentControllerInterface controller;

	private static Random random;

	private static Thread shutdownHook = new AgentShutdownHook();

	private static Log logger = LogFactory.getLog(RulebotAgent.class);

	/**
	 * <code>main</code> method parses the command line arguments. If an
	 * unknown argument is given then a usage message is output and the
	 * application is stopped. A command other than run or suspend is sent to
	 * an already running agent. Otherwise, the controller is created and a
	 * loop listens on the local TCP/IP port specified in the settings.
	 * 
	 * @param args
	 *            an array of <code>String</code> objects containing the
	 *            command line arguments.
	 */
	public static void main(String[] args) {

		// The default "suspend" starts the listener and controller without calling
		// controller.start(). "run", in any case, starts it at once.
		String cmd = "suspend";
		String cfg_filename = AgentModelInterface.DEFAULT_PROPERTIES_FILE_NAME;
		boolean visible = true;

		// Parse the command line options and an optional command.

		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-")) { // option
					if (args[i].equals("-cfg")) {
						cfg_filename = args[++i];
					} else if (args[i].equalsIgnoreCase("-hidden")) {
						// this will NOT permit showing the agent window!
						System.setProperty("java.awt.headless", "true");
						// -hidden and -stdio force headless mode with no window and set the
						// command to run. A later command argument can still override the command.
						visible = false;
						cmd = "run";
					} else if (args[i].equalsIgnoreCase("-stdio")) {
						useStdio = true;
						// this will NOT permit showing the agent window!
						System.setProperty("java.awt.headless", "true");
						visible = false;
						cmd = "run";
					} else if (args[i].equalsIgnoreCase("-version")) {
						version();
					} else {
						usage();
					}
				} else { // command
					if (args[i].equalsIgnoreCase("run")
							|| args[i].equalsIgnoreCase("suspend")
							|| args[i].equalsIgnoreCase("start")
							|| args[i].equalsIgnoreCase("stop")
							|| args[i].equalsIgnoreCase("shutdown")
							|| args[i].equalsIgnoreCase("show")
							|| args[i].equalsIgnoreCase("hide")) {
						cmd = args[i];
					} else {
						usage();
					}
					// Only the first non-option argument is read. Everything after it is ignored.
					break;
				}
			}

			// read basic settings from config file
			model.loadSettings(cfg_filename);

			// These commands only notify a running agent. This process never opens the server
			// socket.
			if (cmd.equalsIgnoreCase("shutdown")) {
				sendCommandToAgent(model.getSettings().getShutdown());
			} else if (cmd.equalsIgnoreCase("show")) {
				sendCommandToAgent(model.getSettings().getShow());
			} else if (cmd.equalsIgnoreCase("hide")) {
				sendCommandToAgent(model.getSettings().getHide());
			} else if (cmd.equalsIgnoreCase("start")) {
				sendCommandToAgent(model.getSettings().getStart());
			} else if (cmd.equalsIgnoreCase("stop")) {
				sendCommandToAgent(model.getSettings().getStop());
			} else {
				// start the main agent process
				AgentSettings settings = model.getSettings();
				try {
					ServerSocket server = new ServerSocket(settings.getPort(),
							1, InetAddress.getByName("127.0.0.1"));
					controller = new AgentController(model, visible);
					if (cmd.equalsIgnoreCase("run"))
					    controller.start();
					await(server);
					// Reached only after await returns, either on the shutdown string or on an
					// accept error.
					shutdownAgent();
				} catch (IOException e) {
					logger.error("StandardServer.await: create["
							+ settings.getPort() + "]", e);
					e.printStackTrace();
				}
			}
		} catch (IOException ioe) {
			logger.error("IOException reading configuration file: " + ioe, ioe);
		}
	}

	private static void version() {
		System.out.println("RulebotAgent: " + AboutAgent.productVersion);
		System.exit(0);
	}

	/**
	 * <code>usage</code> method outputs a usage message on stdout. The
	 * <code>System.exit</code> method is called to terminate processing.
	 */
	private static void usage() {
		System.out
				.println("Usage: RulebotAgent [ -cfg <cfgfile> | -password <pwd> | -hidden] { run | suspend | start | stop | show | hide | shutdown }");
		System.exit(0);
	}

	/**
	 * <code>sendCommandToAgent</code> sends a command to an existing process.
	 * 
	 * @param cmd
	 *            Command string to send to the agent
	 */
	private static void sendCommandToAgent(String cmd) {
		try {
			Socket socket = new Socket("127.0.0.1", model.getSettings()
					.getPort());
			OutputStream os = socket.getOutputStream();
			// Each char is sent as one byte. Closing the stream gives the reader EOF, so no
			// terminator is needed, but commands must be printable characters.
			for (int i = 0; i < cmd.length(); i++)
				os.write(cmd.charAt(i));
			os.flush();
			os.close();
			socket.close();
		} catch (IOException e) {
			logger
					.fatal(
							"RulebotAgent.stop: Could not connect to agent socket. Make sure the agent is running.",
							e);
			System.exit(1);
		}
	}

	/**
	 * <code>await</code> method accepts incoming socket connections to the
	 * server after the application has gone into a run loop. Each incoming
	 * connection is read for a control command which is acted upon by the
	 * application controller. Presently, the control commands are shutdown,
	 * showing/hiding, starting and stopping.
	 * 
	 * @param server
	 *            a <code>ServerSocket</code> object that is where connections
	 *            are accepted.
	 */
	private static void await(ServerSocket server) {
		AgentSettings settings = model.getSettings();
		while (true) {
			Socket socket = null;
			InputStream stream = null;
			try {
				socket = server.accept();
				// A silent client times out after 10 seconds. The read error is then treated as
				// end of input, so one connection cannot block the loop.
				socket.setSoTimeout(10000); // 10 seconds
				stream = socket.getInputStream();
			} catch (AccessControlException ace) {
				logger.error("StandardServer.accept security exception: "
						+ ace.getMessage(), ace);
				// A security exception drops only this connection. Any other accept error ends the
				// loop and so shuts the agent down.
				continue;
			} catch (IOException e) {
				logger.error("StandardServer.await: accept error: "
						+ e.getMessage(), e);
				return;
			}
			// Read the command into a string buffer
			StringBuffer buf = new StringBuffer();
			// Compute a read limit long enough for the shutdown command
			int waitStop = 1024;
			String shutdownStr = settings.getShutdown();
			while (waitStop < shutdownStr.length()) {
				if (random == null)
					random = new Random(System.currentTimeMillis());
				waitStop = waitStop + (random.nextInt() % 1024);
			}
			// Read a set of characters from the socket
			for (; waitStop > 0; waitStop--) {
				int val = -1;
				try {
					val = stream.read();
				} catch (IOException e) {
					logger.error("StandardServer.await: read error: "
							+ e.getMessage(), e);
					e.printStackTrace();
					val = -1;
				}
				// Reading stops at any byte below 32 or at EOF, and that byte is not kept.
				if (val < 32) // Control character or EOF ( < 0 )
					break;
				buf.append((char) val);
			}
			try {
				socket.close();
			} catch (IOException e) {
			}
			// Match against our command string
			if (buf.toString().equals(shutdownStr)) {
				break; // quit main loop
			} else if (buf.toString().equals(settings.getStart())) {
				controller.start();
			} else if (buf.toString().equals(settings.getStop())) {
				controller.stop();
			} else if (buf.toString().equals(settings.getShow())) {
				controller.setVisible(true);
			} else if (buf.toString().equals(settings.getHide())) {
				controller.setVisible(false);
			} else {
				logger.error("StandardServer.await: Invalid command '"
						+ buf.toString() + "' received");
				// Unknown commands are logged and ignored, and listening continues.
				continue;
			}
		}
		// Close the server socket and return
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Tell the controller to shutdown the agent and then do a System.exit.
	 */
	public static void shutdownAgent() {
		logger.trace("in shutdownAgent()");
		try {
			// Removes the hook so that System.exit does not run controller.shutdown() a second
			// time.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (Error e) {
		}

		logger.info("Agent shutting down...");
		controller.shutdown();
		logger.info("Agent is shut down");
		System.exit(0);
	}

	/**
	 * Tells if agent should expect to communicate with the Peer via stdin and
	 * stdout.
	 * 
	 * @return Returns the useStdio.
	 */
	public static boolean isUseStdio() {
		return useStdio;
	}

	/**
	 * Sets if the agent should expect to communicate with the Peer via stdin
	 * and stdout.
	 * 
	 * @param useStdio
	 *            The useStdio to set.
	 */
	public static void setUseStdio(boolean useStdio) {
		RulebotAgent.useStdio = useStdio;
	}

	/**
	 * <code>AgentShutdownHook</code> thread calls the controller's
	 * <code>shutdown()</code> method to ensure all processing is terminated.
	 */
	private static class AgentShutdownHook extends Thread {
		/**
		 * Runs at JVM exit if registered, so the controller shuts down even without a shutdown
		 * command.
		 */
		public void run() {
			logger.trace("AgentShutdownHook activated");
			controller.shutdown();
		}
	}
}
