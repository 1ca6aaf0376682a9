/*
 * Formats each log record as one line: the record's time in brackets, the source class and method,
 * the level, the name of the thread doing the formatting, and the message. When the record carries
 * an exception, a blank line and the stack trace follow.
 */
package com.pelrara.sametime.core.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class TkLogFormatter extends Formatter {
  private String m_lineSeparator = System.getProperty("line.separator");
  private boolean m_includeClassInfo = true;
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.logging");
  private SimpleDateFormat m_sdf;
  private Date m_date;

  public TkLogFormatter() {
    this.m_includeClassInfo = true;
    this.m_sdf = new SimpleDateFormat("[MM/dd/yyyy HH:mm:ss]");
    this.m_date = new Date();
  }

  public TkLogFormatter(boolean withClass, SimpleDateFormat sdf) {
    this.m_includeClassInfo = true;
    this.m_sdf = new SimpleDateFormat("[MM/dd/yyyy HH:mm:ss]");
    this.m_date = new Date();
  }

  /**
   * Synchronized because every call reuses the one Date and SimpleDateFormat, and SimpleDateFormat
   * must not be used by several threads at once.
   */
  public synchronized String format(LogRecord record) {
    StringBuffer sb = new StringBuffer();
    String message = formatMessage(record);

    // Each line shows the time of its record.
    this.m_date.setTime(record.getMillis());
    sb.append(this.m_sdf.format(this.m_date));
    sb.append(' ');
    if (this.m_includeClassInfo) {
      sb.append("[");
      // A record without source information appends the text null here, as StringBuffer does for a
      // null string.
      sb.append(record.getSourceClassName());
      sb.append('.');
      sb.append(record.getSourceMethodName());
      sb.append("] ");
    }
    sb.append("::");
    sb.append(record.getLevel().getLocalizedName());
    sb.append(":: ");
    // This is the thread running format, which for a handler that formats later may differ from
    // the thread that logged.
    sb.append("[ " + Thread.currentThread().getName() + " ]");
    sb.append(":: ");
    sb.append(message);
    sb.append(this.m_lineSeparator);
    if (record.getThrown() != null) {
      try {
        sb.append(this.m_lineSeparator);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);

        record.getThrown().printStackTrace(pw);
        pw.close();
        sb.append(sw.toString());
      } catch (Exception ex) {
      }
    }
    return sb.toString();
  }
}
