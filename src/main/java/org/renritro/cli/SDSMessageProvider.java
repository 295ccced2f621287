/*
 * Turns the vsc_sds element that Smack hands over into an SDSMessage. After a required opcode from
 * the reply list, it reads errcode, errmsg, filename and file children until the vsc_sds end tag.
 * It marks the reply ERROR when an errcode appears.
 */
package org.renritro.cli;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses vsc_sds IQ packets into SDSMessage objects.
 */
public class SDSMessageProvider implements IQProvider
{
  private static final String M_EndTag = "vsc_sds";

  /**
   * Exact, case-sensitive match after trimming; anything else throws.
   */
  private static final List<String> M_ReplyOpcodes = Arrays.asList(
    "REP_voucher_list", "REP_token_list", "REP_receipt_list", "REP_payment_list",
    "REP_payment_deleted", "REP_receipt_stored", "REP_payment_stored", "REP_receipts_deleted");

  public SDSMessageProvider()
  {
  }

  /**
   * Parses IQ packets
   * @param parser contains the IQ packet contents
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    SDSMessage sdsMsg = new SDSMessage();
    sdsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
    sdsMsg.setType(IQ.Type.RESULT);  // Changed to Error as needed

    int eventType = parser.next();
    if ((eventType != XmlPullParser.START_TAG) || !parser.getName().equals("opcode"))
      throw new Exception("missing " + M_EndTag + " opcode");
    String opcode = parser.nextText().trim();
    if (!M_ReplyOpcodes.contains(opcode))
      throw new Exception("Unsupported " + M_EndTag + " opcode " + opcode);
    sdsMsg.setOpcode(opcode);

    boolean done = false;
    while (!done) {
      eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("errcode")) {
          // Untrimmed; the code must be plain digits or parseIQ throws NumberFormatException.
          sdsMsg.setErrcode(Integer.parseInt(parser.nextText()));
          sdsMsg.setType(IQ.Type.ERROR);
        }
        else if (name.equals("errmsg")) sdsMsg.setErrmsg(parser.nextText());
        else if (name.equals("filename")) {
          // a bare filename names the stored file; inside <del_list/> it names a deleted one
          String fname = parser.nextText().trim();
          // The opcode, not the element's position, decides: for REP_receipts_deleted every
          // filename joins the delete list, and for other opcodes the last one wins.
          if (opcode.equals("REP_receipts_deleted")) sdsMsg.addReceiptToDelList(fname);
          else sdsMsg.setFilename(fname);
        }
        else if (name.equals("file")) {
          // The name attribute is read before nextText, which moves the parser past the start tag
          // and its attributes.
          String fname = parser.getAttributeValue(null, "name");
          if ((fname == null) || fname.isEmpty()) throw new Exception("File name missing on SDS <file>");
          // A repeated name replaces the earlier blob; an empty body is stored as an empty blob.
          sdsMsg.addFile(fname, parser.nextText().trim());
        }
      }
      else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag))
        done = true;
    }
    return sdsMsg;
  }
}
