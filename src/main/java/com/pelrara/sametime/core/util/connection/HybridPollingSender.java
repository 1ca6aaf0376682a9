/*
 * Carries a byte-stream connection over repeated HTTP POST requests and delivers the server's
 * replies through a pipe that callers read from getPolledInputStream. The run loop first sends a
 * start control message, then either flushes queued data or sends an empty polling request, and
 * repeats until a send fails. When the loop ends it sends a close message, but only if the server
 * had confirmed the connection open. The first request carries a Diffie-Hellman public key, and
 * the first response supplies a channel id, login id, server public key and request id, from which
 * RC2 ciphers are built to sign request ids and, for server version 1 or higher, to encrypt
 * requests and decrypt responses. Each response body is a sequence of framed messages, and
 * stripBeep passes on only those not already delivered by an earlier response with the same
 * request id.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.constants.SvcTypes;
import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.Base64Encoder;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.RandomGenerator;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.enc.DiffieHellman;
import com.pelrara.sametime.core.util.enc.RC2Cipher;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HybridPollingSender extends Sender
{
    /**
     * URL path prefix, built with the service type constant in hex; createURLConnection appends
     * the URL-encoded login id and a trailing slash.
     */
    private static final String HYBRID_POLLING_URL_FILE = ("CommunityCBR/CC." + Integer.toHexString(SvcTypes.ST_SVC_TYPE_HYBRID_POLLING_CONNECTION) + ".");

    // close reasons of the virtual connection
    private static final int REASON_OK = 0;
    /**
     * Only REASON_OK is passed to writeBeepClose in this class.
     */
    private static final int REASON_IO_EXCEPTION = -1;

    private String m_host = null;
    private int m_port = 0;
    private URL m_hostUrl = null;

    private boolean m_useWNet = false;
    private boolean m_secure = false;

    /**
     * Reflection handles for java.net.Proxy, shared by all instances and filled once by
     * initProxyReflector the first time a per-connection proxy is needed.
     */
    static Class proxyClass;
    static Constructor proxyConstructor;
    static Field httpField;
    static final String PROXY_CLASS = "java.net.Proxy";
    static final String PROXY_TYPE_HTTP_CLASS = "java.net.Proxy$Type";
    
    boolean m_popupAuthDialog = false;
    boolean m_useSystemProxySettings = false;
    /**
     * Tri-state flag: null means not yet probed, and useJavaNetProxy fills it on first use.
     * setUseJavaNetProxy(false) forces later connections onto the global JVM proxy settings after
     * a per-connection attempt has failed.
     */
    Boolean m_useJavaNetProxy = null;
    String m_proxyServer;
    short m_proxyPort;
    String m_proxyUserName;
    String m_proxyPass;
    
    // buffers and streams
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    /**
     * Scratch buffers reused across requests for reading chunked responses; byteStream is reset
     * before each use, so its contents are valid only until the next sendOnce.
     */
    byte[] byteBuffer = new byte[1024];
    
    /**
     * sendOnce writes the decoded payloads into m_receivedOutputStream, and the consumer reads
     * them from m_receivedInputStream. Once the retries are used up, sendWithBeep closes the
     * output side so the reader sees end of stream.
     */
    PipedInputStream m_receivedInputStream;
    PipedOutputStream m_receivedOutputStream;

    // master channel info
    private static final int MASTER_CNL_LENGTH = 4;
    /**
     * Stays null until the first response has been parsed. Its nullness decides whether requests
     * are written and responses read in the initial form or the regular form.
     */
    private byte[] m_masterCnlId = null;

    /**
     * m_requestId is m_nonEncryptedRequestId run through the sign cipher, and it is sent in every
     * regular request. The plain form is kept so that a repeated id in a response can be
     * recognised.
     */
    private byte[] m_requestId = null;
    private byte[] m_nonEncryptedRequestId = null;
    /**
     * Count of framed messages parsed from the last response by stripBeep. When the next response
     * repeats the same request id, that many leading messages are skipped as already delivered.
     */
    private int m_prevMsgCount = 0; // messages recieved in server response
    private String m_saLoginId = "";
    /**
     * Set when a VC control message 'O' arrives and cleared by a 'C' message or after a close is
     * sent. It enables retries in sendWithBeep and decides whether run sends a close.
     */
    private boolean m_vcIsOpen = false;
     
    private static final int ENCRYPTED_SERVER_VERSION = 1;
    /**
     * Control message code that is followed by an int polling interval; both response readers read
     * that int and discard it.
     */
    private static final int CONTROL_MSG_POLLING_INTERVAL = 1;
    /**
     * Byte length of the RC2 key; createCiphers trims or zero-pads the agreed value to this size.
     */
    private static final int RC2_KEY_LENGTH = 16;
    private static final int CLIENT_VERSION = 1;

    protected HybridPollingSender(String host, short port, URL hostUrl, boolean useWNet,
            boolean secure, String pServer, short pPort, boolean useSystemSettings,
            String pUserName, String pPass, boolean popupDialog) {

        m_host = host;
        // Masks the short to an unsigned value, so a port passed as short -1 becomes 65535.
        m_port = port & 0xFFFF;
        m_hostUrl = hostUrl;

        // The WNet connection type is honoured only when StaticProps reports Windows; everywhere
        // else the standard URLConnection path is used.
        m_useWNet = StaticProps.m_bWindowsOS ? useWNet : false;
        m_secure = secure;
        
        m_proxyServer = (pServer == null) ? "" : pServer;
        m_proxyPort = pPort;
        
        m_useSystemProxySettings = useSystemSettings;
        
        m_proxyUserName = pUserName;
        m_proxyPass = pPass;
        
        m_popupAuthDialog = popupDialog;
        
        if (m_logger.isLoggable( Level.FINEST )) {
             m_logger.logp( Level.FINEST, getClass().getName(), "<init>", "Using "
                            + (m_secure ? "https" : "plain http") + " connection, with "
                            + (m_useWNet ? "WnetURLConnection" : "URLConnection"));
        }

        try {
            // The anonymous subclass replaces the pipe's protected buffer with a 65536-byte array
            // in its instance initializer, so larger replies fit before the reader drains them.
            m_receivedInputStream = new PipedInputStream() {
                    {
                        buffer = new byte[65536];
                    }
            };
            m_receivedOutputStream = new PipedOutputStream(m_receivedInputStream);
        }
        catch (java.io.IOException ex) {
            // Connecting a fresh, unconnected pipe pair is not expected to fail, so failure is
            // only asserted.
            Debug.stAssert(false);
        }

        m_keyGenerator =
            new DiffieHellman(DiffieHellman.Default_Modulus,
                              DiffieHellman.Default_Base);

        // One private key per sender; it is reused for the public key in writeInitialMsg and for
        // the agreed value in readInitialResponse.
        m_privateKey = m_keyGenerator.generatePrivateKey(RandomGenerator.getRandomGenerator());
    }

    // not used
    public void setKeepAliveParams(long initialTimeout,      // max time - for initial connection
                                   byte[] nonTimeoutMessage) { // data that doesn't reset the timeout
    }

    /**
     * The single consumer-facing stream; it reaches end of stream once sendWithBeep closes the
     * writing side after exhausting its retries.
     */
    protected InputStream getPolledInputStream() {
        return m_receivedInputStream;
    }

    protected void initialize() { }
    protected void cleanup() { }

    //----------------------------------------------
    // main thread

    public void run()
    {
        // Create the VC with an initial message
        if (!createVirtualConnection()) {
            // When the start message cannot be sent, the loop is skipped; m_vcIsOpen is still
            // false, so no close is sent either.
            m_stopped = true;
        }
        
        // Queued data takes priority. Otherwise an empty poll is sent, which waits for the
        // server's reply but returns early once something is queued, so queued data is not held up
        // behind a long poll.
        while(!m_stopped) {
            if(!m_queue.isEmpty())
                {
                    // A false result from flush ends the loop just as a failed poll does.
                    if(!flush())
                        m_stopped = true;
                }
            else
                {
                    if(!sendDummyMsg())
                        m_stopped = true;
                }
        }
        
        // A close is sent only if the server confirmed the connection with an 'O' control message.
        if (m_vcIsOpen) {
            destroyVirtualConnection();
        }
        
        m_thread = null;
    }
        
    //----------------------------------------------
    protected void send(byte[] data) throws IOException {
        try {
            // Content data gets the 'M' header from writeBeepContentData and is encrypted in
            // sendWithBeep once the server version is 1 or higher.
            sendWithBeep(data, BEEP_CONTENT_DATA_TYPE);
        } catch(java.io.IOException e) {
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "send",
                               "=====HybridPollingSender send: IO Exception=====.", e);
            }
            
            // Only the message is carried over to the new exception; the original is logged at
            // FINEST above.
            throw new IOException(e.getMessage());
        }
    }

    private void sendWithBeep(byte[] data, int type) throws IOException {
        // Retries happen only once the VC is open, or for the start message itself. Otherwise the
        // do-while runs a single attempt because its condition is false; for example, an empty
        // poll sent before 'O' arrives gets one try.
        boolean retry = (m_vcIsOpen || (type == BEEP_CONTROL_START_TYPE));
        // Counts down from 10, so at most ten attempts are made when retrying is allowed.
        int retrys = RETRIES_COUNT;
        boolean connected = false;

        NdrOutputStream ostr = new NdrOutputStream();

        // An empty poll writes no header and no data, so boutput is empty and the encryption step
        // below is skipped.
        writeWithBeepHeader(data, ostr, type);

        // Encrypt the messgaes to send for svr version 1
        byte[] boutput = ostr.toByteArray();            
        // m_serverVersion is 0 until readInitialResponse sets it, so the start message goes out
        // unencrypted. Only later requests are encrypted, and only when the server reported
        // version 1 or higher.
        if (m_serverVersion >= ENCRYPTED_SERVER_VERSION
            && boutput != null && boutput.length != 0) {
            if (m_logger.isLoggable( Level.FINEST )) {
                // output should be encrypted
                m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep", "Encrypting msg");
                m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep", TkLogger.formatBytes( boutput ));
            }
            
            Debug.stAssert (m_encryptCipher != null);
        
            if (m_logger.isLoggable( Level.FINEST )) {
                // The pre-increment sits inside the logging guard, so encryptCount advances only
                // while FINEST logging is on.
                m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep",
                               "----------encryptCount = " + ++encryptCount);
            }

            // Encryption happens once, before the retry loop, so every retry resends the same
            // ciphertext.
            boutput = m_encryptCipher.doFinal( boutput );

            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep", "Encrypted msg");
                m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep", TkLogger.formatBytes( boutput ));
            }
        }

        do {
            try {

                // The JVM-wide proxy properties are saved and replaced with the configured proxy
                // when java.net.Proxy is unavailable, then restored after a successful send.
                // Because these properties are process-wide, other threads opening URLs meanwhile
                // see the swapped values.
                Properties properties = System.getProperties();
                String currProxyHost = properties.getProperty("http.proxyHost");
                String currProxyPort = properties.getProperty("http.proxyPort");
        
                if (!useJavaNetProxy()) {
                    setProxyProperties(m_proxyServer, m_proxyPort);
                }
        
                sendOnce(boutput, type);

                if (!useJavaNetProxy()) {
                    // Restores the saved values; if the saved host was null, setProxyProperties
                    // removes both keys instead.
                    setProxyProperties(currProxyHost, currProxyPort);
                }
                
                // succesful receive
                connected = true;

                break;
            }
            catch (IOException e) {
                if (m_logger.isLoggable( Level.FINEST )) {
                    m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep",
                                           "Exception on trying to connect: ", e);
                }
            }
            retrys--;
        } while ((retrys > 0) && retry);
                
        // After the last failed attempt, the pipe's writing side is flushed and closed so the
        // reader of getPolledInputStream sees end of stream, then the failure is thrown to the
        // caller.
        if (!connected) {
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "sendWithBeep",
                               "send: exceeded the maximum number of retries...");
            }
            try {
                m_receivedOutputStream.flush();
                m_receivedOutputStream.close();
            } catch (IOException e) {
                // ignore
            }
            throw new IOException("HybridPollingSender sendWithBeep: Exceeded the maximum number of retries.");
        }
    }

    /**
     * Sends the start control message; the server's 'O' reply, handled in handleVcControlMessage,
     * is what marks the connection open. Returns false only when every allowed attempt failed.
     */
    private boolean createVirtualConnection() {
        try {
            sendWithBeep(null, BEEP_CONTROL_START_TYPE);
        } catch (java.io.IOException e) {
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "createVirtualConnection",
                               "=====HybridPollingSender createVirtualConnection: IO Exception=====. ", e);
            }

            return false;
        }
        return true;
    }

    /**
     * Sends a close with REASON_OK and clears the flag on success. If the reply carries a 'C'
     * control message, handleVcControlMessage clears the flag and throws, and that exception is
     * caught and logged here.
     */
    private void destroyVirtualConnection() {
        try {
            sendWithBeep(null, BEEP_CONTROL_CLOSE_TYPE);
            m_vcIsOpen = false;
        } catch (java.io.IOException e) {
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "destroyVirtualConnection",
                               "=====HybridPollingSender destroyVirtualConnection: IO Exception=====. ", e);
            }
        }
    }

    /**
     * An empty poll: the request carries only the channel id and signed request id, and any reply
     * data ends up in the pipe through sendOnce.
     */
    private boolean sendDummyMsg() {
        try {
            sendWithBeep(null, BEEP_EMPTY_TYPE);
        } catch (java.io.IOException e) {
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "sendDummyMsg",
                               "=====HybridPollingSender sendDummyMsg: IO Exception=====. ", e);
            }
            return false;
        }
        return true;
    }

    // opens the response stream on a separate thread and notifies when done
            
    class InstreamWaiter extends Thread {
        /**
         * m_inStream is set on success and m_exception on an IOException; sendOnce's wait loop
         * checks both, along with the send queue.
         */
        DataInputStream m_inStream = null;
        IOException m_exception = null;
        URLConnection m_connection;
                
        InstreamWaiter(URLConnection connection) {
            m_connection = connection;
        }
                
        /**
         * Any Throwable other than an IOException from opening the stream is passed to
         * ThrowableReporter instead of escaping the thread.
         */
        public void run() {
            try {
                try {
                    m_inStream = new DataInputStream(safeGetInputStream(m_connection));
                } catch (IOException e) {
                    m_exception = e;
                }
            
                synchronized (this) {
                    // notify wakes sendOnce's wait(100) on this object early; without it the loop
                    // would still notice the result within 100 ms.
                    notify();
                }
            } catch (Throwable t) {
                ThrowableReporter.getInstance().caughtThrowable(t);
            }
        }
    }
    //-----------------------------------------
            
    protected void sendOnce(byte[] data, int type)  throws IOException {

        if(m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", "HybridPollingSender: polling at " + new java.util.Date());
            if(data != null)
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes( data ));
        }

        // A new connection is made for every request, including every retry.
        URLConnection httpConn = createURLConnection();

        NdrOutputStream temp = new NdrOutputStream();
        // m_masterCnlId is set only after a response has been parsed, so the start message and its
        // retries use the initial form that carries the public key.
        if (m_masterCnlId == null) {
            writeInitialMsg(data, temp);
        } else {
            writeRegularMsg(data, temp);
        }

        // With doOutput set, HttpURLConnection sends the request as a POST whose body is the bytes
        // written here.
        OutputStream out = httpConn.getOutputStream();

        out.write(temp.toByteArray());
        out.flush();
        out.close();

        if(m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", "--------- Sent HTTP request. Waiting for response at " + new java.util.Date());
        }

        DataInputStream inStream;
        // Only empty polls wait on a background thread, since the server may hold a poll open.
        // Other types block directly on the response.
        if (type == BEEP_EMPTY_TYPE) {
            // Polling request: read the response on a background thread
            // so that queued messages can interrupt the wait.
            InstreamWaiter instreamWaiter = new InstreamWaiter(httpConn);
            instreamWaiter.start();

            // Loop waiting until
            //   (1) The background thread returns a data stream or an exception
            // or (2) Something gets put on the queue to be sent (i.e announce)
            try {
                // The loop exits when the stream is ready, an exception was recorded, or something
                // was queued, rechecking every 100 ms. In the queued case inStream stays null, so
                // this response is not read or written to the pipe, and the run loop goes on to
                // flush the queue.
                while((instreamWaiter.m_inStream == null) &&
                      (instreamWaiter.m_exception == null) &&
                      (m_queue.isEmpty()))
                    {
                        synchronized(instreamWaiter) {
                            instreamWaiter.wait(100);
                        }
                    }
            } catch (InterruptedException ie) {
                if (m_logger.isLoggable( Level.FINER )) {
                    m_logger.logp( Level.FINER, getClass().getName(), "sendOnce",
                                   "Hybrid Polling sendOnce: wait interrupted: ", ie);
                }
            }

            // Rethrowing here makes a failed poll count as a failed attempt in sendWithBeep's
            // retry loop.
            if (instreamWaiter.m_exception != null) {
                throw instreamWaiter.m_exception;
            }

            inStream = instreamWaiter.m_inStream;
        } else {
            inStream = new DataInputStream(safeGetInputStream(httpConn));
        }

        if(m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", "--------- Out of wait at "
                           + new java.util.Date() + " inStream = " + inStream);
        }

        if (inStream != null) {
            byte[] response = null;
            // A chunked response has no Content-Length, so it is read until end of stream.
            // Otherwise exactly Content-Length bytes are read, and an unknown length (-1) is
            // treated as a failed attempt.
            String type_enc = httpConn.getHeaderField("Transfer-Encoding");
            if ((type_enc != null) && (type_enc.indexOf("chunked") != -1)) {
                // chunked encoding
                if (m_logger.isLoggable( Level.FINEST )) {
                    m_logger.finest("HybridPollingSender sendOnce() processRequest: chunked encoding");
                }
                
                byteStream.reset();
                int len;
                while ((len = inStream.read(byteBuffer)) != -1) {
                    byteStream.write(byteBuffer, 0, len);
                }
                response = byteStream.toByteArray();
            } else {
                int length = httpConn.getContentLength();
                if (length < 0) {
                    throw new IOException("Unknown message length");
                }
                response = new byte[length];
                // Blocks until the full length has arrived, or throws EOFException if the stream
                // ends first.
                inStream.readFully(response);
            }

            inStream.close();

            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", "--------- Response = ");
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes( response ));
            }

            byte[] tdata = null;
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", "Received HTTP message:");
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes( response ));
            }

            DataInputStream ds = new DataInputStream(new ByteArrayInputStream(response));

            // readInitialResponse sets m_masterCnlId, so every response after the first is read in
            // the regular form.
            if(m_masterCnlId == null) {
                tdata = readInitialResponse(ds);
            } else {
                tdata = readRegularResponse(ds);
            }
                    
            if(tdata == null)
              return;

            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", "-----------SendOnce: writing to pipe");
                m_logger.logp( Level.FINEST, getClass().getName(), "sendOnce", TkLogger.formatBytes( tdata ));
            }

            try {
                // The payload goes into the pipe, where PipedOutputStream blocks while the buffer
                // is full until the reader drains it. A write failure becomes an IOException so
                // the retry loop sees it.
                m_receivedOutputStream.write(tdata);
            } catch (java.io.IOException e) {
                throw new IOException("HybridPollingSender sendOnce: Failed to write to receiver.");
            }
        }
    }

    /**
     * Initial request layout: an int 0, the client version, the public key derived from
     * m_privateKey written with writeBytes, and then the framed data.
     */
    private void writeInitialMsg(byte[] data, NdrOutputStream out) throws IOException {
        // --------- Version ----------
        out.writeInt(0);
        
        out.writeInt(CLIENT_VERSION);                   // we know version 1.
        
        out.writeBytes(m_keyGenerator.generatePublicKey(m_privateKey));
        out.write(data);
    }
    
    /**
     * Regular request layout: the raw 4-byte channel id, the signed request id written with
     * writeBytes, and then the framed and possibly encrypted data.
     */
    private void writeRegularMsg(byte[] data, NdrOutputStream out) throws IOException {
        Debug.stAssert(m_masterCnlId != null);
        
        out.write(m_masterCnlId);
        out.writeBytes(m_requestId);
        out.write(data);
    }

    /**
     * Picks the framing for each message type. An empty poll adds nothing, and content data is
     * written after a header that writeBeepContentData adds.
     */
    private void writeWithBeepHeader(byte[] data, NdrOutputStream temp, int type) throws IOException {
        if(type == BEEP_EMPTY_TYPE)
            return;
        switch(type) {
        case BEEP_CONTROL_START_TYPE: //send
            writeBeepStart(temp);
            break;
        case BEEP_CONTROL_CLOSE_TYPE:
            writeBeepClose(temp, REASON_OK);
            break;
        case BEEP_CONTENT_DATA_TYPE:
            writeBeepContentData(temp);
            temp.writeBytes(data);
            break;
        }
    }

    /**
     * Returns true only when both arrays have the same length and equal bytes at every index; for
     * example {1,2} against {1,2,3} fails on length. Both arguments must be non-null.
     */
    private boolean isEqualByteArray(byte[] byt1, byte[] byt2) {
        Debug.stAssert ((byt1 != null) && (byt2 != null));
        boolean isEqual = false;
        int count = byt1.length;
        if (count == byt2.length) {
            for (int i = 0; i < count; i++) {
                if (byt1[i] != byt2[i]) return false;
            }
            isEqual = true;
        }
        return isEqual;
    }

    /**
     * Parse order: a 4-byte channel id, then a UTF login id. An empty login id means a server
     * version int and the real login id follow; otherwise the version stays 0, which means
     * unencrypted. Next come the server public key and plain request id, each length-prefixed,
     * then a one-byte count of control messages, and finally the body.
     */
    private byte[] readInitialResponse(DataInputStream inData) throws IOException {
        byte[] masterCnlId = new byte[MASTER_CNL_LENGTH];
        readFully(inData, masterCnlId);
        String saLoginId = inData.readUTF();;
        m_serverVersion = 0;
        if (saLoginId.length() == 0) {
            // saLoginId is empty. This means we have to read server version
            m_serverVersion = inData.readInt();        
            saLoginId = inData.readUTF();
        }
        if (m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse", "m_serverVersion = " + m_serverVersion);
        }
        
        byte[] publicKey = readBytes(inData);
        byte[] nonEncryptedRequestId = readBytes(inData);
        
        // --------------------------
        // read Control Messages sent
        int len = readByte(inData);
        while (len-- > 0) {
            int cmd = readByte(inData);
            switch (cmd) {
            case CONTROL_MSG_POLLING_INTERVAL:
                inData.readInt(); // pollingInterval
                break;
            default:
                Debug.stAssert (false);
            }
       }

        // no more control messages
        byte[] encryptedMsg = new byte[inData.available()];
        // Because the stream wraps a byte array, available() is exactly the number of bytes left,
        // so the rest of the response becomes the body.
        readFully(inData, encryptedMsg);

        // Connection state is stored only after the whole header has parsed, so a truncated header
        // leaves m_masterCnlId null and the next attempt is sent in the initial form again.
        this.m_masterCnlId = masterCnlId;
        this.m_saLoginId = saLoginId;
        
        // The agreed value comes from this sender's private key and the server's public key.
        // createCiphers then cuts it to 16 bytes and builds all three ciphers, after which the
        // plain request id is signed into m_requestId.
        byte[] key = m_keyGenerator.generateAgreedValue(m_privateKey, publicKey );

        if (m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse", "agreed key computed");
        }
        
        // need to save away the non-encrypted requestID
        m_nonEncryptedRequestId = nonEncryptedRequestId;
        // Initial request sent with encrytption keys
        // setup crypto tools for use from now on.        
        createCiphers( key, RC2_KEY_LENGTH );

        // create reqestId from initResponse
        m_requestId = m_signCipher.doFinal( m_nonEncryptedRequestId );

        // Decrypt the messgaes recieved for svr version 1
        if (m_serverVersion >= ENCRYPTED_SERVER_VERSION
            && encryptedMsg != null
            && encryptedMsg.length != 0) {
            if (m_logger.isLoggable( Level.FINEST )) {
                // output should be encrypted
                m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse", "encrypted msg = ");
                m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse", TkLogger.formatBytes( encryptedMsg ));
            }
            
            Debug.stAssert (m_decryptCipher != null);
        
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse",
                              "----------decryptCount = " + ++decryptCount);
            }

            // The whole body is decrypted in one call before it is split into messages.
            byte[] boutput = m_decryptCipher.doFinal( encryptedMsg );

            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse", "decrypted msg = ");
                m_logger.logp( Level.FINEST, getClass().getName(), "readInitialResponse", TkLogger.formatBytes( boutput ));
            }        
            
            // done decrypting, process messages
            return stripBeep(boutput, 0);
        }
        
        // Unencrypted responses, or an empty body, go straight to stripBeep. prevMsgCount is 0, so
        // every message is delivered.
        return stripBeep(encryptedMsg, 0);
    }

    /**
     * Regular response layout: the plain request id (length-prefixed), a one-byte count of control
     * messages, and then the body. Control codes other than the polling interval consume only
     * their code byte.
     */
    private byte[] readRegularResponse(DataInputStream inData) throws IOException {
        
        byte[] requestId = readBytes(inData);

        // The default of 0 means every message in the body counts as new.
        int prevMsgCount = 0;

        // --------------------------
        // read Control Messages sent
        int len = readByte(inData);
        while (len-- > 0) {
            int cmd = readByte(inData);
            switch (cmd) {
            case CONTROL_MSG_POLLING_INTERVAL:
                inData.readInt(); // pollingInterval
                break;
            }
        }

        byte[] encryptedMsg = new byte[inData.available()];
        readFully(inData, encryptedMsg);

        if (m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", "-----------ReadReguar response: received a response");
            m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", TkLogger.formatBytes( encryptedMsg ));
        }

        // A repeated request id means the server resent an earlier batch, so the first
        // m_prevMsgCount messages are skipped. For example, if the previous response held 3
        // messages and this one holds 5 under the same id, only the 4th and 5th are written. A new
        // id is stored and re-signed so that the next request carries it.
        if (isEqualByteArray(m_nonEncryptedRequestId, requestId)) {
            // It's a testrequest Or
            // The test request message is duplicated message
            prevMsgCount = m_prevMsgCount;
        } else {
            // reset nonEncrypted request id
            m_nonEncryptedRequestId = requestId;
            Debug.stAssert (m_signCipher != null);
            

            // create requestId encoded with Signature key
            m_requestId = m_signCipher.doFinal( m_nonEncryptedRequestId );
            // Difrent msgId is received, so no message was seen before
        }
        
        // Decrypt the messgaes recieved for svr version 1
        if (m_serverVersion >= ENCRYPTED_SERVER_VERSION
            && encryptedMsg != null
            && encryptedMsg.length != 0) {
            if (m_logger.isLoggable( Level.FINEST )) {
                // output should be encrypted
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", "encrypted msg = ");
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", TkLogger.formatBytes( encryptedMsg ));
            }
            
            Debug.stAssert (m_decryptCipher != null);
        
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse",
                               "----------decryptCount = " + ++decryptCount);
            }

            byte[] boutput = m_decryptCipher.doFinal( encryptedMsg );

            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", "decrypted msg = ");
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", TkLogger.formatBytes( boutput ));
            }
            
            // done decrypting, process messages
            byte[] tdata = stripBeep(boutput, prevMsgCount);
        
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", "-----------ReadReguar response: stripped message is");
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", TkLogger.formatBytes( tdata ));
            }
        
            return tdata;
        } else {
            // done decrypting, process messages
            byte[] tdata = stripBeep(encryptedMsg, prevMsgCount);
        
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", "-----------ReadReguar response: stripped message is");
                m_logger.logp( Level.FINEST, getClass().getName(), "readRegularResponse", TkLogger.formatBytes( tdata ));
            }
            
            return tdata;
        }
    }

    /**
     * Each entry is an int size and a one-byte tag. 'S' is followed by an int status. 'M' is
     * followed by an int length and then either a VC control message, when size is 0, or that many
     * payload bytes. Entries are numbered from 1, status entries included, and any entry numbered
     * at or below prevMsgCount is parsed but not output.
     */
    private byte[] stripBeep(byte[] data, int prevMsgCount) throws IOException {
        int msgCount = 0;
        NdrOutputStream out = null;
        char cmd;
        
        DataInputStream inData = new DataInputStream(new ByteArrayInputStream(data));
        out = new NdrOutputStream();
        try {
            while (inData.available() > 0) {
                // read msgIndex
                msgCount++;
                int size = inData.readInt();
                cmd = (char)inData.readByte();
                byte[] temp;
                switch (cmd) {
                case 'S': // STATUS
                    inData.readInt(); // readStatus
                    break;
                case 'M': // MESSAGE
                    int msgLen = inData.readInt();
                        
                    // A size of 0 marks a VC control message rather than payload; an old one is
                    // skipped so that an open or close is not handled twice.
                    if (size == 0) {
                        if (msgCount > prevMsgCount) {
                            handleVcControlMessage(inData);
                        }
                        break;
                    }
                    
                    // Checks the length against the bytes left, so a corrupt length cannot force a
                    // large allocation; the EOFException becomes the "response is broken" error
                    // below.
                    if (msgLen < 0 || msgLen > inData.available()) {
                        throw new EOFException();
                    }
                    temp = new byte[msgLen];
                    // On a byte-array stream this read returns all msgLen bytes, since the check
                    // above guarantees they are present.
                    inData.read(temp);

                    if (msgCount > prevMsgCount) {
                        out.write( temp );
                    }
                    break;
                default:
                    // Unknown tags are only asserted, and the loop goes on to read the next entry.
                    Debug.stAssert (false);
                }
            }
        } catch (EOFException eof) {
            // could happen if the response is broken
            throw new IOException("Hybrid Connection: stripBeep - response is broken");
        }
        catch (IOException e) {                
            // Rewraps other IO failures, including the error and close exceptions from
            // handleVcControlMessage, keeping only their message.
            throw new IOException(e.getMessage());         
        }
        finally {                       
            inData.close();
            out.close();
        }
        // Reached only when the whole body parsed, so a broken response leaves the previous count
        // in place.
        m_prevMsgCount = msgCount;
        return out.toByteArray();
    }

    /**
     * Reads a code byte and an int request id, which is not used further. 'O' marks the connection
     * open. 'E' and 'C' read an int code and throw, and 'C' also clears m_vcIsOpen; the exception
     * travels up through sendOnce, so the attempt counts as failed. Other codes are ignored.
     */
    private void handleVcControlMessage(DataInputStream inData) throws IOException {
        byte code = inData.readByte();
        int requestId = inData.readInt();

        switch((char)code) {
        case 'O':
            m_vcIsOpen = true;
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "handleVcControlMessage",
                               "VC connection opened OK");
            }
            break;
        case 'E':
            int errorCode = inData.readInt();
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "handleVcControlMessage",
                               "VC connection error = " + errorCode);
            }
            throw new IOException("Hybrid  polling: handleVcControlMessage - error = " + errorCode);
        case 'C':
            int closeCode = inData.readInt();
            m_vcIsOpen = false;
            
            if (m_logger.isLoggable( Level.FINEST )) {
                m_logger.logp( Level.FINEST, getClass().getName(), "handleVcControlMessage",
                               "VC connection closed = " + closeCode);
            }
            throw new IOException("Hybrid  polling: handleVcControlMessage - close = " + closeCode);
        }
    }

    /**
     * Loops until the array is full; a read returning 0 or -1 throws EOFException. For example, a
     * 4-byte array filled by reads of 3 and then 1 byte completes normally. A NullPointerException
     * from a null stream is reported as "stream closed".
     */
    protected void readFully(InputStream in, byte b[]) throws IOException {
        try {
            int n = b.length;
            int off = 0;
            int done = 0;
            while (done < n) {
                int count = in.read(b, off + done, n - done);
                if (count <= 0) {
                    throw new EOFException();
                }
                done += count;
            }
        } catch (NullPointerException npe) {
        	throw new IOException("stream closed");
		}
    }

    /**
     * Returns the byte as an unsigned value from 0 to 255, and throws EOFException at end of
     * stream instead of returning -1.
     */
    int readByte(InputStream in) throws IOException {
        int byt = in.read();
        if (byt < 0) {
            throw new EOFException();
        }
        return byt;
    }

    //====================

    protected URLConnection createURLConnection() throws IOException {
        // Before the first response m_saLoginId is empty, so the path is just the prefix followed
        // by a slash.
        String retryPath = (HYBRID_POLLING_URL_FILE + encodeURL(m_saLoginId) + "/");
        String urlStr;

        String protocol = m_secure ? "https" : "http";

        if(m_hostUrl == null) {
            // Brackets a bare IPv6 literal so it can appear in a URL. The result is stored back
            // into m_host, and later calls leave the bracketed form unchanged.
            m_host = fixupIPv6UrlHostName(m_host);
            urlStr = protocol + "://" + m_host + ":" + m_port + "/" + retryPath;
        } else {
            // do we end with a slash.
            // if not, add one.
            urlStr = m_hostUrl.toString();
            // Makes sure exactly one slash separates a configured URL from the appended path.
            if(!urlStr.endsWith("/")) {
                urlStr = urlStr + "/";
            }
            urlStr = urlStr +retryPath;
        }
        
        if (m_logger.isLoggable( Level.FINEST )) {
            m_logger.logp( Level.FINEST, getClass().getName(), "createURLConnection", "Trying to connect to " + urlStr);
        }
        
        URLConnection urlConnection;
        URL url = new URL( urlStr );
        // The proxy user name and password are passed twice, once as the connection credentials
        // and once as the proxy credentials.
        if (m_useWNet) {
            // use same user name and pass for proxy
            urlConnection = new WnetURLConnection( url, m_proxyUserName, m_proxyPass,
                                                   m_proxyServer, m_proxyPort , m_useSystemProxySettings, m_proxyUserName, m_proxyPass);
        }
        else {
            urlConnection = openConnectionWithProxySettings(url);
        }
        // Whether authentication prompts may be shown follows the popupDialog constructor
        // argument.
        urlConnection.setAllowUserInteraction( m_popupAuthDialog );
        urlConnection.setDoOutput(true);
        urlConnection.setDoInput(true);

        // Caching is turned off so that every poll actually reaches the server.
        urlConnection.setUseCaches(false);

        // HTTP headers are set in increasing alphabetical order
        urlConnection.setRequestProperty("Pragma", "No-Cache");
        urlConnection.setRequestProperty("Content-Type", "Application/Octet-Stream");
        urlConnection.setRequestProperty("Connection", "Keep-Alive");

        return urlConnection;
    }

    /**
     * Reads an int length followed by that many bytes. The length must be between 1 and 1024000,
     * so a zero or negative length is rejected rather than read as an empty field.
     */
    public byte[] readBytes(DataInputStream is) throws IOException
    {
        int len = is.readInt();
        if(!(len > 0 && len <= 1024000)){
            if(m_logger.isLoggable(Level.WARNING)){
                m_logger.logp(Level.WARNING, HybridPollingSender.class.getName(), "readBytes",
                              "invalid length read from inputStream len="+len);
            }
            throw new java.io.IOException("invalid length read from DataInputStream.");
        }

        byte[] data = new byte[len];
        readFully(is, data);

        return data;
    }

    /**
     * Writes a VC start control message: size 0 marks it as control, followed by tag 'M' and a
     * body length of 6, which is 1 byte for 'S', 4 for the count and 1 for 'C'.
     */
    private void writeBeepStart(NdrOutputStream out) throws IOException {
        //         struct ControlMessageStart {
        //             unsigned long Size;
        out.writeInt(0);
        
        //             unsigned char Tag;
        out.writeByte('M');
        
        //             ulong sizeSklLength;
        out.writeInt(6);
        
        //             uchar[] sklPart;
        out.writeByte('S');
        out.writeInt(1); // count
        out.writeByte('C');// command
        //         };
    }

    /**
     * Writes a VC close control message: size 0 marks it as control, followed by tag 'M', a length
     * field, and a body of 'C', a count of 1 and the reason code.
     */
    private void writeBeepClose(NdrOutputStream out, int reason) throws IOException {
        //         struct ControlMessageClose {
        //             ulong Size;
        out.writeInt(0);
        //             unsigned char Tag;
        out.writeByte('M');
        //             ulong sizeSklLength;
        out.writeInt(5);
        //             uchar[] sklPart;
        out.writeByte('C');
        out.writeInt(1);
        out.writeInt(reason);
        //         };
    }

    /**
     * Writes only the header for content data, using a non-zero size so the entry is not taken as
     * a control message. writeWithBeepHeader then appends the data itself.
     */
    private void writeBeepContentData(NdrOutputStream out) throws IOException {
        //         struct Header {
        //             ulong Size;
        out.writeInt(1);
        //             unsigned char Tag;
        out.writeByte('M');
        //          };
    }

    /**
     * URLEncoder.encode turns spaces into '+'. The result is split on '+' and rejoined with "%20",
     * so "a b" becomes "a+b" and then "a%20b". A literal '+' in the input is encoded as %2B and so
     * is not split. An empty login id gives an empty string.
     */
    private String encodeURL(String loginId) {
        StringBuffer buf = new StringBuffer();
        StringTokenizer st = new StringTokenizer(URLEncoder.encode(loginId), "+");
        while (st.hasMoreTokens()) {
            buf.append(st.nextToken());
            if (st.hasMoreTokens()) {
                buf.append("%20");
            }
        }
        return buf.toString();
    }

    /**
     * Returns null on a SecurityException instead of throwing, while other IO failures propagate.
     * It is static so that the InstreamWaiter thread can call it as well.
     */
    protected static InputStream safeGetInputStream(URLConnection conn) throws IOException {
        InputStream inData = null;
        try
            {
                inData = conn.getInputStream();
            }
        catch(java.lang.SecurityException ex)
            {
                if (m_logger.isLoggable( Level.FINEST )) {
                    m_logger.logp( Level.FINEST, HybridPollingSender.class.getName(), "safeGetInputStream",
                                   "Requesting privilage for HTTP connection is not granted");
                }
                inData = null;
            }
        return inData;
    }
    
    /**
     * The key generator and private key are set in the constructor. The three ciphers stay null
     * until the first response calls createCiphers. m_serverVersion holds 0 until
     * readInitialResponse sets it, and the counters are used only in log output.
     */
    DiffieHellman m_keyGenerator;
    byte[] m_privateKey;
    RC2Cipher m_signCipher;
    RC2Cipher m_encryptCipher;
    RC2Cipher m_decryptCipher;
    int encryptCount = 0;
    int decryptCount = 0;
    int m_serverVersion;

    /**
     * Fits the agreed value into keyLength bytes, right-aligned. A longer raw key keeps its last
     * keyLength bytes: 20 raw bytes with keyLength 16 gives srcPos 4 and copies bytes 4 to 19. A
     * shorter one is zero-padded on the left: 10 raw bytes land in key[6..15]. The sign and
     * encrypt ciphers are separate instances in encrypt mode with the same key.
     */
    public void createCiphers (byte[] rawKey, int keyLength) {
        byte[] key = new byte[keyLength];

        for (int i = 0; i < key.length; i++) {
            key[i] = 0;
        }
        int srcPos = 0;
        if (keyLength >= rawKey.length) {
            srcPos = 0;
        }
        else {
            srcPos = rawKey.length - keyLength;
        }
        int len = (keyLength < rawKey.length) ? keyLength : rawKey.length;
        System.arraycopy(rawKey, srcPos, key, (keyLength - len), len);

        // mode 0 encrypts, mode 1 decrypts
        m_signCipher = new RC2Cipher();
        m_signCipher.init(0, key);
        
        m_encryptCipher = new RC2Cipher();
        m_encryptCipher.init(0, key);
        
        m_decryptCipher = new RC2Cipher();
        m_decryptCipher.init(1, key);

        if (m_logger.isLoggable( Level.FINER )) {
            m_logger.logp( Level.FINER, getClass().getName(), "createCiphers", "Initialized ciphers");
        }
    }

    /**
     * Concatenates entries taken from m_queue.getNext until the queue reports empty, and returns
     * them as one byte array.
     */
    public byte[] buildCompoundMessage() throws IOException {
        NdrOutputStream out = new NdrOutputStream();
        try {
            while(!m_queue.isEmpty()) {
                out.write(m_queue.getNext());
            }
        } finally {
                out.close();
        }

        return out.toByteArray();
    }

    /**
     * When running as a Java Plug-In without auth popups, a SimpleAuthenticator holding the proxy
     * credentials is installed by reflection, and a failure there is only logged. The connection
     * then uses either the global JVM proxy settings or a per-connection java.net.Proxy, and Basic
     * credentials are attached when both user name and password are non-empty.
     */
    URLConnection openConnectionWithProxySettings(URL url) throws IOException
    {
    	if(StaticProps.m_JavaPlugIn && !m_popupAuthDialog)
    	{
    		try 
    		{
    			Class authClass = Class.forName("com.pelrara.sametime.core.util.connection.SimpleAuthenticator");
    			Constructor authConstructor = authClass.getConstructor(new Class[] {java.lang.String.class, java.lang.String.class});
    			Object authenticator = authConstructor.newInstance(new Object[] {m_proxyUserName, m_proxyPass});
    			Method setThisAsDefault = authClass.getMethod("setThisAsDefault", (Class[]) null);
    			setThisAsDefault.invoke(authenticator, (Object[]) null);
    		} 
    		catch(Exception e)
    		{
    			if (m_logger.isLoggable( Level.FINEST )) {
    				m_logger.logp( Level.FINEST, getClass().getName(), "openConnectionWithProxySettings",
	    						"Exception in loading SimpleAuthenticator: ", e);
	    		}
    		}    		
    	}
        URLConnection conn = null;
        
        // Global JVM settings are used whenever WNet or system settings are selected,
        // java.net.Proxy is unavailable, or no proxy server is configured.
        if (m_useWNet || m_useSystemProxySettings || !useJavaNetProxy() || m_proxyServer == null || m_proxyServer.equals("")) {
            if (m_logger.isLoggable( Level.FINER )) {
                m_logger.finer("Attempting to establish connection using standard global JVM proxy settings.");
            }
            
            // Use only JVM proxy settings
            conn = url.openConnection();                                   
        } else {
            // The per-connection proxy is built through reflection. If anything in this path
            // fails, the connection is opened with global settings instead, and every later
            // connection does the same because m_useJavaNetProxy is switched to false.
            try {
                if (m_logger.isLoggable( Level.FINER )) {
                    m_logger.finer("Attempting to establish connection using connection based proxy settings.");
                }
                
                initProxyReflector();
                
                // Set explicit proxy for the connection
                Object proxyAddr = new InetSocketAddress(m_proxyServer, m_proxyPort);
                Object httpProxyType = httpField.get(null);
                Object proxy = proxyConstructor.newInstance(new Object[] {httpProxyType, proxyAddr});

                Method m = URL.class.getMethod("openConnection", new Class[] {proxyClass});
                conn = (URLConnection) m.invoke(url, new Object[] {proxy});
                  
            } catch(Exception e) {
                if (m_logger.isLoggable( Level.FINER )) {
                    m_logger.logp( Level.FINER, getClass().getName(), "openConnectionWithProxySettings",
                        "Encountered a problem while establishing a connection using connection based proxy settings: " +
                        e.getLocalizedMessage() + ". Falling back to standard global JVM proxy settings.", e);
                }
                
                // Failed to create connection using connection based proxy settings.. go with JVM defaults
                // from now on
                setUseJavaNetProxy(false);
                conn = url.openConnection();
            }
        }
        
        if (m_proxyUserName != null && !m_proxyUserName.equals("") && m_proxyPass != null && !m_proxyPass.equals("")) {
            // The user:pass pair is Base64-encoded from the platform default charset and sent as
            // both a server and a proxy Basic credential.
            String pAuth = Base64Encoder.encode((m_proxyUserName + ":" + m_proxyPass).getBytes());
            conn.setRequestProperty("Authorization", "Basic " + pAuth); 
            conn.setRequestProperty("Proxy-authorization", "Basic " + pAuth);
        }
        
        return conn;
    }
        
    /**
     * Changes the JVM-wide properties only when neither WNet nor the system proxy settings are in
     * use. A null host removes both keys instead of setting them.
     */
    private void setProxyProperties(String proxyServer, String proxyPort) {
        if (!m_useWNet && !m_useSystemProxySettings) {
            Properties properties = System.getProperties();
            
            if (proxyServer == null) {
                properties.remove("http.proxyHost");
                properties.remove("http.proxyPort");
            } else {
                properties.put("http.proxyHost", proxyServer);
                properties.put("http.proxyPort", proxyPort);
            }
        }
    }
    
    private void setProxyProperties(String proxyServer, short proxyPort) {
        setProxyProperties(proxyServer, Short.toString(proxyPort));
    }
     
    /**
     * Only host names containing ':' are changed, by adding whichever bracket is missing:
     * "fe80::1" becomes "[fe80::1]", while "[::1]" and "example.org" are returned unchanged.
     */
    private String fixupIPv6UrlHostName(String hostName)
    {
        if( hostName.indexOf(":") > -1 ) {
            if( hostName.startsWith("[") &&
                hostName.substring(hostName.length()-1).equals("]")) {
                return hostName;
            }
            
            if(!hostName.startsWith("["))
                hostName = "[" + hostName;
            
            if(!hostName.substring(hostName.length()-1).equals("]"))
                hostName = hostName + "]";
        }
        
        return hostName;
    }
    
    /**
     * Probes once and caches the result. Class.forName either returns the class or throws, so a
     * missing java.net.Proxy class is recorded as false.
     */
    private boolean useJavaNetProxy() {
        if (m_useJavaNetProxy == null) {
            try {
                if (Class.forName(PROXY_CLASS) != null) {
                    // If we got here, we can use java.net.Proxy
                    m_useJavaNetProxy = new Boolean(true);
                }
            } catch (Exception e) {
                m_useJavaNetProxy = new Boolean(false);
            }
        }
        
        return m_useJavaNetProxy.booleanValue();
    }
    
    private void setUseJavaNetProxy(boolean value) {
        m_useJavaNetProxy = new Boolean(value);
    }

    /**
     * Fills the static reflection handles once, keyed on proxyConstructor being null.
     * proxyConstructor is assigned last, so a failure partway through is attempted again on the
     * next call.
     */
    private void initProxyReflector() throws Exception {
        // Preinitialize the proxy reflector for connection based proxy settings
        if (proxyConstructor == null) {
            proxyClass = Class.forName(PROXY_CLASS);
            Class typeClass = Class.forName(PROXY_TYPE_HTTP_CLASS);
            httpField = typeClass.getField("HTTP");
            Class[] argC = new Class[] {typeClass, java.net.SocketAddress.class};
            proxyConstructor = proxyClass.getConstructor(argC);
        }
    }
        
    /**
     * Message types passed to sendWithBeep; they choose the framing in writeWithBeepHeader and
     * whether sendOnce waits on a background thread.
     */
    private static final int BEEP_EMPTY_TYPE = 0;
    private static final int BEEP_CONTROL_START_TYPE = 1;
    private static final int BEEP_CONTROL_CLOSE_TYPE = 2;
    private static final int BEEP_CONTENT_DATA_TYPE = 3;
    private static final int RETRIES_COUNT = 10;
    
    /**
     * Shared by all instances and by the static safeGetInputStream.
     */
    private static Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");
}
