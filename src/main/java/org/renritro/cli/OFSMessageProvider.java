/*
 * Turns the vsc_ofs element that Smack hands over into an OFSMessage. The parser arrives on the
 * vsc_ofs start tag, and the first child must be an opcode from the reply list, or an exception
 * aborts parsing. Each later start tag whose name matches a known field is read with nextText and
 * passed to the matching setter. Other elements are passed over, and the loop ends at the vsc_ofs
 * end tag. The type starts as RESULT and becomes ERROR as soon as an errcode element is seen.
 */
package org.renritro.cli;

import java.util.Arrays;
import java.util.List;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses vsc_ofs IQ packets into OFSMessage objects.
 */
public class OFSMessageProvider implements IQProvider
{
  private static final String M_EndTag = "vsc_ofs";

  /**
   * Matched exactly and case-sensitively after trimming, so REP_PRICE_DATA would be refused.
   */
  private static final List<String> M_ReplyOpcodes = Arrays.asList(
    "REP_publisher_list", "REP_long-phrase_challenge", "REP_login-blob", "REP_network_details",
    "REP_key_params", "REP_safe_init", "REP_safe_data", "REP_questions", "REP_recovery_blob",
    "REP_safe_closed", "REP_tokens_purged", "REP_price_data", "REP_payment_confirmed",
    "REP_payment_sent", "REP_validation", "REP_payment_reverted", "REP_tokens_purchased",
    "REP_voucher_deleted", "REP_voucher_redeemed");

  public OFSMessageProvider()
  {
  }

  /**
   * Parses IQ packets
   * @param parser contains the IQ packet contents
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    OFSMessage ofsMsg = new OFSMessage();
    // Records the element's name and namespace, here vsc_ofs and its namespace, on the packet.
    ofsMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
    ofsMsg.setType(IQ.Type.RESULT);  // Changed to Error as needed

    // The very next event must be the <opcode> start tag; any other event ends parsing with an
    // exception.
    int eventType = parser.next();
    if ((eventType != XmlPullParser.START_TAG) || !parser.getName().equals("opcode"))
      throw new Exception("missing " + M_EndTag + " opcode");
    String opcode = parser.nextText().trim();
    if (!M_ReplyOpcodes.contains(opcode))
      throw new Exception("Unsupported " + M_EndTag + " opcode " + opcode);
    ofsMsg.setOpcode(opcode);

    boolean done = false;
    while (!done) {
      // nextText leaves the parser on each child's end tag, so this call moves on to the next
      // sibling.
      eventType = parser.next();
      if (eventType == XmlPullParser.START_TAG) {
        String name = parser.getName();
        if (name.equals("errcode")) {
          // The errcode text is parsed untrimmed; anything but plain digits throws
          // NumberFormatException out of parseIQ.
          ofsMsg.setErrcode(Integer.parseInt(parser.nextText()));
          // Any errcode, even 0, marks the reply as an error, which makes getChildElementXML write
          // only errcode and errmsg.
          ofsMsg.setType(IQ.Type.ERROR);
        }
        else if (name.equals("errmsg")) ofsMsg.setErrmsg(parser.nextText());
        else if (name.equals("voucher_publisher")) ofsMsg.addVoucherPublisher(parser.nextText().trim());
        else if (name.equals("long_phrase_index1")) ofsMsg.setLong_phrase_index1(Integer.parseInt(parser.nextText().trim()));
        else if (name.equals("long_phrase_index2")) ofsMsg.setLong_phrase_index2(Integer.parseInt(parser.nextText().trim()));
        else if (name.equals("long_phrase_index3")) ofsMsg.setLong_phrase_index3(Integer.parseInt(parser.nextText().trim()));
        else if (name.equals("long_phrase_len")) ofsMsg.setLong_phrase_len(Integer.parseInt(parser.nextText().trim()));
        else if (name.equals("loginblob")) ofsMsg.setLoginblob(parser.nextText().trim());
        else if (name.equals("network_conf_blob")) ofsMsg.setNetwork_conf_blob(parser.nextText().trim());
        else if (name.equals("algorithm")) ofsMsg.setAlgorithm(parser.nextText().trim());
        else if (name.equals("min_length")) ofsMsg.setMin_length(Integer.parseInt(parser.nextText().trim()));
        else if (name.equals("status_msg")) ofsMsg.setStatus_msg(parser.nextText());
        else if (name.equals("priceData")) ofsMsg.setPriceData(parser.nextText().trim());
        else if (name.equals("confirmation")) ofsMsg.setConfirmation(parser.nextText().trim());
        else if (name.equals("validation")) ofsMsg.setValidation(parser.nextText().trim());
        else if (name.equals("purchased")) ofsMsg.setPurchased(parser.nextText().trim());
        else if (name.equals("sync_pending")) ofsMsg.setSyncPending(Boolean.parseBoolean(parser.nextText().trim()));
      }
      else if ((eventType == XmlPullParser.END_TAG) && parser.getName().equals(M_EndTag))
        done = true;
    }
    return ofsMsg;
  }
}
