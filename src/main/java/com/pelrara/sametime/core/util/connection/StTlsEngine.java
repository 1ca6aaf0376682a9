package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.ByteBufferUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

import sun.security.util.HostnameChecker;

/**
 * The core protocol engine for TLS.  This class encapsulates the
 * per-instance state of TLS protocol negotiation and
 * encoding/decoding.  Heap buffers are used internally for storing
 * protocol negotiation and application data. The {@link #encode
 * encode} and {@link #decode decode} methods take Sametime API buffers
 * as inputs and return their result into heap buffers. Whether input
 * data is encoded or decoded when passed to these methods depends on
 * the state of the connection. After a successful return from these
 * methods the {@link #getOutNetBuffer getOutNetBuffer} and {@link
 * #getInAppBuffer getInAppBuffer} methods may be used to retrieve the
 * resulting encoded and decoded data respectively. The 'Out' in
 * OutNetBuffer implies the direction is away from this engine and it
 * is still 'Net' (network side). Similarly the 'In' in InAppBuffer
 * means the data coming in to this engine and will be 'App'
 * (application side).
 *<p>
 * <b>NOTE</b> This engine should only ever be used in the context of
 * a single thread at one time. While the engine itself may be clean
 * up by the garbage collector entirely independent of the thread from
 * which it was used, it should not be passed between different
 * threads of execution. For maximum efficiency use of static heap
 * buffer allocation, and to achieve full implementation
 * encapsulation, the engine should only be used within the world of a
 * single thread.
 */
public class StTlsEngine
{
  private static final Logger s_log =
    Logger.getLogger("com.pelrara.sametime.core.util.connection");
  private static final ThreadLocal<ByteBuffer>
    s_outNetBuffer = new ThreadLocal<ByteBuffer>();
  private static final ThreadLocal<ByteBuffer>
    s_inAppBuffer = new ThreadLocal<ByteBuffer>();

  private static final AtomicInteger s_ids = new AtomicInteger(0);

  // JSE SSLEngine interface object
  private SSLEngine        m_sslEngine;

  // handshake & closure result buffers
  private final int        m_id = s_ids.getAndIncrement();
  private ByteBuffer       m_inNetBuffer;
  private ByteBuffer       m_outNetBuffer;
  private ByteBuffer       m_inAppBuffer;
  private ByteBuffer       m_outAppBuffer;

  private final StTlsConfig   m_config;
  private int                 m_readCount;
  private int                 m_writeCount;
  private boolean             m_handshakeCompleted;
  private boolean             m_handshakeInProgress;
  private String              m_trustedHost;
  private boolean             m_reused;

  // lazy for debug purposes only
  private String              m_asString;

  /**
   * Engine constructor.
   * @param config the configuration for this TLS engine
   * @param client true if a client engine, false if a server engine
   */
  public StTlsEngine(StTlsConfig config, boolean client)
  {
    // On the client side the engine id is passed as both the peer host string and the port, so
    // each engine gets a distinct host/port pair for the SSLEngine; reuse() later reads that pair
    // back to build the replacement engine.
    m_sslEngine = initSslEngine
      (config, client, client ? String.valueOf(m_id) : null, m_id);

    // handshake and closure result buffers
    m_inNetBuffer = ByteBuffer.allocate(2048);
    ((Buffer) m_inNetBuffer).limit(0);

    // All four buffers start empty (limit 0) so the first prepareWrite/append sees no stale bytes;
    // append may replace a buffer with a larger one, so callers must re-read these fields rather
    // than cache them.
    m_outNetBuffer = ByteBuffer.allocate(2048);
    ((Buffer) m_outNetBuffer).limit(0);

    m_inAppBuffer = ByteBuffer.allocate(2048);
    ((Buffer) m_inAppBuffer).limit(0);

    m_outAppBuffer = ByteBuffer.allocate(2048);
    ((Buffer) m_outAppBuffer).limit(0);

    m_config = config;
    m_readCount = 0;
    m_writeCount = 0;
    m_handshakeCompleted = false;
    m_handshakeInProgress = false;
    m_trustedHost = null;
    m_reused = false;
    if (s_log.isLoggable(Level.FINER)) {
      s_log.logp(Level.FINER, s_log.getName(), "<init>", toString() + " created");
    }
  }

