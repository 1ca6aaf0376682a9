package com.pelrara.sametime.core.util.connection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Access point for all TLS configuration
 */
public class StTlsConfig
{

  // --- Constants ---

  /** TLS/SSL Protocol versions */
  public static final int SSL30 = 0x0300, TLS10 = 0x0301, TLS11 = 0x0302,
      TLS12 = 0x0303;

  /** TLS configuration properties */
  public static final String TLS_PROVIDER = "tls.provider",
      TLS_TRUST_STORE_TYPE = "tls.trust.store.type",
      TLS_TRUST_STORE_PASSWORD_STASH_FILE = "tls.trust.store.password.stash.file",
      TLS_TRUST_STORE_PASSWORD = "tls.trust.store.password",
      TLS_TRUST_STORE_FILE = "tls.trust.store.file",
      TLS_TRUST_MANAGER_FACTORY_ALGORITHM = "tls.trust.manager.factory.algorithm",
      TLS_KEY_STORE_FILE = "tls.key.store.file",
      TLS_KEY_STORE_PASSWORD_STASH_FILE = "tls.key.store.password.stash.file",
      TLS_KEY_STORE_PASSWORD = "tls.key.store.password", TLS_KEY_STORE_TYPE = "tls.key.store.type",
      TLS_KEY_MANAGER_FACTORY_ALGORITHM = "tls.key.manager.factory.algorithm";
  public static final String TLS_KEY_LABEL = "tls.key.label";
  public static final String TLS_SECURITY_LEVEL = "tls.security.level";
  public static final String TLS_MIN_PROTOCOL_VERSION = "tls.min.protocol.version",
      TLS_MAX_PROTOCOL_VERSION = "tls.max.protocol.version",
      TLS_CIPHER_SUITES = "tls.cipher.suites", TLS_CLIENT_AUTH = "tls.client.auth";
  public static final String TLS_TRUSTED_HOSTS = "tls.trusted.hosts",
      TLS_MIRROR_TRUSTED_HOSTS = "tls.mirror.trusted.hosts";
  public static final String TLS_SESSION_CACHE_SIZE = "tls.session.cache.size",
      TLS_SESSION_CACHE_TIME = "tls.session.cache.time",
      TLS_MAX_SESSION_AGE = "tls.max.session.age";

  // --- Type Definitions ---

  /** TLS client authentication */
  public static enum ClientAuth
  {
    /**
     * create(Properties) maps tls.client.auth values 0, 1 and 2 to these constants by ordinal, so
     * their order must not change.
     */
    NONE, WANT, NEED
  }

  /** Security level support */
  public static enum SecurityLevel
  {
    /** Non-compliant - disabled algorithms */
    NONE, /** Transitional compliance, no suite B */
    /**
     * Levels are compared by ordinal throughout: in create, initCipherSuites and the certificate
     * checks. The constants must stay in ascending order of strength; inserting or reordering one
     * changes every comparison.
     */
    SP800_131A_TRANSITION, /** Strict compliance, no suite B */
    SP800_131A_STRICT, /** Suite B 128 bit */
    SUITE_B_128, /** Suite B 192 bit */
    SUITE_B_192
  }

  /** Internal struct class for strength of certificates */
  static class CertificateStrength
  {
    String m_keyAlgorithm;
    int    m_keySize;
    String m_signatureAlgorithm;

    /**
     * Empty strings and zero make sure a log line never shows values from the previous certificate
     * rated on this thread.
     */
    void reset()
    {
      m_keyAlgorithm = "";
      m_keySize = 0;
      m_signatureAlgorithm = "";
    }

    public String toString() {
      StringBuilder sb = new StringBuilder(64);

      sb.append("key [").append(m_keyAlgorithm);
      sb.append("] size [").append(m_keySize);
      sb.append("signature [").append(m_signatureAlgorithm).append(']');
      return sb.toString();
    }
  }

  //
  // Class variables
  //

  private static final Logger                         s_log                =
                                                                                  Logger.getLogger("com.pelrara.sametime.core.util.connection");

  /** Per-thread temporary storage for certificate strength data */
  private static final ThreadLocal<CertificateStrength> s_certificateStrength =
                                                                                  new ThreadLocal<CertificateStrength>() {
                                                                                    protected
                                                                                      CertificateStrength
                                                                                        initialValue()
                                                                                    {
                                                                                      return new CertificateStrength();
                                                                                    }
                                                                                  };

  //
  // Instance variables
  //

  // initSSLContext related constructor arguments
  /** Configured SSL/TLS context */
  private final SSLContext                          m_sslContext;

  /** Provider name, value may differ from configured value */
  private final String                              m_providerName;

  /** Trust store type, value may differ from configured value */
  private final String                              m_trustStoreType;

  /** Trust store file, value may differ from configured value */
  private final String                              m_trustStoreFile;

  /** Trust store password, value may differ from configured value */
  private final char[]                              m_trustStorePassword;

  /** Trust store password stash file, value may differ from configured value */
  private final String                              m_trustStorePasswordStashFile;

  /** Flag if the trust store password stash file was created by this object */
  private final boolean                             m_trustStorePasswordStashFileCreated;

  /** Trust store manager factory algorithm, value may differ */
  private final String                              m_trustManagerFactoryAlgorithm;

  /** Key store type, value may differ from configured value */
  private final String                              m_keyStoreType;

  /** Key store file, value may differ from configured value */
  private final String                              m_keyStoreFile;

  /** Key store password, value may differ from configured value */
  private final char[]                              m_keyStorePassword;

  /** Key store password stash file, value may differ from configured value */
  private final String                              m_keyStorePasswordStashFile;

  /** Flag if the key store password stash file was created by this object */
  private final boolean                             m_keyStorePasswordStashFileCreated;

  /** Key store manager factory algorithm, value may differ */
  private final String                              m_keyManagerFactoryAlgorithm;

  /** Label of certificate in key store to use, value may differ */
  private final String                              m_keyLabel;

  // constructor arguments
  /** Indicates if FIPS mode is enabled, does not change once initialized */
  private final int                                 m_fipsMode;

  /** Indicates the level of security to enforce, does not change once initialized */
  private final SecurityLevel                       m_securityLevel;

  /** Minimum protocol version to use, does not change once initialized */
  private final int                                 m_minProtocolVersion;

  /** Maximum protocol version to use, does not change once initialized */
  private final int                                 m_maxProtocolVersion;

  /** The protocols enabled */
  private final String [] m_enabledProtocols;

  /** The cipher suites configured, may be null */
  private final String                               m_cipherSuites;

  /** The cipher suites enabled */
  private final String                              [] m_enabledCipherSuites;

  /** Client authentication requirements */
  private final ClientAuth                          m_clientAuth;

  /** List of hosts we trust for server auth, may be null */
  private final String                              [] m_trustedHosts;

  /** Session caching controls */
  private final int                                 m_sessionCacheSize, m_sessionCacheTime,
      m_maxSessionAge;




  //
  // Initialization
  //

