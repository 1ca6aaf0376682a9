// Stand-in: the community server's HTTP tunnelling endpoint, as HybridPollingSender speaks to it.
package communityserver;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The HTTP tunnelling endpoint. A client's first request opens a virtual connection: the
 * server's half of a key exchange, whose key encrypts with RC2 what goes both ways after it,
 * and a connection of its own to the community server's port, which carries the same session
 * as a direct client's. Each later request brings a message of the client, or polls, and takes
 * back what the server sent since; a poll is held until there is something, the client sends a
 * newer request or a while has passed, and is answered chunked, the other requests with their
 * length. What was sent stays until the client returns the id of the reply that carried it,
 * signed with the key; until then each reply carries it again, under the same id.
 */
public class HttpTunnel implements HttpHandler {

	// the server version whose messages are encrypted
	private static final int SERVER_VERSION = 1;

	private static final int KEY_LENGTH = 16;

	private static final long POLL_HOLD = 5000;

	private static Logger m_logger = Logger.getLogger("communityserver");

	private final HttpServer m_http;

	private final ExecutorService m_executor;

	private final int m_serverPort;

	private final DiffieHellman m_dh = new DiffieHellman(DiffieHellman.Default_Modulus,
		DiffieHellman.Default_Base);

	private final Hashtable<Integer, Tunnel> m_tunnels = new Hashtable<Integer, Tunnel>();

	private final AtomicInteger m_lastId = new AtomicInteger();

