/*
 * Starts the network process at most once per JVM for each variant, and holds the shell lines that
 * tests put before their own commands. start uses network.xml unchanged. startShortDays writes a
 * copy in which a day lasts 2000 ms and each port 52NN becomes 62NN, so both networks can run at
 * the same time. Both methods are synchronized and check their static Process field, so several
 * test classes calling them from @BeforeClass reuse one running process.
 */
package org.renritro.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Test helper: starts the stand-in network of stubs/ for the test run, and the shell lines that
 * reach it. The second network runs on ports 1000 higher, with a day of payment lifetime lasting
 * two seconds.
 */
public final class StandIn
{
  // A login must wait for the publisher list, which the shell takes in on another thread.
  public static final String CONNECT = "connect 127.0.0.1 5233 ofs.wallet-net.example\nsleep 1\n";
  /**
   * Port 6233 is 5233 after the port rewrite in startShortDays.
   */
  public static final String CONNECT_SHORT = "connect 127.0.0.1 6233 ofs.wallet-net.example\nsleep 1\n";
  /**
   * Each LOGIN line names a different holder, so each test class can work in its own safe;
   * VoucherTest uses holder-a and holder-b.
   */
  public static final String LOGIN_A = "login -v holder-a@wallet.example -p 1234 -l horsebattery7 -h sesame-alpha\n";
  public static final String LOGIN_B = "login -v holder-b@wallet.example -p 5678 -l monkeydish42 -h sesame-bravo\n";
  public static final String LOGIN_C = "login -v holder-c@wallet.example -p 1111 -l copperkettle3 -h sesame-charlie\n";
  public static final String LOGIN_D = "login -v holder-d@wallet.example -p 2222 -l dustyharbor44 -h sesame-delta\n";
  public static final String LOGIN_F = "login -v holder-f@wallet.example -p 4444 -l foxtrotmoon66 -h sesame-foxtrot\n";
  public static final String LOGIN_G = "login -v holder-g@wallet.example -p 6666 -l gingerwharf77 -h sesame-golf\n";
  public static final String LOGIN_H = "login -v holder-h@wallet.example -p 7777 -l harborlight88 -h sesame-hotel\n";
  public static final String LOGIN_I = "login -v holder-i@wallet.example -p 8888 -l islandkite99 -h sesame-india\n";
  public static final String LOGIN_K = "login -v holder-k@wallet.example -p 1357 -l kestrelpond13 -h sesame-kilo\n";
  public static final String LOGIN_L = "login -v holder-l@wallet.example -p 2468 -l lanternmoss24 -h sesame-lima\n";
  public static final String LOGIN_M = "login -v holder-m@wallet.example -p 1470 -l meadowlark35 -h sesame-mike\n";

  /**
   * These stay null until launch succeeds. The shutdown hook added in launch destroys the
   * processes when the test JVM ends.
   */
  private static Process m_Network, m_ShortDays;

  public static synchronized void start() throws Exception
  {
    if (m_Network == null) m_Network = launch(new File("stubs/network.xml"));
  }

  public static synchronized void startShortDays() throws Exception
  {
    if (m_ShortDays != null) return;
    // The two rewrites act on the exact literals only. For example, dayMillis="86400000" becomes
    // "2000" and port="5233" becomes port="6233". A value written any other way is left unchanged.
    String conf = new String(Files.readAllBytes(new File("stubs/network.xml").toPath()))
      .replace("dayMillis=\"86400000\"", "dayMillis=\"2000\"").replaceAll("port=\"52(\\d\\d)\"", "port=\"62$1\"");
    // The copy goes to a temp file, and launch passes its absolute path because the process runs
    // in the stubs directory.
    File file = File.createTempFile("network", ".xml");
    Files.write(file.toPath(), conf.getBytes());
    m_ShortDays = launch(file);
  }

  private static Process launch(File conf) throws Exception
  {
    // The jar path is relative, so it resolves against the working directory stubs, not the test's
    // own working directory.
    Process net = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
      "-jar", "target/vsh-standin-1.0.2.jar", conf.getAbsolutePath()).directory(new File("stubs")).redirectErrorStream(true).start();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> net.destroy()));
    BufferedReader out = new BufferedReader(new InputStreamReader(net.getInputStream()));
    String line;
    // Blocks the caller until the ready line appears in the merged stdout and stderr; Network
    // prints that line only after every service has started.
    while ((line = out.readLine()) != null && !line.contains("Stand-in network ready")) { }
    // A null line means the output ended before the ready line, so the process stopped during
    // startup.
    if (line == null) throw new IllegalStateException("stand-in network did not start");
    // Keeps reading the remaining output so the child's pipe never fills up and stalls it.
    new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
    return net;
  }
}
