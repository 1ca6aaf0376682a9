/*
 * Decides whether chat message text may be logged, and formats byte arrays as short hex strings
 * for those log lines. Each direction needs FINEST enabled on its own logger plus a flag that is
 * read once from a system property or set directly.
 */
package com.pelrara.sametime.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatLogUtils {
  private static final String PROPERTY_LOG_CHAT_MESSAGES = "sametime.logChatMessages";
  private static boolean _logChatMessages = false;
  private static boolean _checkedProperty = false;
  public static final Logger LOGGER_CHAT_MSG_OUT = Logger.getLogger("st.chat.msg.out");
  public static final Logger LOGGER_CHAT_MSG_IN = Logger.getLogger("st.chat.msg.in");

  public static boolean logChatMessages() {
    // The property is read only on the first call, and later calls return the cached flag.
    if (!_checkedProperty) {
      _logChatMessages = Boolean.getBoolean(PROPERTY_LOG_CHAT_MESSAGES);
      _checkedProperty = true;
    }
    return _logChatMessages;
  }

  public static void setLogChatMessages(boolean enable) {
    _logChatMessages = enable;
  }

  public static boolean logChatMessagesOut() {
    // The level is tested first, so the property is not read until a logger at FINEST asks.
    return (LOGGER_CHAT_MSG_OUT.isLoggable(Level.FINEST)) && (logChatMessages());
  }

  public static boolean logChatMessagesIn() {
    return (LOGGER_CHAT_MSG_IN.isLoggable(Level.FINEST)) && (logChatMessages());
  }

  public static String formatBytes(byte[] bytes) {
    StringBuffer data = new StringBuffer("");
    if (bytes == null) {
      data.append("Bytes are null");
    } else {
      data.append("Bytes length = " + bytes.length + " :: " + "Bytes Data = ");
      int i;
      // Up to 50 bytes print in full. A 60-byte array prints indices 0 to 24, then the marker,
      // then indices 35 to 59.
      if (bytes.length <= 50) {
        for (i = 0; i < bytes.length; i++) {
          data.append(formatByte(bytes[i]));
          data.append(" ");
        }
      } else {
        // Long arrays: only the first and last 25 bytes are shown
        for (i = 0; i < 25; i++) {
          data.append(formatByte(bytes[i]));
          data.append(" ");
        }
        data.append(" <....> ");
        for (i = bytes.length - 25; i < bytes.length; i++) {
          data.append(formatByte(bytes[i]));
          data.append(" ");
        }
      }
    }
    return data.toString();
  }

  private static String formatByte(byte b) {
    // Masking with 0xFF maps a negative byte into 0..255, so -1 prints as ff, and 10 prints as 0a
    // after padding.
    String s = Integer.toHexString(b & 0xFF);
    return s.length() < 2 ? "0" + s : s;
  }
}