  private static SSLEngine initSslEngine
    (StTlsConfig config, boolean client, String host, int port)
  {
    String[] enabledCipherSuites = config.getEnabledCipherSuites();
    String[] enabledProtocols = config.getEnabledProtocols();
    boolean wantClientAuth = config.getWantClientAuth();
    boolean needClientAuth = config.getNeedClientAuth();

    SSLEngine sslEngine = config.createSslEngine(host, port);
    sslEngine.setUseClientMode(client);
    if (enabledCipherSuites != null) {
      sslEngine.setEnabledCipherSuites(enabledCipherSuites);
    }
    sslEngine.setEnabledProtocols(enabledProtocols);
    sslEngine.setWantClientAuth(wantClientAuth);
    sslEngine.setNeedClientAuth(needClientAuth);
    return sslEngine;
  }

  /**
   * Encode up to the supported units of data from app and place the
   * result in OutNetBuffer, return true indicating that the next
   * thing to get done is to flush hand out the OutNetBuffer data for
   * writing down to the network. Return false if there was an error.
   * Call again after the data is written if there is more data to write.
   */
  public boolean encode(ByteBuffer b)
  {
    boolean     success = false;
    boolean     doWrap = true;

    ByteBufferUtil.prepareWrite(m_outNetBuffer);
    ByteBufferUtil.prepareWrite(m_inAppBuffer);

    if (b != null) {
      ByteBufferUtil.prepareWrite(m_outAppBuffer);
      m_outAppBuffer = ByteBufferUtil.append(m_outAppBuffer, b);
      ((Buffer) m_outAppBuffer).flip();
    }

    // Fast path once the initial handshake is done and no renegotiation is running. Otherwise
    // handshake() is driven first; if it finished a renegotiation (completed and not in progress),
    // any inbound records still queued are unwrapped before the new application data is wrapped.
    if ((m_handshakeCompleted && !m_handshakeInProgress) ||
        (handshake() &&
         (!m_handshakeCompleted || m_handshakeInProgress || decrypt()))) {
      if (m_handshakeCompleted) {
        doWrap = encrypt();
      }
      // doWrap stays true while the handshake is still incomplete, so handshake output alone is
      // returned. Buffers are flipped only on success, leaving them in read mode for the getters.
      if (doWrap && renegotiateIfNeeded()) {
        ((Buffer) m_outNetBuffer).flip();
        ((Buffer) m_inAppBuffer).flip();
        success = true;
      }
    }
    return success;
  }

  /**
   * Decode up to the supported units of data from net and place the
   * result into InAppBuffer, return true indicating that the next thing
   * to get done is to hand out the InAppBuffer to The Real. i.e. The
   * Application. If there was an error then return false.
   */
  public boolean decode(ByteBuffer b)
  {
    boolean success = false;

    ByteBufferUtil.prepareWrite(m_outNetBuffer);
    ByteBufferUtil.prepareWrite(m_inAppBuffer);

    if (b != null) {
      ByteBufferUtil.prepareWrite(m_inNetBuffer);
      m_inNetBuffer = ByteBufferUtil.append(m_inNetBuffer, b);
      ((Buffer) m_inNetBuffer).flip();
    }

    // Mirror of encode: after a renegotiation finishes during decode, pending outbound application
    // data is wrapped before the inbound data is unwrapped.
    if ((m_handshakeCompleted && !m_handshakeInProgress) ||
        (handshake() &&
         (!m_handshakeCompleted || m_handshakeInProgress || encrypt()))) {
      if (m_handshakeCompleted) {
        if (!decrypt()) {
          return success;
        }
        // A close_notify may just have been read; if the outbound side is also done the handshake
        // flags are cleared.
        checkClosure();
      }
      if (renegotiateIfNeeded()) {
        ((Buffer) m_outNetBuffer).flip();
        ((Buffer) m_inAppBuffer).flip();
        success = true;
      }
    }
    return success;
  }

