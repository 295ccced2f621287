/*
 * Payer scripts run first and sleep so that payments wait for holder-i. Payments are then picked
 * up either by exec of VoucherShell with the WEB flags plus a selector, or by receive and fetch
 * inside a Shell script. exec returns the printed output in element 0 and a result code as text in
 * element 1. Tests assert 0 after a run that found or missed a payment, and 2 for misuse.
 */
package org.renritro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Receiving in webserver mode and with receive (holder-h pays holder-i), and reclaiming an
 * expired payment during fetch on the network whose days last two seconds.
 */
public class ReceiveTest
{
  private static final String PAY = StandIn.CONNECT + StandIn.LOGIN_H + "ls vouchers\nset issuer ACME\n";
  private static final String[] WEB = { "-w", "-h", "127.0.0.1", "-p", "5233", "-x", "ofs.wallet-net.example" };

  @BeforeClass
  public static void network() throws Exception
  {
    StandIn.start();
    // Both networks are started before any test because fetchReclaimsAnExpiredPayment connects
    // with CONNECT_SHORT.
    StandIn.startShortDays();
  }

  /**
   * Copies WEB first and the extra flags after it into one array, so each exec gets the fixed
   * webserver flags followed by the selector.
   */
  private static String[] web(Shell sh, String... more) throws Exception
  {
    String[] args = new String[WEB.length + more.length];
    System.arraycopy(WEB, 0, args, 0, WEB.length);
    System.arraycopy(more, 0, args, WEB.length, more.length);
    return sh.exec("org.renritro.cli.VoucherShell", args);
  }

  @Test
  public void webserverModeReceivesByPayerAndByBaggage() throws Exception
  {
    new Shell("").run(PAY + "pay -v holder-i@wallet.example -q 2 -u GRAM -a GAU\nsleep 8\n"
      + "pay -v holder-i@wallet.example -q 1 -u GRAM -a GAU -b 2 Border:12 Bref:007\nsleep 8\nquit\n");
    Shell payee = new Shell("");
    // The exec runs below take no typed login, so holder-i's credentials are written to .vshlogin
    // in the payee's home.
    try (FileWriter w = new FileWriter(payee.file(".vshlogin"))) {
      w.write("vsnum=holder-i@wallet.example\npin=8888\nlongphrase=islandkite99\npassphrase=sesame-india\n");
    }
    // -b order:12 selects the payment carrying that baggage item. In the JSON reply the names
    // appear without their leading B, order is a bare number and ref stays quoted.
    String[] byBaggage = web(payee, "-b", "order:12");
    assertEquals("0", byBaggage[1]);
    assertTrue(byBaggage[0].contains("{ \"PAYER\":\"holder-h@wallet.example\", \"AMOUNT\":1.0000, \"UNITS\":\"GRAM\", "
      + "\"ASSET\":\"GAU\", \"ISSUER\":\"ACME\", \"order\":12, \"ref\":\"007\" }"));
    String[] byPayer = web(payee, "-v", "holder-h@wallet.example");
    assertTrue(byPayer[0].contains("\"AMOUNT\":2.0000"));
    // The earlier run already took the 2-gram payment, so the same request prints NOT FOUND but
    // still ends with code 0.
    String[] again = web(payee, "-v", "holder-h@wallet.example");
    assertTrue(again[0].contains("NOT FOUND"));
    assertEquals("0", again[1]);

    // A run with no selector, or with -h missing its value, ends with code 2.
    assertEquals("2", web(payee)[1]);
    assertEquals("2", payee.exec("org.renritro.cli.VoucherShell", "-w", "-h")[1]);
    // -v placed before -w is rejected: the message goes to errors.log, not the output, and the
    // code is 2.
    String[] early = payee.exec("org.renritro.cli.VoucherShell", "-v", "holder-h@wallet.example", "-w", "-h", "127.0.0.1", "-p", "5233");
    assertTrue(new String(Files.readAllBytes(payee.file("errors.log").toPath())).contains("Cannot specify payer VS# outside webserver mode"));
    assertEquals("2", early[1]);
  }

  @Test
  public void receiveCommandPicksUpThePayment() throws Exception
  {
    new Shell("").run(PAY + "pay -v holder-i@wallet.example -q 0.5 -u GRAM -a GAU -b 1 Bnote:receive\nsleep 8\nquit\n");
    // The same receive twice: the first takes the payment, the second finds nothing and prints NOT
    // FOUND at the prompt.
    String out = new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_I + "receive -b note:receive\nreceive -b note:receive\nquit\n");
    assertTrue(out.contains("Selected incoming payment received."));
    assertTrue(out.contains("vsh> NOT FOUND"));
  }

  @Test
  public void fetchReclaimsAnExpiredPayment() throws Exception
  {
    Shell payer = new Shell("");
    // -t 1 gives a one-day term, which on this network has passed by the later fetch. That fetch
    // returns the 3 GRAM to holder-f's vouchers and empties pending.
    String out = payer.run(StandIn.CONNECT_SHORT + StandIn.LOGIN_F + "ls vouchers\nset issuer ACME\n"
      + "pay -v holder-g@wallet.example -q 3 -u GRAM -a GAU -t 1\nsleep 10\nls pending\nfetch\nls vouchers\nls pending\nquit\n");
    assertTrue(out.contains("Processing an unclaimed payment..."));
    assertTrue(out.contains("\t3.0000\t\tGRAM\tGAU\tACME"));
    assertTrue(out.endsWith("No pending payments in safe\nvsh> Exiting.\n"));
    // holder-g's fetch has nothing to process because the payment was already reclaimed.
    String payee = new Shell("").run(StandIn.CONNECT_SHORT + StandIn.LOGIN_G + "fetch\nquit\n");
    assertTrue(payee.contains("There are no housekeeping items"));
    assertFalse(payee.contains("Processing incoming payment"));
  }
}
