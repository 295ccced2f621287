/*
 * Each test runs one scripted Shell session and checks the printed lines. The text passed to Shell
 * holds settings lines such as valueCurrency=USD, and extra arguments to run are start flags.
 */
package org.renritro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;

import org.junit.BeforeClass;
import org.junit.Test;

/** connect, login, logout, disconnect and the listings, against the stand-in network. */
public class SessionTest
{
  @BeforeClass
  public static void network() throws Exception { StandIn.start(); }

  @Test
  public void connectAndDisconnect() throws Exception
  {
    // The non-numeric port is refused, and the later disconnect still reports the first
    // connection.
    String out = new Shell("").run(StandIn.CONNECT + "connect host x\ndisconnect\nquit\n");
    assertTrue(out.contains("Connected to OFS ofs.wallet-net.example at 127.0.0.1:5233"));
    assertTrue(out.contains("connect: non-numeric port number, x"));
    assertTrue(out.contains("Disconnected from OFS 127.0.0.1:5233"));
  }

  @Test
  public void startFlagsConnectAtStart() throws Exception
  {
    // connectAtStart=true with -h, -p and -x connects before the script, which is only quit, is
    // read.
    String out = new Shell("connectAtStart=true\n").run("quit\n", "-h", "127.0.0.1", "-p", "5233", "-x", "ofs.wallet-net.example");
    assertTrue(out.contains("Connected to ofs.wallet-net.example at 127.0.0.1:5233"));
  }

  @Test
  public void loginWithFlagsThenLogout() throws Exception
  {
    String out = new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_A + "logout\nquit\n");
    assertTrue(out.contains("Logged into VS holder-a@wallet.example"));
    assertTrue(out.contains("Logged out of holder-a@wallet.example"));
  }

  @Test
  public void loginAnsweringPrompts() throws Exception
  {
    // Without -p and -h, login prompts for the PIN and then the full passphrase, and takes the
    // next two script lines as the answers.
    String out = new Shell("").run(StandIn.CONNECT + "login -v holder-b@wallet.example -l monkeydish42\n5678\nsesame-bravo\nquit\n");
    assertTrue(out.contains("Enter PIN: "));
    assertTrue(out.contains("Enter full passphrase: "));
    assertTrue(out.contains("Logged into VS holder-b@wallet.example"));
  }

  @Test
  public void autoLoginFromVshlogin() throws Exception
  {
    Shell sh = new Shell("");
    try (FileWriter w = new FileWriter(sh.file(".vshlogin"))) {
      w.write("vsnum=holder-b@wallet.example\npin=5678\nlongphrase=monkeydish42\npassphrase=sesame-bravo\n");
    }
    // login -a reads holder-b's credentials from the .vshlogin written above.
    assertTrue(sh.run(StandIn.CONNECT + "login -a\nquit\n").contains("Logged into VS holder-b@wallet.example"));
  }

  @Test
  public void wrongPinOrPassphraseLeavesUserLoggedOut() throws Exception
  {
    // The first attempt has a wrong PIN, the second a wrong passphrase. Each is followed by ls
    // tokens to show that no login took effect.
    String out = new Shell("").run(StandIn.CONNECT
      + "login -v holder-a@wallet.example -p 9999 -l horsebattery7 -h sesame-alpha\nls tokens\n"
      + "login -v holder-a@wallet.example -p 1234 -l horsebattery7 -h wrong-pass\nls tokens\nquit\n");
    // A bad PIN is reported with code 404; a bad passphrase as a mismatch of long-phrase and
    // passphrase.
    assertTrue(out.contains("unknown voucher safe or PIN, code 404"));
    assertTrue(out.contains("no match using entered long-phrase and passphrase"));
    // Exactly two refusals, one for each ls tokens.
    assertEquals(2, out.split("Cannot list safe contents; log in first", -1).length - 1);
    assertFalse(out.contains("Logged into VS"));
  }

  @Test
  public void listingsAfterLogin() throws Exception
  {
    // valueCurrency=USD adds a USD value to each voucher row and to the issuer total.
    String out = new Shell("valueCurrency=USD\n").run(StandIn.CONNECT + StandIn.LOGIN_B
      + "ls vouchers\nls vouchers -t\nls vouchers -i ACME\nset issuer ACME\nls tokens\nls receipts\nls pending\nquit\n");
    // The row has index 1, 20.0000 GRAM of GAU from ACME, a V serial, the value in USD and then a
    // 1.
    assertTrue(out.matches("(?s).*1\t20\\.0000\t\tGRAM\tGAU\tACME\t\tV\\d+\t.*1225\\.00 USD\t1.*"));
    // The total is shown in the display unit g rather than GRAM.
    assertTrue(out.contains("Total voucher value from ACME: 20.0000 g ( 1225.00 USD )"));
    assertTrue(out.contains("Issuer ACME already set."));
    assertTrue(out.contains("0 tokens available"));
    assertTrue(out.contains("This safe contains no receipts"));
    assertTrue(out.contains("No pending payments in safe"));
  }

  @Test
  public void inactivityLogsOut() throws Exception
  {
    // the shortest session timeout is 5 minutes, checked once a minute
    String out = new Shell("sessionTimeout=5\n").run(StandIn.CONNECT + StandIn.LOGIN_B + "sleep 370\nls tokens\nquit\n");
    // sleep 370 exceeds the 300-second timeout plus one 60-second check interval, 360 seconds, so
    // the auto logout has happened before ls tokens runs.
    assertTrue(out.contains("Auto logout\nLogged out of holder-b@wallet.example"));
    assertTrue(out.contains("Cannot list safe contents; log in first"));
  }

  @Test
  public void quitWhileLoggedIn() throws Exception
  {
    // Script lines after quit are never run, so the output ends with the exit message.
    String out = new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_B + "quit\nls tokens\n");
    assertTrue(out.endsWith("Exiting.\n"));
  }
}
