package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstracts a connection to server.
 * 
 */
public abstract class Connection {

	private String m_host = null;
	
	/**
	 * Sets host
	 *@param	host	address of the server host
	*/
	protected void setHost(String host) {
		m_host = host;
	}

	/**
	 * Retrieves host
	 *@return	host	address of the server host
	*/
	public String getHost() {
		return m_host;
	}
																		
	long m_timeout = 0;
	
	/*
	 * Time out for opening the connection.
	 */
	public long getTimeout() {
		return m_timeout;
	}

	protected String m_sessionName = null;								
	
	private Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());

	protected DataListener m_dataListener;									
	// Data listener, receives the incoming messages. 

	protected ClosedListener m_closedListener;								
	// Closed listener, notified when the connection closes. 

	protected ClosedListener getClosedListener() {
		return m_closedListener;
	}
	
	protected Receiver m_receiver;											
	// Class which handles all received messages.

	protected Sender m_sender;		
	// Class which handles all sent messages.

    boolean m_closeRequested = false;
    
    int m_closeReason = 0;


	protected Connection(long timeout) {
		m_timeout = timeout;
		if (m_logger.isLoggable(Level.FINEST)) {
			m_logger.logp(Level.FINEST, this.getClass().getName(), 
				"Connection", "m_timeout = " + m_timeout);
		}
	}


	/**
	 * Opens the connection; called from openConnection method.
	 * 
	 * @param host
	 *            String - host name or IP address.
	 * @param initializer
	 *            ConnectionInitializer which controls the initialization.
	 */
	protected abstract void initializeConnection(String host, ConnectionInitializer initializer) 
	throws IOException ;
	

	/**
	 * Indicates whether connection is ready to receive message.
	 * 
	 * @return boolean
	 */
	protected boolean isReadyForInitialSend() {
		// Subclasses that send without a Sender, such as AgentConnection, override this check.
		return m_sender != null && m_receiver != null;
	}
	
	
	/**
	 * Remembers whether the Connection has received data.
	 */
	private boolean m_isReady = false;
	/**
	 * Becomes true on the first onReceive.
	 * @return true if is ready
	 */
	protected boolean isReady() {
		return m_isReady;
	}


	/**
	 * Retrieves local address.
	 *@return local address of the running host.
	*/
	public InetAddress getLocalAddress() {
		InetAddress adds = null;
		try {
			adds = UtilLibrary.getAddressForLocalHost();
		} catch (Exception x) {
			adds = null;
		}
		return adds;
	}
	
	
	/**
	 * Sets the data listener and wakes up a pending onReceive.
	 * CAUTION - the ClosedListener should be already set
	 * before setting DataListener
	 * 
	 * @param dataListener
	 *            DataListener - The DataListener to be set.
	 */
	protected void setDataListener(DataListener dataListener) 
	{
		// notifyAll wakes onReceive, which waits on this object for a listener. Setting the
		// listener to null also wakes it, so it can see that the connection was stopped.
		synchronized (this) {

			m_dataListener = dataListener;

			// report the data in the buffer
			notifyAll();
		}
	}

	/**
	 * Sets the closed listener.
	 * 
	 * @param closedListener
	 */
	protected void setClosedListener(ClosedListener closedListener) {
		m_closedListener = closedListener;
	}

	
	/**
	 * Gets the data listener
	 * @return DataListener that was set.
	 */
	protected DataListener getDataListener() {
		return m_dataListener;
	}
	
	
	/**
	 * Queues the byte array in the message queue.
	 * 
	 * @param messageBytes
	 *            byte[] The byte array to queue.
	 * @param serverService
	 *            byte The service of the wrapped message.
	 */
	public void sendMessage(byte[] messageBytes, byte serverService) {

		try {
			// Any failure here, including a null sender before the connection is open, is only
			// logged, and the message is lost.
			m_sender.queueMessage(messageBytes, serverService);
		} catch (Exception x) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), 
					"sendMessage", "Connection: Unable to send message.", x);
			}
		}
	}
	
	
	/**
	 * Gets the connection info.
	 * 
	 * @return ConnectionInfo that contains details of connection.
	 */
	public abstract ConnectionInfo getConnectionInfo();

	/**
	 * Closes the connection, and stops the sender and receiver.
	 */
	public void close() {

		// The request flag is set first, so that onReceiverStopped reports m_closeReason instead
		// of the network reason.
		m_closeRequested = true;

		if (m_sender != null)
			m_sender.stopSender();

		if (m_receiver != null)
			m_receiver.stopReceiver();

		m_isStopped = true;
		
		// Clearing the listener stops later onReceive calls from delivering data after the close.
		m_dataListener = null;
	}
	
	
	/**
	 * Closes the connection with the given reason, which is reported
	 * to the closed listener.
	 */	
	public void close(int reason) {
		m_closeReason = reason;
		close();
	}

    /**
     * This is the default reason used when the receiver stops without a close request. resetState
     * restores it.
     */
    int m_networkCloseReason = -2147483129;
	
	/**
	 * Records the reason to report when the connection closes
	 * because of a network error.
	 */	
	public void networkError(int reason) {
		m_networkCloseReason = reason;
	}

	public int getNetworkCloseReason() {
		return m_networkCloseReason;
	}

	
	/**
	 * Sets session's keep alive parameters. 
	 * 
	 * @param interval
	 *            time in millisec at interval expired & no data sent the
	 *            keep-alive data is sent to the server.
	 * @param keepAlive
	 *            data to sent to server each interval period.
	 */	
	public void setKeepAliveParams(long interval, byte[] keepAlive) {
		if (m_sender != null) {
			m_sender.setKeepAliveParams(interval, keepAlive);
		}
	}


	/**
	 * Sets fixed number of bytes to receive each time onReceive is called.
	 * @param bytesToReceive int - number of bytes to receive each time.
	 */	
	public void setBytesToReceive(int bytesToReceive) {
		if (m_receiver != null) {
			m_receiver.setBytesToReceive(bytesToReceive);
		}
	}

	
	
	boolean m_isStopped = false;

	
	/**
	 * Report the new message to the client through the dataListener,
	 * if dataListener is not exist yet, waits until exist.
	 *  
	 */
	synchronized void onReceive(byte[] data) {
		
		// first time you get data you can consider connection is 
		// in a ready mode and is able to send and receive. 
		m_isReady = true;

		// waiting in 250 millisecond steps makes it possible to close the connection
		// while data arrives before a data listener is set.
		while (m_dataListener == null && m_isStopped == false)
		{
			// A pending onReceive gives up when close is requested, so the data is dropped instead
			// of blocking the receiving thread forever.
			if (m_closeRequested) {
				return;
			}
			
			try {
				// The timed wait also rechecks the flags periodically, because close() does not
				// call notifyAll.
				wait(250);
			} catch (InterruptedException x) {
			}
		}

		// The listener may still be null here if the loop ended because the connection was
		// stopped.
		if (m_dataListener != null) {
			m_dataListener.onReceive(data, this);
		}
	}


	/**
	 * Called back to Connection from Receiver to inform
	 * that Receiver was stopped.
	 */
	void onReceiverStopped() {

		if (m_sender != null) {
			m_sender.stopSender();
		}

		m_receiver = null;
		m_sender = null;
		m_isReady = false;
		m_isStopped = true;

		// This call also wakes any onReceive that is waiting, so it can exit once m_isStopped is
		// set.
		setDataListener(null);

		if (m_closedListener != null) 
		{
			if (m_closeRequested == false && m_logger.isLoggable(Level.WARNING)) {
				m_logger.logp(Level.WARNING, "Connection", "send", 
					"The receiver was stopped because of an error.");
			}

			int reason;
			
			if (m_closeRequested) {
				reason = m_closeReason;
			}
			else {
				reason = m_networkCloseReason;
			}

			//reset request close flag so we can get messages on next connect
            m_closeRequested = false;
			
			if (m_closedListener != null)
				m_closedListener.onConnectionClosed(reason, this);
        }
	}
	
	
	//used in log messages instead of dumping data
	public String toString(){
		// This relies on getConnectionInfo, so subclasses must be able to build it in any state,
		// including before opening.
		return this.getConnectionInfo().toString();
	}
	
	public void setSessionName(String name) {
		m_sessionName = name;
	}
	

	/**
	 * Resets connection state for new session
	 */
	public void resetState() {
		// The close reasons are reset so that a new session does not report the reason left over
		// from the previous one.
		m_isStopped = false;
		m_closeRequested = false;
		m_closeReason = 0;
		m_networkCloseReason = -2147483129;
	}
    
    //tlsCapable() returns true if the current connection is capable of using the TLS encryption protocol
	public boolean tlsCapable(){return false;}
       
	//tlsEnabled() returns true if the current connection is using the TLS encryption protocol
	public boolean tlsEnabled(){return false;}
       
	//enableTLS() enables TLS on the current connection.
	public boolean enableTLS(){return false;}
}
