/*
 * Runs buy, merge and rm voucher through the shell against the network from StandIn.start. Serials
 * are read from an earlier ls vouchers listing and typed into later commands. Each call to
 * Shell.run starts a new shell that must connect and log in again, while the home directory and
 * .vshrc persist between calls. Listings are checked only after the last "Index" in the output, so
 * only the final listing counts.
 */
package org.renritro.cli;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/** buy, merge and rm voucher against the stand-in network, in holder-a's safe. */
public class VoucherTest
{
  /**
   * Shares one network process with every other test class in the JVM.
   */
  @BeforeClass
  public static void network() throws Exception { StandIn.start(); }

  /** The serial of the voucher of this amount in an ls vouchers listing. */
  static String serial(String listing, String amount)
  {
    // The quoted amount must directly follow a tab, so "5.0000" does not match "15.0000". Returns
    // the first row's V serial, or null if no row matches.
    Matcher m = Pattern.compile("\t" + Pattern.quote(amount) + "\t\tGRAM\tGAU\tACME\t\t(V\\d+)").matcher(listing);
    return m.find() ? m.group(1) : null;
  }

  @Test
  public void buyMergeAndRemove() throws Exception
  {
    // With tokenLotSize=10, a bare buy buys 10 tokens and buy -n 5 falls below the minimum of 10.
    Shell sh = new Shell("tokenLotSize=10\n");
    String before = sh.run(StandIn.CONNECT + StandIn.LOGIN_A + "ls vouchers\nquit\n");
    // The 1.0000 voucher is the one removed as expired at the end of the test.
    String five = serial(before, "5.0000"), ten = serial(before, "10.0000"), expired = serial(before, "1.0000");

    // The sleeps give each purchase time to finish before the next command and the listings.
    String bought = sh.run(StandIn.CONNECT + StandIn.LOGIN_A + "ls vouchers\nset issuer ACME\nbuy -n 5\nbuy -n 20 NOSUCH\n"
      + "buy\nsleep 3\nbuy -n 20 " + five + "\nsleep 3\nls tokens\nls vouchers\nquit\n");
    assertTrue(bought.contains("Illegal token count, 5; min 10 max 200"));
    assertTrue(bought.contains("Voucher serial number NOSUCH not found in safe"));
    // 10 from the bare buy plus 20 from the named voucher.
    assertTrue(bought.contains("30 tokens available"));
    // 10 tokens of 0.001 g came out of the smallest voucher, 20 out of the one named
    String changed = serial(bought.substring(bought.lastIndexOf("Index")), "4.9800");
    // 2.4900 is what remains after 10 × 0.001 g are taken out.
    assertTrue(bought.substring(bought.lastIndexOf("Index")).contains("\t2.4900\t\tGRAM"));
    // The trailing tab stops a longer serial that starts with the same digits from matching.
    assertFalse(bought.substring(bought.lastIndexOf("Index")).contains(five + "\t"));

    // The first merge names one voucher and is refused. The second merges 10.0000 and 4.9800 into
    // 14.9800.
    String merged = sh.run(StandIn.CONNECT + StandIn.LOGIN_A + "ls vouchers\nmerge -i ACME " + ten + "\nmerge -i ACME " + ten
      + " " + changed + "\nls tokens\nls vouchers\nquit\n");
    assertTrue(merged.contains("must select at least two vouchers to merge"));
    assertTrue(merged.contains("voucher merge completed"));
    // 30 - 12 = 18, the tokens left after the merge.
    assertTrue(merged.contains("18 tokens available"));
    assertTrue(merged.substring(merged.lastIndexOf("Index")).contains("\t14.9800\t\tGRAM"));

    String removed = sh.run(StandIn.CONNECT + StandIn.LOGIN_A + "ls vouchers\nset issuer ACME\nrm voucher " + expired + "\nls vouchers\nquit\n");
    assertTrue(removed.contains("Expired voucher deleted successfully."));
    assertFalse(removed.substring(removed.lastIndexOf("Index")).contains(expired + "\t"));
  }

  @Test
  public void mergeBuysTokensFirst() throws Exception
  {
    // The default rc gives a lot size of 50, the value the shell writes to .vshrc.
    Shell sh = new Shell("");
    String login = StandIn.CONNECT + "login -v holder-j@wallet.example -p 9999 -l junipercove11 -h sesame-juliet\n";
    String listing = sh.run(login + "ls vouchers\nquit\n");
    // The safe holds no tokens yet, so the merge must buy some first; sleep 6 lets the purchase
    // and the merge finish.
    String out = sh.run(login + "ls vouchers\nmerge -i ACME " + serial(listing, "4.0000") + " " + serial(listing, "3.0000")
      + "\nsleep 6\nls vouchers\nls tokens\nquit\n");
    assertTrue(out.contains("Insufficient tokens available; purchasing tokens to do merge"));
    assertTrue(out.substring(out.lastIndexOf("Index")).contains("\t7.0000\t\tGRAM"));
    // 50 bought - 12 spent on the merge = 38.
    assertTrue(out.contains("38 tokens available"));
  }

  @Test
  public void removeRefusesAnUnexpiredVoucher() throws Exception
  {
    Shell sh = new Shell("");
    String listing = sh.run(StandIn.CONNECT + StandIn.LOGIN_B + "ls vouchers\nquit\n");
    String twenty = serial(listing, "20.0000");
    String out = sh.run(StandIn.CONNECT + StandIn.LOGIN_B + "ls vouchers\nset issuer ACME\nrm voucher " + twenty + "\nquit\n");
    // The 20.0000 voucher has not expired, so rm voucher is refused.
    assertTrue(out.contains("Voucher with serial " + twenty + " is not expired!"));
  }
}