	/**
	 * @param port the port to listen on, 0 for a free one
	 * @param serverPort the port of the community server stand-in on this machine
	 */
	public HttpTunnel(int port, int serverPort) throws IOException {
		m_serverPort = serverPort;
		m_http = HttpServer.create(new InetSocketAddress(port), 0);
		m_http.createContext("/CommunityCBR/", this);
		m_executor = Executors.newCachedThreadPool(new ThreadFactory() {
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "HttpTunnel");
				thread.setDaemon(true);
				return thread;
			}
		});
		m_http.setExecutor(m_executor);
	}

	public void start() {
		m_http.start();
	}

	/**
	 * Stops listening and closes every virtual connection.
	 */
	public void stop() {
		m_http.stop(0);
		m_executor.shutdownNow();
		for (Tunnel tunnel : m_tunnels.values().toArray(new Tunnel[0])) {
			tunnel.close();
		}
	}

	public int getPort() {
		return m_http.getAddress().getPort();
	}

	/**
	 * Answers a request; one for a virtual connection that is not there gets 503.
	 */
	public void handle(HttpExchange exchange) throws IOException {
		byte[] reply = null;
		boolean poll = false;
		try {
			NdrInputStream in = new NdrInputStream(exchange.getRequestBody().readAllBytes());
			int id = in.readInt();
			Tunnel tunnel = m_tunnels.get(Integer.valueOf(id));
			if (id == 0) {
				reply = open(in);
			} else if (tunnel != null) {
				byte[] ack = in.readBytes();
				byte[] data = new byte[in.available()];
				in.readFully(data);
				poll = (data.length == 0);
				reply = tunnel.request(ack, data);
			}
		} catch (IOException e) {
			if (m_logger.isLoggable(Level.FINE)) {
				m_logger.logp(Level.FINE, getClass().getName(), "handle", "Request failed", e);
			}
		}
		if (reply == null) {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
		} else {
			exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, poll ? 0 : reply.length);
			exchange.getResponseBody().write(reply);
		}
		exchange.close();
	}

	/**
	 * Opens a virtual connection: the client version, the client's public key and the start
	 * message are answered with the connection's id, the server version, the server's public
	 * key, the first request id and the message that the connection is open.
	 */
	private byte[] open(NdrInputStream in) throws IOException {
		in.readInt(); // client version
		byte[] clientKey = in.readBytes();
		byte[] privateKey = m_dh.generatePrivateKey(RandomGenerator.getRandomGenerator());
		Tunnel tunnel = new Tunnel(m_lastId.incrementAndGet(),
			m_dh.generateAgreedValue(privateKey, clientKey));
		m_tunnels.put(Integer.valueOf(tunnel.m_id), tunnel);

		NdrOutputStream out = new NdrOutputStream();
		out.writeInt(tunnel.m_id);
		out.writeUTF(""); // the server version follows
		out.writeInt(SERVER_VERSION);
		out.writeUTF(Integer.toHexString(tunnel.m_id));
		out.writeBytes(m_dh.generatePublicKey(privateKey));
		out.writeBytes(tunnel.m_requestId);
		out.writeByte(0); // no control messages
		NdrOutputStream opened = new NdrOutputStream();
		opened.writeInt(0); // a control message
		opened.writeByte('M');
		opened.writeInt(5);
		opened.writeByte('O');
		opened.writeInt(0);
		out.write(tunnel.m_encryptCipher.doFinal(opened.toByteArray()));
		return out.toByteArray();
	}

	/**
	 * A virtual connection and its connection to the community server.
	 */
	private class Tunnel implements Runnable {

		final int m_id;

		final RC2Cipher m_encryptCipher = new RC2Cipher();

		private final RC2Cipher m_decryptCipher = new RC2Cipher();

		private final Socket m_socket;

		// what the server sent that the client has not acknowledged, in order
		private final List<byte[]> m_pending = new ArrayList<byte[]>();

		// the id of the replies that carry them, and how many the last of those carried
		byte[] m_requestId = newRequestId();

		private int m_sent = 0;

		// the number of the last request, by which a held poll knows that it was given up
		private int m_requests = 0;

		private boolean m_closed = false;

		Tunnel(int id, byte[] agreed) throws IOException {
			m_id = id;
			byte[] key = new byte[KEY_LENGTH];
			int length = Math.min(key.length, agreed.length);
			System.arraycopy(agreed, agreed.length - length, key, key.length - length, length);
			m_encryptCipher.init(0, key);
			m_decryptCipher.init(1, key);
			m_socket = new Socket(InetAddress.getLoopbackAddress(), m_serverPort);
			Thread thread = new Thread(this, "HttpTunnel " + id);
			thread.setDaemon(true);
			thread.start();
		}

		/**
		 * Keeps what the server sends until a reply takes it.
		 */
		public void run() {
			byte[] buffer = new byte[8192];
			try {
				InputStream in = m_socket.getInputStream();
				int length;
				while ((length = in.read(buffer)) > 0) {
					synchronized (this) {
						m_pending.add(Arrays.copyOf(buffer, length));
						notifyAll();
					}
				}
			} catch (IOException e) {
				// the connection was closed
			}
			synchronized (this) {
				m_closed = true;
				notifyAll();
			}
		}

		/**
		 * @param ack the signed id of the last reply that the client read
		 * @param data the client's message, encrypted, or nothing for a poll
		 * @return the reply, or null once the server closed the connection and all it sent
		 * was acknowledged
		 */
		byte[] request(byte[] ack, byte[] data) throws IOException {
			int request;
			synchronized (this) {
				request = ++m_requests;
				notifyAll();
				if (Arrays.equals(ack, m_encryptCipher.doFinal(m_requestId))) {
					m_pending.subList(0, m_sent).clear();
					m_sent = 0;
					m_requestId = newRequestId();
				}
			}
			if (data.length > 0 && !carry(m_decryptCipher.doFinal(data))) {
				close();
				return reply(0);
			}
			try {
				synchronized (this) {
					long end = System.currentTimeMillis() + POLL_HOLD;
					long wait;
					while (data.length == 0 && m_pending.isEmpty() && !m_closed
						&& request == m_requests && (wait = end - System.currentTimeMillis()) > 0) {
						wait(wait);
					}
					if (request != m_requests) {
						return reply(0); // the client does not read it
					}
					if (m_closed && m_pending.isEmpty()) {
						m_tunnels.remove(Integer.valueOf(m_id));
						return null;
					}
					m_sent = m_pending.size();
					return reply(m_sent);
				}
			} catch (InterruptedException e) {
				throw new InterruptedIOException();
			}
		}

		/**
		 * Passes a message of the client on to the server.
		 * @return false if it closes the virtual connection, the only control message after
		 * the start
		 */
		private boolean carry(byte[] message) throws IOException {
			NdrInputStream in = new NdrInputStream(message);
			int size = in.readInt();
			in.readByte(); // 'M'
			if (size == 0) {
				return false;
			}
			OutputStream out = m_socket.getOutputStream();
			out.write(in.readBytes());
			out.flush();
			return true;
		}

		/**
		 * @return the reply under the request id with the first count pending messages
		 */
		private synchronized byte[] reply(int count) throws IOException {
			NdrOutputStream messages = new NdrOutputStream();
			for (int i = 0; i < count; i++) {
				messages.writeInt(1); // a message
				messages.writeByte('M');
				messages.writeBytes(m_pending.get(i));
			}
			NdrOutputStream out = new NdrOutputStream();
			out.writeBytes(m_requestId);
			out.writeByte(0); // no control messages
			out.write(m_encryptCipher.doFinal(messages.toByteArray()));
			return out.toByteArray();
		}

		void close() {
			m_tunnels.remove(Integer.valueOf(m_id));
			try {
				m_socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static byte[] newRequestId() {
		byte[] id = new byte[8];
		RandomGenerator.getRandomGenerator().nextBytes(id);
		return id;
	}
}
