/*
 * Makes a Socket carry encrypted record traffic through an StTlsEngine, either over its own
 * connection (superclass part) or over a wrapped Socket given to the constructor. Reads go from
 * StTlsInputStream into receiveAndDecrypt, which runs the handshake if needed, reads raw TCP bytes
 * into a per-thread buffer, has the engine decode them and copies plaintext out of the engine's
 * in-app buffer. Writes go from StTlsOutputStream into encryptAndSend, which has the engine encode
 * and then drains its out-net buffer to TCP in chunks. Locks are always taken in the order read,
 * write, handshake, engine, and only the engine lock is dropped around blocking TCP calls. Most
 * socket options and addresses forward to the wrapped socket when one is set, otherwise to the
 * superclass.
 */
package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StTlsSocket extends Socket
{
    private static final Logger s_log = Logger.getLogger("com.pelrara.sametime.core.util");

    /**
     * Per-thread receive buffer shared by every StTlsSocket used on that thread; what
     * receiveInNetData returns is this buffer, so it is valid only until the same thread's next
     * receive.
     */
    private static final ThreadLocal<ByteBuffer> s_inNetBuffer = new ThreadLocal();

    /**
     * Per-thread staging array that flushOutNetBuffer copies each outgoing chunk into before
     * writing it to TCP; it only grows, never shrinks.
     */
    private static final ThreadLocal<byte[]> s_outNetByteArray = new ThreadLocal();

    /**
     * Does all encoding and decoding and owns the in-app and out-net buffers that this class reads
     * and drains; every access to it is made while holding m_engineLock.
     */
    private final StTlsEngine m_engine;

    /**
     * Created lazily by getInputStream and then reused for the socket's life.
     */
    private StTlsInputStream m_inputStream;

    private StTlsOutputStream m_outputStream;

    /**
     * When null, this object is itself the TCP connection and every TCP call goes to the
     * superclass; otherwise all TCP I/O and options go to this socket.
     */
    private final Socket m_tcpSocket;

    /**
     * Serializes readers, so only one thread at a time decodes into and copies from the in-app
     * buffer.
     */
    private final ReentrantLock m_readLock;

    /**
     * Serializes everything that writes records to TCP, so chunks from two encodes or flushes
     * never interleave on the wire.
     */
    private final ReentrantLock m_writeLock;

    /**
     * Held only around handshakeIfNeeded, so one thread runs the initial handshake while others
     * wait for it to finish.
     */
    private final ReentrantLock m_handshakeLock;

    /**
     * Guards engine state and buffers; it is released during each blocking TCP read or write so a
     * reader and a writer can block on the network at the same time.
     */
    private final ReentrantLock m_engineLock;

    /**
     * Only consulted in close, and only for a wrapped socket.
     */
    private final boolean m_autoClose;

    private String m_asString;

    /**
     * The superclass constructor opens the connection, so m_tcpSocket stays null and all I/O and
     * options use the superclass; m_autoClose is irrelevant because close always closes the
     * superclass part.
     */
    public StTlsSocket(StTlsConfig config, InetAddress remote_addr, int remote_port, InetAddress local_addr, int local_port)
      throws IOException
    {
        super(remote_addr, remote_port, local_addr, local_port);
        this.m_engine = new StTlsEngine(config, true);
        this.m_inputStream = null;
        this.m_outputStream = null;
        this.m_tcpSocket = null;
        this.m_readLock = new ReentrantLock();
        this.m_writeLock = new ReentrantLock();
        this.m_handshakeLock = new ReentrantLock();
        this.m_engineLock = new ReentrantLock();
        this.m_autoClose = false;
        this.m_asString = null;
    }

    /**
     * The implicit no-argument superclass constructor leaves the socket unconnected, so it must be
     * connected through the inherited connect before any stream is used.
     */
    public StTlsSocket(StTlsConfig config)
    {
        this(config, null, false);
    }

    /**
     * The superclass part of this object stays unconnected; every TCP call goes to tcpSocket,
     * whose closing is governed by autoClose.
     */
    public StTlsSocket(StTlsConfig config, Socket tcpSocket, boolean autoClose)
    {
        this.m_engine = new StTlsEngine(config, true);
        this.m_inputStream = null;
        this.m_outputStream = null;
        this.m_tcpSocket = tcpSocket;
        this.m_readLock = new ReentrantLock();
        this.m_writeLock = new ReentrantLock();
        this.m_handshakeLock = new ReentrantLock();
        this.m_engineLock = new ReentrantLock();
        this.m_autoClose = autoClose;
        this.m_asString = null;
    }

    /**
     * Returns -1 at end of stream, as InputStream.read does; receiveInNetData maps that to a null
     * buffer.
     */
    private int tcpRead(byte[] b, int off, int len)
      throws IOException
    {
        return getTcpInputStream().read(b, off, len);
    }

    private void tcpWrite(byte[] b, int off, int len)
      throws IOException
    {
        getTcpOutputStream().write(b, off, len);
    }

    /**
     * Returns true only when this call ran the handshake; the caller must hold the handshake and
     * engine locks, and handshake drops the engine lock while it blocks.
     */
    private boolean handshakeIfNeeded()
      throws IOException
    {
        if (!this.m_engine.handshakeCompleted()) {
            handshake();
            return true;
        }
        return false;
    }

    /**
     * Returns true when the initial handshake completed in this call or a renegotiation was
     * started and its first records were sent, false when a handshake is already in progress, and
     * throws when the engine refuses to renegotiate.
     */
    public boolean startHandshake()
      throws IOException
    {
        this.m_writeLock.lock();
        try {
            this.m_handshakeLock.lock();
            this.m_engineLock.lock();
            try {
                boolean handshaked;
                try {
                    handshaked = handshakeIfNeeded();
                } finally {
                    // The handshake lock is dropped right after the check, so a renegotiation
                    // started below does not keep other threads from entering their own handshake
                    // check.
                    this.m_handshakeLock.unlock();
                }
                if (handshaked) {
                    return true;
                }
                if (this.m_engine.handshakeInProgress()) {
                    return false;
                }
                if (this.m_engine.renegotiate()) {
                    flushOutNetBuffer();
                } else {
                    if (s_log.isLoggable(Level.FINE)) {
                        s_log.logp(Level.FINE, s_log.getName(), "startHandshake", toString() + " renegotiate failure");
                    }
                    throw new IOException("Renegotiate failure on " + toString());
                }
                return true;
            } finally {
                this.m_engineLock.unlock();
            }
        } finally {
            this.m_writeLock.unlock();
        }
    }

    /**
     * Must be called with the engine lock held. The client side sends its first flight from
     * encode(null); both sides then loop reading, decoding and sending any reply until the engine
     * reports completion, and an empty or ended read aborts with an IOException.
     */
    private void handshake()
      throws IOException
    {
        if ((!this.m_engine.handshakeStarted()) && (this.m_engine.isClient()))
            if (this.m_engine.encode(null)) {
                flushOutNetBuffer();
            } else {
                if (s_log.isLoggable(Level.FINE)) {
                    s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " initial encode failure");
                }
                throw new IOException("Initial encode failure on " + toString());
            }
        // Each pass needs at least one TCP read, because decode has to be fed new bytes before the
        // state can advance.
        while (!this.m_engine.handshakeCompleted()) {
            ByteBuffer inNetBuffer = receiveInNetData();
            if ((inNetBuffer != null) && (inNetBuffer.remaining() != 0)) {
                if (this.m_engine.decode(inNetBuffer)) {
                    flushOutNetBuffer();
                } else {
                    if (s_log.isLoggable(Level.FINE)) {
                        s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " decode failure");
                    }
                    throw new IOException("Handshake decode failure on " + toString());
                }
            } else {
                if (s_log.isLoggable(Level.FINE)) {
                    s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " end of stream during handshake");
                }
                throw new IOException("End of stream during handshake on " + toString());
            }
        }
    }

    /**
     * Must be called with the engine lock held, since it unlocks it; ReentrantLock.unlock throws
     * IllegalMonitorStateException otherwise. Returns the per-thread buffer with position 0 and
     * limit set to the bytes read, for example 517 bytes read gives position 0, limit 517, or null
     * at end of stream; a read of 0 gives an empty buffer, which every caller treats like end of
     * stream.
     */
    private ByteBuffer receiveInNetData()
      throws IOException
    {
        int readSize = getReceiveBufferSize();
        ByteBuffer in_net_buffer = prepareInNetBuffer(readSize);

        byte[] array = in_net_buffer.array();
        // Position is 0 after prepareInNetBuffer clears the buffer, so limit(ret) below marks
        // exactly the bytes just read.
        int offset = in_net_buffer.arrayOffset() + in_net_buffer.position();
        int length = in_net_buffer.remaining();
        // the engine lock is released while blocking on the socket
        this.m_engineLock.unlock();
        try {
            int ret = tcpRead(array, offset, length);
            if (ret == -1)
              in_net_buffer = null;
            else
              ((Buffer) in_net_buffer).limit(ret);
        } finally {
            this.m_engineLock.lock();
        }
        return in_net_buffer;
    }

    /**
     * Reuses the thread's buffer when it is large enough, cleared to its full capacity, or
     * replaces it. With an existing 65536-byte buffer and size 8192, the 65536-byte buffer is
     * reused, so the following read may take up to 65536 bytes rather than 8192.
     */
    private ByteBuffer prepareInNetBuffer(int size)
    {
        ByteBuffer buffer = s_inNetBuffer.get();
        if ((buffer == null) || (buffer.capacity() < size)) {
            buffer = ByteBuffer.allocate(size);
            s_inNetBuffer.set(buffer);
        } else {
            ((Buffer) buffer).clear();
        }
        return buffer;
    }

    /**
     * Counts only plaintext already decoded; it never reads the socket, so 0 does not mean end of
     * stream.
     */
    int getInAppBufferAvailable()
    {
        this.m_engineLock.lock();
        try {
            return this.m_engine.getInAppBuffer().remaining();
        } finally {
            this.m_engineLock.unlock();
        }
    }

    /**
     * Returns between 1 and len plaintext bytes for positive len, blocking until at least one is
     * decoded, or -1 at end of stream; a null b skips the bytes instead of copying them. With 300
     * bytes buffered, len 1024 returns 300, while len 100 returns 100 and leaves 200 for the next
     * call.
     */
    int receiveAndDecrypt(byte[] b, int off, int len)
      throws IOException
    {
        ByteBuffer in_app_buffer;
        int ret;
        if (s_log.isLoggable(Level.FINEST)) {
            s_log.logp(Level.FINEST, s_log.getName(), "receiveAndDecrypt", toString() + " Enter");
        }
        this.m_readLock.lock();
        try {
            this.m_handshakeLock.lock();
            try {
                this.m_engineLock.lock();
                try {
                    handshakeIfNeeded();
                } finally {
                    this.m_handshakeLock.unlock();
                }

                // A record that yields no plaintext, such as a handshake message, leaves the
                // in-app buffer empty, so the loop reads from the socket again.
                while (true)
                {
                    in_app_buffer = this.m_engine.getInAppBuffer();
                    if (in_app_buffer.remaining() != 0)
                        break;
                    ByteBuffer in_net_buffer = receiveInNetData();
                    if ((in_net_buffer == null) || (in_net_buffer.remaining() == 0)) {
                        if (s_log.isLoggable(Level.FINE)) {
                            s_log.logp(Level.FINE, s_log.getName(), "receiveAndDecrypt", toString() + " End of stream encountered");
                        }
                        return -1;
                    }
                    if (!this.m_engine.decode(in_net_buffer)) {
                        if (s_log.isLoggable(Level.FINE)) {
                            s_log.logp(Level.FINE, s_log.getName(), "receiveAndDecrypt", toString() + " decode failure");
                        }
                        throw new IOException("Decode failure on " + toString());
                    }
                    // A decode can also leave records to send, such as the reply to a
                    // renegotiation; they go out under the write lock, in order with the writer's.
                    if (this.m_engine.getOutNetBuffer().remaining() != 0) {
                        // The engine lock is dropped first because flush takes the write lock and
                        // then the engine lock; taking the write lock while holding the engine
                        // lock would reverse the order encryptAndSend uses and could deadlock
                        // against a writer.
                        this.m_engineLock.unlock();
                        try {
                            flush();
                        } finally {
                            this.m_engineLock.lock();
                        }
                    }
                }
                int remaining = in_app_buffer.remaining();
                // Takes the smaller of len and the bytes buffered, so it never reads past the
                // decoded data.
                ret = len > remaining ? remaining : len;
                if (b == null)
                    ((Buffer) in_app_buffer).position(in_app_buffer.position() + ret);
                else
                  in_app_buffer.get(b, off, ret);
            }
            finally
            {
                this.m_engineLock.unlock();
            }
        } finally {
            this.m_readLock.unlock();
        }
        if (s_log.isLoggable(Level.FINEST)) {
            s_log.logp(Level.FINEST, s_log.getName(), "receiveAndDecrypt", toString() + " Exit");
        }
        return ret;
    }

    /**
     * Encodes the whole buffer and sends the result before returning; the write lock stays held
     * across every chunk, even though the engine lock is dropped during each TCP write.
     */
    void encryptAndSend(ByteBuffer out_app_buffer)
      throws IOException
    {
        if (s_log.isLoggable(Level.FINEST)) {
            s_log.logp(Level.FINEST, s_log.getName(), "encryptAndSend", toString() + " Enter");
        }
        this.m_writeLock.lock();
        try {
            this.m_handshakeLock.lock();
            try {
                this.m_engineLock.lock();
                try {
                    handshakeIfNeeded();
                } finally {
                    this.m_handshakeLock.unlock();
                }

                // The handshake lock was already released above, but the engine lock is still held
                // from before handshakeIfNeeded, so no other thread touches the engine between the
                // handshake and this encode.
                if (this.m_engine.encode(out_app_buffer))
                    flushOutNetBuffer();
                else {
                    if (s_log.isLoggable(Level.FINE)) {
                        s_log.logp(Level.FINE, s_log.getName(), "encryptAndSend", toString() + " encode failure");
                    }
                    throw new IOException("Encode failure on " + toString());
                }
            } finally {
                this.m_engineLock.unlock();
            }
        } finally {
            this.m_writeLock.unlock();
        }
        if (s_log.isLoggable(Level.FINEST))
            s_log.logp(Level.FINEST, s_log.getName(), "encryptAndSend", toString() + " Exit");
    }

    /**
     * Sends only records already encoded into the engine's out-net buffer; the locks are taken in
     * the same write-then-engine order as encryptAndSend.
     */
    void flush()
      throws IOException
    {
        this.m_writeLock.lock();
        this.m_engineLock.lock();
        try {
            flushOutNetBuffer();
        } finally {
            this.m_engineLock.unlock();
            this.m_writeLock.unlock();
        }
    }

    /**
     * Must be called with the engine lock held. The pending length is read once, so the loop sends
     * the bytes waiting at entry in chunks no larger than the send buffer size: 40000 bytes with a
     * 16384-byte send buffer go out as 16384, 16384 and 7232.
     */
    private void flushOutNetBuffer()
      throws IOException
    {
        ByteBuffer out_net_buffer = this.m_engine.getOutNetBuffer();
        for (int length = out_net_buffer.remaining(); length > 0; ) {
            // getSendBufferSize is asked again for each chunk, so a change to the option affects
            // the rest of a drain.
            int writeSize = Math.min(length, getSendBufferSize());
            byte[] array = s_outNetByteArray.get();
            if ((array == null) || (array.length < writeSize)) {
                array = new byte[writeSize];
                s_outNetByteArray.set(array);
            }
            // Reading the bytes out advances the out-net buffer's position, so sent bytes are
            // consumed before the lock is dropped.
            out_net_buffer.get(array, 0, writeSize);

            this.m_engineLock.unlock();
            try {
                tcpWrite(array, 0, writeSize);
            } finally {
                this.m_engineLock.lock();
            }

            length -= writeSize;
        }
    }

    /**
     * Takes all four locks so no read, write or handshake runs during shutdown. When the handshake
     * completed it first finishes any handshake in progress, then sends the engine's closing
     * records and reads until the engine leaves the completed state; if the handshake never
     * completed, nothing is sent and only the TCP side is closed.
     */
    public void close()
      throws IOException
    {
        if (s_log.isLoggable(Level.FINEST)) {
            s_log.logp(Level.FINEST, s_log.getName(), "close", toString() + " Enter");
        }
        this.m_readLock.lock();
        try {
            this.m_writeLock.lock();
            try {
                this.m_handshakeLock.lock();
                try {
                    this.m_engineLock.lock();
                    try
                    {
                        if (this.m_engine.handshakeCompleted())
                        {
                            // Pending records are flushed before each read so the peer receives
                            // this side's handshake messages and can answer them.
                            while (this.m_engine.handshakeInProgress()) {
                                flushOutNetBuffer();
                                ByteBuffer inNetBuffer = receiveInNetData();
                                if ((inNetBuffer != null) && (inNetBuffer.remaining() != 0)) {
                                    if (this.m_engine.decode(inNetBuffer)) {
                                        flushOutNetBuffer();
                                    } else {
                                        if (s_log.isLoggable(Level.FINE)) {
                                            s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " handshake decode failure during close");
                                        }
                                        throw new IOException("Handshake decode failure during close on " + toString());
                                    }
                                } else {
                                    if (s_log.isLoggable(Level.FINE)) {
                                        s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " end of stream during close");
                                    }
                                    throw new IOException("End of stream during close on " + toString());
                                }
                            }
                            // A false result from the engine's close throws, but the finally block
                            // below still closes the TCP side.
                            if (this.m_engine.close()) {
                                flushOutNetBuffer();
                                // wait for the peer's close_notify
                                while (this.m_engine.handshakeCompleted()) {
                                    ByteBuffer inNetBuffer = receiveInNetData();
                                    if ((inNetBuffer != null) && (inNetBuffer.remaining() != 0)) {
                                        if (this.m_engine.decode(inNetBuffer)) {
                                            flushOutNetBuffer();
                                            continue;
                                        }
                                        if (s_log.isLoggable(Level.FINE)) {
                                            s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " decode failure");
                                        }
                                        throw new IOException("Decode failure on " + toString());
                                    }
                                    if (s_log.isLoggable(Level.FINE)) {
                                        s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " end of stream waiting for close_notify");
                                    }
                                    throw new IOException("End of stream waiting for close_notify on " + toString());
                                }
                            }
                            else {
                                if (s_log.isLoggable(Level.FINE)) {
                                    s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " close failure");
                                }
                                throw new IOException("Close failure on " + toString());
                            }
                        }
                    }
                    finally {
                        // A socket this class opened itself is always closed, also when the closing
                        // messages failed. A wrapped socket is closed only when autoClose was set,
                        // so the creator keeps ownership otherwise.
                        try {
                            if (this.m_tcpSocket == null)
                              super.close();
                            else if (this.m_autoClose)
                              this.m_tcpSocket.close();
                        } finally {
                            this.m_engineLock.unlock();
                        }
                    }
                } finally {
                    this.m_handshakeLock.unlock();
                }
            } finally {
                this.m_writeLock.unlock();
            }
        } finally {
            this.m_readLock.unlock();
        }
        if (s_log.isLoggable(Level.FINEST))
            s_log.logp(Level.FINEST, s_log.getName(), "close", toString() + " Exit");
    }

    /**
     * Created on first call under the engine lock, and null is checked again inside so two racing
     * callers end up with one instance.
     */
    public InputStream getInputStream()
      throws IOException
    {
        if (this.m_inputStream == null) {
            this.m_engineLock.lock();
            try {
                if (this.m_inputStream == null)
                  this.m_inputStream = new StTlsInputStream(this);
            } finally {
                this.m_engineLock.unlock();
            }
        }
        return this.m_inputStream;
    }

    public OutputStream getOutputStream()
      throws IOException
    {
        if (this.m_outputStream == null) {
            this.m_engineLock.lock();
            try {
                if (this.m_outputStream == null)
                  this.m_outputStream = new StTlsOutputStream(this);
            } finally {
                this.m_engineLock.unlock();
            }
        }
        return this.m_outputStream;
    }

    /**
     * Picks the wrapped socket's stream when there is one, else the superclass's; the same choice
     * is made by getTcpInputStream.
     */
    private OutputStream getTcpOutputStream()
      throws IOException
    {
        if (this.m_tcpSocket == null) {
            return super.getOutputStream();
        }
        return this.m_tcpSocket.getOutputStream();
    }

    private InputStream getTcpInputStream()
      throws IOException
    {
        if (this.m_tcpSocket == null) {
            return super.getInputStream();
        }
        return this.m_tcpSocket.getInputStream();
    }

    /**
     * Sizes each TCP read in receiveInNetData; like the other option and address accessors below,
     * it forwards to the wrapped socket when one is set and to the superclass otherwise.
     */
    public int getReceiveBufferSize()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getReceiveBufferSize();
        }
        return this.m_tcpSocket.getReceiveBufferSize();
    }

    public InetAddress getInetAddress()
    {
        if (this.m_tcpSocket == null) {
            return super.getInetAddress();
        }
        return this.m_tcpSocket.getInetAddress();
    }

    public InetAddress getLocalAddress()
    {
        if (this.m_tcpSocket == null) {
            return super.getLocalAddress();
        }
        return this.m_tcpSocket.getLocalAddress();
    }

    public int getPort()
    {
        if (this.m_tcpSocket == null) {
            return super.getPort();
        }
        return this.m_tcpSocket.getPort();
    }

    public int getLocalPort()
    {
        if (this.m_tcpSocket == null) {
            return super.getLocalPort();
        }
        return this.m_tcpSocket.getLocalPort();
    }

    public SocketAddress getRemoteSocketAddress()
    {
        if (this.m_tcpSocket == null) {
            return super.getRemoteSocketAddress();
        }
        return this.m_tcpSocket.getRemoteSocketAddress();
    }

    public SocketAddress getLocalSocketAddress()
    {
        if (this.m_tcpSocket == null) {
            return super.getLocalSocketAddress();
        }
        return this.m_tcpSocket.getLocalSocketAddress();
    }

    public void setTcpNoDelay(boolean on)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setTcpNoDelay(on);
        else
          this.m_tcpSocket.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getTcpNoDelay();
        }
        return this.m_tcpSocket.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setSoLinger(on, linger);
        else
          this.m_tcpSocket.setSoLinger(on, linger);
    }

    public int getSoLinger()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getSoLinger();
        }
        return this.m_tcpSocket.getSoLinger();
    }

    /**
     * Throws SocketException on every call; setOOBInline, getOOBInline, shutdownInput and
     * shutdownOutput do the same.
     */
    public void sendUrgentData(int value)
      throws IOException
    {
        throw new SocketException("Operation sendUrgentData is not supported on StTlsSocket");
    }

    public void setOOBInline(boolean on)
      throws SocketException
    {
        throw new SocketException("Operation setOOBInline is not supported on StTlsSocket");
    }

    public boolean getOOBInline()
      throws SocketException
    {
        throw new SocketException("Operation getOOBInline is not supported on StTlsSocket");
    }

    public void setSoTimeout(int timeout)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setSoTimeout(timeout);
        else
          this.m_tcpSocket.setSoTimeout(timeout);
    }

    public int getSoTimeout()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getSoTimeout();
        }
        return this.m_tcpSocket.getSoTimeout();
    }

    public void setSendBufferSize(int size)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setSendBufferSize(size);
        else
          this.m_tcpSocket.setSendBufferSize(size);
    }

    /**
     * Also caps each chunk written by flushOutNetBuffer.
     */
    public int getSendBufferSize()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getSendBufferSize();
        }
        return this.m_tcpSocket.getSendBufferSize();
    }

    public void setReceiveBufferSize(int size)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setReceiveBufferSize(size);
        else
          this.m_tcpSocket.setReceiveBufferSize(size);
    }

    public void setKeepAlive(boolean on)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setKeepAlive(on);
        else
          this.m_tcpSocket.setKeepAlive(on);
    }

    public boolean getKeepAlive()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getKeepAlive();
        }
        return this.m_tcpSocket.getKeepAlive();
    }

    public void setTrafficClass(int value)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setTrafficClass(value);
        else
          this.m_tcpSocket.setTrafficClass(value);
    }

    public int getTrafficClass()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getTrafficClass();
        }
        return this.m_tcpSocket.getTrafficClass();
    }

    public void setReuseAddress(boolean on)
      throws SocketException
    {
        if (this.m_tcpSocket == null)
          super.setReuseAddress(on);
        else
          this.m_tcpSocket.setReuseAddress(on);
    }

    public boolean getReuseAddress()
      throws SocketException
    {
        if (this.m_tcpSocket == null) {
            return super.getReuseAddress();
        }
        return this.m_tcpSocket.getReuseAddress();
    }

    public void shutdownInput()
      throws IOException
    {
        throw new SocketException("Operation shutdownInput is not supported on StTlsSocket");
    }

    public void shutdownOutput()
      throws IOException
    {
        throw new SocketException("Operation shutdownOutput is not supported on StTlsSocket");
    }

    public boolean isConnected()
    {
        if (this.m_tcpSocket == null) {
            return super.isConnected();
        }
        return this.m_tcpSocket.isConnected();
    }

    public boolean isBound()
    {
        if (this.m_tcpSocket == null) {
            return super.isBound();
        }
        return this.m_tcpSocket.isBound();
    }

    public boolean isClosed()
    {
        if (this.m_tcpSocket == null) {
            return super.isClosed();
        }
        return this.m_tcpSocket.isClosed();
    }

    public boolean isInputShutdown()
    {
        if (this.m_tcpSocket == null) {
            return super.isInputShutdown();
        }
        return this.m_tcpSocket.isInputShutdown();
    }

    public boolean isOutputShutdown()
    {
        if (this.m_tcpSocket == null) {
            return super.isOutputShutdown();
        }
        return this.m_tcpSocket.isOutputShutdown();
    }

    public void setPerformancePreferences(int connectionTime, int latency, int bandwidth)
    {
        if (this.m_tcpSocket == null)
          super.setPerformancePreferences(connectionTime, latency, bandwidth);
        else
          this.m_tcpSocket.setPerformancePreferences(connectionTime, latency, bandwidth);
    }

    /**
     * The same flag decides in handshake whether this side sends the first handshake records.
     */
    public boolean getUseClientMode()
    {
        return this.m_engine.isClient();
    }

    public StTlsConfig getConfig() {
        return this.m_engine.getConfig();
    }

    /**
     * Built on first call from the engine ID and cached, since every log line and exception
     * message on this socket calls it.
     */
    public String toString()
    {
        if (this.m_asString == null) {
            int engineID = this.m_engine.getEngineID();
            StringBuilder builder = new StringBuilder(32);
            builder.append("StTlsSocket [").append(engineID).append(']');
            this.m_asString = builder.toString();
        }
        return this.m_asString;
    }

    /**
     * Every read, skip and available call goes to the socket's decrypting methods; the stream
     * holds no data of its own.
     */
    static class StTlsInputStream extends InputStream
    {
        private final StTlsSocket m_socket;

        StTlsInputStream(StTlsSocket socket)
        {
            this.m_socket = socket;
        }

        /**
         * Masking with 0xFF maps bytes into 0..255, so a data byte of -1 returns 255 and stays
         * distinct from the end-of-stream -1.
         */
        public int read()
          throws IOException
        {
            byte[] bytes = new byte[1];
            int ret = read(bytes);
            if (ret == -1) {
                return -1;
            }
            return bytes[0] & 0xFF;
        }

        public int read(byte[] b)
          throws IOException
        {
            return read(b, 0, b.length);
        }

        public int read(byte[] b, int off, int len)
          throws IOException
        {
            return this.m_socket.receiveAndDecrypt(b, off, len);
        }

        /**
         * Clamps n to Integer.MAX_VALUE, so 5000000000 becomes 2147483647; it skips only plaintext
         * already decoded or the next decoded batch, and reports end of stream as 0 skipped.
         */
        public long skip(long n)
          throws IOException
        {
            int intN = n > 2147483647L ? 2147483647 : (int)n;
            int ret = this.m_socket.receiveAndDecrypt(null, 0, intN);
            return ret == -1 ? 0L : ret;
        }

        public int available()
          throws IOException
        {
            return this.m_socket.getInAppBufferAvailable();
        }

        /**
         * Closes the whole socket, not just the input direction.
         */
        public void close()
          throws IOException
        {
            this.m_socket.close();
        }
    }

    /**
     * Each write is encrypted and sent immediately; the stream keeps no buffer between calls.
     */
    static class StTlsOutputStream extends OutputStream
    {
        /**
         * Per-thread staging buffer shared by all output streams used on that thread; it is
         * separate from s_inNetBuffer, so a thread's reads and writes don't overwrite each other's
         * bytes.
         */
        private static final ThreadLocal<ByteBuffer> s_tempBuffer = new ThreadLocal();

        private final StTlsSocket m_socket;

        StTlsOutputStream(StTlsSocket socket)
        {
            this.m_socket = socket;
        }

        /**
         * Same reuse rule as prepareInNetBuffer: a buffer with enough capacity is cleared and
         * reused, otherwise a new one replaces it.
         */
        private ByteBuffer prepareTempBuffer(int size)
        {
            ByteBuffer buffer = s_tempBuffer.get();
            if ((buffer == null) || (buffer.capacity() < size)) {
                buffer = ByteBuffer.allocate(size);
                s_tempBuffer.set(buffer);
            } else {
                ((Buffer) buffer).clear();
            }
            return buffer;
        }

        private void encryptAndSend(byte b)
          throws IOException
        {
            ByteBuffer buffer = prepareTempBuffer(1);
            buffer.put(b);
            ((Buffer) buffer).flip();
            this.m_socket.encryptAndSend(buffer);
        }

        /**
         * For len 10, put leaves position 10, and flip sets position 0 and limit 10, so encode
         * sees exactly those bytes.
         */
        private void encryptAndSend(byte[] b, int off, int len)
          throws IOException
        {
            ByteBuffer buffer = prepareTempBuffer(len);
            buffer.put(b, off, len);
            ((Buffer) buffer).flip();
            this.m_socket.encryptAndSend(buffer);
        }

        /**
         * Only the low 8 bits are sent, so 0x1FF goes out as 0xFF.
         */
        public void write(int b)
          throws IOException
        {
            encryptAndSend((byte)b);
        }

        public void write(byte[] b)
          throws IOException
        {
            write(b, 0, b.length);
        }

        public void write(byte[] b, int off, int len)
          throws IOException
        {
            encryptAndSend(b, off, len);
        }

        /**
         * Writes always send their encoded records at once, so this only drains records that are
         * still waiting in the engine's out-net buffer.
         */
        public void flush()
          throws IOException
        {
            this.m_socket.flush();
        }

        /**
         * Closes the whole socket, the same as closing the input stream.
         */
        public void close()
          throws IOException
        {
            this.m_socket.close();
        }
    }
}
