/*
 * Holds the protocol's numeric identifiers as constants: service type codes, protocol version
 * numbers, protocol type codes, and a few short message and server version codes. The groups are
 * separate number spaces, and the same number recurs across and within them, so a value only has a
 * meaning once the caller knows which group it came from. All members but one are static final
 * primitives set from literals, so the compiler copies their values into each class that reads
 * them, and every class that uses a changed value has to be recompiled.
 */
package com.pelrara.sametime.core.constants;

public class SvcTypes {
  /**
   * Service types and protocol types share several numbers, such as 4096 here and in
   * ST_PROT_TYPE_OM and 17 in ST_PROT_TYPE_WIO. Across groups, 23 is both
   * ST_SVC_TYPE_CONFIGURATION and ST_PROT_TYPE_LOCATE, so a lookup keyed by a raw int has to be
   * kept per group.
   */
  public static final int ST_SVC_TYPE_OM = 4096;
  public static final int ST_SVC_TYPE_WIO = 17;
  /**
   * Several service types are negative ints. If a value is read as unsigned or widened into a long
   * without sign extension, it no longer equals these constants, so it has to be brought back to a
   * signed int before the comparison.
   */
  public static final int ST_SVC_TYPE_WIH = -2147483621;
  public static final int ST_SVC_TYPE_PLACE = -2147483614;
  public static final int ST_SVC_TYPE_REFLECTOR_FINDER = -2147483566;
  public static final int ST_SVC_TYPE_CONFIGURATION = 23;
  public static final int ST_SVC_TYPE_ATTRIBUTES = 24;
  public static final int ST_SVC_TYPE_MANAGE_ATTRIBUTES = 68;
  public static final int ST_SVC_TYPE_LOCATE_USER = 32;
  public static final int ST_SVC_TYPE_GROUP_CONTENT = 39;
  public static final int ST_SVC_TYPE_SELECTIVE_STATUS = 78;
  public static final int ST_SVC_TYPE_COMMUNITY_EVENTS = 1;
  public static final int ST_SVC_TYPE_CONF = -2147483632;
  public static final int ST_SVC_USER_USER_INFO = 83;
  public static final int ST_SVC_TYPE_CAPABILITIES = 66;
  public static final int ST_SVC_TYPE_DIRECTORY = 26;
  public static final int ST_SVC_TYPE_BC = 122;
  public static final int ST_SVC_TYPE_STATISTICS = 52;
  public static final int ST_SVC_TYPE_DEBUG_CHANNEL = -2147483615;
  public static final int ST_SVC_TYPE_GATEWAY = -2147483588;
  public static final int ST_SVC_TYPE_PUSH_OBJECT = 44;
  public static final int ST_SVC_TYPE_SHORTCUT = 40;
  public static final int ST_SVC_TYPE_POLICY = 64;
  public static final int ST_SVC_TYPE_FILE_TRANSFER = 56;
  public static final int ST_SVC_TYPE_GATEWAY_AWARENESS = 59;
  public static final int ST_SVC_TYPE_GET_TOKEN = -2147483603;
  public static final int ST_SVC_TYPE_RESOLVE = 21;
  public static final int ST_SVC_TYPE_GATEWAY_GLOBAL_AWARENESS = -2147483567;
  public static final int ST_SVC_TYPE_POLLING_CONNECTION = 53;
  public static final int ST_SVC_TYPE_HYBRID_POLLING_CONNECTION = 57;
  public static final int ST_SVC_TYPE_SAMETIME_PROXY = 144;
  public static final int ST_SVC_TYPE_SAMETIME_LINKS = 49;
  public static final int ST_SVC_TYPE_ONLINE_DIRECTORY = -2147483630;
  public static final int ST_SVC_TYPE_STORAGE_EVENT_OTM = -2147483610;
  public static final int VPK_SVC_TYPE_PSP = 120;
  public static final int VPK_SVC_TYPE_BUDDYLIST_PEER = -2147483619;
  public static final int VPK_SVC_TYPE_BUDDYLIST_FOREIGN = -2147483612;
  public static final int VPK_SVC_TYPE_PM = 121;
  /**
   * Unlike the fields around it this one is not final, so it is not a compile-time constant:
   * readers fetch its current value at run time, and any code may reassign it.
   */
  public static int ST_SVC_TYPE_HOME_CLUSTER = 50;
  public static final int ST_SVC_TYPE_OFFLINE_MESSAGES = 124;
  public static final int ST_SVC_TYPE_SM = 123;
  public static final int SVC_TYPE_USER_DETAILS = 58;
  public static final int USER_DETAILS_PROT_VERSION = 1;
  public static final int ST_PROT_VERSION_OM = 3;
  /**
   * The two WIO versions differ by exactly one, so a check against one of them does not match the
   * other.
   */
  public static final int ST_PROT_VERSION_WIO_BACK_COMPATIBLE = 196612;
  public static final int ST_PROT_VERSION_WIO = 196613;
  public static final int ST_PROT_VERSION_WIH = 1;
  public static final int ST_PROT_VERSION_PLACE = 5;
  public static final int ST_PROT_VERSION_REFLECTOR_FINDER = 1;
  public static final int ST_PROT_VERSION_CONFIGURATION = 1;
  public static final int ST_PROT_VERSION_ATTRIBUTES = 1;
  public static final int ST_PROT_VERSION_MANAGE_ATTRIBUTES = 1;
  public static final int ST_PROT_VERSION_LOCATE = 0;
  public static final int ST_PROT_VERSION_GROUP_CONTENT = 0;
  public static final int ST_PROT_VERSION_SELECTIVE_STATUS = 1;
  public static final int ST_PROT_VERSION_COMMUNITY_EVENTS = 0;
  public static final int ST_PROT_VERSION_CONF = 2;
  public static final int ST_PROT_VERSION_CAPABILITIES = 0;
  public static final int ST_PROT_VERSION_DIRECTORY = 0;
  public static final int ST_PROT_VERSION_BROWSE_WITH_POSITION = 4;
  public static final int ST_PROT_VERSION_BROWSING = 5;
  public static final int ST_PROT_VERSION_STATISTIC = 1;
  public static final int ST_PROT_VERSION_OFFLINE_MESSAGES = 0;
  public static final int ST_PROT_VERSION_HOME_CLUSTER = 1;
  public static final int ST_PROT_VERSION_CONF_ENC_BACK_COMPATIBLE = 3;
  public static final int ST_PROT_VERSION_DIR_SHORTCUT = 3;
  public static final int ST_PROT_VERSION_ACTIVITY = 0;
  public static final int ST_PROT_VERSION_PUSH_OBJECT = 0;
  public static final int ST_PROT_VERSION_FILE_TRANSFER = 0;
  public static final int ST_PROT_VERSION_RESOLVE = 0;
  public static final int ST_PROT_VERSION_RESOLVE_SA = 0;
  public static final int ST_PROT_VERSION_PLC_ADMIN = 4;
  public static final int ST_PROT_VERSION_PTG = 1;
  public static final int ST_PROT_VERSION_POLICY = 0;
  public static final int ST_PROT_VERSION_STORAGE_EVENT_OTM = 0;
  /**
   * UNKNOWN, PUSH_OBJECT, FILE_TRANSFER and ACTIVITY all use protocol type 0, so a received 0
   * cannot tell them apart. A switch can also use only one of them as a case label, since
   * duplicate case constants do not compile.
   */
  public static final int ST_PROT_TYPE_UNKNOWN = 0;
  public static final int ST_PROT_TYPE_PUSH_OBJECT = 0;
  public static final int ST_PROT_TYPE_FILE_TRANSFER = 0;
  public static final int ST_PROT_TYPE_OM = 4096;
  public static final int ST_PROT_TYPE_WIO = 17;
  public static final int ST_PROT_TYPE_CONF = 16;
  public static final int ST_PROT_TYPE_LOCATE = 23;
  public static final int ST_PROT_TYPE_ACTIVITY = 0;
  public static final int ST_PROT_TYPE_CONFIGURATION = 24;
  public static final int ST_PROT_TYPE_ATTRIBUTES = 25;
  public static final int ST_PROT_TYPE_DIRECTORY_SEARCH = 27;
  public static final int ST_PROT_TYPE_DIRECTORY_BROWSE = 28;
  public static final int ST_PROT_TYPE_DIRECTORY_SHORTCUT = 31;
  public static final int ST_PROT_TYPE_COMMUNITY_EVENTS = 3;
  public static final int ST_PROT_TYPE_WIH = 29;
  public static final int ST_PROT_TYPE_PLACE = 33;
  public static final int ST_PROT_TYPE_CAPABILITIES = 66;
  public static final int ST_PROT_TYPE_ADHOC = 4097;
  public static final int ST_PROT_TYPE_PTG = 35;
  public static final int ST_PROT_TYPE_REFLECTOR_FINDER = 82;
  public static final int ST_PROT_TYPE_USER_INFO = 83;
  public static final int ST_PROT_TYPE_RESOLVE = 21;
  public static final int ST_PROT_TYPE_RESOLVE_SA = 2;
  public static final int ST_PROT_TYPE_PLACE_ADMIN = 34;
  public static final int ST_PROT_TYPE_GET_TOKEN = 36;
  public static final int ST_PROT_TYPE_STATISTIC = 52;
  public static final int ST_PROT_TYPE_SELECTIVE_STATUS = 48;
  public static final int ST_PROT_TYPE_ATTRIBUTES_SA = 38;
  public static final int ST_PROT_TYPE_PERSISTENT_ROUTING = 41;
  public static final int ST_PROT_TYPE_POLICY = 65;
  public static final int ST_PROT_TYPE_MANAGE_ATTRIBUTES = 68;
  public static final int ST_PROT_TYPE_OFFLINE_MESSAGES = 69;
  public static final short ST_MSG_TYPE_SUBSCRIBE = 100;
  public static final short ST_MSG_TYPE_UNSUBSCRIBE = 101;
  /**
   * These codes are shorts. When one is compared with an int, it is sign-extended, so this
   * negative value matches only a 16-bit value that was also read as signed.
   */
  public static final short ST_OTM_RESOLVE_REQUEST = -32752;
  public static final short ST_OTM_RESOLVE_RESPONSE = 16;
  /**
   * Both server pairs have major 30, so only the minor values 29 and 25 tell them apart.
   */
  public static final short ST_SAVANNAH_SERVER_MINOR = 29;
  public static final short ST_SAVANNAH_SERVER_MAJOR = 30;
  public static final short ST_WATSON_SERVER_MAJOR = 30;
  public static final short ST_WATSON_SERVER_MINOR = 25;
  public static final short USERINFO_MSG_BASIC = 0;
}
