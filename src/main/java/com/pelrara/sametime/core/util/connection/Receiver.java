package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Thread that reads a connection's input stream in chunks of the set size,
 * hands each chunk to the connection, and tells the connection when it stops.
 */
class Receiver extends Thread {

	private Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());

	private Connection m_connection;

	private DataInputStream m_in;

	/**
	 * Volatile because setBytesToReceive is called from other threads while run reads the size for
	 * each chunk.
	 */
	private volatile int m_bytesToReceive;

	private volatile boolean m_stopped = false;

	Receiver(Connection connection, InputStream in, int bytesToReceive) {
		super("Receiver " + connection.m_sessionName);
		setDaemon(true);
		m_connection = connection;
		m_in = new DataInputStream(in);
		m_bytesToReceive = bytesToReceive;
	}

	public void run() {
		try {
			while (!m_stopped) {
				// The size is read for each chunk, since onReceive may change it.
				byte[] data = new byte[m_bytesToReceive];
				// Blocks until the whole chunk has arrived; an end of stream before that throws
				// EOFException and ends the loop.
				m_in.readFully(data);
				m_connection.onReceive(data);
			}
		} catch (IOException e) {
			// After stopReceiver the closed stream makes the pending read throw; that failure is
			// expected and is not logged.
			if (!m_stopped && m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "run", 
					"Receiver: read failed.", e);
			}
		} finally {
			// Runs on every exit, so the stream is closed and onReceiverStopped is called once per
			// run, whatever ended the loop.
			stopReceiver();
			m_connection.onReceiverStopped();
		}
	}

	/**
	 * Reads on from the stream, such as the same socket under TLS; called between two reads.
	 */
	void setInputStream(InputStream in) {
		m_in = new DataInputStream(in);
	}

	/**
	 * Sets the number of bytes handed on in each chunk.
	 */
	void setBytesToReceive(int bytesToReceive) {
		m_bytesToReceive = bytesToReceive;
	}

	/**
	 * Stops the thread; closing the stream ends a pending read.
	 */
	void stopReceiver() {
		m_stopped = true;
		try {
			m_in.close();
		} catch (IOException e) {
		}
	}
}
