package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.LoaderHelpers;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Java side of the native connection agent used by AgentConnection.
 * Each instance is identified to the native code by a unique id; the
 * native code reports events back through the abstract callbacks.
 */
public abstract class AgentLink {
	private static final String AGENT_INSTALL_DIR = 
		"\\Lotus\\Sametime\\";
	private static final String AGENT_INSTALL_NAME 
		= "StConnAgent31.exe";
	
	//used for giving unique id for each instance of the class
	protected int m_id;

	//number of live instances; the respond thread runs while it is positive
	private static int c_runningAgents = 0;
	private static int c_counter = 0;
	private static Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());
	private static RespondThread m_thread;

	static {
		// The native library is loaded once, when the class is first used, and with extra
		// permissions. If loading fails, the exception is rethrown, so the class cannot be used.
		Runnable r = new Runnable() {
			public void run() {
				System.loadLibrary("StConnAgent31");
			}
		};
		try {
			UtilLibrary.runWithPermissions("30Capabilities", r);
		} catch(RuntimeException re) {
			if (StaticProps.m_bNSVendor && m_logger.isLoggable(Level.WARNING)){
				m_logger.log(Level.WARNING, re.getLocalizedMessage(), re);
			}
			throw re;
		}
	}

	static final public int CONNECTION_TYPE_COMMUNITY = 0;
	static final public int CONNECTION_TYPE_MEETING = 1;
	
	/**
	 * Create an instance of AgentLink with parameters and initialize its native peer;
	 * it does not open connection yet. The first instance also starts the thread
	 * which handles the native responses.
	 * Should call connect to start opening the connection.
	 */
	public AgentLink(String appName, String server, int serverPort, String mux, int muxPort, String proxyName, int proxyPort, boolean useIEProxy, String proxyUsername, String proxyPass, boolean popupAuthDialog, int connectionType) {
	
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "<init>", "AgentLink ctor in");
		}
		
		//set m_id	
		m_id = c_counter++;
		
		// The first live instance starts the shared respond thread. The counter is not
		// synchronized, so instances are expected to be created and destroyed without overlapping.
		if (c_runningAgents++ == 0) {
			//enable detection of returned requests
			enableResponds();
		}
		
		//do initialization
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "<init>", "initPeer " + m_id);
		}
		// initPeer must run after the respond thread has started, so that callbacks from the
		// native peer are handled.
		initPeer(appName, m_id, server, serverPort, mux, muxPort, proxyName,  proxyPort, useIEProxy, proxyUsername, proxyPass, popupAuthDialog, connectionType);
		
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "<init>", "AgentLink ctor out");
		}
	}
	
	/**
	 * Destroys the native peer; the last destroyed instance also stops the
	 * respond thread. Calling it again does nothing.
	 */
	private boolean m_destroyed = false;

	public void destroy() {

		if (!m_destroyed) {
			// The flag makes destroy idempotent. Without it, an explicit destroy followed by
			// finalize would decrement the count twice and could stop the thread while other links
			// still use it.
			m_destroyed = true;

			// if last AgentLink connection was closed, finish RespondThread
			if (--c_runningAgents == 0)
				stopRespondTread();

			destroyPeer(m_id);
		}
	}
	
	/**
	 * Destroys the native peer if not destroyed yet.
	 */
	public void finalize() {
		// This is a last resort for links that were never destroyed; it relies on the guard in
		// destroy.
		destroy();
	}
	
	/**
	 * Starts the thread that handles the native responses.
	 * Note that there is only one thread that handles all requests,
	 * from all instances of AgentLink.
	 * The thread is stopped when the last instance of AgentLink is destroyed.
	 */
	private void enableResponds() {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "enableResponds", "enableResponds() in");
		}
				
		// Only one thread exists at a time. Starting it again after the last link was destroyed
		// replaces the earlier reference.
		m_thread = new RespondThread();
		m_thread.start();
		
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "enableResponds", "enableResponds() out");
		}
	}
	
	/**
	 * Connects to the server. The outcome is reported through onConnected, onConnectFailed and onDisconnected.
	 */
	public void connect() {
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "connect", "AgentLink connect in");
		}
				
		connect(m_id);
		
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), "connect", "AgentLink connect out");
		}
	}

	/**
	 * Sends data through the connection.
	 * @param data - the data to be sent.
	 */
	public void sendData(byte[] data) {
		
		sendData(m_id, data);
	}

	/**
	 * Disconnects the connection.
	 */
	public void disconnect() {
		
		disconnect(m_id);
	}
	

	/**
	 * Installs and registers the agent executable for the given application name
	 * if it is not installed yet.
	 */
	public static void installAgentIfNeeded(String appName) throws IOException {
		
		// Installation happens only when the native check reports no agent for this application
		// name. Each name gets its own directory.
		if (! isAgentInstalled(appName)) {
			//the installer calls back installAndRegisterAgent
			AgentInstaller installer = new AgentInstaller();
			installer.install(appName);
		}
	}

	/**
	 * Called back from AgentInstaller
	 * @throws IOException if can't install / register agent
	 */
	static void installAndRegisterAgent(String appName) throws IOException {
		
		if (StaticProps.m_bWindowsOS) {
			
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent", "Installing agent...");
			}

			// The agent is copied to the Common Files directory, under Lotus\Sametime\ and then
			// the application name.
			String commonFilesDir = getCommonFilesDir();

			if (commonFilesDir == null) {
				Debug.stAssert(false);
				// A fixed fallback path is used if the native lookup returns nothing.
				commonFilesDir = "c:\\program files\\Common Files";
			}

			String agentDir = commonFilesDir + AGENT_INSTALL_DIR + appName + "\\";

			//create dir(s) if don't exist
			File dir = new File(agentDir);
			// The result of mkdirs is not checked. If it fails, opening the FileOutputStream below
			// throws an IOException.
			if (dir.exists() == false)
				dir.mkdirs();

			String agentFile = agentDir + AGENT_INSTALL_NAME;

			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent", "Installing agent to " + agentFile);
			}

			//copy from jar/zip/directory
			InputStream fr = LoaderHelpers.getResourceAsStream(null, null, AGENT_INSTALL_NAME);
			FileOutputStream fw = new FileOutputStream(agentFile);

			// now copy agent
			byte buf[] = new byte[1024];
			int n;

			// The agent is copied from the class loader resources in 1 KB blocks, overwriting any
			// earlier copy. A read that returns 0 also ends the loop.
			while ((n = fr.read(buf)) > 0) {
				fw.write(buf, 0, n);
			}

			fw.flush();
			fw.close();
			fr.close();

			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent", "Registering agent...");
			}
			// The agent counts as installed only if the native registration succeeds. Otherwise an
			// IOException reaches the caller of installAgentIfNeeded.
			if (! AgentLink.registerAgent(appName, agentFile)) {
				if (m_logger.isLoggable(Level.FINER)) {
					m_logger.logp(Level.FINER, AgentLink.class.getName(), "installAndRegisterAgent", "Couldn't register agent");
				}
				throw new IOException("Couldn't register agent");			
			}

		} else {
			// Only Windows is supported. Every other system fails here, before any file is
			// written.
			throw new IOException("AgentConnection runs on MS-windows only");			
		}
	}


	//is agent installed
	static native boolean isAgentInstalled(String appName);
	static native boolean registerAgent(String appName, String agentPath);
	static native String getCommonFilesDir();
	
	/**
	 * Body of the thread that handles the native responses.
	 */
	static native void respondThread();
	
	/**
	 * Stops the respond thread.
	 */
	static native void stopRespondTread();
	
	/**
	 * Create and initializes the native peer.
	 * 
	 * @param appName
	 *            a string used to build a path to the registry key of the
	 *            required agent
	 * @param id
	 *            a unique id identifying this instance to the native code
	 * @param server
	 *            host name or IP address of server
	 * @param serverPort
	 *            port number to connect to server
	 * @param mux
	 *            host name or IP address of mux
	 * @param muxPort
	 *            port number to connect to mux
	 * @param proxy
	 *            host name or IP address of proxy
	 * @param proxyPort
	 *            port number to connect to proxy
     * @param useIEProxy
     *            Indicates whether to use Internet Explorer proxy or not
	 * @param proxyUsername
	 *            This username will be sent to the proxy for authentication.
	 * @param proxyPass
	 *            This password will be sent to the proxy for authentication.
	 * @param popupAuthDialog
	 *            need to pop-up authentication dialog
	 * @param connectionType
	 *            int indicates whether the connection is to an Meeting server or a Community server
	 */	
	private native void initPeer(String appName, int id, String server, int serverPort, String mux, int muxPort, String proxy, int proxyPort, boolean useIEProxy, String proxyUsername, String proxyPass, boolean popupAuthDialog, int connectionType);
	
	/**
	 * Destroys the native peer.
	 * 
	 * @param id
	 *            the unique id passed to the class constructor.
	 */	
	private native void destroyPeer(int id);
	
	/**
	 * Tell the DLL to connect to the server.
	 * @param id - the unique id passed to the class constructor.
	 */	
	private native void connect(int id);
	
	/**
	 * Sends data through the connection.
	 * 
	 * @param id -
	 *            the unique id passed to the class constructor.
	 * @param data -
	 *            the data to be sent.
	 */	
	private native void sendData(int id, byte[] data);
	
	
	/**
	 * Disconnects the connection.
	 * @param id - the unique id passed to the class constructor.
	 */	
	private native void disconnect(int id);
	
	

	/* *********************************************************************
	 * AgentLink listener interface - these are the calls back to Connection
	 ********************************************************************* 
	 */ 

	/* *********************************************************************
	 * method is responsible for sending message to Connection 
	 * that it was connected
	 ************************************************************************* 
	 */ 
	protected abstract void onConnected();

	
	/* *********************************************************************
	 * method is responsible for sending message to Connection
	 * that connecting failed
	 ************************************************************************* 
	 */ 
	protected abstract void onConnectFailed(int cfr);


	/* *********************************************************************
	 * method is responsible for sending message to Connection
	 * that it was disconnected
	 ************************************************************************* 
	 */ 
	protected abstract void onDisconnected(int dr);


	/* *********************************************************************
	 * method is responsible for sending message to Connection that data was received 
	 ************************************************************************* 
	 */ 
	protected abstract void onDataReceived(byte[] data);


	/* *********************************************************************
	 * method is responsible for sending message to Connection that sending failed
	 ************************************************************************* 
	 */ 
	protected abstract void onSendDataFailed(int sr);

	
	/* *********************************************************************
	 * Status report callback.
	 ************************************************************************* 
	 */ 
	protected abstract void onStatusReport(String data);

}
