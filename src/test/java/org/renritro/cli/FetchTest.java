/*
 * Each test drives Shell sessions with scripted command text and asserts on the console output
 * returned. StandIn is started once before all tests. Payer scripts run first, with sleeps, so
 * that the payee's fetch finds the payments waiting. Message counts split the output on the
 * message with limit -1, which keeps trailing empty pieces; pieces minus one equals the number of
 * occurrences even when the message ends the output.
 */
package org.renritro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * fetch on both sides of a payment from holder-f to holder-g, then the receipts, a voucherless
 * holder-l fetching holder-k's payments, and holder-m, who cannot buy tokens, fetching a payment
 * from holder-h, against the stand-in network.
 */
public class FetchTest
{
  @BeforeClass
  public static void network() throws Exception { StandIn.start(); }

  @Test
  public void fetchPicksUpPaymentsAndFilesReceipts() throws Exception
  {
    Shell payer = new Shell(""), payee = new Shell("");
    payer.run(StandIn.CONNECT + StandIn.LOGIN_F + "ls vouchers\nset issuer ACME\n"
      + "pay -v holder-g@wallet.example -q 4 -u GRAM -a GAU\nsleep 10\n"
      + "pay -v holder-g@wallet.example -q 3 -u GRAM -a GAU -b 1 Border:12\nsleep 10\nquit\n");

    // The payee fetches, lists, fetches again and runs housekeeping and refresh, so the commands
    // after the first fetch find nothing left to process.
    String got = payee.run(StandIn.CONNECT + StandIn.LOGIN_G + "fetch\nls vouchers\nls receipts\nfetch\nhousekeeping\nrefresh\nquit\n");
    assertTrue(got.contains("Housekeeping completed successfully."));
    // Voucher rows are tab-separated: quantity to 4 decimals, an empty column, units, asset and
    // issuer.
    assertTrue(got.contains("\t4.0000\t\tGRAM\tGAU\tACME"));
    // (?s) lets .* cross line breaks, so matches() searches the whole output. The escaped \*
    // precedes the V serial at the row's end.
    assertTrue(got.matches("(?s).*\t3\\.0000\t\tGRAM\tGAU\tReceived\tholder-f@wallet.example\t.*\t\\*V\\d+.*"));
    assertEquals(3, got.split("There are no housekeeping items", -1).length - 1);

    // rm receipt with no id or serial should print the usage line rather than delete anything.
    String filed = payer.run(StandIn.CONNECT + StandIn.LOGIN_F + "fetch\nls receipts\nls pending\n"
      + "ls receipts -t holder-g\nls receipts -f holder-g\nrm receipt\nrm receipt 1\nls receipts\nrm receipt -a\nls receipts\nquit\n");
    assertTrue(filed.matches("(?s).*\t4\\.0000\t\tGRAM\tGAU\tPaid\tholder-g@wallet.example\t.*"));
    assertTrue(filed.contains("No pending payments in safe"));
    assertTrue(filed.contains("No receipts matching criteria"));
    assertTrue(filed.contains("Usage: rm [receipt|voucher] <id>|<serial> [-a]"));
    // Two deletions succeed: rm receipt 1 and rm receipt -a.
    assertEquals(2, filed.split("Receipt\\(s\\) deleted successfully", -1).length - 1);
    assertTrue(filed.endsWith("This safe contains no receipts\nvsh> Exiting.\n"));
    // This slice runs from the first deletion message up to the second, covering the ls receipts
    // run after receipt 1 was removed.
    String afterOne = filed.substring(filed.indexOf("Receipt(s) deleted successfully"), filed.lastIndexOf("Receipt(s) deleted successfully"));
    // Exactly one Paid row in that slice shows that one of the two receipts was deleted.
    assertEquals(1, afterOne.split("\tPaid\t", -1).length - 1);
  }

  @Test
  public void voucherlessPayeeFetchesTwoPaymentsWithOnePurchase() throws Exception
  {
    new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_K + "ls vouchers\nset issuer ACME\n"
      + "pay -v holder-l@wallet.example -q 6 -u GRAM -a GAU\nsleep 10\npay -v holder-l@wallet.example -q 2 -u GRAM -a GAU\nsleep 10\nquit\n");
    String got = new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_L + "fetch\nsleep 2\nls receipts\nls vouchers\nfetch\nquit\n");
    // holder-l starts with no vouchers, yet both payments are processed.
    assertEquals(2, got.split("Incoming payment processed successfully.", -1).length - 1);
    assertTrue(got.contains("Housekeeping completed successfully."));
    // The voucher rows checked next go from 6.0000 to 5.9500, 0.0500 taken for tokens, while the
    // 2.0000 voucher stays whole.
    assertEquals(2, got.split("\tReceived\tholder-k@wallet.example\t", -1).length - 1);
    // one purchase of tokens, paid from the first voucher received
    assertTrue(got.contains("\t5.9500\t\tGRAM\tGAU\tACME") && got.contains("\t2.0000\t\tGRAM\tGAU\tACME"));
    assertTrue(got.contains("There are no housekeeping items"));
  }

  /**
   * The 120000 ms timeout fails the test instead of letting it hang if fetch or receive never
   * returns.
   */
  @Test(timeout = 120000)
  public void fetchAndReceiveEndWhenTheTokensCannotBeBought() throws Exception
  {
    // holder-m's 0.01 GRAM cannot pay for a lot of 50 tokens
    new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_H + "ls vouchers\nset issuer ACME\n"
      + "pay -v holder-m@wallet.example -q 1 -u GRAM -a GAU\nsleep 10\nquit\n");
    // Passing needs the script to reach ls tokens and see zero tokens, so both fetch and receive
    // must return without buying.
    assertTrue(new Shell("").run(StandIn.CONNECT + StandIn.LOGIN_M + "fetch\nreceive -v holder-h\nls tokens\nquit\n").contains("vsh> 0 tokens available"));
  }
}