  private boolean encrypt()
  {
    SSLEngineResult rc = null;
    try {
      rc = wrap();
    } catch (SSLException e) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "encrypt", toString() + " wrap error", e);
      }
      return false;
    }

    SSLEngineResult.Status status = rc.getStatus();
    switch(status) {
      case OK:
        break;
      case CLOSED:
        if (s_log.isLoggable(Level.FINER)) {
          s_log.logp(Level.FINER, s_log.getName(), "encrypt", toString() + " sending a close_notify alert");
        }
        break;
      default:
        if (s_log.isLoggable(Level.FINE)) {
          s_log.logp(Level.FINE, s_log.getName(), "encrypt", toString() + " wrap returned error [" + status + "]");
        }
        return false;
    }
    return true;
  }

  private boolean decrypt()
  {
    boolean decrypted = false;

    // Sampled before unwrap so a peer-initiated renegotiation can be told apart from one this
    // engine is already in.
    boolean wasHandshaking = (m_sslEngine.getHandshakeStatus() !=
                              SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
    SSLEngineResult rc = null;
    try {
      rc = unwrap();
    } catch (SSLException e) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "decrypt", toString() + " unwrap error", e);
      }
      return decrypted;
    }

    SSLEngineResult.Status status = rc.getStatus();
    switch(status) {
      case OK:
        break;
      case CLOSED:
        if (s_log.isLoggable(Level.FINER)) {
          s_log.logp(Level.FINER, s_log.getName(), "decrypt", toString() + " received a close_notify alert");
        }
        // A close_notify counts as a successful decrypt so decode can go on to checkClosure
        // instead of failing.
        return true;
      case BUFFER_UNDERFLOW:
        if (s_log.isLoggable(Level.FINER)) {
          s_log.logp(Level.FINER, s_log.getName(), "decrypt", toString() + " waiting for more application data");
        }
        // BUFFER_UNDERFLOW is not an error: the partial record stays in m_inNetBuffer until more
        // network bytes are appended.
        break;
      default:
        if (s_log.isLoggable(Level.FINE)) {
          s_log.logp(Level.FINE, s_log.getName(), "decrypt", toString() + " unwrap returned error [" + status + "]");
        }
        return decrypted;
    }

    SSLEngineResult.HandshakeStatus handshakeStatus = rc.getHandshakeStatus();
    // The engine was idle before this unwrap but now reports handshaking, so the peer has started
    // a renegotiation; it is driven here in the same call.
    if (!wasHandshaking &&
        handshakeStatus != SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
      if (s_log.isLoggable(Level.FINER)) {
        s_log.logp(Level.FINER, s_log.getName(), "decrypt", toString() + " received a request to re-negotiate");
      }
      m_handshakeInProgress = true;
      if (handshake()) {
        decrypted = true;
      } else {
        return decrypted;
      }
    } else {
      decrypted = true;
    }
    return decrypted;
  }

  private boolean handshake()
  {
    boolean success = true;
    boolean haveMoreData = true;
    boolean handshakeCompleted = false;

    SSLEngineResult.HandshakeStatus handshakeStatus = m_sslEngine.getHandshakeStatus();

    // Loop runs until the handshake finishes, fails, or needs more inbound bytes
    // (BUFFER_UNDERFLOW); output produced so far stays in m_outNetBuffer for the caller to send.
    while (success && !handshakeCompleted && haveMoreData) {
      if (s_log.isLoggable(Level.FINER)) {
        s_log.logp(Level.FINER, s_log.getName(), "handshake", toString() + " handshake status [" + handshakeStatus + "]");
      }
      switch(handshakeStatus) {
        case NOT_HANDSHAKING:
          preHandshake();
          // Before the first handshake the engine reports NOT_HANDSHAKING; buffered inbound bytes
          // mean the peer spoke first (server side), otherwise this side starts by wrapping.
          handshakeStatus = (m_inNetBuffer.remaining() > 0) ?
            SSLEngineResult.HandshakeStatus.NEED_UNWRAP :
            SSLEngineResult.HandshakeStatus.NEED_WRAP;
          break;
        case NEED_WRAP:
          {
            SSLEngineResult rc = null;
            try {
              rc = wrap();
            } catch (SSLException e) {
              if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " wrap error", e);
              }
              success = false;
              break;
            }
            SSLEngineResult.Status status = rc.getStatus();
            switch(status) {
              case OK:
                handshakeStatus = rc.getHandshakeStatus();
                handshakeCompleted =
                  handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED ||
                  handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
                break;
              default:
                if (s_log.isLoggable(Level.FINE)) {
                  s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " wrap returned error [" + status + "]");
                }
                success = false;
                break;
            }
          }
          break;
        case NEED_UNWRAP:
          {
            SSLEngineResult rc = null;
            try {
              rc = unwrap();
            } catch (SSLException e) {
              if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " unwrap error", e);
              }
              success = false;
              break;
            }
            SSLEngineResult.Status status = rc.getStatus();
            switch(status) {
              case OK:
                handshakeStatus = rc.getHandshakeStatus();
                handshakeCompleted =
                  handshakeStatus == SSLEngineResult.HandshakeStatus.FINISHED ||
                  handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
                break;
              case BUFFER_UNDERFLOW:
                if (s_log.isLoggable(Level.FINER)) {
                  s_log.logp(Level.FINER, s_log.getName(), "handshake", toString() + " waiting for more handshake data");
                }
                haveMoreData = false;
                break;
              default:
                if (s_log.isLoggable(Level.FINE)) {
                  s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " unwrap returned error [" + status + "]");
                }
                success = false;
            }
          }
          break;
        case NEED_TASK:
          {
            // Delegated tasks run synchronously on the calling thread; after them the engine
            // status is re-read since it may need wrap or unwrap next.
            Runnable task = m_sslEngine.getDelegatedTask();
            do {
              task.run();
              task = m_sslEngine.getDelegatedTask();
            } while (task != null);
            handshakeStatus = m_sslEngine.getHandshakeStatus();
            handshakeCompleted = (handshakeStatus ==
                                  SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING);
          }
          break;
        default:
          if (s_log.isLoggable(Level.FINE)) {
            s_log.logp(Level.FINE, s_log.getName(), "handshake", toString() + " unexpected status [" + handshakeStatus + "]");
          }
          success = false;
          break;
      }
    }

    if (s_log.isLoggable(Level.FINER)) {
      String result = success ?
        (handshakeCompleted ? "complete" : "incomplete") : "failure";
      s_log.logp(Level.FINER, s_log.getName(), "handshake", toString() + " handshake status [" + handshakeStatus + "] [" + result + "]");
    }

    // m_handshakeCompleted is set only on success; postHandshake then applies host and certificate
    // checks and can still turn success into failure. An incomplete handshake leaves
    // m_handshakeInProgress true so later encode/decode calls resume it.
    if (handshakeCompleted) {
      m_handshakeInProgress = false;
      m_handshakeCompleted = success;
      success = success && postHandshake();
    } else if (!m_handshakeInProgress) {
      m_handshakeInProgress = true;
    }
    return success;
  }

  private SSLEngineResult wrap()
    throws SSLException
  {
    SSLEngineResult rc;
    boolean wrap = true;

    // Repeats wrap while the engine asks for more handshake output, or while application data is
    // left after a record, since one wrap emits at most one record.
    do {
      int appPosWas = m_outAppBuffer.position();
      ByteBuffer encryptedBuffer = prepareOutNetBuffer();

      rc = m_sslEngine.wrap(m_outAppBuffer, encryptedBuffer);

      SSLEngineResult.Status status = rc.getStatus();
      switch(status) {
        case OK:
        case CLOSED:
          break;
        default:
          return rc;
      }

      // Record number 0 marks a handshake or alert record that consumed no application data.
      int recordNumber = (m_outAppBuffer.position() > appPosWas) ?
        ++m_writeCount : 0;
      int bytesWritten = encryptedBuffer.position();
      if (s_log.isLoggable(Level.FINEST)) {
        StringBuilder dump = new StringBuilder(ByteBufferUtil.hexDumpSize(bytesWritten));
        ByteBufferUtil.hexDump(dump, encryptedBuffer, 0, bytesWritten);
        s_log.logp(Level.FINEST, s_log.getName(), "wrap", toString() + " encoded record [" + recordNumber + "] of [" + bytesWritten + "] bytes\r\n" + dump.toString());
      } else if (s_log.isLoggable(Level.FINER)) {
        s_log.logp(Level.FINER, s_log.getName(), "wrap", toString() + " encoded record [" + recordNumber + "] of [" + bytesWritten + "] bytes");
      }

      ((Buffer) encryptedBuffer).flip();
      // Each record is produced into a per-thread scratch buffer and then appended, so
      // m_outNetBuffer can grow to hold several records.
      m_outNetBuffer = ByteBufferUtil.append(m_outNetBuffer, encryptedBuffer);

      if (status == SSLEngineResult.Status.OK) {
        SSLEngineResult.HandshakeStatus handshakeStatus = rc.getHandshakeStatus();
        switch(handshakeStatus) {
          case NEED_WRAP:
            wrap = true;
            break;
          case NOT_HANDSHAKING:
          case FINISHED:
            wrap = m_outAppBuffer.remaining() > 0;
            break;
          default:
            wrap = false;
            break;
        }
      } else {
        wrap = false;
      }
    } while (wrap);

    return rc;
  }

  private SSLEngineResult unwrap()
    throws SSLException
  {
    SSLEngineResult rc;
    boolean unwrap = true;

    // Repeats unwrap while the engine wants more handshake input or whole records remain in
    // m_inNetBuffer; stops at underflow or any other status.
    do {
      int bufferPosition = m_inNetBuffer.position();
      int bytesAvailable = m_inNetBuffer.remaining();
      if (s_log.isLoggable(Level.FINEST)) {
        StringBuilder dump = new StringBuilder(ByteBufferUtil.hexDumpSize(bytesAvailable));
        ByteBufferUtil.hexDump(dump, m_inNetBuffer, bufferPosition, bytesAvailable);
        s_log.logp(Level.FINEST, s_log.getName(), "unwrap", toString() + " decoding [" + bytesAvailable + "] bytes\r\n" + dump.toString());
      } else if (s_log.isLoggable(Level.FINER)) {
        s_log.logp(Level.FINER, s_log.getName(), "unwrap", toString() + " decoding [" + bytesAvailable + "] bytes");
      }

      ByteBuffer appBuffer = prepareInAppBuffer();

      int decodedPosWas = appBuffer.position();
      rc = m_sslEngine.unwrap(m_inNetBuffer, appBuffer);

      SSLEngineResult.Status status = rc.getStatus();
      switch(status) {
        case OK:
          int bytesConsumed = m_inNetBuffer.position() - bufferPosition;
          int recordNumber = (appBuffer.position() > decodedPosWas) ?
            ++m_readCount : 0;
          if (s_log.isLoggable(Level.FINER)) {
            s_log.logp(Level.FINER, s_log.getName(), "unwrap", toString() + " decoded record [" + recordNumber + "] of [" + bytesConsumed + "] bytes out of [" + bytesAvailable + "] available bytes");
          }
          ((Buffer) appBuffer).flip();
          m_inAppBuffer = ByteBufferUtil.append(m_inAppBuffer, appBuffer);

          SSLEngineResult.HandshakeStatus handshakeStatus = rc.getHandshakeStatus();
          switch(handshakeStatus) {
            case NEED_UNWRAP:
              unwrap = true;
              break;
            case NOT_HANDSHAKING:
            case FINISHED:
              unwrap = m_inNetBuffer.remaining() > 0;
              break;
            default:
              unwrap = false;
              break;
          }
          break;
        case BUFFER_UNDERFLOW:
        default:
          unwrap = false;
          break;
      }
    } while (unwrap);

    return rc;
  }

  private ByteBuffer prepareOutNetBuffer()
  {
    // Scratch buffers are shared per thread and resized to the session's current sizes, which can
    // grow after negotiation; this is why an engine must stay on one thread.
    int packetBufferSize = m_sslEngine.getSession().getPacketBufferSize();
    ByteBuffer buffer = s_outNetBuffer.get();
    if (buffer != null && buffer.capacity() >= packetBufferSize) {
      ((Buffer) buffer).clear();
    } else {
      buffer = ByteBuffer.allocate(packetBufferSize);
      s_outNetBuffer.set(buffer);
    }
    return buffer;
  }

  private ByteBuffer prepareInAppBuffer()
  {
    int applicationBufferSize =
      m_sslEngine.getSession().getApplicationBufferSize();
    ByteBuffer buffer = s_inAppBuffer.get();
    if (buffer != null && buffer.capacity() >= applicationBufferSize) {
      ((Buffer) buffer).clear();
    } else {
      buffer = ByteBuffer.allocate(applicationBufferSize);
      s_inAppBuffer.set(buffer);
    }
    return buffer;
  }

  public ByteBuffer getOutNetBuffer()
  {
    return m_outNetBuffer;
  }

  public ByteBuffer getInAppBuffer()
  {
    return m_inAppBuffer;
  }

  private Principal getPeerPrincipal()
  {
    SSLSession session = m_sslEngine.getSession();
    Principal peerPrincipal = null;
    try {
      peerPrincipal = session.getPeerPrincipal();
    } catch(SSLPeerUnverifiedException e) {
      peerPrincipal = null;
    }
    return peerPrincipal;
  }

  /**
   * Get the peer's identity as an X500 distinguished name
   * @return the peer's identity
   */
  public String getPeerIdentity()
  {
    Principal principal = getPeerPrincipal();
    return (principal == null) ? null : principal.getName();
  }

  public boolean verifyHost(String host)
  {
    X509Certificate peerCert = getPeerCertificate();
    HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
    // A peer without an X.509 certificate matches no host.
    boolean hostMatched = true;
    try {
      if (peerCert == null) {
        throw new CertificateException("No X.509 peer certificate");
      }
      checker.match(host, peerCert);
    } catch(CertificateException e) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "verifyHost", toString() + " host verification failed against [" + host + "]");
      }
      hostMatched = false;
    }
    return hostMatched;
  }

  public boolean verifyHosts(String[] hosts)
  {
    X509Certificate peerCert = getPeerCertificate();
    HostnameChecker checker = HostnameChecker.getInstance(HostnameChecker.TYPE_TLS);
    boolean hostMatched = false;
    // Succeeds on the first host that matches; an empty array, or a peer without an X.509
    // certificate, yields false.
    for (String host : hosts) {
      if (peerCert == null) {
        break;
      }
      try {
        checker.match(host, peerCert);
      } catch(CertificateException e) {
        continue;
      }
      hostMatched = true;
      break;
    }
    if (!hostMatched && s_log.isLoggable(Level.FINE)) {
      s_log.logp(Level.FINE, s_log.getName(), "verifyHosts", toString() + " host verification failed against " + Arrays.toString(hosts));
    }
    return hostMatched;
  }

  private X509Certificate getPeerCertificate()
  {
    X509Certificate peerCert = null;
    String peerIdentity = getPeerIdentity();
    if (peerIdentity != null) {
      SSLSession session = m_sslEngine.getSession();
      Certificate[] peerCerts = null;
      try {
        peerCerts = session.getPeerCertificates();
      } catch(SSLPeerUnverifiedException e) {
        return peerCert;
      }
      // The peer's own certificate is the first in the chain.
      Certificate peerCertificate = peerCerts[0];
      if (!(peerCertificate instanceof X509Certificate)) {
        if (s_log.isLoggable(Level.FINE)) {
          s_log.logp(Level.FINE, s_log.getName(), "getPeerCertificate", toString() + " expected X509Certificate "
              + " but got [" + peerCertificate.getClass().getName()
              + "]");
        }
        peerCert = null;
      } else {
        peerCert = (X509Certificate)peerCertificate;
      }
    }
    return peerCert;
  }

  /**
   * Ensure that this session is connected to this particular host. This
   * parameter may be set to null, in which case this check will not be
   * performed.
   * @param trustedHost the host expected to be talking on the other end
   *                    of the connection
   */
  public void setTrustedHost(String trustedHost)
  {
    m_trustedHost = trustedHost;
  }

  private void preHandshake()
  {
    m_config.logSessionCacheState();
  }

  private boolean postHandshake()
  {
    boolean success = false;

    SSLSession session = m_sslEngine.getSession();
    Object reusedFlag = session.getValue("reused");
    // The marker is stored in the shared session, so a later handshake that resumes the same
    // session sees it and is reported as reused.
    m_reused = (reusedFlag != null && reusedFlag.equals("reused"));
    if (!m_reused) {
      session.putValue("reused", "reused");
    }

    if (s_log.isLoggable(Level.FINER)) {
      s_log.logp(Level.FINER, s_log.getName(), "postHandshake", toString() + " handshake completed"
        + ", version [" + getProtocolVersionHex() + ":" + getProtocolVersionString() + "]"
        + " cipher [" + getCipherSuite() + "]"
        + " peer DN [" + getPeerIdentity() + "]"
        + " reused [" + isSessionReused() + "]"
        + " session ID [" + getSessionId() + "]");
    }

    // A cache size of -1 invalidates the session right after the handshake so it cannot be
    // resumed.
    if (m_config.getSessionCacheSize() == -1) {
      session.invalidate();
    }

    success = true;
    String trustedHost = m_trustedHost;
    if (trustedHost != null) {
      success = verifyHost(trustedHost);
    }

    String[] trustedHosts = m_config.getTrustedHosts();
    if (success && trustedHosts != null) {
      success = verifyHosts(trustedHosts);
    }

    StTlsConfig.SecurityLevel securityLevel = m_config.getSecurityLevel();
    // The chain is checked only on clients, or on servers that asked for client auth. A server
    // whose client sent no certificate still passes; a client with no server certificate fails.
    if (success && securityLevel != StTlsConfig.SecurityLevel.NONE && (isClient() ||
        m_config.getWantClientAuth() || m_config.getNeedClientAuth())) {
      try {
        success = StTlsConfig.isCertificateChainSecure
          (session.getPeerCertificates(), securityLevel, Level.FINE);
      } catch(SSLPeerUnverifiedException e) {
        if (isClient()) {
          if (s_log.isLoggable(Level.FINE)) {
            s_log.logp(Level.FINE, s_log.getName(), "postHandshake", toString() + " no server certificate fails security level [" + securityLevel.ordinal() + "]");
          }
          success = false;
        } else success = true;
      }
    }
    return success;
  }

  /**
   * Get the negotiated version.
   * @return the negotiated version
   * @see StTlsConfig#getVersionNumber
   */
  public String getProtocolVersionString()
  {
    return m_sslEngine.getSession().getProtocol();
  }

  /**
   * Get the negotiated version.
   * @return the negotiated version
   * @see #getProtocolVersionString
   */
  public int getProtocolVersion()
  {
    return StTlsConfig.getVersionNumber(getProtocolVersionString());
  }

  /**
   * Get the negotiated version.
   * @return the negotiated version
   * @see #getProtocolVersionString
   */
  public String getProtocolVersionHex()
  {
    return StTlsConfig.getVersionHexString(getProtocolVersion());
  }

  /**
   * Get the negotiated cipher suite.
   * @return the negotiated cipher
   */
  public String getCipherSuite()
  {
    return m_sslEngine.getSession().getCipherSuite();
  }

  /**
   * Is the engine playing the client or server role.
   */
  public boolean isClient()
  {
    return m_sslEngine.getUseClientMode();
  }

  /**
   * Has the engine been closed - e.g. disconnected by the peer.
   */
  public boolean isClosed()
  {
    return m_sslEngine.isInboundDone();
  }

  /**
   * Has the initial handshake negotiation started
   */
  public boolean handshakeStarted()
  {
    return m_handshakeCompleted || m_handshakeInProgress;
  }

  /**
   * Has the initial handshake negotiation finished
   */
  public boolean handshakeCompleted()
  {
    return m_handshakeCompleted;
  }

  /**
   * Is the handshake (negotiation) currently in progress
   */
  public boolean handshakeInProgress()
  {
    return m_handshakeInProgress;
  }

  /**
   * Reuse the engine - make it ready to restart
   */
  public boolean reuse()
  {
    boolean success = false;
    if (s_log.isLoggable(Level.FINER)) {
      s_log.logp(Level.FINER, s_log.getName(), "reuse", toString());
    }
    if (m_handshakeInProgress) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "reuse", toString() + " cannot reuse while handshake in progress");
      }
    } else if (!m_sslEngine.getUseClientMode()) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "reuse", toString() + " server cannot initiate session reuse");
      }
    } else {
      String peerHost = m_sslEngine.getPeerHost();
      int peerPort = m_sslEngine.getPeerPort();
      // A new SSLEngine with the same peer host and port lets the JSSE session cache offer the
      // previous session for resumption. m_handshakeInProgress is already false here.
      m_sslEngine = initSslEngine(m_config, true, peerHost, peerPort);
      ((Buffer) m_inNetBuffer).limit(0);
      ((Buffer) m_outNetBuffer).limit(0);
      ((Buffer) m_inAppBuffer).limit(0);
      ((Buffer) m_outAppBuffer).limit(0);
      m_handshakeCompleted = false;
      success = true;
    }
    return success;
  }

  /**
   * Was the session reused (as opposed to newly negotiated)
   */
  public boolean isSessionReused()
  {
    return m_reused;
  }

  /**
   * Get the session ID used
   */
  public String getSessionId()
  {
    return getSessionId(m_sslEngine.getSession());
  }

  private static String getSessionId(SSLSession session)
  {
    byte[] b = session.getId();
    int sz = b.length;
    StringBuilder hex = new StringBuilder(sz * 3);
    for (int i = 0; i < sz; ++i) {
      if (i > 0) hex.append(' ');
      ByteBufferUtil.appendHex(hex, b[i] & 0xff, 2);
    }
    return hex.toString();
  }

  /**
   * Initiate a re-negotiation, write out the NetAppBuffer the result of
   * protocol exchanges. If there is an error, return false.
   */
  public boolean renegotiate()
  {
    boolean success = true;

    if (!renegotiateAllowed()) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "renegotiate", toString() + " not allowed to re-negotiate");
      }
    } else {
      ByteBufferUtil.prepareWrite(m_outNetBuffer);
      success = renegotiateImpl();
      ((Buffer) m_outNetBuffer).flip();
    }
    return success;
  }

  private boolean renegotiateImpl()
  {
    boolean success = true;

    if (s_log.isLoggable(Level.FINER)) {
      s_log.logp(Level.FINER, s_log.getName(), "renegotiateImpl", toString());
    }

    SSLSession session = m_sslEngine.getSession();
    if (session.isValid()) {
      session.invalidate();
    }

    try {
      m_sslEngine.beginHandshake();
    } catch(SSLException e) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "renegotiateImpl", toString() + " error re-negotiating", e);
      }
      return false;
    }
    m_handshakeInProgress = true;
    // Puts the first renegotiation handshake message into m_outNetBuffer, so the caller has output
    // to send.
    success = encrypt(); // prime the pump
    return success;
  }

  public boolean renegotiateAllowed()
  {
    return
      m_handshakeCompleted &&
      !m_handshakeInProgress &&
      m_sslEngine.getHandshakeStatus() ==
      SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING;
  }

  private boolean renegotiateNeeded()
  {
    boolean result = false;

    int maxSessionAge = m_config.getMaxSessionAge();
    if (maxSessionAge != 0) {
      long created = m_sslEngine.getSession().getCreationTime();
      // maxSessionAge is in seconds; for example 3600 gives a threshold of creation time plus
      // 3,600,000 ms. A value of 0 turns age-based renegotiation off.
      long threshold = created + (1000L * maxSessionAge);
      long now = System.currentTimeMillis();
      if (now >= threshold) {
        result = true;
      }
    }

    return result;
  }

  private boolean renegotiateIfNeeded()
  {
    boolean success = true;

    // Checked after every successful encode/decode, so an expired session is renegotiated on the
    // next traffic rather than by a timer.
    if (renegotiateAllowed() && renegotiateNeeded()) {
      success = renegotiateImpl();
    }

    return success;
  }

  /**
   * Cleanly close the connection
   */
  public boolean close()
  {
    boolean result = false;

      if (s_log.isLoggable(Level.FINER)) {
        s_log.logp(Level.FINER, s_log.getName(), "close", toString());
      }
    if (!m_handshakeCompleted) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " cannot close without initial handshake");
      }
    } else if (m_sslEngine.isOutboundDone()) {
      if (s_log.isLoggable(Level.FINE)) {
        s_log.logp(Level.FINE, s_log.getName(), "close", toString() + " already closed");
      }
    } else {
      // closeOutbound makes the next wrap produce a close_notify alert, which encrypt places in
      // m_outNetBuffer for the caller to send.
      m_sslEngine.closeOutbound();
      ByteBufferUtil.prepareWrite(m_outNetBuffer);
      result = encrypt();
      if (result) {
        ((Buffer) m_outNetBuffer).flip();
        checkClosure();
      }
    }
    return result;
  }

  /**
   * Has the peer closed the connection
   */
  public boolean peerClosed()
  {
    return m_sslEngine.isInboundDone();
  }

  private void checkClosure()
  {
    // Both directions must be done before the engine counts as closed; the flags then read as if
    // no handshake had happened.
    if (m_sslEngine.isInboundDone() && m_sslEngine.isOutboundDone()) {
      m_handshakeCompleted = false;
      m_handshakeInProgress = false;
      if (s_log.isLoggable(Level.FINER)) {
        s_log.logp(Level.FINER, s_log.getName(), "checkClosure", toString() + " mutually closed");
      }
    }
  }

  /**
   * Get the configuration from the engine
   * @return this engine's configuration
   */
  public StTlsConfig getConfig()
  {
    return m_config;
  }

  /**
   * Get a unique identifier for this engine.
   * @return this engine's unique ID
   */
  public int getEngineID()
  {
    return m_id;
  }

  @Override
  public String toString()
  {
    // Cached because it is built for nearly every log line; m_id never changes, so the cache stays
    // correct.
    if (m_asString == null) {
      StringBuilder b = new StringBuilder(32);
      b.append("StTlsEngine [").append(m_id).append(']');
      m_asString = b.toString();
    }
    return m_asString;
  }

} // StTlsEngine