  /**
   * Constructor:
   */
  private StTlsConfig(SSLContext sslContext, String providerName, String trustStoreType,
      String trustStoreFile, char [] trustStorePassword, String trustStorePasswordStashFile,
      boolean trustStorePasswordStashFileCreated, String trustManagerFactoryAlgorithm,
      String keyStoreType, String keyStoreFile, char [] keyStorePassword,
      String keyStorePasswordStashFile, boolean keyStorePasswordStashFileCreated,
      String keyManagerFactoryAlgorithm, String keyLabel, int fipsMode, SecurityLevel securityLevel,
      int minVersion, int maxVersion, String [] enabledProtocols, String cipherSuites,
      String [] enabledCipherSuites, ClientAuth clientAuth, String [] trustedHosts, int sessionCacheSize,
      int sessionCacheTime, int maxSessionAge)
  {
    m_sslContext = sslContext;
    m_providerName = providerName;
    m_trustStoreType = trustStoreType;
    m_trustStoreFile = trustStoreFile;
    // The caller's array is stored by reference, not copied. cleanup() zeroes it in place, and the
    // caller sees the zeros too.
    m_trustStorePassword = trustStorePassword;
    m_trustStorePasswordStashFile = trustStorePasswordStashFile;
    m_trustStorePasswordStashFileCreated = trustStorePasswordStashFileCreated;
    m_trustManagerFactoryAlgorithm = trustManagerFactoryAlgorithm;
    m_keyStoreType = keyStoreType;
    m_keyStoreFile = keyStoreFile;
    m_keyStorePassword = keyStorePassword;
    m_keyStorePasswordStashFile = keyStorePasswordStashFile;
    m_keyStorePasswordStashFileCreated = keyStorePasswordStashFileCreated;
    m_keyManagerFactoryAlgorithm = keyManagerFactoryAlgorithm;
    m_keyLabel = keyLabel;
    m_fipsMode = fipsMode;
    m_securityLevel = securityLevel;
    m_minProtocolVersion = minVersion;
    m_maxProtocolVersion = maxVersion;
    m_enabledProtocols = enabledProtocols;
    m_cipherSuites = cipherSuites;
    m_enabledCipherSuites = enabledCipherSuites;
    // A null clientAuth is stored as NONE, so getClientAuth never returns null.
    m_clientAuth = (clientAuth == null) ? ClientAuth.NONE : clientAuth;
    m_trustedHosts = trustedHosts;
    m_sessionCacheSize = sessionCacheSize;
    m_sessionCacheTime = sessionCacheTime;
    m_maxSessionAge = maxSessionAge;
  }

  
  /** 
   * Central factory creator method.  All public factories
   * go through this create.  This allows all factories to fail
   * gracefully and return <code>null</code> if the configuration fails.
   * @param providerName Name of SSL/TLS provider, such as "IBMJSSE" or "IBMJSSE2"
   * @param trustStoreType Type of trust store, such as "PKCS12", "IBMCMSKS", "JKS"
   * @param trustStoreFile Name of trust store file, such as "trust.p12"
   * @param trustStorePassword Trust store decoded password, 
   * or <code>null</code> if trust store password stash file is used
   * @param trustStorePasswordStashFile Name of store store password stash 
   * file, such as "trust.sth", or <code>null</code> if trust store password is used
   * @param trustManagerFactoryAlgorithm Name of algorithm for
   * creating trust managers, such as "IbmX509"
   * @param keyStoreType Type of key store, such as "PKCS12", "IBMCMSKS", "JKS"
   * @param keyStoreFile Name of key store file such as "key.p12"
   * @param keyStorePassword Decoded key store password, 
   * or <code>null</code> if key store password stash file is used
   * @param keyStorePasswordStashFile Name of password stash file, such a "key.sth", 
   * or <code>null</code> if key store password is used
   * @param keyManagerFactoryAlgorithm Name of key manager, such as "IbmX509"
   * @param keyLabel Optional label of certificate in key store to use,
   * or <code>null</code> to use the first key in the store
   * @param securityLevel Security level to enforce, such as NONE, SP800_131A_TRANSITION, 
   * SP800_131A_STRICT, SUITE_B_128, SUITE_B_192
   * @param sslVersion SSL/TLS version to use, such as SSL30, TLS10, TLS11
   * @param maxSslVersion: Maximum version to use, such as TLS12
   * @param cipherSuites Comma separated cipher suites to enable such as, 
   * "TLS_RSA_WITH_NULL_MD5", or null to enable the default suites
   * @param clientAuth Client authentication requirement
   * @param trustedHosts Comma separated trusted hosts to use, such as "a.example,b.example"
   * @param addTrustedHostsFromTrustStore Indicates if host names are to be inferred
   * from the key store certificates and added to the current set
   * @param sessionCacheSize Size of SSL/TLS session cache
   * @param sessionCacheTime Time to live of SSL/TLS session cache
   * @param maxSessionAge Maximum time since last renegotiation/rehandshake/resumption
   * a session may remain valid
   * @return StTlsConfig instance if configuration succeeds, otherwise <code>null</code>
   */
  public static StTlsConfig create(String providerName, String trustStoreType,
      String trustStoreFile, char[] trustStorePassword, String trustStorePasswordStashFile,
      String trustManagerFactoryAlgorithm, String keyStoreType, String keyStoreFile,
      char[] keyStorePassword, String keyStorePasswordStashFile, String keyManagerFactoryAlgorithm,
      String keyLabel, SecurityLevel securityLevel, int sslVersion, int maxSslVersion,
      String cipherSuites, ClientAuth clientAuth, String trustedHosts, boolean addTrustedHostsFromTrustStore,
      int sessionCacheSize, int sessionCacheTime, int maxSessionAge)
  {
    StTlsConfig tlsConfig;

    // Determine FIPS mode and JVM security level
    
    int jvmFipsMode = getJvmFipsMode();
    SecurityLevel jvmSecurityLevel = getJvmSecurityLevel();

    // Adjust the user security level if it is too low.
    // Track the adjusted security level separately
    
    SecurityLevel targetSecurityLevel = securityLevel;
    // A null level is treated as NONE before the JVM level is applied.
    if (securityLevel == null) {
      targetSecurityLevel = SecurityLevel.NONE;
    }
    
    // Relies on ordinal order. A requested level below the JVM's level is raised to it, never
    // lowered; for example, NONE against a JVM set to strict becomes SP800_131A_STRICT.
    if (targetSecurityLevel.ordinal() < jvmSecurityLevel.ordinal()) {
      if (s_log.isLoggable(Level.INFO)) {
        s_log.logp(Level.INFO, s_log.getName(), "create", "Pushing security level from [" +
            targetSecurityLevel + "] up to JVM security level [" + jvmSecurityLevel + "]");
      }
      
      targetSecurityLevel = jvmSecurityLevel;
    }
    
    
    // Sanity check protocol versions
    
    if (maxSslVersion == 0) {
      // Zero means unset. The maximum defaults to TLS12 and the minimum to TLS10.
      // create(Properties) passes 0 for absent version properties.
      maxSslVersion = TLS12;
    }
    
    if (sslVersion == 0) {
      sslVersion = TLS10;
    }
    
    // Either bound outside SSL30..TLS12 resets both bounds to TLS12; for example, a minimum of
    // 0x0200 gives min and max TLS12. The zero defaults above run first, so 0 never triggers this.
    if (! isVersionCompliant(sslVersion)) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "create", "Version [" +
            sslVersion + "] is not compliant");
      }
      maxSslVersion = TLS12;
      sslVersion = TLS12;
    }
    
    if (! isVersionCompliant(maxSslVersion)) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "create", "Version [" +
            maxSslVersion + "] is not compliant");
      }
      maxSslVersion = TLS12;
      sslVersion = TLS12;
    }
    
    // At this time SSL 3.0 is disabled in FIPS mode.  
    
    if ((jvmFipsMode > 0) && (sslVersion < TLS10)) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "create", "Version [" +
                   sslVersion + "] is not FIPS 140-2 compliant");
    }
      // Under FIPS the minimum is raised to TLS10 but the maximum is left alone. A maximum of
      // SSL30 is then raised by the max check below.
      sslVersion = TLS10;
    }
    
    // Ensure the protocol versions are security compliant
    
    int targetSslVersion = getMinimumProtocolVersion(targetSecurityLevel);
    
    // When the configured minimum is below the level's minimum, the level's minimum stays in
    // targetSslVersion; otherwise the configured minimum is kept. Example: SP800_131A_STRICT with
    // minimum TLS10 gives TLS12.
    if (sslVersion < targetSslVersion) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "create", "Version [" +
               sslVersion + "] is not compliant with security level [" + targetSecurityLevel + "]");
      }
    } else {
      targetSslVersion = sslVersion;
    }
    
    // This check runs after the minimum is final. With STRICT and a maximum of TLS11, the maximum
    // is raised to TLS12, so the maximum never ends below the minimum.
    if (maxSslVersion < targetSslVersion) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "create", "Min version [" +
            targetSslVersion + "] is larger than max version [" + maxSslVersion + "]");
    }
      maxSslVersion = targetSslVersion;
    }
    
    // Report acceptance of any version changes
    
    if (s_log.isLoggable(Level.INFO)) {
      s_log.logp(Level.INFO, s_log.getName(), "create",
                 "Setting protocol version min [" +
                   getVersionHexString(targetSslVersion) + ":" + getVersionString(targetSslVersion) +
                   "] max [" +
                   getVersionHexString(maxSslVersion) + ":" + getVersionString(maxSslVersion) +
                   "]");
    }
    
    // Configure the trust store type and file and password stash file even if the secure trust store
    // password stash conditions fail, this info aids in debugging
    
    String trustStoreTypeNew = getCertificateStoreType(trustStoreType, trustStoreFile);
    char[] trustStorePasswordDecoded;
    
    boolean trustStorePasswordStashFileCreated = false;
    
    // With no password, a configured stash file must decode or create returns null. With neither a
    // password nor a stash file, the store is opened with a null password.
    if (trustStorePassword == null) {
      
      trustStorePasswordDecoded = null;
      
      // If a password stash file name is specified, attempt to load and decode it
      
      if (trustStorePasswordStashFile != null) {

        // If the password stash file could not be opened, abort startup
        
        trustStorePasswordDecoded = getStashedPassword(trustStorePasswordStashFile);
        if (trustStorePasswordDecoded == null) {

          return null;
        }
      }
    } else {
      
      // Otherwise a decoded password is specified, stash it if a
      // password stash file is configured
      
      trustStorePasswordDecoded = null;
      // The caller's array is used as is and never placed in trustStorePasswordDecoded, so the
      // zeroing after initSslContext leaves it intact for the instance.
      if (trustStorePasswordStashFile != null) {

        // createStashFile returns TRUE, FALSE, or null when the file already existed. Only TRUE
        // marks the file as created here, so a pre-existing stash file leaves the flag false.
        trustStorePasswordStashFileCreated =
            (createStashFile(trustStorePassword, trustStorePasswordStashFile) == Boolean.TRUE);
      }
    }

    // Configure the trust manager factory algorithm
    
    String trustManagerFactoryAlgorithmNew;
    // A null algorithm falls back to the JVM default, so the stored value may differ from the
    // argument.
    if (trustManagerFactoryAlgorithm == null) {
      trustManagerFactoryAlgorithmNew = TrustManagerFactory.getDefaultAlgorithm();
    } else {
      trustManagerFactoryAlgorithmNew = trustManagerFactoryAlgorithm;
    }
    
    // Configure the key store type and file and password stash file even if the secure key store
    // password stash conditions fail, this info aids in debugging
    
    String keyStoreTypeNew = getCertificateStoreType(keyStoreType, keyStoreFile);
    char[] keyStorePasswordDecoded = null;
    
    // Configure the key store password depending on configuration mode
    
    boolean keyStorePasswordStashFileCreated = false;
    
    if (keyStorePassword == null) {

      // If a password stash file name is specified, attempt to load and decode it
      
      if (keyStorePasswordStashFile != null) {
        keyStorePasswordDecoded = getStashedPassword(keyStorePasswordStashFile);
        if (keyStorePasswordDecoded == null) {

          return null;
        }
      }
    } else {

      // Stash the decoded password if a password stash file is configured
      
      if (keyStorePasswordStashFile != null) {

        // Same rule as the trust store: only TRUE from createStashFile counts as created.
        keyStorePasswordStashFileCreated =
            (createStashFile(keyStorePassword, keyStorePasswordStashFile) == Boolean.TRUE);
      }
    }

    // Configure the key manager factory algorithm
    
    String keyManagerFactoryAlgorithmNew;
    if (keyManagerFactoryAlgorithm == null) {
      keyManagerFactoryAlgorithmNew =  KeyManagerFactory.getDefaultAlgorithm();
    } else {
      keyManagerFactoryAlgorithmNew = keyManagerFactoryAlgorithm;
    }
    
    // Determine if the trusted ST servers are being imported
    
    HashSet<String> selfHosts;
    // Self hosts are collected from the key store inside initSslContext. The set stays empty when
    // no key store file is given, and the user list is then used alone.
    if (addTrustedHostsFromTrustStore) {
      selfHosts = new HashSet<String>(4);
    } else {
      selfHosts = null;
    }
    
    // Tracing
    
    if (s_log.isLoggable(Level.INFO)) {
      StringBuilder sb = new StringBuilder(256);

      sb.append("TLS configuration: ");
      sb.append("Provider [").append(providerName);
      sb.append("] Trust store type [").append(trustStoreTypeNew);
      sb.append("] Trust store file [").append(trustStoreFile);
      sb.append("] TrustManagerFactory algorithm [").append(trustManagerFactoryAlgorithmNew);
      sb.append("] Key store type [").append(keyStoreTypeNew);
      sb.append("] Key store file [").append(keyStoreFile);
      sb.append("] KeyManagerFactory algorithm [").append(keyManagerFactoryAlgorithmNew);
      sb.append("] Key label [").append(keyLabel);
      sb.append("] FIPS compliance [").append(jvmFipsMode);
      sb.append("] Minimum protocol version [").append(getVersionString(targetSslVersion));
      sb.append("] Maximum protocol version [").append(getVersionString(maxSslVersion));
      sb.append("] Session cache size [").append(sessionCacheSize);
      sb.append("] Session cache time [").append(sessionCacheTime);
      sb.append(']');

      s_log.log(Level.INFO, sb.toString());
    }
    
    // Initialize the SSL context
    
    SSLContext sslContext =
        initSslContext(providerName, trustStoreTypeNew, trustStoreFile, (trustStorePassword == null ? trustStorePasswordDecoded
            : trustStorePassword), trustManagerFactoryAlgorithmNew, keyStoreTypeNew,
                       keyStoreFile, (keyStorePassword == null ? keyStorePasswordDecoded : keyStorePassword),
                       keyManagerFactoryAlgorithmNew, keyLabel, targetSecurityLevel, targetSslVersion, maxSslVersion,
                       sessionCacheSize, sessionCacheTime, selfHosts);
    
    // Clear out decoded passwords
    
    if (trustStorePasswordDecoded != null) {
      // Only arrays decoded here from stash files are zeroed. Passwords passed in by the caller
      // are stored in the new instance and are cleared only by cleanup().
      Arrays.fill(trustStorePasswordDecoded, '\0');
    }
    
    if (keyStorePasswordDecoded != null) {
      Arrays.fill(keyStorePasswordDecoded, '\0');
    }
    
    // On initialization error, return null
    
    if (sslContext == null) {
      tlsConfig = null;
    } else {
      
      // Extract the provider name from the SSL context
      
      String newProviderName = sslContext.getProvider().getName();
      
      // Prune the enabled cipher suite list based on security requirements
      
      String enabledCipherSuites[] = initCipherSuites(cipherSuites, sslContext, targetSecurityLevel);
      
      // Initialize the allowed version
      
      String enabledProtocols[] = initEnabledProtocols(targetSslVersion, maxSslVersion, sslContext);
      // If no supported protocol falls in the min..max range, create returns null even though the
      // context was built.
      if (enabledProtocols == null) {
        
        // On error, abort startup
        
        tlsConfig = null;
      } else {
        
        // Add trusted hosts if key store import is specified
        
        String newTrustedHosts[];
        String userTrustedHosts[] = tokenizeStringArray(trustedHosts);
        // Both a null set (import off) and an empty set keep the user list unchanged, and that
        // list may itself be null.
        if ((selfHosts == null) || (selfHosts.size() == 0)) {
          newTrustedHosts = userTrustedHosts;
        } else {
          
          // Create trusted hosts array from key store contents
          
          String selfHostsArray[] = new String[selfHosts.size()];
          selfHosts.toArray(selfHostsArray);
          
          // If there is also a user defined trusted hosts array, merge them together
          
          if ((userTrustedHosts == null) || (userTrustedHosts.length == 0)) {
            newTrustedHosts = selfHostsArray;
          } else {
            // User hosts come first, then key store hosts in hash set order. A host present in
            // both lists appears twice.
            newTrustedHosts = new String[userTrustedHosts.length + selfHostsArray.length];
            int newIndex = 0;
            for (String oneHost : userTrustedHosts) {
              newTrustedHosts[newIndex++] = oneHost;
            }
            for (String oneHost : selfHostsArray) {
              newTrustedHosts[newIndex++] = oneHost;
            }
          }
        }
        
        // Tracing for trusted hosts
        
        if (s_log.isLoggable(Level.INFO)) {
          s_log.logp(Level.INFO, s_log.getName(), "create",
                     "Trusted hosts " + Arrays.toString(newTrustedHosts));
        }

        // The instance gets the adjusted level and versions and the provider name the context
        // actually uses. It also keeps the raw cipherSuites string; the effective suites are in
        // enabledCipherSuites.
        tlsConfig =
            new StTlsConfig(sslContext, newProviderName, trustStoreTypeNew,
                            trustStoreFile, trustStorePassword, trustStorePasswordStashFile,
                            trustStorePasswordStashFileCreated, trustManagerFactoryAlgorithmNew,
                            keyStoreTypeNew, keyStoreFile, keyStorePassword, keyStorePasswordStashFile,
                            keyStorePasswordStashFileCreated, keyManagerFactoryAlgorithmNew, keyLabel,
                            jvmFipsMode, targetSecurityLevel, targetSslVersion, maxSslVersion,
                            enabledProtocols, cipherSuites, enabledCipherSuites, clientAuth, newTrustedHosts, sessionCacheSize,
                            sessionCacheTime, maxSessionAge);
      }
    }

    return tlsConfig;
  }

  /** Reads a char array property value, null if not present */
  private static char [] getCharArrayProperty(Properties p, String propertyName)
  {
    char [] result = null;
    // Properties.getProperty returns null for non-String values, so get() is used to also accept a
    // char[] stored directly. Any other value type is treated as absent.
    Object oValue = p.get(propertyName);
    if (oValue == null) {
      // Leave as null
    }
    else if (oValue instanceof String) {
      result = ((String) oValue).toCharArray();
    }
    else if (oValue instanceof char []) {
      // This array is the one held by the Properties object. cleanup() later zeroes it there as
      // well.
      result = (char []) oValue;
    }
    return result;
  }
  
  /** Public factory, create instance from a set of configuration properties */
  public static StTlsConfig create(Properties p)
  {
    // Parse the configuration options
    
    String providerName = p.getProperty(TLS_PROVIDER, null);
    String trustStoreType = p.getProperty(TLS_TRUST_STORE_TYPE, null);
    String trustStoreFile = p.getProperty(TLS_TRUST_STORE_FILE, null);
    char [] trustStorePassword = getCharArrayProperty(p, TLS_TRUST_STORE_PASSWORD);
    String trustStorePasswordStashFile = p.getProperty(TLS_TRUST_STORE_PASSWORD_STASH_FILE, null);
    String trustManagerFactoryAlgorithm = p.getProperty(TLS_TRUST_MANAGER_FACTORY_ALGORITHM, null);
    String keyStoreType = p.getProperty(TLS_KEY_STORE_TYPE, null);
    String keyStoreFile = p.getProperty(TLS_KEY_STORE_FILE, null);
    char [] keyStorePassword = getCharArrayProperty(p, TLS_KEY_STORE_PASSWORD);
    String keyStorePasswordStashFile = p.getProperty(TLS_KEY_STORE_PASSWORD_STASH_FILE, null);
    String keyManagerFactoryAlgorithm = p.getProperty(TLS_KEY_MANAGER_FACTORY_ALGORITHM, null);
    String keyLabel = p.getProperty(TLS_KEY_LABEL, null);
    int securityLevelValue = getIntValue(p, TLS_SECURITY_LEVEL, 0);
    SecurityLevel securityLevel;
    // Values 0 to 3 map in order. Anything else, including negative numbers, selects SUITE_B_192.
    // An unparsable value falls back to 0, which is NONE.
    switch (securityLevelValue) {
    case 0:
      securityLevel = SecurityLevel.NONE;
      break;
    case 1:
      securityLevel = SecurityLevel.SP800_131A_TRANSITION;
      break;
    case 2:
      securityLevel = SecurityLevel.SP800_131A_STRICT;
      break;
    case 3:
      securityLevel = SecurityLevel.SUITE_B_128;
      break;
    default:
      securityLevel = SecurityLevel.SUITE_B_192;
      break;
    }
    
    int minProtocolVersion = getIntValue(p, TLS_MIN_PROTOCOL_VERSION, 0);
    int maxProtocolVersion = getIntValue(p, TLS_MAX_PROTOCOL_VERSION, 0);
    String cipherSuites = p.getProperty(TLS_CIPHER_SUITES, null);
    int clientAuthValue = getIntValue(p, TLS_CLIENT_AUTH, 0);
    ClientAuth[] allClientAuth = ClientAuth.values();
    // Indexes ClientAuth by ordinal: 0 is NONE, 1 is WANT, 2 is NEED. Out-of-range values give
    // NONE.
    ClientAuth clientAuth = allClientAuth[(clientAuthValue < 0 || clientAuthValue >= allClientAuth.length ? 0 : clientAuthValue)];

    String trustedHosts = p.getProperty(TLS_TRUSTED_HOSTS, null);
    boolean mirrorTrustedHosts = getBooleanValue(p, TLS_MIRROR_TRUSTED_HOSTS, false);
    // -1 marks the cache settings as unset. initSslContext turns -1 into 1, so omitting them
    // yields a cache of one session with a one-second timeout.
    int sessionCacheSize = getIntValue(p, TLS_SESSION_CACHE_SIZE, -1);
    int sessionCacheTime = getIntValue(p, TLS_SESSION_CACHE_TIME, -1);
    int sessionMaxAge = getIntValue(p, TLS_MAX_SESSION_AGE, 0);
    
    return create(providerName, trustStoreType, trustStoreFile, trustStorePassword,
        trustStorePasswordStashFile, trustManagerFactoryAlgorithm, keyStoreType, keyStoreFile,
        keyStorePassword, keyStorePasswordStashFile, keyManagerFactoryAlgorithm, keyLabel,
        securityLevel, minProtocolVersion, maxProtocolVersion, cipherSuites, clientAuth, trustedHosts,
        mirrorTrustedHosts, sessionCacheSize,
        sessionCacheTime, sessionMaxAge);
  }
  
  private static boolean getBooleanValue(Properties p, String name, boolean defaultValue)
  {
    boolean flag;
    String value = p.getProperty(name, null);
    if (value == null) {
      flag = defaultValue;
    } else {
      // Only "true" or "on" in any case, or exactly "1", count as true. Values such as "yes" or
      // "true " with a trailing space give false.
      flag = (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("on") || value.equals("1"));
    }
    return flag;
  }

  /** Reads an integer property value, decimal or 0x-prefixed hex; returns the default if absent or invalid */
  private static int getIntValue(Properties p, String name, int defaultValue)
  {
    String value = p.getProperty(name, null);
    if (value != null) {
      try {
        int radix;
        // A "0x" or "0X" prefix selects hex; for example, "0x0303" gives 771, which is TLS12. A
        // bare "0x" is too short, so it is parsed as decimal, fails, and returns the default.
        if ((value.length() > 2) && (value.charAt(0) == '0')
            && (Character.toLowerCase(value.charAt(1)) == 'x')) {
          radix = 16;
          value = value.substring(2);
        }
        else {
          radix = 10;
        }

        // Integer.parseInt does not trim, so a value with surrounding spaces falls back to the
        // default.
        defaultValue = Integer.parseInt(value, radix);
      }
      catch (NumberFormatException ex) {
        // Leave at default value
      }
    }
    return defaultValue;
  }

  /**
   * Initialize SSL context
   * @param providerName Indicates the SSL provider, such as 'IBMJSSE2', or null to use the
   * highest priority provider supporting the maximum version
   * @param trustStoreType Indicates the type of the trust store
   * @param trustStoreFile Indicates the certificate trust file, may be null for the JVM's default trust store
   * @param trustStorePassword Indicates the password for the trust store, may be null
   * @param trustManagerFactoryAlgorithm Indicates the factory algorithm for the Certificate
   * managers
   * @param keyStoreType Indicates the type of the key store
   * @param keyStoreFile Indicates the certificate key file, may be null for no authentication
   * of this node
   * @param keyStorePassword Indicates the password for the key store, may be null when
   * keyStoreFile is null
   * @param keyManagerFactoryAlgorithm Indicates the factory algorithm for the Key managers
   * @param keyLabel Indicates which certificate in the key store should be used.  May be null
   * to use the first certificate
   * @param minVersion Indicates the minimum allowable protocol version
   * @param maxVersion Indictates the maximum version to use
   * @param keyCacheSize Indicates the session cache size, -1 means 1
   * @param keyCacheTimeout Indicates the session timeout, in seconds, -1 means 1
   * @param selfHosts Optional list of trusted server hosts to be extracted from the key store
   * and added to this collection, if null no search is performed
   * @return SSLContext instance for SSL configuration or null on error
   */
  private static SSLContext initSslContext(String providerName, String trustStoreType,
      String trustStoreFile, char[] trustStorePassword, String trustManagerFactoryAlgorithm,
      String keyStoreType, String keyStoreFile, char[] keyStorePassword,
      String keyManagerFactoryAlgorithm, String keyLabel, SecurityLevel securityLevel,
      int minVersion, int maxVersion, int keyCacheSize, int keyCacheTimeout, HashSet<String> selfHosts)
  {
    SSLContext sslContext;
    
    try {
      
      // Create SSL context
      
      String protocol = StTlsConfig.getVersionString(maxVersion);
      
      Provider provider;
      // With no provider name, the first provider registered for the maximum version is chosen,
      // e.g. "SSLContext.TLSv1.2". Security.getProviders returns null when none matches; the [0]
      // access then throws, and the outer catch returns null.
      if (providerName == null) {

        // If a provider is not specified, get the highest priority one available

        provider = Security.getProviders("SSLContext." + protocol)[0];
        providerName = provider.getName();
      } else {
        provider = Security.getProvider(providerName);
      }
      
      if (provider == null) {
        if (s_log.isLoggable(Level.SEVERE)) {
          s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "No such provider [" + providerName + "]");
        }
        sslContext = null;
      } else {
        
        // The context is requested under the maximum version's name. The allowed range is applied
        // separately through the enabled protocols.
        sslContext = SSLContext.getInstance(protocol, provider);
        
        TrustManager [] trustManagers;
        // A null trust store file uses the JVM default trust store, and the weak CA pruning below
        // is skipped for it.
        if (trustStoreFile == null) {

          // If no valid trust store is specified, use the JVM's default trust store
          
          TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
          trustManagerFactory.init((KeyStore) null);
          trustManagers = trustManagerFactory.getTrustManagers();
        } else {
          try {
              // Load the trust store
              KeyStore trustStore = KeyStore.getInstance(trustStoreType);
              // The store name is looked up on the system class path first, then as a file path.
              // The key store below uses the same lookup.
              InputStream input = ClassLoader.getSystemResourceAsStream(trustStoreFile);
              if (input == null) input = new FileInputStream(trustStoreFile);
              trustStore.load(input, trustStorePassword);
              
              // Trim out the weak certificates for the trust store
              
              logAndSecureTrustStore(trustStore, securityLevel);

              // The factory is built after logAndSecureTrustStore has deleted weak CA entries, so
              // those entries are not trusted. Keep this order.
              TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(trustManagerFactoryAlgorithm);
              trustManagerFactory.init(trustStore);
              trustManagers = trustManagerFactory.getTrustManagers();
            }
            catch (Exception e) {
              if (s_log.isLoggable(Level.SEVERE)) {
                s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "Could not load trust file [" + trustStoreFile + "]", e);
              }
              
              // Abort initialization
              
              return null;
            }
        }
        
        // Create key manager, may be null
        
        KeyManager [] keyManagers;
        // Without a key store file, no key managers are passed and this side presents no
        // certificate.
        if (keyStoreFile == null) {
          keyManagers = null;
        } else {
          try {
            InputStream input = ClassLoader.getSystemResourceAsStream(keyStoreFile);
            if (input == null) input = new FileInputStream(keyStoreFile);
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(input, keyStorePassword);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerFactoryAlgorithm);
            keyManagerFactory.init(keyStore, keyStorePassword);
            keyManagers = keyManagerFactory.getKeyManagers();
            
            // Without a label, use the first private key entry in the key store;
            // with a label, restrict the key manager to that certificate
            
            if (keyLabel == null) {
              
              // When there is no selected certificate
              
              for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {

                // The first alias that is a key entry wins; the key store implementation decides
                // the enumeration order. In this branch the factory's key managers are used
                // unchanged, and keyLabel serves only the logging and the chain check below.
                String oneAlias = aliases.nextElement();
                if (keyStore.isKeyEntry(oneAlias)) {

                  keyLabel = oneAlias;
                  break;
                }
              }
              
              //If the keystore does not contain a key, fail early

              if (keyLabel == null) {
            	  if (s_log.isLoggable(Level.SEVERE)) {
                      s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "No private keys in key store [" + keyStoreFile + "]");
            	  }
                  return null;
              }
              
            } else {

              // If the specified label is not found, just fail init
              
              if (! keyStore.containsAlias(keyLabel)) {
                // containsAlias also matches trusted certificate entries. For such an alias,
                // getCertificateChain returns null, and the exception this causes in the calls
                // below is caught at the end and fails init.
                if (s_log.isLoggable(Level.SEVERE)) {
                  s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "No certificate labeled [" + keyLabel + "] in key store [" + keyStoreFile + "]");
                }
                return null;
              } else  {
                
                // Extract just the X509KeyManager
                
                X509KeyManager keyManager = null;
                for (KeyManager k : keyManagers) {
                  if (k instanceof X509KeyManager) {
                    keyManager = (X509KeyManager) k;
                    break;
                  }
                }
                
                if (keyManager == null) {
                  if (s_log.isLoggable(Level.SEVERE)) {
                    s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "No X509KeyManager");
                  }
                  return null;
                }
                
                // The same label is pinned for both client and server engine handshakes.
                // Socket-based alias choices still go to the delegate.
                keyManagers = new KeyManager[] {new SpecificLabelKeyManager(keyManager, keyLabel, keyLabel)};
              }
            }
            
            // Log the key store contents
            
            logKeyStore(keyStore, keyLabel);

            // Check security level of the certificate
            
            Certificate[] certificateChain = keyStore.getCertificateChain(keyLabel);
            // Every certificate in the chain, root included, must meet the level. NONE skips the
            // check.
            if (securityLevel != SecurityLevel.NONE) {
              if (! isCertificateChainSecure(certificateChain, securityLevel, Level.SEVERE)) {
                return null;
              }
            }
            
            // If the STSelfHosts should be imported from this key store,
            // do that here
            
            if (selfHosts != null) {
              // This runs only after the key checks pass. All key entries are scanned, not only
              // the chosen label.
              initSelfHosts(keyStore, selfHosts);
            }          
          }
          catch (Exception e) {
            if (s_log.isLoggable(Level.SEVERE)) {
              s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "Could not load key file [" + keyStoreFile + "]", e);
            }
            
            // Abort initialization
            
            return null;
          }
        }
        
        // keyManagers may be null here. A null SecureRandom lets the provider pick its default.
        sslContext.init(keyManagers, trustManagers, null);
        
        // Set the session cache size and time
        
        if (keyCacheSize == -1) {
          // -1 means unset and becomes 1: a one-session cache with a one-second timeout. Other
          // values, including 0, pass through; SSLSessionContext treats 0 as no limit.
          keyCacheSize = 1;
        }
        
        if (keyCacheTimeout == -1) {
          keyCacheTimeout = 1;
        }
        
        // Client and server session contexts get the same settings. A provider may return null for
        // either one.
        SSLSessionContext sslSessionContext = sslContext.getClientSessionContext();
        if (sslSessionContext != null) {
          sslSessionContext.setSessionCacheSize(keyCacheSize);
          sslSessionContext.setSessionTimeout(keyCacheTimeout);
        }
        sslSessionContext = sslContext.getServerSessionContext();
        if (sslSessionContext != null) {
          sslSessionContext.setSessionCacheSize(keyCacheSize);
          sslSessionContext.setSessionTimeout(keyCacheTimeout);
        }
      }
    }
    catch (Exception e) {

      // Report any uncaught exception and fail initialization
        
      if (s_log.isLoggable(Level.SEVERE)) {
        s_log.logp(Level.SEVERE, s_log.getName(), "initSslContext", "Error initializing TLS context", e);
      }

      sslContext = null;
    }

    return sslContext;
  }
  
  /** Prunes out questionable cipher suites */
  private static String [] initCipherSuites(String cipherSuites,
      SSLContext sslContext, SecurityLevel jvmSecurityLevel)
  {
    String[] enabledCipherSuites;
    
    // If no cipher suites are specified, start from the context's suites
    
    String[] newCipherSuites = tokenizeStringArray(cipherSuites);
    // With no configured suites, the list starts from the context defaults. At the Suite B levels
    // it starts from all supported suites instead.
    if (newCipherSuites == null) {
      
      // Suite B levels start from all supported suites, others from the defaults

      SSLParameters sslParameters;
      if (jvmSecurityLevel.ordinal() >= SecurityLevel.SUITE_B_128.ordinal()) {
        sslParameters = sslContext.getSupportedSSLParameters();
      } else {
        sslParameters = sslContext.getDefaultSSLParameters();
      }
      newCipherSuites = sslParameters.getCipherSuites();
    } else if ((newCipherSuites.length == 1) && (newCipherSuites[0].equals("*"))) {
      
      // "*" selects all supported suites
      
      SSLParameters sslParameters;
      // Only a single "*" token means all supported suites. A "*" mixed with other names is kept
      // as a literal name.
      sslParameters = sslContext.getSupportedSSLParameters();
      newCipherSuites = sslParameters.getCipherSuites();
    }
    
    // Clip out the weak cipher suites
    
    if (jvmSecurityLevel == SecurityLevel.NONE) {
      // At NONE the list is used unfiltered, including names the provider does not support.
      enabledCipherSuites = newCipherSuites;
    } else {

      int numCipherSuites = newCipherSuites.length;
      // Filtering through HashSets does not keep the configured order, and duplicate names
      // collapse.
      HashSet<String> acceptableCipherSuites = new HashSet<String>(numCipherSuites);
      HashSet<String> rejectedCipherSuites = new HashSet<String>(numCipherSuites);
      for (String oneCipher : newCipherSuites) {

        // A suite is kept when its rating is at least the required level. Unrated suites rate NONE
        // and are dropped at every level above NONE. At SUITE_B_128, only
        // TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256 and TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384
        // survive.
        if (getCipherSuiteSecurityLevel(oneCipher).ordinal() < jvmSecurityLevel.ordinal()) {
          rejectedCipherSuites.add(oneCipher);
        } else {
          acceptableCipherSuites.add(oneCipher);
        }
      }
      
      // Log the deleted ciphers
      
      if (s_log.isLoggable(Level.INFO)) {
        s_log.logp(Level.INFO, s_log.getName(), "initCipherSuites", "Removed weak cipher suites: " +
            rejectedCipherSuites.toString());
      }
      
      // Convert the accepted suites to an array
      
      enabledCipherSuites = new String[acceptableCipherSuites.size()];
      // The result can be empty when no suite meets the level, and create still succeeds with it.
      acceptableCipherSuites.toArray(enabledCipherSuites);
    }
    
    if (s_log.isLoggable(Level.INFO)) {
      s_log.logp(Level.INFO, s_log.getName(), "initCipherSuites", "Enabled cipher suites: " +
          Arrays.toString(enabledCipherSuites));
    }
    
    return enabledCipherSuites;
  }

  /** Indicates security level of an individual cipher suite */
  private static SecurityLevel getCipherSuiteSecurityLevel(String cipher)
  {
    // Names are matched exactly and case-sensitively. A suite missing from these lists rates NONE.
    SecurityLevel securityLevel;
    
    // Just in case we are ever called with an SSL_ name, translate it to a TLS_ name
    
    if (cipher.startsWith("SSL_")) {
      // Example: "SSL_RSA_WITH_3DES_EDE_CBC_SHA" is rated as "TLS_RSA_WITH_3DES_EDE_CBC_SHA".
      cipher = new StringBuilder(50).append("TLS_").append(cipher.substring(4)).toString();
    }
    
    // Only the cipher suites listed here are rated, all others are disabled
    
    if ((cipher.equals("TLS_DH_anon_WITH_AES_128_CBC_SHA")) ||
        (cipher.equals("TLS_DH_anon_WITH_AES_256_CBC_SHA")) ||
        (cipher.equals("TLS_DH_anon_WITH_3DES_EDE_CBC_SHA"))) {
      
      // Anonymous DH suites, NIST SP800-131A transitional
      
      securityLevel = SecurityLevel.SP800_131A_TRANSITION;
    }
    else
      if ((cipher.equals("TLS_RSA_WITH_AES_128_CBC_SHA")) ||
          (cipher.equals("TLS_RSA_WITH_AES_256_CBC_SHA")) ||
          (cipher.equals("TLS_RSA_WITH_3DES_EDE_CBC_SHA")) ||
          (cipher.equals("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384")) ||
          (cipher.equals("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384")) ||
          (cipher.equals("TLS_RSA_WITH_AES_128_CBC_SHA256")) ||
          (cipher.equals("TLS_RSA_WITH_AES_256_CBC_SHA256")) ||
          (cipher.equals("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA")) ||
          (cipher.equals("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA")) ||
          (cipher.equals("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256")) ||
          (cipher.equals("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256")) ||
          (cipher.equals("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA")) ||
          (cipher.equals("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA")) ||
          (cipher.equals("TLS_RSA_WITH_AES_128_GCM_SHA256")) ||
          (cipher.equals("TLS_RSA_WITH_AES_256_GCM_SHA384")) ||
          (cipher.equals("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256")) ||
          (cipher.equals("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384")) ) {
        
        // NIST SP800-131A strict
        
        securityLevel = SecurityLevel.SP800_131A_STRICT;
      }
      else
        if ((cipher.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA")) ||
            (cipher.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA")) ||
            (cipher.equals("TLS_DHE_RSA_WITH_3DES_EDE_CBC_SHA")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_AES_128_CBC_SHA")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_AES_256_CBC_SHA")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_3DES_EDE_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384")) ||
            (cipher.equals("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256")) ||
            (cipher.equals("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256")) ||
            (cipher.equals("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA")) ||
            (cipher.equals("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA")) ||
            (cipher.equals("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256")) ||
            (cipher.equals("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256")) ||
            (cipher.equals("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256")) ||
            (cipher.equals("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256")) ||
            (cipher.equals("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384")) ) {
          
          // NIST SP800-131A strict
          
          securityLevel = SecurityLevel.SP800_131A_STRICT;
        }
        else
          if (cipher.equals("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256")) {
            
            // Suite B 128 bit
            
            securityLevel = SecurityLevel.SUITE_B_128;
          }
          else
            if (cipher.equals("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384")) {
              
              // Suite B 192 bit
              
              securityLevel = SecurityLevel.SUITE_B_192;
            }
            else {
              
              // Disabled for all other cipher suites
              
              securityLevel = SecurityLevel.NONE;
            }
    return securityLevel;
  }
  
  /** Tokenizes a comma separated string into an array of trimmed tokens, null for null input */
  public static String [] tokenizeStringArray(String trustedHosts) {
    String[] result;
    // StringTokenizer skips empty fields, so "a,,b" gives two entries. A blank field is trimmed to
    // an empty string, so "a, ,b" gives "a", "", "b". An empty input gives an empty array, not
    // null.
    if (trustedHosts == null) {
      result = null;
    } else {
      StringTokenizer st = new StringTokenizer(trustedHosts, ",");
      int numTokens = st.countTokens();
      result = new String[numTokens];
      for (int index = 0; index < numTokens; ++index) {
        result[index]  = st.nextToken().trim();
      }
    }

    return result;
  }

  /** Selects the enabled protocols between min and max version */
  private static String [] initEnabledProtocols(int minVersion,
      int maxVersion, SSLContext sslContext) {
    
    // Get the supported target versions
    
    // Check that at least some protocols are discovered
    
    String[] enabledProtocols = null;
    // If the provider reports no protocol list, null is returned and create fails.
    String supportedProtocols[] = sslContext.getSupportedSSLParameters().getProtocols();
    if (supportedProtocols == null) {
      s_log.logp(Level.SEVERE, s_log.getName(), "initEnabledProtocols", "null supported protocols");
      enabledProtocols = null;
    } else {
      
      // Loop once to count the number of protocols within the version range,
      // then loop again to fill the enabled protocols array
      
      int numEnabled = 0;
      // The first pass counts matching protocols; the second fills an array of exactly that size.
      // Both passes must apply the same test, or the index runs past the array. emitEnabled flips
      // after each pass, which ends the loop after the second.
      boolean emitEnabled = false;
      int enabledIndex = 0;
      do 
      {
        if (emitEnabled) {
          if (numEnabled == 0) {
            s_log.logp(Level.SEVERE, s_log.getName(), "initEnabledProtocols", "No supported protocols");
            enabledProtocols = null;
            break;
          }
          enabledProtocols = new String[numEnabled];
        }
        
        for (String oneSupported : supportedProtocols) {
          
          int value = getVersionNumber(oneSupported);
          // Names unknown to getVersionNumber are skipped and logged once per pass. Example:
          // supported SSLv3, TLSv1, TLSv1.1 and TLSv1.2 with min TLS10 and max TLS11 give TLSv1
          // and TLSv1.1, in the provider's order.
          if (value == 0) {
            s_log.logp(Level.WARNING, s_log.getName(), "initEnabledProtocols", "Unknown version supported [" + oneSupported + "]");
          } else if ((value >= minVersion) && (value <= maxVersion)) {
            if (emitEnabled) {
              enabledProtocols[enabledIndex++] = oneSupported;
            } else {
              ++numEnabled;
            }
          }
        }
        
        // Modulate to loop a second time to generate a list of enabled protocols or exit the loop
        
        emitEnabled = (! emitEnabled);
        
      } while (emitEnabled);
    }

    return enabledProtocols;
  }

  /**
   * Extracts "self hosts" from the key store and adds them to the passed in hashset.
   * Only certificates with keys are examined. The subject DN's CN field is extracted
   * for each of these certificates and added.  All DNS and IP Subject Alternative Names are
   * added as well.
   */
  private static void initSelfHosts(KeyStore keyStore, HashSet<String> selfHosts)
    throws KeyStoreException
  {  
    // For every certificate key in the key store
        
    for (Enumeration<String> aliases = keyStore.aliases(); aliases.hasMoreElements();) {
      
      String oneAlias = aliases.nextElement();
      // Only key entries are scanned; trusted certificate entries add no hosts.
      if (keyStore.isKeyEntry(oneAlias)) {
        Certificate certificate = keyStore.getCertificate(oneAlias);
        if (! (certificate instanceof X509Certificate)) {
          if (s_log.isLoggable(Level.WARNING)) {
            s_log.logp(Level.WARNING, s_log.getName(), "initSelfHosts", "Expected X509Certificate but got [" + certificate.getClass().getName() + "]");
          }
        } else {
          X509Certificate x509Certificate = (X509Certificate) certificate;
              
          // Scavenge the DN CN field
                    
          try {
            String dn = x509Certificate.getSubjectX500Principal().getName();
            LdapName ln = new LdapName(dn);
            Rdn cnRdn = null;
            // LdapName.getRdns lists RDNs starting from the rightmost in the DN string. When there
            // are several CN attributes, the rightmost one is taken.
            for ( Rdn oneRdn : ln.getRdns() ) {
              if (oneRdn.getType().equalsIgnoreCase("CN")) {
                cnRdn = oneRdn;
                break;
              }
            }
          
            // A missing or empty CN adds nothing. A parsing error is logged at FINE, and the
            // alternative name scan below still runs.
            Object cn = cnRdn == null ? null : cnRdn.getValue();
            String cns = cn == null ? null : cn.toString();
            if (cns == null || cns.isEmpty()) {
              if (s_log.isLoggable(Level.FINE)) {
                s_log.logp(Level.FINE, s_log.getName(), "initSelfHosts", "No CN attribute in subject DN [" + dn + "]");
              }
            } else {
              selfHosts.add(cns);
            }
          }
          catch (Exception ex) {
            if (s_log.isLoggable(Level.FINE)) {
              s_log.logp(Level.FINE, s_log.getName(), "initSelfHosts", "Error reading subject CN from local certificate", ex);
            }
          }
          
          // Scavenge all the DNS and IP Subject Alternative Names
          
          try {
            Collection<List<?>> subjectAltNameCollection = x509Certificate.getSubjectAlternativeNames();
            if (subjectAltNameCollection != null) {
              
              // Each entry is a type tag followed by the name, only DNS (2) and IP (7) names are kept
              
              for (List<?> subjectAlt : subjectAltNameCollection) {
                
                // Tag 2 is a dNSName and 7 an iPAddress; getSubjectAlternativeNames returns both
                // as strings.
                int typeTag = ((Integer)subjectAlt.get(0)).intValue();
                if (typeTag == 2 || typeTag == 7) {
                  String stringTag = (String)subjectAlt.get(1);
                  selfHosts.add(stringTag);
                }
              }
            }
          } catch (Exception ex) {
            if (s_log.isLoggable(Level.FINE)) {
              s_log.logp(Level.FINE, s_log.getName(), "initSelfHosts", "Error reading subjectAltName from local certificate", ex);
            }
          }
        }
      }
    }
  }

  /**
   * Creates a password stash file holding the password.  If the file
   * already exists, returns null.
   *
   * @param password Password to stash
   * @param passwordStashFile Name of the password stash file, required
   * @return Boolean.TRUE on success, Boolean.FALSE
   * on failure, and null if the file already exists.
   */
  private static Boolean createStashFile(char [] password, String passwordStashFile)
  {
    // This is a tri-state result. TRUE means the file was created and written. FALSE means an I/O
    // or encoding failure, and the partial file is deleted. null means the file already existed.
    Boolean created = null;
    
    try {
      File stashFile = new File(passwordStashFile);
      // createNewFile creates the file only when it is absent, so an existing stash is never
      // overwritten. That case returns null rather than FALSE.
      boolean ioCreated = stashFile.createNewFile();
      if (ioCreated) {
        if (stashPassword(password, stashFile)) {
          created = Boolean.TRUE;
        }
        else {

          // Delete the bad file
          
          if (stashFile.delete()) {
            s_log.logp(Level.SEVERE, s_log.getName(), "createStashFile",
                       "Deleted bad password stash file [" +
                           passwordStashFile + "]");
          }
          else {
            s_log.logp(Level.SEVERE, s_log.getName(), "createStashFile",
                       "Error deleting bad password stash file [" +
                           passwordStashFile + "]");
          }

          created = Boolean.FALSE;
        }
      }
      else {
        s_log.logp(Level.INFO, s_log.getName(), "createStashFile",
                   "Password stash file [" + passwordStashFile + "] already exists");
        created = null;
      }
    }
    catch (IOException e) {
      s_log.logp(Level.SEVERE, s_log.getName(), "createStashFile",
                 "Error creating password stash file [" + passwordStashFile + "]", e);
      created = Boolean.FALSE;
    }

    return created;
  }

  /** Writes the password to an empty password stash file */
  private static boolean stashPassword(char [] password, File stashFile)
  {
    // Open the file
    
    FileOutputStream pswdFile;
    try {
      pswdFile = new FileOutputStream(stashFile);
    }
    catch (FileNotFoundException e) {
      if (s_log.isLoggable(Level.SEVERE)) {
        s_log.logp(Level.SEVERE, s_log.getName(), "stashPassword", "Stash file create error [" +
            stashFile + "]", e);
      }
      return false;
    }

    int currentChar;
    boolean result = true;
    
    // Stash the configured password
    
    int pswdLength = password.length;
    try {
      for (int i = 0; i < pswdLength; ++i) {
        currentChar = password[i];
        // Only 7-bit characters are written. A wider character stops the loop with result false;
        // the terminator and padding are still written, and createStashFile then deletes the file.
        if (currentChar <= 0x0000007F) {
          
          // Scramble all password characters with a XOR
          
          pswdFile.write(currentChar ^ 0x000000F5);
        } else {
          result = false;
          if (s_log.isLoggable(Level.WARNING)) {
            s_log.logp(Level.WARNING, s_log.getName(), "stashPassword", "Cannot encode non-7-bit ASCII password");
          }
          break;
        }
      }
      
      // Write the terminating null
      
      pswdFile.write(0x000000F5);
      
      // Pad the stash to 128 bytes
      
      for (int i = pswdLength + 1; i <= 128; ++i) {
        // Pad bytes are the position XORed with the same mask. For a password of length n they
        // decode to n+1, n+2, ... up to 128, all nonzero, so the reader still stops at the decoded
        // zero written just before them. A password of 128 or more characters gets no padding at
        // all.
        pswdFile.write(i ^ 0x000000F5);
      }
    }
    catch (IOException e) {
      if (s_log.isLoggable(Level.SEVERE)) {
        s_log.logp(Level.SEVERE, s_log.getName(), "stashPassword", "Stash file write error [" +
            stashFile + "]", e);
      }
      result = false;
    }
    
    // Close the file
    
    try {
      pswdFile.close();
    }
    catch (IOException e) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "stashPassword", "Stash file close error [" +
            stashFile + "]", e);
      }
    }
    
    // Report the result
    
    if (s_log.isLoggable(Level.INFO)) {
      s_log.logp(Level.INFO, s_log.getName(), "stashPassword", "Password stash [" +
          (result ? "success]" : "failure]"));
    }
    
    return result;
  }


  /** Attempts to read a password stash file, returns the stashed password or null on error */
  private static char [] getStashedPassword(String stashFileName)
  {
    FileInputStream inputStream;

    // Open the file
    
    try {
      // The stash is read only as a file system path; unlike the stores, it is not looked up on
      // the class path.
      inputStream = new FileInputStream(stashFileName);
    }
    catch (FileNotFoundException e) {
      if (s_log.isLoggable(Level.SEVERE)) {
        s_log.logp(Level.SEVERE, s_log.getName(), "getStashedPassword", "Stash file open error [" +
            stashFileName + "]", e);
      }
      return null;
    }

    boolean builtPassword = true;
    StringBuilder password = new StringBuilder(64);

    // Read characters until a null is found
    
    while (true) {
      try {
        int nextChar = inputStream.read();
        if (nextChar == -1) {
          if (s_log.isLoggable(Level.SEVERE)) {
            s_log.logp(Level.SEVERE, s_log.getName(), "getStashedPassword",
                "Unexpected end of password stash file [" + stashFileName + "]");
          }
          builtPassword = false;
          break;
        }
        
        // This must be the same XOR mask that stashPassword uses. Changing either one alone makes
        // existing stash files decode to different passwords.
        nextChar = nextChar ^ 0x000000F5;
        
        // The first byte that decodes to zero ends the password. An empty stored password
        // therefore yields an empty array, not null. Reaching end of file before that byte is an
        // error and returns null.
        if (nextChar == 0) {
          break;
        }
        
        password.append((char)nextChar);
        
      }
      catch (IOException e) {
        if (s_log.isLoggable(Level.SEVERE)) {
          s_log.logp(Level.SEVERE, s_log.getName(), "getStashedPassword", "Stash file read error [" +
              stashFileName + "]", e);
        }
        builtPassword = false;
        break;
      }
    }
    
    // Close the stash file

    try {
      inputStream.close();
    }
    catch (IOException e) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "getStashedPassword", "Stash file close error [" +
            stashFileName + "]", e);
      }
    }
    
    // Copy the password into a char array and clear the buffer
    // if no error above
    
    char [] passwordChars;

    int length = password.length();
    if (builtPassword) {
      passwordChars = new char[length];      
    }
    else {
      passwordChars = null;
    }

    for (int i = 0; i < length; ++i) {
      if (builtPassword) {
        passwordChars[i] = password.charAt(i);
      }

      // The builder is overwritten with zeros on both success and failure, so the cleartext does
      // not stay in it.
      password.setCharAt(i, (char)0);
    }

    return passwordChars;
  }

  //
  // Private Methods
  //

  /** Tries to create a reasonable certificate store type */
  private static String getCertificateStoreType(String initialType, String certificateStoreFileName)
  {
    // The type comes from the explicit argument, else from the file suffix after the last dot.
    // Aliases map to canonical names: "trust.p12" or "PFX" give "PKCS12", "kdb" or "cms" give
    // "IBMCMSKS", "jks" gives "JKS". Other values pass through as given.
    String newType;
    // If no certificate store type is specfied, try to guess the
    // type from the file name suffix
    if (initialType == null) {

      // If no file name is configured, give up
      if (certificateStoreFileName == null) {
        // The result is null when there is neither a type nor a file, in which case the JVM
        // default store is used. It is also null for a file name without a dot;
        // KeyStore.getInstance then fails later and init returns null.
        newType = null;
        return newType;
      }

      // If the type cannot be inferred from the file suffix, give up
      int index = certificateStoreFileName.lastIndexOf('.');
      if (index == -1) {
        newType = null;
        return newType;
      }

      // Infer the type from the filename suffix
      newType = certificateStoreFileName.substring(index + 1);
    }
    else {
      newType = initialType;
    }

    // Translate certain types to support standard file name extensions without
    // requiring the user to specify the certificate store format explicitly
    if (newType.equalsIgnoreCase("PKCS12") || newType.equalsIgnoreCase("P12")
        || newType.equalsIgnoreCase("PFX"))
    {
      newType = "PKCS12";
    }
    else {
      if (newType.equalsIgnoreCase("IBMCMSKS") || newType.equalsIgnoreCase("KDB")
          || newType.equalsIgnoreCase("CMS")) {
        // The provider is registered before the availability check below, which would otherwise
        // log IBMCMSKS as unsupported. The return value is not used.
        newType = "IBMCMSKS";

        // Add the IBMCMSKS store if it is not already in the provider list
        addCmsProviderIfNeeded();
      }
      else {
        if (newType.equalsIgnoreCase("JKS")) {
          newType = "JKS";
        }
      }
    }

    // Make sure the provider supports the chosen file type
    Set<String> keyStoreTypes = Security.getAlgorithms("KeyStore");
    // An unsupported type is only logged, not rejected. The failure surfaces when the store is
    // opened.
    if ((keyStoreTypes == null) || (! keyStoreTypes.contains(newType)))
    {
      if (s_log.isLoggable(Level.SEVERE)) {
        s_log.logp(Level.SEVERE, s_log.getName(), "getCertificateStoreType",
                   "Warning: Unsupported certificate store file type [" + newType +
                   "] supported types [" + keyStoreTypes + "]");
      }
    }

    return newType;
  }

  /**
   * Attempts to add the CMS provider if it is not already in the provider list,
   * returns true if the provider is already added or if it is added
   */
  private static boolean addCmsProviderIfNeeded()
  {
    boolean result = true;

    // Abort if already loaded
      
    Set<String> keystoreTypes = Security.getAlgorithms("KeyStore");
    // Returns early when an installed provider already offers IBMCMSKS, so repeated calls add at
    // most one provider.
    if ((keystoreTypes != null) && (keystoreTypes.contains("IBMCMSKS"))) {
      return true;
    }
      
    // Create the CMS keystore provider and add it to the list
    
    try {
      // The class is loaded by name through reflection. If it is missing, the catch below returns
      // false.
      Provider cmsProvider = (Provider) Class.forName("com.ibm.security.cmskeystore.CMSProvider").newInstance();
      // addProvider appends at the lowest priority and does nothing if a provider with that name
      // is already installed.
      Security.addProvider(cmsProvider);

      // Log an error if the provider does not enable storing IBMCMSKS keys
      keystoreTypes = Security.getAlgorithms("KeyStore");
      if ((keystoreTypes == null) || (! keystoreTypes.contains("IBMCMSKS"))) {
        if (s_log.isLoggable(Level.SEVERE)) {
          s_log.logp(Level.SEVERE, s_log.getName(), "addCmsProviderIfNeeded", "Failed adding CMS provider");
        }
        
        result = false;
      }
    } catch (Exception ex) {
      if (s_log.isLoggable(Level.SEVERE)) {
        s_log.logp(Level.SEVERE, s_log.getName(), "addCmsProviderIfNeeded",
                   "Failed adding CMS provider", ex);
      }
      
      result = false;
    }
    
    return result;
  }

  //
  // Public methods
  //
  
  /** Return name of SSL provider */
  public String getProviderName() {
    return m_providerName;
  }

  /** Return the trust store type or null if not specified */
  public String getTrustStoreType() {
    return m_trustStoreType;
  }

  /** Return the trust file or <code>null</code> if no server authentication is configured */
  public String getTrustStoreFile() {
    return m_trustStoreFile;
  }
  
  /** Return the trust store password or <code>null</code> if not specified or
   * not suppose to be used.  The result is the actual password to avoid copying.
   * Note that this value will not change once configured
   */
  public char [] getTrustStorePassword()
  {
    return m_trustStorePassword;
  }
  
  public String getTrustStorePasswordStashFile()
  {
    return m_trustStorePasswordStashFile;
  }
  
  public boolean isTrustStorePasswordStashFileCreated()
  {
    return m_trustStorePasswordStashFileCreated;
  }
  
  /** Decode the trust store password, from the stash file if one is configured.
   * The value is always a copy.
   */
  public char [] getTrustStorePasswordDecoded()
  {
    // Once a stash file name is configured, the password is reread from that file on every call,
    // even when a password was also passed to create. Each call returns a fresh array that the
    // caller should zero.
    return m_trustStorePasswordStashFile == null ?
      (m_trustStorePassword == null ? null : m_trustStorePassword.clone()) :
      getStashedPassword(m_trustStorePasswordStashFile);
   }
  
  /** Return the trust factory algorithm */
  public String getTrustManagerFactoryAlgorithm() {
    return m_trustManagerFactoryAlgorithm;
  }

  /** Return the key store type or null if not specified */
  public String getKeyStoreType() {
    return m_keyStoreType;
  }

  /**
   * Return the key file or <code>null</code> if no client authentication is configured
   */
  public String getKeyStoreFile() {
    return m_keyStoreFile;
  }
  
  /** Return the key store password or <code>null</code> if not specified or
   * not suppose to be used.  The result is the actual password to avoid copying.
   * Note that this value will not change once configured.
   */
  public char [] getKeyStorePassword()
  {
    return m_keyStorePassword;
  }
 
  public String getKeyStorePasswordStashFile()
  {
    return m_keyStorePasswordStashFile;
  }
  
  public boolean isKeyStorePasswordStashFileCreated()
  {
    return m_keyStorePasswordStashFileCreated;
  }

  /** Decode the key store password, from the stash file if one is configured.
   * The value is always a copy.
   */
  public char [] getKeyStorePasswordDecoded()
  {
    // Same rule as getTrustStorePasswordDecoded: the stash file, when named, wins over the
    // in-memory password.
    return m_keyStorePasswordStashFile == null ?
      (m_keyStorePassword == null ? null : m_keyStorePassword.clone()) :
      getStashedPassword(m_keyStorePasswordStashFile);
  }
  
 /** Return the key manager factory algorithm */
  public String getKeyManagerFactoryAlgorithm() {
    return m_keyManagerFactoryAlgorithm;
  }

  /** Return the label of the certificate to use from the key store or
   * null to use the first key in the store
   */
  public String getKeyLabel() {
    return m_keyLabel;
  }
  
  /** Return the FIPS mode.  Zero indicates FIPS mode is not set,
   * positive integer indicates FIPS mode is enabled.
   */
  public int getFipsMode() {
    return m_fipsMode;
  }

  /** Return the configured security level limiting cipher suites and enforcing certificate algorithm */
  public SecurityLevel getSecurityLevel() {
    return m_securityLevel;
  }
  
  /**
   * Returns the JVM FIPS mode.  Zero indicates FIPS mode is not set.
   * Non-zero indicates FIPS mode is enabled.
   */
  private static int getJvmFipsMode()
  {
    int fipsMode;
    
    // Determine the FIPS mode from the JVM
    
    String usefipsprovider = System.getProperty("com.ibm.jsse2.usefipsprovider", null);
    // Either property set to "true", in any case, enables FIPS mode 1. No other value is
    // recognised.
    String jsseFIPS = System.getProperty("com.ibm.jsse2.JSSEFIPS", null);
    if (((usefipsprovider != null) && (usefipsprovider.equalsIgnoreCase("true"))) ||
        ((jsseFIPS != null) && (jsseFIPS.equalsIgnoreCase("true")))) {
      fipsMode = 1;
    } else {
      fipsMode = 0;
    }
   
    if (s_log.isLoggable(Level.INFO)) {
      s_log.logp(Level.INFO, s_log.getName(), "getJvmFipsMode", "System FIPS mode [" +
          fipsMode + "] [com.ibm.jsse2.usefipsprovider=" +
          usefipsprovider + "] [com.ibm.jsse2.JSSEFIPS=" + jsseFIPS + "]");
    }
  
    return fipsMode;
  }
    
  /**
   * Returns the JVM security level.
   */
  private static SecurityLevel getJvmSecurityLevel() {
    
    // Determine the security level from the JVM
    
    String nistLevel = System.getProperty("com.ibm.jsse2.sp800-131", "false");
    String nsaLevel =  System.getProperty("com.ibm.jsse2.suiteB", "false");
  
    if (s_log.isLoggable(Level.INFO)) {
      s_log.logp(Level.INFO, s_log.getName(), "getJvmSecurityLevel", "NIST SP800-131a mode [" +
          nistLevel + "] NSA suite B level [" + nsaLevel + "]");
    }
  
    SecurityLevel jvmSecurityLevel;
    
    // Suite B takes precedence: suiteB=128 with sp800-131=strict gives SUITE_B_128. Both
    // properties default to "false", and any value not tested below gives NONE.
    if (nsaLevel.equalsIgnoreCase("192")) {
      jvmSecurityLevel = SecurityLevel.SUITE_B_192;
    } else if (nsaLevel.equalsIgnoreCase("128")) {
      jvmSecurityLevel = SecurityLevel.SUITE_B_128;
    } else if (nistLevel.equalsIgnoreCase("strict")) {
      jvmSecurityLevel = SecurityLevel.SP800_131A_STRICT;
    } else if (nistLevel.equalsIgnoreCase("transition")) {
      jvmSecurityLevel = SecurityLevel.SP800_131A_TRANSITION;
    } else {
      jvmSecurityLevel = SecurityLevel.NONE;
    }
       
    return jvmSecurityLevel;
  }
    
  
  /**
   * Returns the configured minimum SSL/TLS protocol version
   * @return SSL/TLS version
   */
  public int getMinProtocolVersion()
  {
    return m_minProtocolVersion;
  }
  
  /**
   * Returns the configured maximum SSL/TLS protocol version
   * @return SSL/TLS version
   */
  public int getMaxProtocolVersion()
  {
    return m_maxProtocolVersion;
  }
   
  /** @return All SSL/TLS protocols enabled derived from min and max versions */
  public String [] getEnabledProtocols()
  {
    return m_enabledProtocols;
  }

  
  /**
   * The configured cipher suites
   * @return Cipher suites as configured
   */
  public String getCipherSuites()
  {
    return m_cipherSuites;
  }
  
  /** @return All the cipher suites enabled, may be empty if no suites are enabled */
  public String [] getEnabledCipherSuites()
  {
    return m_enabledCipherSuites;
  }

  /** Return the client authentication requirements, never null */
  public ClientAuth getClientAuth()
  {
    return m_clientAuth;
  }
  
  /** Return if client authentication is WANT */
  public boolean getWantClientAuth()
  {
    return m_clientAuth == ClientAuth.WANT;
  }
  
  /** Return if client authentication is NEED */
  public boolean getNeedClientAuth()
  {
    return m_clientAuth == ClientAuth.NEED;
  }

  /** The actual references to the list of trusted host names */
  public String [] getTrustedHosts()
  {
    return m_trustedHosts;
 }

  /**
   * Returns the trusted hosts as a comma separated list
   * @return List of trusted host names, null if none
   */
  public String getTrustedHostsString()
  {
    String trustedHostsString;

    int trustedHostCount = m_trustedHosts == null ? 0 : m_trustedHosts.length;
    if (trustedHostCount == 0) {

      trustedHostsString = null;
    }
    else {
      StringBuilder sb = new StringBuilder(256);
      sb.append(m_trustedHosts[0]);
      for (int i = 1; i < trustedHostCount; ++i) {

        String hostName = m_trustedHosts[i];
        sb.append(',').append(hostName);
      }

      trustedHostsString = sb.toString();
    }

    return trustedHostsString;
  }

  /** Returns the session cache size */
  public int getSessionCacheSize()
  {
    return m_sessionCacheSize;
  }

  /** Returns the session cache time */
  public int getSessionCacheTime()
  {
    return m_sessionCacheTime;
  }

  /** Returns maximum permissible age of session since last handshake */
  public int getMaxSessionAge()
  {
    return m_maxSessionAge;
  }
  
  /**
   * Returns if the version is compliant with requirements.
   * @param version SSL/TLS version to test
   * @return true if the version is an SSL/TLS defined value
   */
  private static boolean isVersionCompliant(int version)
  {
    // Accepts exactly the range 0x0300..0x0303 spanned by the four constants above.
    return ((version >= SSL30) && (version <= TLS12));
  }
 
  /**
   * Returns the string name of the protocol version
   * @param version as defined in this class
   * @return Version string for instantiating SSLContext or "?" for an unknown version
   */
  public static String getVersionString(int version)
  {
    String versionString;
    switch (version)
    {
      case SSL30:
        versionString = "SSLv3";
        break;
      case TLS10:
        versionString = "TLSv1";
        break;
      case TLS11:
        versionString = "TLSv1.1";
        break;
      case TLS12:
        versionString = "TLSv1.2";
        break;
      default:
        // A "?" name makes SSLContext.getInstance fail, so an unknown maximum version ends init
        // with null.
        versionString = "?";
        break;
    }
    
    return versionString;
  }
    
  /**
   * Returns the number defined in this class for a protocol version
   * @param versionString protocol version string
   * @return version number or zero if not a known version
   */
  public static int getVersionNumber(String versionString)
  {
    if (versionString.equals("TLSv1.2")) {
      return TLS12;
    } else if (versionString.equals("TLSv1.1")) {
      return TLS11;
    } else if (versionString.equals("TLSv1")) {
      return TLS10;
    } else if (versionString.equals("SSLv3")) {
      return SSL30;
    } else {
      return 0;
    }
  }
  
  /**
   * Returns the hexadecimal representation of the protocol version
   * @return Hexadecimal representation as used in protocol, such as '0x0301' for TLS10
   */
  public static String getVersionHexString(int version)
  {
    String versionString;
    switch (version)
    {
      case SSL30:
        versionString = "0x0300";
        break;
      case TLS10:
        versionString = "0x0301";
        break;
      case TLS11:
        versionString = "0x0302";
        break;
      case TLS12:
        versionString = "0x0303";
        break;
      default:
        // Unknown values print without a 0x prefix; for example, 0x200 prints "200".
        versionString = Integer.toHexString(version);
        break;
    }
    
    return versionString;
  }
  
  /**
   * Returns the minimum of a set of protocol versions as defined by
   * the IBM SSL/TLS socket classes
   * @param protocol Set of protocol versions
   * @return Minimum version, defined in this class
   */
  public static int getMinProtocolVersion(String protocol)
  {
    long minMaxVersion = getMinMaxProtocolVersion(protocol);
    
    // Both halves are non-negative version numbers, so masking and then shifting returns the
    // minimum unchanged.
    return (int)((minMaxVersion & 0xFFFFFFFF00000000L) >> 32);
  }
  
  /**
   * Returns the maximum of a set of protocol versions as defined by
   * the IBM SSL/TLS socket classes
   * @param protocol Set of protocol versions
   * @return Maximum version, defined in this class
   */
  public static int getMaxProtocolVersion(String protocol)
  {
    long minMaxVersion = getMinMaxProtocolVersion(protocol);
    
    return (int)(minMaxVersion & 0x00000000FFFFFFFFL);
  }
  
  /**
   * Interprets the protocol string and returns the minimum and maximum version numbers
   * supported.
   * @param protocol Representation of the protocol list, such as TLS or SSL_TLS
   * @return Encoded versions, minimum in the high 32 bits and maximum in the low 32 bits
   */
  private static long getMinMaxProtocolVersion(String protocol)
  {
    // The minimum is packed in the high 32 bits and the maximum in the low 32. "SSL_TLSv2" gives
    // 0x0000030000000303, read back as min 0x0300 and max 0x0303. SSLv2 and unknown names give 0
    // for both.
    int minVersion;
    int maxVersion;
    
    // Translate protocol list into acceptable versions
    
    if (protocol.equalsIgnoreCase("SSL_TLS")) {
      // "SSL_TLS" spans SSLv3 to TLSv1, while "TLS" means TLSv1 alone.
      minVersion = SSL30;
      maxVersion = TLS10;
    } else if (protocol.equalsIgnoreCase("SSL") ||
               protocol.equalsIgnoreCase("SSLv3")) {
      minVersion = SSL30;
      maxVersion = SSL30;
    } else if (protocol.equalsIgnoreCase("SSLv2")) {
      minVersion = 0;
      maxVersion = 0;
    } else if (protocol.equalsIgnoreCase("TLS") ||
               protocol.equalsIgnoreCase("TLSv1")) {
        minVersion = TLS10;
        maxVersion = TLS10;
    }
    else if (protocol.equalsIgnoreCase("SSL_TLSv2")) {

      minVersion = SSL30;
      maxVersion = TLS12;
    }
    else if (protocol.equalsIgnoreCase("TLSv1.1")) {
      minVersion = TLS11;
      maxVersion = TLS11;
    }
    else if (protocol.equalsIgnoreCase("TLSv1.2")) {
      minVersion = TLS12;
      maxVersion = TLS12;
    }
    else {
      minVersion = 0;
      maxVersion = 0;
    } 

    // Package results

    return (long) maxVersion | (((long)minVersion) << 32);
  }
  
  /**
   * Returns the minimum protocol version compliant with the security level
   * @param jvmSecurityLevel Desired security level, as defined in this class
   * @return Minimum protocol version compliant with the security level
   */
  private static int getMinimumProtocolVersion(SecurityLevel jvmSecurityLevel)
  {
    // Set minimum version based on the security level
    
    int minVersion;
    // Minimum version per level: NONE allows SSLv3, transitional requires TLSv1, and strict and
    // both Suite B levels require TLSv1.2.
    switch (jvmSecurityLevel) {
      case NONE:
        minVersion = SSL30;
        break;
      case SP800_131A_TRANSITION:
        minVersion = TLS10;
        break;
      case SP800_131A_STRICT:
      case SUITE_B_128:
      case SUITE_B_192:
        minVersion = TLS12;
        break;
      default:
        minVersion = TLS12;
        break;
    }
    
    return minVersion;
  }

  /**
   * Converts key size in bits to a security level.
   * @param keySize Symmetric-equivalent key size in bits
   * @return Security level deemed appropriate for the size of the key
   */
  private static SecurityLevel getSymmetricKeySizeSecurityLevel(int keySize)
  {
    SecurityLevel keySecurityLevel;
    // Thresholds are in bits of symmetric-equivalent strength: 192 and up is SUITE_B_192, 128 is
    // SUITE_B_128, 112 is strict, 80 is transitional, and below 80 is NONE.
    if (keySize >= 192) {
      keySecurityLevel = SecurityLevel.SUITE_B_192;
    } else if (keySize >= 128) {
      keySecurityLevel = SecurityLevel.SUITE_B_128;
    } else if (keySize >= 112) {
      keySecurityLevel = SecurityLevel.SP800_131A_STRICT;
    } else if (keySize >= 80) {
      keySecurityLevel = SecurityLevel.SP800_131A_TRANSITION;
    } else {
      
      // Weak
      
      keySecurityLevel = SecurityLevel.NONE;
    }
    
    return keySecurityLevel;
  }

  /**
   * Converts key size in bits to a security level.
   * @param keySize Size of an asymmetric key in bits
   * @return Security level deemed appropriate for the size of the key
   */
   private static SecurityLevel getAsymmetricKeySizeSecurityLevel(int keySize)
  {
    SecurityLevel keySecurityLevel;
    // RSA and DSA keys rate at most SP800_131A_STRICT, so at either Suite B level every RSA or DSA
    // certificate fails. 2048 bits and up is strict; 1024 to 2047 is transitional.
    if (keySize >= 2048) {
      keySecurityLevel = SecurityLevel.SP800_131A_STRICT;
    } else if (keySize >= 1024) {
      keySecurityLevel = SecurityLevel.SP800_131A_TRANSITION;
    } else {
      
      // Weak
      
      keySecurityLevel = SecurityLevel.NONE;
    }
    
    return keySecurityLevel;
  }
  
  /**
   * Returns the security level of the keys embedded in a certificate.
   * @param certificate Certificate with a public key to test
   * @param certificateStrength Receives the key algorithm and key size
   * @return Security level for the key
   */
  private static SecurityLevel getCertificateKeySecurityLevel(Certificate certificate,
      CertificateStrength certificateStrength)
  {
    SecurityLevel keySecurityLevel;
    
    PublicKey publicKey = certificate.getPublicKey();
    String algorithm = publicKey.getAlgorithm();
    
    // Only RSA, DSA and EC keys are rated, all others are considered weak
    
    int bitLength;
    if (publicKey instanceof RSAPublicKey) {
      RSAPublicKey key = (RSAPublicKey) publicKey;
      bitLength = key.getModulus().bitLength();
      keySecurityLevel = getAsymmetricKeySizeSecurityLevel(bitLength);
    } else if (publicKey instanceof DSAPublicKey) {
      DSAPublicKey key = (DSAPublicKey) publicKey;
      // The DSA key size is taken from the prime p.
      bitLength = key.getParams().getP().bitLength();
      keySecurityLevel = getAsymmetricKeySizeSecurityLevel(bitLength);
    } else if (publicKey instanceof ECPublicKey) {
      ECPublicKey key = (ECPublicKey) publicKey;
      BigInteger a = key.getParams().getCurve().getA();
      BigInteger b = key.getParams().getCurve().getB();
      // EC strength is estimated from the curve coefficients a and b. With 256-bit coefficients it
      // is 128 (SUITE_B_128); with 384-bit ones, 192. A zero coefficient has bit length 0 and
      // rates NONE.
      bitLength = Math.min(a.bitLength(), b.bitLength());
      
      // Half the smaller curve coefficient size as the symmetric-equivalent strength
      
      keySecurityLevel = getSymmetricKeySizeSecurityLevel(bitLength / 2);
    } else {
      // Other key types rate NONE and record a size of 0.
      bitLength = 0;
      keySecurityLevel = SecurityLevel.NONE;
    }
    
    certificateStrength.m_keyAlgorithm = algorithm;
    certificateStrength.m_keySize = bitLength;
    
    return keySecurityLevel;
  }

  /**
   * Returns the security level of the signature embedded in the certificate
   * @param certificate Certificate to test
   * @return Security level of this signature
   */
  private static SecurityLevel getCertificateSignatureSecurityLevel(X509Certificate certificate,
      CertificateStrength certificateStrength)
  {
    SecurityLevel signatureSecurityLevel;
    // Matches getSigAlgName's text exactly; a name not listed, such as "RSASSA-PSS", rates NONE.
    // SHA1 signatures rate transitional at most. SHA256withECDSA rates SUITE_B_128, and SHA384 or
    // SHA512 with ECDSA rates SUITE_B_192.
    String oid = certificate.getSigAlgName();
   
    if (oid.equals("SHA1withDSA")) {
      signatureSecurityLevel = SecurityLevel.SP800_131A_TRANSITION;
    } else if (oid.equals("SHA256withDSA")) {
        signatureSecurityLevel = SecurityLevel.SP800_131A_STRICT;
    } else if (oid.equals("SHA1withRSA")) {
        signatureSecurityLevel = SecurityLevel.SP800_131A_TRANSITION;
    } else if (oid.equals("SHA256withRSA") ||
        oid.equals("SHA384withRSA") ||
        oid.equals("SHA512withRSA")) {
        signatureSecurityLevel = SecurityLevel.SP800_131A_STRICT;
    } else if (oid.equals("SHA1withECDSA")) {
        signatureSecurityLevel = SecurityLevel.SP800_131A_TRANSITION;
    } else if (oid.equals("SHA256withECDSA")) {
        signatureSecurityLevel = SecurityLevel.SUITE_B_128;
    } else if (oid.equals("SHA384withECDSA") ||
        oid.equals("SHA512withECDSA")) {
        signatureSecurityLevel = SecurityLevel.SUITE_B_192;
    } else {
        
        // Illegal
        
        signatureSecurityLevel = SecurityLevel.NONE;
    }
    
    certificateStrength.m_signatureAlgorithm = oid;

    return signatureSecurityLevel;
  }

  /**
   * Returns the actual security level of the certificate.  The certificate must
   * be a X509 certificate.
   * @param certificate Certificate to check
   * @return Actual security level of the certificate based on its signature,
   * key size, and algorithm.  Returns NONE if the security
   * level cannot be determined.
   */
  private static SecurityLevel getCertificateSecurityLevel(X509Certificate certificate,
      CertificateStrength certificateStrength)
  {
    SecurityLevel securityLevel;
    
    // Get the key and hash security levels
    
    SecurityLevel keySecurityLevel = getCertificateKeySecurityLevel(certificate, certificateStrength);
    SecurityLevel signatureSecurityLevel = getCertificateSignatureSecurityLevel(certificate, certificateStrength);
    
    // Return the lesser of the level, cheat on this by assuming ordinal values are sorted
    
    if (keySecurityLevel.ordinal() >= signatureSecurityLevel.ordinal()) {
      // Takes the weaker of the key and signature ratings. An EC 256-bit key signed with
      // SHA384withECDSA rates SUITE_B_128; RSA 2048 with SHA1withRSA rates transitional.
      securityLevel = signatureSecurityLevel;
    } else {
      securityLevel = keySecurityLevel;
    }

    return securityLevel;
  }

  /**
   * Indicates if the certificate chain is secure or not.  This routine varies
   * somewhat from the security level of the individual certificate in that
   * a secure result must be achieved for the entire chain.
   * @param certificateChain Certificate chain to verify, may not be empty
   * @param requiredSecurityLevel Indicates the minimum required security level
   * @param logOnFailureLevel the level used to log failures
   * @return <code>true</code> if all the certificates on the chain meet or exceed
   * the indicated security level.  Returns <code>false</code> if the certificate
   * chain is empty or does not meet the indicated security level.
   */
  public static boolean isCertificateChainSecure(Certificate [] certificateChain,
      SecurityLevel requiredSecurityLevel, Level logOnFailureLevel)
  {

    // Each certificate in the chain must be a secure X509Certificate

    if (certificateChain.length == 0) {
      // An empty chain fails at any level.
      if (s_log.isLoggable(logOnFailureLevel)) {
        s_log.logp(logOnFailureLevel, s_log.getName(), "isCertificateChainSecure",
                   "Error: No certificates in certificate chain");
      }
      return false;
    }
    else {
      for (Certificate baseCert : certificateChain) {
        if (! (baseCert instanceof X509Certificate)) {

          if (s_log.isLoggable(logOnFailureLevel)) {
            s_log.logp(logOnFailureLevel, s_log.getName(), "isCertificateChainSecure",
                       "Error: certificate [" + baseCert.getClass().getName() +
                           "] is not an X509Certificate\r\n" + baseCert);
          }

          return false;
        }
        else {
          X509Certificate certificate = (X509Certificate) baseCert;
          // The per-thread scratch object is reset for each certificate and is also reused by
          // logCertificate. Read its fields before anything else on this thread rates a
          // certificate.
          CertificateStrength certificateStrength = s_certificateStrength.get();
          certificateStrength.reset();
          
          // Determine the type for logging purposes
          
          String certificateType;
          // Identity with element 0 marks the end-entity certificate as "key" in the log; later
          // entries are "chain".
          if (baseCert == certificateChain[0]) {
            certificateType = "key";
          }
          else {
            certificateType = "chain";
          }
          // Check the security level of the certificate
   
          SecurityLevel securityLevel = getCertificateSecurityLevel(certificate, certificateStrength);
          // Fails on the first certificate below the required level.
          if (securityLevel.ordinal() < requiredSecurityLevel.ordinal()) {

            if (s_log.isLoggable(logOnFailureLevel)) {
              s_log.logp(logOnFailureLevel, s_log.getName(), "isCertificateChainSecure",
                         "[" + certificateType + "] certificate [" + certificateStrength.toString() +
                         "] security level [" +
                           securityLevel +
                           "] fails security check");
            }

            return false;
          }
        }
      }
    }

    return true;
  }

  private static void logKeyStore(KeyStore keyStore, String clientCertificateAlias)
  {
    // Extract the certificate chain for the alias
    
    Certificate [] certificateChain;
    try {
      certificateChain = keyStore.getCertificateChain(clientCertificateAlias);
    }
    catch (KeyStoreException e) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "logKeyStore",
                   "Error with certificate alias [" + clientCertificateAlias + "]", e);
      }
      return;
    }

    // An empty chain is only logged; the loop below then does nothing.
    if (certificateChain.length == 0) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "logKeyStore",
                   "No certificates in certificate chain");
      }
    }

    // Log the entire certificate chain
    
    for (Certificate baseCert : certificateChain) {
      
      // Only X509Certificates are logged in detail
      
      if (! (baseCert instanceof X509Certificate)) {

        if (s_log.isLoggable(Level.WARNING)) {
          s_log.logp(Level.WARNING, s_log.getName(), "logKeyStore",
                     "certificate [" + baseCert.getClass().getName() +
                     "] is not an X509Certificate\r\n" + baseCert);
        }
      }
      else {
        X509Certificate certificate = (X509Certificate) baseCert;
        
        // Determine the certificate alias associated with the certificate
        
        String alias;
        try {
          alias = keyStore.getCertificateAlias(certificate);
        }
        catch (KeyStoreException e) {

          if (s_log.isLoggable(Level.WARNING)) {
            s_log.logp(Level.WARNING, s_log.getName(), "logKeyStore",
                       "Error getting alias of [" + certificate + "]", e);
          }

          continue;
        }

        // Classify the certificate chain type for tracing purposes
        
        String certificateType;
        if (baseCert == certificateChain[0]) {
          certificateType = "key";
        }
        else {
          certificateType = "chain";
        }
        
        // Log the data
        
        logCertificate(certificate, certificateType, alias, Level.INFO);
      }
    }
  }

  /** Logs the trust store certificates and removes weak CA certificates */
  private static void logAndSecureTrustStore(KeyStore trustStore, SecurityLevel securityLevel)
  {
    try {

      // Test all the certificates in the trust store
      
      // A copy of the aliases, since weak entries are deleted while going through them
      for (Enumeration<String> aliases = Collections.enumeration(Collections.list(trustStore.aliases())); aliases.hasMoreElements();) {
        String alias = aliases.nextElement();

        // Trim out any weak Certificate Authority certificates
        
        if (trustStore.isCertificateEntry(alias)) {
          // Only trusted certificate entries are rated; key entries are left alone. At NONE
          // nothing is deleted, because no ordinal is below it.
          Certificate certificate = trustStore.getCertificate(alias);
          if (! (certificate instanceof X509Certificate)) {

            if (s_log.isLoggable(Level.WARNING)) {
              s_log.logp(Level.WARNING, s_log.getName(), "logAndSecureTrustStore",
                         "certificate [" + certificate.getClass().getName() +
                         "] is not an X509Certificate\r\n" + certificate);
            }
          }
          else {

            X509Certificate x509Certificate = (X509Certificate) certificate;
            CertificateStrength certificateStrength = s_certificateStrength.get();
            certificateStrength.reset();
            SecurityLevel certificateSecurityLevel = getCertificateSecurityLevel(x509Certificate, certificateStrength);
            if (certificateSecurityLevel.ordinal() < securityLevel.ordinal()) {
              logCertificate(x509Certificate, "Weak CA ignored", alias, Level.WARNING);
              // This deletes the entry only from the loaded in-memory store; the file on disk is
              // not rewritten.
              trustStore.deleteEntry(alias);
            }
            else {
              logCertificate(x509Certificate, "Trusted CA", alias, Level.INFO);
            }
          }
        }
      }
    }
    catch (KeyStoreException e) {
      if (s_log.isLoggable(Level.WARNING)) {
        s_log.logp(Level.WARNING, s_log.getName(), "logAndSecureTrustStore",
                   "Trust store error", e);
      }
    }
  }
  
  /** Logs information about an X509Certificate */
  private static void logCertificate(X509Certificate certificate, String certificateType,
      String alias, Level logLevel)
  {
    // The rating and all formatting run only when the level is loggable.
    if (s_log.isLoggable(logLevel)) {
      Principal baseSubject = certificate.getSubjectDN();
      String subject = (baseSubject == null ? "" : baseSubject.getName());
      Principal baseIssuer = certificate.getIssuerDN();
      String issuer = (baseIssuer == null ? "" : baseIssuer.getName());
      Date beforeDate = certificate.getNotBefore();
      Date afterDate = certificate.getNotAfter();
      
      // Validity dates are printed in GMT regardless of the local time zone.
      SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss z");
      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
      
      // Format any other useful information about the key
      
      CertificateStrength certificateStrength = s_certificateStrength.get();
      // Resets the shared per-thread scratch object, so any values a caller still held in it are
      // lost here.
      certificateStrength.reset();
      SecurityLevel certificateSecurityLevel = getCertificateSecurityLevel(certificate, certificateStrength);

      // Generate the log string
      
      StringBuilder sb = new StringBuilder(1024);
      sb.append('[').append(certificateType);
      if (alias != null) {
        sb.append("] alias [").append(alias);
      }
      sb.append("] subject [").append(subject);
      sb.append("] issuer [").append(issuer);
      sb.append("] validity [").append(sdf.format(beforeDate)).append(" - ").append(sdf.format(afterDate));
      sb.append("] public key [").append(certificateStrength.m_keyAlgorithm);
      sb.append("] size [").append(certificateStrength.m_keySize);
      sb.append("] signature [").append(certificateStrength.m_signatureAlgorithm);
      sb.append("] security level [").append(certificateSecurityLevel).append(']');

      // Log the certificate
      
      s_log.logp(logLevel, s_log.getName(), "logCertificate",
                 sb.toString());
    }
  }
  
  /** Dumps session cache statistics */
  void logSessionCacheState()
  {
    // Walks every cached session, so it runs only at FINER.
    if (s_log.isLoggable(Level.FINER)) {
      
      // Look in the session contexts
      
      int clientValidCount, clientExpiredCount,
        serverValidCount, serverExpiredCount;
        
      SSLSessionContext clientSessionContext = m_sslContext.getClientSessionContext();
      SSLSessionContext serverSessionContext = m_sslContext.getServerSessionContext();
      
      if (clientSessionContext == null) {
        clientValidCount = clientExpiredCount = 0;
      } else {
        Enumeration<byte[]> sessionIds = clientSessionContext.getIds();
        clientValidCount = clientExpiredCount = 0;
        while (sessionIds.hasMoreElements()) {
          SSLSession session = clientSessionContext.getSession(sessionIds.nextElement());
            
            // Checking for null is pretty pointless at this time
            
          if ((session != null) && session.isValid()) {
            ++clientValidCount;
          } else {
            ++clientExpiredCount;
          }
        }
      }
      
      if (serverSessionContext == null) {
        serverValidCount = serverExpiredCount = 0;
      } else {
        serverValidCount = serverExpiredCount = 0;
        Enumeration<byte[]> sessionIds = serverSessionContext.getIds();
        while (sessionIds.hasMoreElements()) {
          SSLSession session = serverSessionContext.getSession(sessionIds.nextElement());
            
          // Checking for null is pretty pointless at this time
            
          if ((session != null) && session.isValid()) {
            ++serverValidCount;
          } else {
            ++serverExpiredCount;
          }
        }
      }
      
      s_log.logp(Level.FINER, s_log.getName(), "logSessionCacheState", "Cached sessions" +
          ", client valid [" + clientValidCount + "]" +
          " client expired [" + clientExpiredCount + "]" +
          " server valid [" + serverValidCount + "]" +
          " server expired [" + serverExpiredCount + "]");
    }
  }
  
  /**
   * Returns an SSL Engine created from this configuration's SSL context.
   * @param peerHost Name of peer host, may be null indicating that the SSL context default
   * is to be used
   * @param peerPort Peer port port, only honored when <code>peerHost</code> is not null
   */
  SSLEngine createSslEngine(String peerHost, int peerPort)
  {
    // If no peer host is specified, just use the create with no arguments
    
    return peerHost == null ?
        m_sslContext.createSSLEngine() :
          m_sslContext.createSSLEngine(peerHost, peerPort);
  }

  /** Convenience utility to create a new SSL context from this configuration object  */
  public SSLContext newSslContext()
  {
    String providerName = getProviderName();
    String trustStoreType = getTrustStoreType();
    String trustStoreFile = getTrustStoreFile();
    // Passwords are reread, from the stash file when one is configured, and zeroed after use.
    // selfHosts is null, so no hosts are collected again.
    char [] trustStorePassword = getTrustStorePasswordDecoded();
    String trustManagerAlgorithm = getTrustManagerFactoryAlgorithm();
    String keyStoreType = getKeyStoreType();
    String keyStoreFile = getKeyStoreFile();
    char [] keyStorePassword = getKeyStorePasswordDecoded();
    String keyManagerAlgorithm = getKeyManagerFactoryAlgorithm();
    String keyLabel = getKeyLabel();
    SecurityLevel securityLevel = getSecurityLevel();
    int minVersion = getMinProtocolVersion();
    int maxVersion = getMaxProtocolVersion();
    int cacheSize = getSessionCacheSize();
    int cacheTime = getSessionCacheTime();
    SSLContext sslContext = initSslContext(providerName, trustStoreType, trustStoreFile, trustStorePassword,
                                           trustManagerAlgorithm, keyStoreType, keyStoreFile, keyStorePassword, keyManagerAlgorithm,
                                           keyLabel, securityLevel, minVersion, maxVersion, cacheSize, cacheTime, null);

    // Clear out decoded passwords
    
    if (trustStorePassword != null) {
      Arrays.fill(trustStorePassword, '\0');
    }
    
    if (keyStorePassword != null) {
      Arrays.fill(keyStorePassword, '\0');
    }

    // Apply the configuration to the SSL parameters
    
    if (sslContext != null) {
      SSLParameters sslParameters = sslContext.getSupportedSSLParameters();
      
      // Apply the enabled cipher suites, if any
      
      String clientCipherSuites[] = getEnabledCipherSuites();
      if (clientCipherSuites != null) {
        sslParameters.setCipherSuites(clientCipherSuites);
      }
      
      // Apply the client authentication requirement
      
      ClientAuth clientAuth = getClientAuth();
      switch (clientAuth)
      {
        case NONE:
          sslParameters.setWantClientAuth(false);
          sslParameters.setNeedClientAuth(false);
          break;
        case WANT:
          sslParameters.setWantClientAuth(true);
          sslParameters.setNeedClientAuth(false);
          break;
        case NEED:
          // setNeedClientAuth(true) also clears the want flag, per SSLParameters.
          sslParameters.setNeedClientAuth(true);
          break;
      }
      
      sslParameters.setProtocols(getEnabledProtocols());
    }
                                           
    return sslContext;
 
  }

  /** Convenience utility, set the JVM System properties for the trust and key stores */
  public void setSystemProperties()
  {
    // Only set the trust store property if a trust file is configured
    
    if (m_trustStoreFile != null) {
      // These are process-wide JVM properties. The JVM's default SSL context reads them when it is
      // first created.
      System.setProperty("javax.net.ssl.trustStore", m_trustStoreFile);
    }
    
    // Set the trust store password if one is available
    
    char [] decodedPassword = getTrustStorePasswordDecoded();
    if (decodedPassword != null) {
      // The String put into the system property cannot be cleared; only the decoded array is
      // zeroed.
      String trustStorePassword = String.valueOf(decodedPassword);
      Arrays.fill(decodedPassword, '\0');
      System.setProperty("javax.net.ssl.trustStorePassword", trustStorePassword);
    }
    
    if (m_trustStoreType != null) {
      System.setProperty("javax.net.ssl.trustStoreType", m_trustStoreType);
    }
    
    if (m_keyStoreFile != null) {
      System.setProperty("javax.net.ssl.keyStore", m_keyStoreFile);
    }
    
    // Set the key store password if one is available
    
    decodedPassword = getKeyStorePasswordDecoded();
    if (decodedPassword != null) {
      String keyStorePassword = String.valueOf(decodedPassword);
      Arrays.fill(decodedPassword, '\0');
      System.setProperty("javax.net.ssl.keyStorePassword", keyStorePassword);
    }
    
    if (m_keyStoreType != null) {
      System.setProperty("javax.net.ssl.keyStoreType", m_keyStoreType);
    }
  }
  
  /** Scrub out the passwords and flip them to all zeros */
  public void cleanup()
  {
    // Zeroes the stored arrays in place. They are the arrays passed to create, so callers see the
    // zeros, and without stash files the decoded getters then return all-zero passwords.
    if (m_trustStorePassword != null) {
      Arrays.fill(m_trustStorePassword, '\0');
    }
    if (m_keyStorePassword != null) {
      Arrays.fill(m_keyStorePassword, '\0');
    }
  }
  
  /** Appends a masked form of the password to the Appendable */
  private static Appendable appendPassword(Appendable a, char []cipher)
  {
    // Writes one '*' per character. Nothing is written when the array is null, empty, or all zero,
    // as after cleanup().
    int numTokens = cipher == null ? 0 : cipher.length;
    
    // If any character is not null, write the mask
    
    if ((numTokens) != 0) {
      int nullTokens = 0;
      for (int i = 0; i < numTokens; ++i) {
        if (cipher[i] == '\0') {
          ++nullTokens;
        }
      }
      
      // Only write the masked cipher if not all tokens are null
      
      if (nullTokens != numTokens) {
        try {
          for (int i =  0; i < numTokens; ++i) {
            a.append('*');
          }
        } catch (IOException ex) {
          throw new RuntimeException(ex);
        }
      }
    }
    
    return a;
  }
    
  
  /** Logging override */
  public String toString()
  {
    StringBuilder sb = new StringBuilder(256);
    
    sb.append("StTlsConfig. ");
    sb.append("Provider [").append(m_providerName);
    sb.append("] Trust store type [").append(m_trustStoreType);
    sb.append("] file [").append(m_trustStoreFile);
    sb.append("] password stash [").append(m_trustStorePasswordStashFile);
    sb.append("] password [");
    appendPassword(sb, m_trustStorePassword);
    sb.append("] TrustManagerFactory [").append(m_trustManagerFactoryAlgorithm);
    sb.append("] Key store type [").append(m_keyStoreType);
    sb.append("] file [").append(m_keyStoreFile);
    sb.append("] password stash [").append(m_keyStorePasswordStashFile);
    sb.append("] password [");
    appendPassword(sb, m_keyStorePassword);
    sb.append("] KeyManagerFactory [").append(m_keyManagerFactoryAlgorithm);
    sb.append("] Key label [").append(m_keyLabel);
    sb.append("] FIPS compliance [").append(m_fipsMode);
    sb.append("] Security level [").append(m_securityLevel);
    sb.append("] Protocol version minimum [").append(
          getVersionString(m_minProtocolVersion));
    sb.append("] maximum [").append(
        getVersionString(m_maxProtocolVersion));
    sb.append("] Client auth [").append(m_clientAuth);
    sb.append("] Session cache size [").append(m_sessionCacheSize);
    sb.append("] time [").append(m_sessionCacheTime);
    sb.append("] Max session age [").append(m_maxSessionAge);
    sb.append(']');
    
    return sb.toString();
  }
  
  //----------------------------------------------------------------------
  // This class implements the anonymous trust manager that authenticates
  // all clients and servers
  //----------------------------------------------------------------------

  static class AnonymousTrustManager implements X509TrustManager
  {
    /**
     * Null constructor
     */
    AnonymousTrustManager()
    {}

    /**
     * Client authentication is dummied to all valid
     */
    public void checkClientTrusted(X509Certificate [] chain, String authType)
    {}

    /**
    * Server authentication is dummied to all valid
    */
    public void checkServerTrusted(X509Certificate [] chain, String authType)
    {}

    /**
     * No accepted issuers
     */
    public X509Certificate [] getAcceptedIssuers()
    {
      return null;
    }
  }
  
  
  //----------------------------------------------------------------------
  // This class implements a key manager that always returns a specific
  // key alias for SSL engines
  //----------------------------------------------------------------------
  
  static class SpecificLabelKeyManager  extends X509ExtendedKeyManager
  {
    /** The class itself assumes all methods are thread safe */ 
    private final X509KeyManager m_delegate;
    
    /** Client certificate alias */
    private final String m_clientCertificateAlias;
        
    /** Server certificate alias */
    private final String m_serverCertificateAlias;

    SpecificLabelKeyManager(X509KeyManager delegate,
        String clientCertificateAlias, String serverCertificateAlias)
    {
      // The same instance serves both roles, so client and server aliases are fixed independently
      // of each other.
      m_delegate = delegate;
      m_clientCertificateAlias = clientCertificateAlias;
      m_serverCertificateAlias = serverCertificateAlias;
    }
    
    /** @inheritDoc */
    public String chooseClientAlias(String[] keyType,
        Principal[] issuers, Socket socket)
    {
      // Socket-based choices are not pinned; only the engine variants below use the fixed aliases.
      return m_delegate.chooseClientAlias(keyType, issuers, socket);
    }

    /** @inheritDoc */
    public String chooseServerAlias(String keyType,
        Principal[] issuers, Socket socket)
    {
      return m_delegate.chooseServerAlias(keyType, issuers, socket);
    }

    /** @inheritDoc */
    public X509Certificate[] getCertificateChain(String alias)
    {
      return m_delegate.getCertificateChain(alias);
    }

    /** @inheritDoc */
    public String[] getClientAliases(String keyType, Principal[] issuers)
    {
      return m_delegate.getClientAliases(keyType, issuers);
    }

    /** @inheritDoc */
    public PrivateKey getPrivateKey(String alias)
    {
      return m_delegate.getPrivateKey(alias);
    }

    /** @inheritDoc */
    public String[] getServerAliases(String keyType, Principal[] issuers)
    {
      return m_delegate.getServerAliases(keyType, issuers);
    }
    
    /** @inheritDoc */
    public  String  chooseEngineClientAlias(String[]  keyType,
        Principal[]  issuers, SSLEngine  engine)
    {
      // A null alias falls back to X509ExtendedKeyManager's default, which returns null.
      return (m_clientCertificateAlias != null) ? m_clientCertificateAlias : 
        super.chooseEngineClientAlias(keyType, issuers, engine);
    }

    /** @inheritDoc */
    public  String  chooseEngineServerAlias(String  keyType, Principal[]  issuers,
                                            SSLEngine  engine)
    {
        return (m_serverCertificateAlias != null) ? m_serverCertificateAlias : 
          super.chooseEngineServerAlias(keyType, issuers, engine);
    }
  }

}
