/*
 * Each test prepends PAYER, which connects, logs holder-c in, lists vouchers and sets issuer ACME,
 * and then asserts on the printed output. Pending rows show the payee name without its domain, the
 * quantity with one decimal, a V serial and the expiry date. Any baggage follows as name: value
 * pairs joined by " | ".
 */
package org.renritro.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** pay and pay -B from holder-c's safe to holder-d and holder-e, against the stand-in network. */
public class PaymentTest
{
  private static final String PAYER = StandIn.CONNECT + StandIn.LOGIN_C + "ls vouchers\nset issuer ACME\n";

  @BeforeClass
  public static void network() throws Exception { StandIn.start(); }

  @Test
  public void payThenListPending() throws Exception
  {
    String out = new Shell("").run(PAYER + "pay -v holder-d@wallet.example -q 10 -u GRAM -a GAU\nsleep 12\nls pending\nquit\n");
    assertTrue(out.contains("Payment completed successfully."));
    // Today plus 7 days of 86400000 ms, in the format of the pending date column; a pay with no -t
    // is expected to show this date.
    String date = new SimpleDateFormat("yyyy-MMM-dd").format(new Date(System.currentTimeMillis() + 7 * 86400000L));
    // The quantity is listed as 10.0, not 10.0000 as in voucher rows.
    assertTrue(out.matches("(?s).*\\d\tholder-d\t10\\.0 GRAM of GAU\tV\\d+\t" + date + ".*"));
  }

  @Test
  public void payInMilligramsIsCheckedInGrams() throws Exception
  {
    // 50000 MG is refused as more GAU than the safe holds. 500 MG succeeds and is listed as 0.5
    // GRAM, so both the check and the listing work in grams.
    String out = new Shell("").run(PAYER + "pay -v holder-d@wallet.example -q 50000 -u MG -a GAU\n"
      + "pay -v holder-d@wallet.example -q 500 -u MG -a GAU\nsleep 12\nls pending\nquit\n");
    assertTrue(out.contains("Insufficient quantity of GAU available"));
    assertTrue(out.contains("Payment completed successfully."));
    assertTrue(out.contains("\tholder-d\t0.5 GRAM of GAU\t"));
  }

  @Test
  public void payWithDaysBaggageAndNamedSerial() throws Exception
  {
    Shell sh = new Shell("");
    // A script of only PAYER and quit captures holder-c's voucher list, so a real serial can be
    // named in the third payment.
    String listing = sh.run(PAYER + "quit\n");
    String serial = null;
    double most = 0;
    // Keeps the V serial of the largest ACME GRAM voucher, read from the 4-decimal quantity
    // column.
    for (Matcher m = Pattern.compile("\t(\\d+\\.\\d{4})\t+GRAM\tGAU\tACME\t+(V\\d+)").matcher(listing); m.find(); )
      if (Double.parseDouble(m.group(1)) > most) { most = Double.parseDouble(m.group(1)); serial = m.group(2); }
    // enough tokens first: a payment that has to buy them forgets the serials it was given
    String out = sh.run(PAYER + "buy -n 50\nsleep 4\npay -v holder-d@wallet.example -q 1.5 -u GRAM -a GAU -t 2\nsleep 8\n"
      + "pay -v holder-e@wallet.example -q 1.25 -u GRAM -a GAU -b 3 Border:12 BNote:\"fish & chips\" Bnone:\nsleep 8\n"
      + "pay -v holder-d@wallet.example -q 2 -u GRAM -a GAU -b 1 Border:7 " + serial + "\nsleep 8\nls vouchers\nquit\n");
    // A separate session lists what the three payments left pending.
    String pending = sh.run(PAYER + "ls pending\nquit\n");
    // The first payment used -t 2, so its row should show today plus 2 days.
    String date = new SimpleDateFormat("yyyy-MMM-dd").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
    assertTrue(pending.matches("(?s).*\tholder-d\t1\\.5 GRAM of GAU\tV\\d+\t" + date + ".*"));
    // Either order of the two baggage items is accepted. The quoted value arrives as fish & chips
    // without its quotes, and the empty Bnone: is not checked.
    assertTrue(pending.matches("(?s).*\tholder-e\t1\\.25 GRAM of GAU\tV\\d+\t.*\tBNote: fish & chips \\| Border: 12 \\| .*")
               || pending.matches("(?s).*\tholder-e\t1\\.25 GRAM of GAU\tV\\d+\t.*\tBorder: 12 \\| BNote: fish & chips \\| .*"));
    assertTrue(pending.matches("(?s).*\tholder-d\t2\\.0 GRAM of GAU\tV\\d+\t.*\tBorder: 7 \\| .*"));
    // From the last Index header on, the voucher listing must not contain the chosen serial
    // followed by a tab, so that voucher was used by the named-serial payment.
    assertFalse(out.substring(out.lastIndexOf("Index")).contains(serial + "\t"));
  }

  @Test
  public void batchOfThreePayments() throws Exception
  {
    // Batch lines read payee::quantity:units:asset with an optional fourth field of text; the
    // field between the double colons is empty.
    File batch = File.createTempFile("batch", ".txt"), bad = File.createTempFile("bad", ".txt");
    Files.write(batch.toPath(), ("holder-d@wallet.example::0.75:GRAM:GAU:first of two\nholder-e@wallet.example::0.5:GRAM:GAU\n"
      + "holder-d@wallet.example::0.25:GRAM:GAU\n").getBytes());
    // A quantity that is not a number makes the batch fail with its line number, here 1.
    Files.write(bad.toPath(), "holder-d@wallet.example::oops\n".getBytes());
    // sleep 36 gives the three batch payments time before the bad batch and the listing run.
    String out = new Shell("").run(PAYER + "pay -B " + batch + "\nsleep 36\npay -B " + bad + "\nls pending\nquit\n");
    assertTrue(out.contains("Entire batch from " + batch + " completed successfully!"));
    assertTrue(out.contains("bad batch amount, line 1: oops"));
    // The optional text of a batch line appears in pending as Message: first of two.
    assertTrue(out.matches("(?s).*\tholder-d\t0\\.75 GRAM of GAU\tV\\d+\t.*\tMessage: first of two \\| .*"));
    assertTrue(out.contains("\tholder-e\t0.5 GRAM of GAU\t"));
    assertTrue(out.contains("\tholder-d\t0.25 GRAM of GAU\t"));
  }

  @Test
  public void payerMistakesAreCaught() throws Exception
  {
    // Three bad payments: x as the VS number, -q with no value so -u is read as the quantity, and
    // an unknown unit FOO.
    String out = new Shell("").run(PAYER + "pay -v x -q 1 -u GRAM -a GAU\npay -v holder-d@wallet.example -q -u GRAM -a GAU\n"
      + "pay -v holder-d@wallet.example -q 1 -u FOO -a GAU\nquit\n");
    assertTrue(out.contains("improper VS number, x"));
    assertTrue(out.contains("payment quantity did not parse: -u"));
    assertTrue(out.contains("invalid units, FOO"));
  }
}
