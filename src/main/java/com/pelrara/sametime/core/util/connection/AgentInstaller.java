package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

//the class does the next things:
//-handles COM agent installation
//-registers it
class AgentInstaller implements Runnable {
	private Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());
	String m_appName;
	IOException m_exceptionOnInstall = null;
	
	//the method must be called before creating AgentLink object
	public void install(String appName) throws IOException {

		// The name is stored because run() takes no arguments and reads it from this field.
		m_appName = appName;
		//going to copy the agent and register it, 
		//which needs extra permissions
		UtilLibrary.runWithPermissions(new String[]{"30Capabilities", 
			"UniversalFileAccess"}, this);
		//run() is called
		if (m_exceptionOnInstall != null) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), 
					"install", "----------install: exception");
			}
			if (m_logger.isLoggable(Level.FINEST)) {
				m_logger.logp(Level.FINEST, this.getClass().getName(), 
					"install", "Exception on installing agent:", m_exceptionOnInstall);
			}
			throw m_exceptionOnInstall;
		}
	}
	
	//impl of Runnable
	public void run() {
		try {
			AgentLink.installAndRegisterAgent(m_appName);
		} catch (IOException e) {
			// The exception is saved for install() to rethrow in the calling thread.
			m_exceptionOnInstall = e;
		}
	}
}
