/*
 * Defines an XMPP IQ packet for the DHT exchange, carrying an opcode plus fields that depend on
 * the opcode inside a vsc_dht element. The setters ignore null or empty strings, except setErrmsg,
 * which accepts an empty one, so the string fields keep their non-null defaults; addRecord and
 * markRecord accept only positive IDs. getChildElementXML chooses the fields to emit from the
 * packet type and then the opcode, so error packets carry errcode and errmsg and each other opcode
 * its own subset.
 */
package org.renritro.cli;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public final class DHTMessage extends IQ
{
  private String m_opcode;
  private int m_errcode;
  private String m_errmsg;
  private String m_recipient_hash;
  private String m_secret_hash = "";
  private Hashtable<Integer,String> m_Records;
  private String m_receipt_blob;
  private String m_token_xml;
  private ArrayList<Integer> m_MarkList;
  
  public DHTMessage()
  {
    m_recipient_hash = ""; // this ensures that the recipient hash will always at least be an empty string, never null
    m_errmsg = "";
    m_opcode = "";
    m_token_xml = "";
    m_receipt_blob = "";
    m_Records = new Hashtable<Integer,String>();
    m_MarkList = new ArrayList<Integer>();
  }
  
  public String getOpcode() { return m_opcode; }
  public int getErrcode() { return m_errcode; }
  public String getErrmsg() { return m_errmsg; }
  public String getRecipient_hash() { return m_recipient_hash; }
  public String getSecret_hash() { return m_secret_hash; }
  /**
   * Returns the internal Hashtable itself, so callers read and modify this message's records
   * directly.
   */
  public Hashtable<Integer,String> getRecordList() { return m_Records; }
  public String getReceipt_blob() { return m_receipt_blob; }
  public String getToken() { return m_token_xml; }
  public ArrayList<Integer> getMarkList() { return m_MarkList; }
  
  public void setOpcode (String opcode) { if ((opcode != null) && (!opcode.isEmpty())) m_opcode = new String (opcode); }
  public void setErrcode (int ecode) { m_errcode = ecode; }
  public void setErrmsg (String emsg) { if (emsg != null) m_errmsg = new String (emsg); }
  public void setRecipient_hash (String hash) { if ((hash != null) && (!hash.isEmpty())) m_recipient_hash = new String (hash); }
  public void setSecret_hash (String hash) { if ((hash != null) && (!hash.isEmpty())) m_secret_hash = new String (hash); }
  public void addRecord (int id, String rec)
  {
    if ((rec != null) && (!rec.isEmpty()) && (id > 0)) {
      // A repeated id replaces the earlier record text.
      Integer key = new Integer (id);
      m_Records.put (key, rec);
    }
  }
  public void setReceipt_blob (String receipt) { if ((receipt != null) && (!receipt.isEmpty())) m_receipt_blob = new String (receipt); }
  public void setToken (XMLToken token) { if (token != null) m_token_xml = token.toXML(); }
  /**
   * Duplicate IDs are kept, since the list is appended without checks.
   */
  public void markRecord (int id) { if (id > 0) { Integer rec = new Integer (id); m_MarkList.add (rec); } }
  
  @Override
  public String getChildElementXML()
  {
    // The initial capacity is 10240 characters; larger content simply grows the builder.
    StringBuilder xml = new StringBuilder (1024 * 10);
    xml.append ("<vsc_dht xmlns" + "=\"jabber:iq:voucher-safe#vsc-dht\">");
    xml.append ("<opcode>"+m_opcode+"</opcode>");
    
    // The type is checked before the opcode, so an error packet emits only the opcode, errcode and
    // errmsg, whatever the opcode is.
    if (getType() == IQ.Type.ERROR) {
      xml.append ("<errcode>"+m_errcode+"</errcode>");
      // Only errmsg is escaped; hashes, records, the receipt blob and the token are inserted
      // verbatim and must already be valid XML content.
      xml.append ("<errmsg>"+StringUtils.escapeForXML (m_errmsg)+"</errmsg>");
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_get_records"))
    {
      xml.append ("<recipient_hash>"+m_recipient_hash); xml.append ("</recipient_hash>");
      xml.append ("<secret_hash>"+m_secret_hash+"</secret_hash>");
    }
    else if (m_opcode.equalsIgnoreCase ("REP_records")) {
      xml.append ("<record_list>");
      if (m_Records.size() > 0) {
        // Hashtable enumeration order is unspecified, so the records may not appear in the order
        // they were added.
        for (Enumeration<Integer> recIds = m_Records.keys(); recIds.hasMoreElements(); ) {
          Integer id = recIds.nextElement();
          String rec = m_Records.get (id);
          xml.append ("<record id=\""+id+"\">");
          xml.append (rec + "</record>");
        }
      }
      xml.append ("</record_list>");
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_store_receipt")) 
    {
      xml.append ("<recipient_hash>"+m_recipient_hash); xml.append ("</recipient_hash>");
      xml.append ("<receipt_blob>"+m_receipt_blob+"</receipt_blob>");
      // The token's XML follows the blob directly and is empty if setToken was never called.
      xml.append (m_token_xml);
    }
    else if (m_opcode.equalsIgnoreCase ("REP_receipt_stored")) {
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_mark_records"))
    {
      xml.append ("<recipient_hash>"+m_recipient_hash);
      xml.append ("</recipient_hash>");
      xml.append ("<secret_hash>"+m_secret_hash+"</secret_hash>");
      xml.append ("<mark_list>");
      if (m_MarkList.size() > 0) {
        // Insertion order is kept, for example marks 3 then 7 give <id>3</id><id>7</id>.
        Object[] ids = m_MarkList.toArray();
        for (int idx = 0; idx < ids.length; idx++) {
          Integer id = (Integer) ids[idx];
          xml.append ("<id>"+id+"</id>");
        }
      }
      xml.append ("</mark_list>");
    }
    else if (m_opcode.equalsIgnoreCase ("REP_records_marked")) {
      // nothing yet
    }
    else System.err.println ("Improper DHT opcode "+m_opcode);
    
    // The closing tag is appended in every case, so even an unknown opcode yields well-formed XML
    // holding just the opcode.
    xml.append ("</vsc_dht>");
    return xml.toString();
  }
}
