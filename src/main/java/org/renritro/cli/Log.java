package org.renritro.cli;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The shell's error log: one timestamped line per entry, appended to the file given at
 * construction. Entries made before Init or after deInit are dropped without error, because
 * timer and listener threads may still log while the shell shuts down.
 */
public final class Log
{
  private String m_LogFile;
  private PrintWriter m_Writer;
  private SimpleDateFormat m_DateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");

  public Log (String logFile)
  {
    m_LogFile = logFile;
  }

  /**
   * Opens the log file for appending.
   */
  public synchronized void Init()
  {
    try {
      m_Writer = new PrintWriter (new FileWriter (m_LogFile, true), true);
    }
    catch (IOException ioe) {
      System.err.println ("Could not open log file " + m_LogFile + ": " + ioe.getMessage());
    }
  }

  /**
   * Closes the log file; later entries are dropped.
   */
  public synchronized void deInit()
  {
    if (m_Writer != null) {
      m_Writer.close();
      m_Writer = null;
    }
  }

  public void debug (String msg) { write ("DEBUG", msg, null); }
  public void warning (String msg) { write ("WARNING", msg, null); }
  public void error (String msg) { write ("ERROR", msg, null); }
  public void error (String msg, Throwable cause) { write ("ERROR", msg, cause); }

  private synchronized void write (String level, String msg, Throwable cause)
  {
    if (m_Writer == null) return;
    m_Writer.println (m_DateFormat.format (new Date()) + " " + level + ": " + msg);
    if (cause != null) cause.printStackTrace (m_Writer);
  }
}
