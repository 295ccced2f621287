package org.renritro.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.DocumentException;

/**
 * Tokens that the servers have consumed but that may still be listed in the safe's folder, kept
 * per VS number so that they are not offered again. The cache lives in a file, one
 * "VS#&lt;tab&gt;token XML" line per token: by default spentTokens in the log directory, or the file
 * given with -t. It is loaded after login, written and dropped from memory at logout, and
 * written at quit.
 */
public final class SpentTokenCache
{
  public static final String M_DefaultFile = "spentTokens";

  private VoucherShell m_Shell;
  private File m_SaveFile;
  private Hashtable<String, ArrayList<XMLToken>> m_Spent = new Hashtable<String, ArrayList<XMLToken>>();
  private boolean m_Loaded;

  public SpentTokenCache(VoucherShell shell)
  {
    m_Shell = shell;
    m_SaveFile = new File(shell.getLogDir(), M_DefaultFile);
  }

  /**
   * Use another file; it is created if missing and must be writable.
   * @return false if the file cannot be used
   */
  public boolean specifySaveFile(String path)
  {
    File file = new File(path);
    try {
      if (!file.exists() && !file.createNewFile()) return false;
    }
    catch (IOException | SecurityException ioe) {
      m_Shell.log().error("Cannot create spent tokens file " + path, ioe);
      return false;
    }
    if (!file.isFile() || !file.canWrite()) return false;
    m_SaveFile = file;
    return true;
  }

  /**
   * Load the cache from its file; a missing file is an empty cache.
   * @return false if the file could not be read
   */
  public synchronized boolean initSpentTokens()
  {
    m_Spent.clear();
    m_Loaded = true;
    if (!m_SaveFile.exists()) return true;
    try (BufferedReader in = new BufferedReader(new FileReader(m_SaveFile))) {
      String line;
      while ((line = in.readLine()) != null) {
        int tab = line.indexOf('\t');
        if (tab < 1) continue;
        try {
          spentList(line.substring(0, tab)).add(XMLToken.getTokenRep(line.substring(tab + 1)));
        }
        catch (DocumentException de) {
          m_Shell.log().error("Unparseable spent token in " + m_SaveFile, de);
        }
      }
    }
    catch (IOException ioe) {
      m_Shell.log().error("Cannot read spent tokens file " + m_SaveFile, ioe);
      return false;
    }
    return true;
  }

  /**
   * Write the cache to its file, if it was loaded since the last purge.
   */
  public synchronized boolean syncSpentTokens()
  {
    if (!m_Loaded) return true;
    try (PrintWriter out = new PrintWriter(new FileWriter(m_SaveFile))) {
      for (String vsNum : m_Spent.keySet())
        for (XMLToken tok : m_Spent.get(vsNum))
          out.println(vsNum + "\t" + tok.toXML());
    }
    catch (IOException ioe) {
      m_Shell.log().error("Cannot write spent tokens file " + m_SaveFile, ioe);
      return false;
    }
    return true;
  }

  /**
   * Write the cache to its file and drop it from memory; the next login loads it again.
   */
  public synchronized void purgeSpentTokens()
  {
    syncSpentTokens();
    m_Spent.clear();
    m_Loaded = false;
  }

  public synchronized void recordToken(XMLToken token, String vsNumber)
  {
    if ((token == null) || (vsNumber == null)) return;
    if (!m_Loaded) initSpentTokens();
    ArrayList<XMLToken> spent = spentList(vsNumber);
    if (!spent.contains(token)) spent.add(token);
  }

  public synchronized boolean spentBefore(XMLToken token)
  {
    for (ArrayList<XMLToken> spent : m_Spent.values())
      if (spent.contains(token)) return true;
    return false;
  }

  /**
   * @return a copy of the tokens cached for this VS number
   */
  public synchronized ArrayList<XMLToken> getSpentTokens(String vsNumber)
  {
    ArrayList<XMLToken> spent = m_Spent.get(vsNumber);
    return (spent == null) ? new ArrayList<XMLToken>() : new ArrayList<XMLToken>(spent);
  }

  /**
   * Drop tokens that the safe's folder no longer lists.
   * @return true if any was removed
   */
  public synchronized boolean removeTokens(ArrayList<XMLToken> tokens)
  {
    boolean removed = false;
    for (ArrayList<XMLToken> spent : m_Spent.values())
      removed |= spent.removeAll(tokens);
    return removed;
  }

  private ArrayList<XMLToken> spentList(String vsNumber)
  {
    ArrayList<XMLToken> spent = m_Spent.get(vsNumber);
    if (spent == null) {
      spent = new ArrayList<XMLToken>();
      m_Spent.put(vsNumber, spent);
    }
    return spent;
  }
}
