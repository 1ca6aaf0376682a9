/*
 * Extends the java.util.logging Logger with a thread-name prefix on messages and hex-dump helpers
 * for bytes, and getTkLogger hands out one shared instance. Construction links the logger to the
 * root logger and loads settings from stjavatk.properties in the user's home directory when that
 * file exists. If that setup raises a SecurityException, the instance prints messages to
 * System.err instead of passing them on.
 */
package com.pelrara.sametime.core.logging;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class TkLogger extends Logger {
  private static TkLogger m_logger;
  private boolean m_useSysErr = false;

  protected TkLogger(String name) {
    super(name, null);
    try {
      setParent(Logger.getLogger(""));
      setupConfig();
    } catch (SecurityException ex) {
      this.m_useSysErr = true;
    }
  }

  protected TkLogger(String name, String bundleName) {
    super(name, bundleName);
    try {
      setParent(Logger.getLogger(""));
      setupConfig();
    } catch (SecurityException ex) {
      this.m_useSysErr = true;
    }
  }

  public static TkLogger getTkLogger(String className) {
    // Only the first call creates the logger, using that call's name. Every later call returns the
    // same instance, whatever name it passes.
    if (m_logger == null) {
      m_logger = new TkLogger(className);
    }
    return m_logger;
  }

  public void setupConfig() {
    String path = System.getProperty("user.home") + System.getProperty("file.separator") + "stjavatk.properties";
    if (new File(path).exists()) {
      try (BufferedInputStream bi = new BufferedInputStream(new FileInputStream(new File(path)))) {

        // readConfiguration resets the whole LogManager configuration, not just this logger, and
        // it runs on every construction.
        LogManager.getLogManager().readConfiguration(bi);
      } catch (IOException ex) {
        // The shared logger is not yet assigned while the first instance is being constructed
        if (m_logger != null && m_logger.isLoggable(Level.WARNING)) {
          m_logger.log(Level.WARNING, "Error loading stjavatk.properties: " + ex.getLocalizedMessage(), ex);
        }
      }
    }
  }

  public void log(LogRecord lr) {
    // Logger's convenience methods, including the logp calls below, route their records through
    // this method, so every message gets the prefix. The record is changed in place.
    lr.setMessage("[ " + Thread.currentThread().getName() + " ]   " + lr.getMessage());

    if (this.m_useSysErr) {
      System.err.println(lr.getMessage());
    } else {
      super.log(lr);
    }
  }

  private static String formatByte(byte b) {
    String s = Integer.toHexString(b & 0xFF);
    return s.length() < 2 ? "0" + s : s;
  }

  public void logByte(Level level, String sourceClass, String sourceMethod, byte b) {
    logp(level, sourceClass, sourceMethod, formatByte(b));
  }

  // Hex dump: 16 bytes per line with offset, hex values and printable characters
  public static String formatBytes(byte[] buf) {
    if (buf == null) {
      return "<null>";
    }
    StringBuffer buffer = new StringBuffer("");

    int i = 0;
    while (i < buf.length) {
      buffer.append(System.getProperty("line.separator"));
      // The offset shows the low 16 bits of i as four hex digits, so index 16 prints 0010 and
      // index 65536 prints 0000 again.
      buffer.append(formatByte((byte) (i >> 8)));
      buffer.append(formatByte((byte) (i & 0xFF)));
      buffer.append(" -  ");

      int lineLength = buf.length - i;
      if (lineLength > 16) {
        lineLength = 16;
      }
      int j;
      for (j = 0; j < lineLength; j++) {
        buffer.append(formatByte(buf[(i + j)]));
        buffer.append(" ");
      }
      // A short last line is padded with three spaces for each missing byte, so its character
      // column lines up. A 20-byte buffer gives one full line, then a line with 4 bytes and 12
      // pads.
      if (lineLength < 16) {
        for (j = lineLength; j < 16; j++) {
          buffer.append("   ");
        }
      }
      for (j = 0; j < lineLength; j++) {
        // Only byte values 33 to 127 print as characters. Bytes are signed, so values 128 to 255
        // are negative here and become dots, as does the space.
        if ((buf[(i + j)] > 32) && (buf[(i + j)] <= 127)) {
          buffer.append("" + (char) buf[(i + j)]);
        } else {
          buffer.append(".");
        }
      }
      i += 16;
    }
    // Each line starts with a separator and one more ends the dump, so an empty array yields a
    // single separator.
    buffer.append(System.getProperty("line.separator"));
    return buffer.toString();
  }

  public void logByte(Level level, String sourceClass, String sourceMethod, byte[] buf) {
    logp(level, sourceClass, sourceMethod, formatBytes(buf));
  }
}
