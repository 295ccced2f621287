/*
 * Tests call the client's classes directly, with no network. signed() builds publisher-style
 * voucher and token XML with a freshly generated RSA key. The tests check signature checks, XML
 * round trips, parsing of an OFS error reply and SpentTokenCache persistence, the latter in a
 * Shell's home directory.
 */
package org.renritro.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.junit.Test;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

/** The rules that the client's own classes carry. */
public class RulesTest
{
  /**
   * Signs the fields text exactly as given, with the same SHA1withRSA algorithm verifySig uses,
   * then wraps the fields and the base64 signature in the root element.
   */
  private static String signed(KeyPair kp, String root, String fields) throws Exception
  {
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initSign(kp.getPrivate());
    sig.update(fields.getBytes());
    return "<" + root + ">" + fields + "<signature>" + StringUtils.encodeBase64(sig.sign(), false)
      + "</signature></" + root + ">";
  }

  @Test
  public void voucherSignatureFailsOnAChangedAmount() throws Exception
  {
    KeyPair vp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    String xml = signed(vp, "voucher", "<serial>V1</serial><issuer>ACME</issuer><asset>GAU</asset>"
      + "<units>GRAM</units><quantity>10.0000</quantity><expiration>4102444800000</expiration><generation>1</generation>");
    XMLVoucher good = XMLVoucher.getVoucherRep(xml);
    assertTrue(good.validateSig(vp.getPublic()));
    // The fields were written in canonical order with 10.0000 already at 4 decimals, so toXML
    // reproduces the input exactly.
    assertEquals(xml, good.toXML());
    // Changing the quantity leaves the signature unchanged, so verification fails.
    assertFalse(XMLVoucher.getVoucherRep(xml.replace("10.0000", "11.0000")).validateSig(vp.getPublic()));
    // toXML("f1") adds a filename attribute, which parsing ignores; equals compares only serial,
    // issuer, quantity and signature, so the result equals the original.
    assertEquals(good, XMLVoucher.getVoucherRep(good.toXML("f1")));
  }

  @Test
  public void providerParsesAnErrorReply() throws Exception
  {
    XmlPullParser parser = new MXParser();
    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
    parser.setInput(new StringReader("<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\"><opcode>REP_login-blob</opcode>"
      + "<errcode>403</errcode><errmsg>no match</errmsg></vsc_ofs>"));
    // next() moves from the document start to the vsc_ofs start tag, where parseIQ begins reading.
    parser.next();
    OFSMessage msg = (OFSMessage) new OFSMessageProvider().parseIQ(parser);
    assertEquals("REP_login-blob", msg.getOpcode());
    assertEquals(403, msg.getErrcode());
    assertEquals("no match", msg.getErrmsg());
    // A reply carrying an errcode comes back as an ERROR-type IQ.
    assertEquals(IQ.Type.ERROR, msg.getType());
  }

  @Test
  public void spentTokenFileSurvivesARestart() throws Exception
  {
    KeyPair vp = KeyPairGenerator.getInstance("RSA").generateKeyPair();
    XMLToken token = XMLToken.getTokenRep(signed(vp, "token", "<serial>T1</serial><issuer>ACME</issuer>"
      + "<asset>GAU</asset><units>GRAM</units><quantity>0.0010</quantity>"));
    Shell sh = new Shell("");
    sh.run("");
    File save = sh.file("spent");
    VoucherShell vsh = new VoucherShell(null, null);
    SpentTokenCache cache = new SpentTokenCache(vsh);
    assertTrue(cache.specifySaveFile(save.getPath()));
    assertTrue(cache.initSpentTokens());
    cache.recordToken(token, "holder-a@wallet.example");
    // Syncing writes the recorded token to the save file so that a second cache can load it.
    cache.syncSpentTokens();

    SpentTokenCache again = new SpentTokenCache(vsh);
    again.specifySaveFile(save.getPath());
    // Until initSpentTokens runs, the new cache has not read the file, so the token counts as
    // unspent.
    assertFalse(again.spentBefore(token));
    assertTrue(again.initSpentTokens());
    assertTrue(again.spentBefore(token));
    // The token is filed under the VS given to recordToken.
    assertEquals(1, again.getSpentTokens("holder-a@wallet.example").size());
    // A path inside a directory that does not exist is refused.
    assertFalse(cache.specifySaveFile(sh.home.getPath() + "/no/such/dir/file"));
  }
}
