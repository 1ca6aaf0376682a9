/*
 * Lists dotted package-style names as string constants, each being the base name followed by one
 * or more dot-separated segments. Names of this form work as java.util.logging logger names, as
 * TkLogFormatter shows by using the same text as STTK_PACKAGE_CORE_LOGGING. That framework builds
 * its logger tree from the dots: a level configured for a shorter name applies to every name that
 * continues it after a dot, unless the longer name has its own. Each value is a full literal
 * rather than being built from STTK_PACKAGE_BASE, so changing the base string changes none of the
 * others.
 */
package com.pelrara.sametime.core.logging;

public class LoggingProps {
  /**
   * This is the root of the tree, since every other name here begins with it plus a dot, so a
   * level set for it reaches all of them.
   */
  public static final String STTK_PACKAGE_BASE = "com.pelrara.sametime";
  public static final String STTK_PACKAGE_ANNOUNCEMENT = "com.pelrara.sametime.announcement";
  public static final String STTK_PACKAGE_ANNOUNCEMENTUI = "com.pelrara.sametime.announcementui";
  public static final String STTK_PACKAGE_AWARENESS = "com.pelrara.sametime.awareness";
  /**
   * This name is not a child of the awareness name, because the tree splits only at dots. It
   * inherits from the base, while the placelist and tree names below inherit from it.
   */
  public static final String STTK_PACKAGE_AWARENESSUI = "com.pelrara.sametime.awarenessui";
  public static final String STTK_PACKAGE_AWARENESSUI_PLACELIST = "com.pelrara.sametime.awarenessui.placelist";
  public static final String STTK_PACKAGE_AWARENESSUI_TREE = "com.pelrara.sametime.awarenessui.tree";
  public static final String STTK_PACKAGE_BUDDYLIST = "com.pelrara.sametime.buddylist";
  public static final String STTK_PACKAGE_BUDDYLIST_XML = "com.pelrara.sametime.buddylist.xml";
  public static final String STTK_PACKAGE_CAPABILITY = "com.pelrara.sametime.capability";
  public static final String STTK_PACKAGE_CHATUI = "com.pelrara.sametime.chatui";
  public static final String STTK_PACKAGE_CHATUI_CONF = "com.pelrara.sametime.chatui.conf";
  public static final String STTK_PACKAGE_CHATUI_IM = "com.pelrara.sametime.chatui.im";
  public static final String STTK_PACKAGE_CHATUI_INVITATION = "com.pelrara.sametime.chatui.invitation";
  public static final String STTK_PACKAGE_COMMUI = "com.pelrara.sametime.commui";
  public static final String STTK_PACKAGE_COMMUNITY = "com.pelrara.sametime.community";
  /**
   * Likewise, communityevents sits beside community under the base rather than beneath it, so
   * settings for community do not reach it.
   */
  public static final String STTK_PACKAGE_COMMUNITYEVENTS = "com.pelrara.sametime.communityevents";
  public static final String STTK_PACKAGE_COMMUNITY_KERNEL = "com.pelrara.sametime.community.kernel";
  public static final String STTK_PACKAGE_COMMUNITY_KERNEL_CONNHANDLER = "com.pelrara.sametime.community.kernel.connhandler";
  public static final String STTK_PACKAGE_COMMUNITY_KERNEL_ENC = "com.pelrara.sametime.community.kernel.enc";
  /**
   * This is the deepest name here. It looks for a configured level in kernel.enc, then kernel,
   * then community, then the base, and takes the first one found.
   */
  public static final String STTK_PACKAGE_COMMUNITY_KERNEL_ENC_RC2_40 = "com.pelrara.sametime.community.kernel.enc.rc2_40";
  public static final String STTK_PACKAGE_CONF = "com.pelrara.sametime.conf";
  public static final String STTK_PACKAGE_CONFIGURATION = "com.pelrara.sametime.configuration";
  public static final String STTK_PACKAGE_CORE = "com.pelrara.sametime.core";
  public static final String STTK_PACKAGE_CORE_COMPARCH = "com.pelrara.sametime.core.comparch";
  /**
   * It has the same text as the logger name that TkLogFormatter requests, so configuration for
   * this name also applies to that logger.
   */
  public static final String STTK_PACKAGE_CORE_LOGGING = "com.pelrara.sametime.core.logging";
  public static final String STTK_PACKAGE_CORE_TYPES = "com.pelrara.sametime.core.types";
  public static final String STTK_PACKAGE_CORE_UTIL = "com.pelrara.sametime.core.util";
  public static final String STTK_PACKAGE_CORE_UTIL_CONNECTION = "com.pelrara.sametime.core.util.connection";
  public static final String STTK_PACKAGE_CORE_UTIL_ENC = "com.pelrara.sametime.core.util.enc";
  public static final String STTK_PACKAGE_DIRECTORY = "com.pelrara.sametime.directory";
  public static final String STTK_PACKAGE_DIRECTORYUI = "com.pelrara.sametime.directoryui";
  public static final String STTK_PACKAGE_FILETRANSFER = "com.pelrara.sametime.filetransfer";
  public static final String STTK_PACKAGE_FILETRANSFERUI = "com.pelrara.sametime.filetransferui";
  public static final String STTK_PACKAGE_GENERALAWARENESS = "com.pelrara.sametime.generalawareness";
  public static final String STTK_PACKAGE_GROUPSA = "com.pelrara.sametime.groupsa";
  public static final String STTK_PACKAGE_GUIUTILS_ACCESSIBILITY = "com.pelrara.sametime.guiutils.accessibility";
  public static final String STTK_PACKAGE_GUIUTILS_CHAT = "com.pelrara.sametime.guiutils.chat";
  public static final String STTK_PACKAGE_GUIUTILS_MISC = "com.pelrara.sametime.guiutils.misc";
  public static final String STTK_PACKAGE_GUIUTILS_TREE = "com.pelrara.sametime.guiutils.tree";
  public static final String STTK_PACKAGE_IM = "com.pelrara.sametime.im";
  public static final String STTK_PACKAGE_LOCATION = "com.pelrara.sametime.location";
  public static final String STTK_PACKAGE_LOGINATTRIBUTE = "com.pelrara.sametime.loginattribute";
  public static final String STTK_PACKAGE_LOGINATTRIBUTE_SHARED = "com.pelrara.sametime.loginattribute.shared";
  public static final String STTK_PACKAGE_LOOKUP = "com.pelrara.sametime.lookup";
  /**
   * Names ending in sa, such as lookupsa here and placessa, storagesa and userattributesa below,
   * are siblings of the names without that ending, not children of them.
   */
  public static final String STTK_PACKAGE_LOOKUPSA = "com.pelrara.sametime.lookupsa";
  public static final String STTK_PACKAGE_NAMES = "com.pelrara.sametime.names";
  public static final String STTK_PACKAGE_ONLINEDIRECTORY = "com.pelrara.sametime.onlinedirectory";
  public static final String STTK_PACKAGE_PLACES = "com.pelrara.sametime.places";
  public static final String STTK_PACKAGE_PLACESSA = "com.pelrara.sametime.placessa";
  public static final String STTK_PACKAGE_POLICY = "com.pelrara.sametime.policy";
  public static final String STTK_PACKAGE_POST = "com.pelrara.sametime.post";
  public static final String STTK_PACKAGE_REFLECTOR = "com.pelrara.sametime.reflector";
  public static final String STTK_PACKAGE_RESOURCELOADER = "com.pelrara.sametime.resourceloader";
  public static final String STTK_PACKAGE_SELECTIVESTATUS = "com.pelrara.sametime.selectivestatus";
  public static final String STTK_PACKAGE_STATISTIC = "com.pelrara.sametime.statistic";
  public static final String STTK_PACKAGE_STORAGE = "com.pelrara.sametime.storage";
  public static final String STTK_PACKAGE_STORAGESA = "com.pelrara.sametime.storagesa";
  public static final String STTK_PACKAGE_THROWABLE = "com.pelrara.sametime.throwable";
  public static final String STTK_PACKAGE_TOKEN = "com.pelrara.sametime.token";
  public static final String STTK_PACKAGE_USERATTIBSA = "com.pelrara.sametime.userattributesa";
  public static final String STTK_PACKAGE_USERINFO = "com.pelrara.sametime.userinfo";
  public static final String STTK_PACKAGE_USERS = "com.pelrara.sametime.users";
}
