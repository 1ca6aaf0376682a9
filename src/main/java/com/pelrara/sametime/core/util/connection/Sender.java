package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the queued messages of a connection on its output stream, on a thread
 * of its own, and a keep-alive when nothing was sent for the set interval.
 */
public class Sender implements Runnable {

	protected Logger m_logger = Logger.getLogger(Connection.class.getPackage().getName());

	protected MessageQueue m_queue = new MessageQueue();

	protected volatile boolean m_stopped = false;

	protected Thread m_thread;

	private volatile OutputStream m_out;

	private long m_keepAliveInterval = 0;

	private byte[] m_keepAlive;

	/**
	 * Starts at construction, so the first keep-alive waits a full interval from then.
	 */
	private long m_lastSendTime = System.currentTimeMillis();

	protected Sender() {
	}

	Sender(OutputStream out) {
		m_out = out;
	}

	void start() {
		m_thread = new Thread(this, "Sender");
		m_thread.setDaemon(true);
		m_thread.start();
	}

	public void run() {
		try {
			while (!m_stopped) {
				byte[] keepAlive = null;
				synchronized (m_queue) {
					if (m_queue.isEmpty()) {
						// A wait of 0 waits until notified; it is used while no keep-alive is set.
						long wait = 0;
						if (m_keepAliveInterval > 0 && m_keepAlive != null) {
							// Example: last send at 10000, interval 30000, now 35000 gives a wait
							// of 5000 ms; from 40000 on the wait is <= 0 and the keep-alive goes.
							wait = m_lastSendTime + m_keepAliveInterval - System.currentTimeMillis();
							if (wait <= 0)
								keepAlive = m_keepAlive;
						}
						if (keepAlive == null) {
							// Woken by queueMessage, stopSender and setKeepAliveParams.
							m_queue.wait(wait);
							// Rechecks the stop flag and the queue after every wake, a timeout
							// included.
							continue;
						}
					}
				}
				// Sent outside the queue lock, so queueMessage is not held up by a slow write.
				if (keepAlive != null) {
					send(keepAlive);
					m_lastSendTime = System.currentTimeMillis();
				}
				else if (!flush()) {
					break;
				}
			}
		} catch (InterruptedException e) {
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "run", 
					"Sender: sending the keep-alive failed.", e);
			}
		}
		// However the loop ended, the sender is marked stopped and its stream closed.
		m_stopped = true;
		cleanup();
		m_thread = null;
	}

	/**
	 * Sends the queued messages in order.
	 * @return false if a send failed.
	 */
	protected boolean flush() {
		try {
			while (!m_queue.isEmpty()) {
				send(m_queue.getNext());
				m_lastSendTime = System.currentTimeMillis();
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, getClass().getName(), "flush", 
					"Sender: send failed.", e);
			}
			return false;
		}
		return true;
	}

	/**
	 * Writes the data on the output stream at once.
	 */
	protected void send(byte[] data) throws IOException {
		synchronized (m_out) {
			m_out.write(data);
			m_out.flush();
		}
	}

	/**
	 * Writes on to the stream, such as the same socket under TLS.
	 */
	void setOutputStream(OutputStream out) {
		m_out = out;
	}

	/**
	 * Closes the output stream, which closes the socket under it, once the
	 * sender has stopped.
	 */
	protected void cleanup() {
		try {
			m_out.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Queues a message for sending.
	 * @param serverService the service of the wrapped message.
	 */
	public void queueMessage(byte[] messageBytes, byte serverService) {
		m_queue.add(messageBytes);
	}

	public void stopSender() {
		// The flag is set under the queue lock with the notify, so run cannot miss it between its
		// check and its wait.
		synchronized (m_queue) {
			m_stopped = true;
			m_queue.notifyAll();
		}
	}

	/**
	 * @param interval
	 *            time in millisec at interval expired & no data sent the
	 *            keep-alive data is sent to the server.
	 * @param keepAlive
	 *            data to sent to server each interval period.
	 */
	public void setKeepAliveParams(long interval, byte[] keepAlive) {
		// The notify makes a waiting run compute its wait again; an interval of 0 or a null
		// keep-alive turns keep-alives off.
		synchronized (m_queue) {
			m_keepAliveInterval = interval;
			m_keepAlive = keepAlive;
			m_queue.notifyAll();
		}
	}

	/**
	 * The messages waiting to be sent, first in first out.
	 */
	static class MessageQueue {

		private LinkedList<byte[]> m_messages = new LinkedList<byte[]>();

		synchronized void add(byte[] message) {
			m_messages.addLast(message);
			// Wakes run, which waits on this same queue object.
			notifyAll();
		}

		synchronized boolean isEmpty() {
			return m_messages.isEmpty();
		}

		synchronized byte[] getNext() {
			return m_messages.removeFirst();
		}
	}
}
