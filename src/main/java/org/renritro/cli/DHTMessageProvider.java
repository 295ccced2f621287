/*
 * Turns a vsc_dht IQ element into a DHTMessage. parseIQ requires the first child to be an opcode
 * element, then loops over parser events until the closing vsc_dht tag, recording errcode and
 * errmsg. Only for REP_records does it hand a record_list to parseRecordList. Both methods advance
 * the same parser, so parseRecordList returns with it on the record_list end tag and parseIQ
 * carries on from there. An errcode switches the message type from RESULT to ERROR, and any other
 * opcode throws.
 */
package org.renritro.cli;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

/**
 * Parses vsc_dht IQ packets into DHTMessage objects.
 */
public class DHTMessageProvider implements IQProvider
{
  private static final String M_EndTag = "vsc_dht";

  public DHTMessageProvider()
  {
  }

  /**
   * Parses IQ packets
   * @param parser contains the IQ packet contents
   */
  public IQ parseIQ(XmlPullParser parser) throws Exception
  {
    DHTMessage dhtMsg = new DHTMessage();
    // Attaches an empty extension that carries the root element's name and namespace, so the
    // result keeps that element identity.
    dhtMsg.addExtension(new DefaultPacketExtension(parser.getName(), parser.getNamespace()));
    dhtMsg.setType(IQ.Type.RESULT);  // Changed to Error as needed
    String opcode = "";
    // The very next event must be the opcode start tag; whitespace text before it gives a TEXT
    // event and ends in the missing-opcode exception.
    int eventType = parser.next();

    if (eventType == XmlPullParser.START_TAG) {
      if (parser.getName().equals("opcode")) {
        opcode = parser.nextText().trim();
        dhtMsg.setOpcode(opcode);

        boolean done = false;
        // Opcode matching ignores case, so "rep_records" also selects this branch.
        if (opcode.equalsIgnoreCase("REP_records")) {
          while (!done) {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
              if (parser.getName().equals("errcode")) {
                // The error code text is not trimmed, so " 5" or any non-numeric text makes
                // parseInt throw NumberFormatException out of parseIQ.
                dhtMsg.setErrcode(Integer.parseInt(parser.nextText()));
                dhtMsg.setType(IQ.Type.ERROR);
              }
              else if (parser.getName().equals("errmsg"))
                dhtMsg.setErrmsg(parser.nextText());
              else if (parser.getName().equals("record_list"))
                parseRecordList(parser, dhtMsg);
              // nextText has already moved the parser onto the child's end tag, so skipping the
              // END_TAG check loses nothing.
              continue;
            }
            else
              if (eventType == XmlPullParser.END_TAG)
                if (parser.getName().equals(M_EndTag))
                  done = true;
          } // end END_TAG loop #1
        }
        else if (opcode.equalsIgnoreCase("REP_records_marked") ||
                 opcode.equalsIgnoreCase("REP_receipt_stored")) {
          while (!done) {
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
              if (parser.getName().equals("errcode")) {
                dhtMsg.setErrcode(Integer.parseInt(parser.nextText()));
                dhtMsg.setType(IQ.Type.ERROR);
              }
              else if (parser.getName().equals("errmsg"))
                dhtMsg.setErrmsg(parser.nextText());
              continue;
            }
            else
              if (eventType == XmlPullParser.END_TAG)
                if (parser.getName().equals(M_EndTag))
                  done = true;
          } // end END_TAG loop #2
        }
        else
          throw new Exception("Unsupported " + M_EndTag + " opcode " + opcode);
      }  // if "opcode"
      else
        throw new Exception("missing " + M_EndTag + " opcode");
    }  // if START_TAG
    else
      throw new Exception("missing " + M_EndTag + " opcode");

    return(dhtMsg);
  } // end parseIQ()

  private void parseRecordList(XmlPullParser parser, DHTMessage dhtMsg)
    throws Exception
  {
    if ((null == parser) || (null == dhtMsg)) throw new Exception("Null input passed");

    boolean done = false;
    while (!done) {
      int eventType = parser.next();

      if (eventType == XmlPullParser.START_TAG) {
        if (parser.getName().equals("record")) {
          // Require the record id (first attribute)
          if (parser.getAttributeCount() < 1) throw new Exception("Record id missing on DHT <record>");
          // Reads the first attribute whatever its name; e.g. <record id="7">abc</record> stores
          // id 7 with text "abc".
          String idTxt = parser.getAttributeValue(0);
          if (idTxt.isEmpty()) throw new Exception("Record id missing on DHT <record>");
          Integer id = null;
          try {
            id = Integer.parseInt(idTxt);
          }
          catch (NumberFormatException nfe) {
            throw new Exception("Non-numeric record id on DHT <record>", nfe);
          }
          // nextText leaves the parser on </record>; a record containing child elements makes
          // nextText throw.
          String rec = parser.nextText();
          if (rec.isEmpty()) throw new Exception("Empty DHT <record/>");

          dhtMsg.addRecord(id, rec);
        }  // if "record"
      }  // if START_TAG
      else
        if (eventType == XmlPullParser.END_TAG)
          if (parser.getName().equals("record_list"))
            done = true;
    }  // while

    return;
  } // end parseRecordList()

} /* eof DHTMessageProvider.java */
