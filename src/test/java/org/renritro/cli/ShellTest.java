/*
 * Drives the shell's command loop through Shell.run and checks only its printed text, without
 * starting any network. Two tests use Shell.exec instead, which starts a separate JVM and also
 * checks the exit code. Each test builds a new Shell, so its .vshrc holds only
 * connectAtStart=false plus the given rc text, and tests do not share settings.
 */
package org.renritro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Test;

/** The jobs that need no network, run through the shell's own loop. */
public class ShellTest
{
  @Test
  public void startsWithWelcomeAndPrompt() throws Exception
  {
    String out = new Shell("").run("");
    assertTrue(out.startsWith("Welcome to the Voucher Safe Command Line Client\nvsh> "));
  }

  @Test
  public void versionFlagPrintsVersionAndExitsZero() throws Exception
  {
    String[] res = new Shell("").exec("org.renritro.cli.VoucherShell", "--version");
    assertTrue(res[0].contains("Voucher Safe Command Line Interface Client, rev. 1.0.2 21/February/2018"));
    assertEquals("0", res[1]);
  }

  @Test
  public void versionHelpAndMessageOnlyVerbs() throws Exception
  {
    String out = new Shell("").run("version\nhelp\n?\nsplit\nvalidate\nshow\nverify\nprices\ncreate\nclose\nrecovery\nredeem\npickup\nrecover\n");
    assertTrue(out.contains("vsh> Voucher Safe Command Line Interface Client, rev. 1.0.2"));
    // split takes a regex, so the parentheses are escaped; the limit -1 keeps trailing empty
    // pieces, so pieces minus one is the match count even when the text ends the output. help and
    // ? give 2.
    assertEquals(2, out.split("see vsh-manual.txt \\(in .jar\\)", -1).length - 1);
    assertEquals(7, out.split("Not yet implemented, use a graphical client.", -1).length - 1);
    assertTrue(out.contains("Not yet implemented, edit ~/.vouchers/.vshrc"));
    assertTrue(out.contains("Not yet implemented, use verifier standalone program."));
    // pickup and recover print nothing: two bare prompts end the output
    assertTrue(out.endsWith("vsh> vsh> vsh> "));
    // The help text points to vsh-manual.txt in the jar, so the resource must be on the classpath.
    assertTrue(getClass().getResource("/vsh-manual.txt") != null);
  }

  @Test
  public void setIssuerNeedsVouchersAndAValue() throws Exception
  {
    // The fresh shell has never listed vouchers, so the issuer cannot be found; without a value
    // the usage line is printed.
    String out = new Shell("").run("set issuer ACME\nset issuer\n");
    assertTrue(out.contains("No vouchers found for Issuer ACME; do ls vouchers first?"));
    assertTrue(out.contains("Usage: set issuer [issuer]"));
  }

  @Test
  public void commandsNeedingLoginOrConnectionSayWhy() throws Exception
  {
    // No connect is typed and connectAtStart is false, so login fails for lack of an OFS
    // connection rather than for bad credentials.
    String out = new Shell("").run("ls vouchers\nlogin -v 123-456@wallet.example -p 1234\nfrobnicate\n");
    assertTrue(out.contains("Cannot list safe contents; log in first"));
    assertTrue(out.contains("No OFS connection, cannot initiate login"));
    assertTrue(out.contains("Unrecognized command, frobnicate"));
  }

  @Test
  public void quitByeAndExitLeaveVshrcWritten() throws Exception
  {
    // Each verb gets its own Shell and home. The version typed after the exit verb must not run,
    // so the output ends at "Exiting.".
    for (String verb : new String[] { "quit", "bye", "exit" }) {
      Shell sh = new Shell("");
      String out = sh.run(verb + "\nversion\n");
      assertTrue(out.endsWith("Exiting.\n"));
      // The written rc has no tokenLotSize line, so finding tokenLotSize=50 shows the shell
      // rewrote .vshrc on exit.
      assertTrue(new String(Files.readAllBytes(sh.file(".vshrc").toPath())).contains("tokenLotSize=50"));
    }
  }

  @Test
  public void genhashesPrintsSevenAccountHashes() throws Exception
  {
    // Runs under the de_DE locale set by exec, where the decimal point is a comma.
    String[] res = new Shell("").exec("genhashes");
    assertEquals(7, res[0].split("\n").length);
    assertTrue(res[0].startsWith("holder-a@wallet.example = T0hbBrB5Leo+SpZUtHp2hAgWckA=\n"));
    assertEquals("0", res[1]);
  }
}
