/*
 * Holds the fields of SDS requests and replies and renders them as the vsc_sds child of an IQ.
 * Senders fill a request through the setters and adders, and SDSMessageProvider fills replies the
 * same way. getChildElementXML reads the fields only when Smack serializes the packet. The opcode
 * picks the layout: list requests carry a read capability, and store and delete requests a
 * read-write one. An ERROR type replaces every layout with errcode and errmsg.
 */
package org.renritro.cli;

import java.util.ArrayList;
import java.util.Hashtable;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The IQ packet for SDS requests and replies. getChildElementXML writes only the fields that
 * belong to the opcode. File lists travel as <file_list><file name="F">blob</file></file_list>,
 * deleted receipts as <del_list><filename>F</filename></del_list>, and payment tokens as their
 * own XML appended as-is.
 */
public final class SDSMessage extends IQ
{
  private String m_opcode = "";
  private int m_errcode;
  private String m_errmsg = "";
  private String m_folder_index = "";
  private String m_readcap = "";
  private String m_readwritecap = "";
  private String m_filename = "";
  private String m_receipt_blob = "";
  private String m_payment_blob = "";
  private ArrayList<String> m_PaymentTokens = new ArrayList<String>();
  /**
   * Filled by addReceiptToDelList in call order; duplicates are kept and each is written.
   */
  private ArrayList<String> m_DelList = new ArrayList<String>();
  /**
   * Keyed by filename, so a second file with the same name replaces the first.
   */
  private Hashtable<String,String> m_Files = new Hashtable<String,String>();

  public SDSMessage()
  {
  }

  public String getOpcode() { return m_opcode; }
  public int getErrcode() { return m_errcode; }
  public String getErrmsg() { return m_errmsg; }
  public String getFilename() { return m_filename; }
  /** Filename to blob, as listed by REP_voucher_list, REP_token_list, REP_receipt_list and REP_payment_list. */
  public Hashtable<String,String> getFileList() { return m_Files; }
  /** Filenames named by REQ_delete_receipts or confirmed by REP_receipts_deleted. */
  public ArrayList<String> getReceiptDelList() { return m_DelList; }

  /**
   * Setters ignore null and empty values so that fields keep their defaults. setErrmsg does accept
   * an empty message.
   */
  public void setOpcode (String opcode) { if ((opcode != null) && (!opcode.isEmpty())) m_opcode = opcode; }
  public void setErrcode (int ecode) { m_errcode = ecode; }
  public void setErrmsg (String emsg) { if (emsg != null) m_errmsg = emsg; }
  public void setFolder_index (String idx) { if ((idx != null) && (!idx.isEmpty())) m_folder_index = idx; }
  public void setReadcap (String cap) { if ((cap != null) && (!cap.isEmpty())) m_readcap = cap; }
  public void setReadwritecap (String cap) { if ((cap != null) && (!cap.isEmpty())) m_readwritecap = cap; }
  public void setFilename (String fname) { if ((fname != null) && (!fname.isEmpty())) m_filename = fname; }
  public void setReceipt_blob (String blob) { if ((blob != null) && (!blob.isEmpty())) m_receipt_blob = blob; }
  public void setPayment_blob (String blob) { if ((blob != null) && (!blob.isEmpty())) m_payment_blob = blob; }
  /**
   * Each call adds a token; tokens are written in the order added.
   */
  public void addPaymentToken (String tokenXml) { if ((tokenXml != null) && (!tokenXml.isEmpty())) m_PaymentTokens.add (tokenXml); }
  public void addReceiptToDelList (String fname) { if ((fname != null) && (!fname.isEmpty())) m_DelList.add (fname); }
  /**
   * Unlike the other setters, an empty blob is accepted; only null is refused, which Hashtable.put
   * would otherwise reject with a NullPointerException.
   */
  public void addFile (String fname, String blob) { if ((fname != null) && (blob != null)) m_Files.put (fname, blob); }

  @Override
  public String getChildElementXML()
  {
    StringBuilder xml = new StringBuilder (1024 * 10);
    xml.append ("<vsc_sds xmlns=\"jabber:iq:voucher-safe#vsc-sds\">");
    // Written first for every opcode, unknown ones included; the opcodes below are matched
    // ignoring case.
    xml.append ("<opcode>"+m_opcode+"</opcode>");

    // An ERROR type outranks the opcode: only errcode and errmsg follow the opcode.
    if (getType() == IQ.Type.ERROR) {
      xml.append ("<errcode>"+m_errcode+"</errcode>");
      xml.append ("<errmsg>"+StringUtils.escapeForXML (m_errmsg)+"</errmsg>");
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_list_vouchers") || m_opcode.equalsIgnoreCase ("REQ_list_tokens")
             || m_opcode.equalsIgnoreCase ("REQ_list_receipts") || m_opcode.equalsIgnoreCase ("REQ_list_pending_pmts"))
    {
      // The four list requests share a layout: the folder index and the read capability.
      xml.append ("<folder_index>"+m_folder_index+"</folder_index>");
      xml.append ("<readcap>"+m_readcap+"</readcap>");
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_store_pending_pmt") || m_opcode.equalsIgnoreCase ("REQ_store_receipt"))
    {
      xml.append ("<folder_index>"+m_folder_index+"</folder_index>");
      xml.append ("<readwritecap>"+m_readwritecap+"</readwritecap>");
      // Each blob is omitted when empty, so one message may carry a payment blob, a receipt blob,
      // both or neither.
      if (!m_payment_blob.isEmpty()) xml.append ("<payment_blob>"+m_payment_blob+"</payment_blob>");
      if (!m_receipt_blob.isEmpty()) xml.append ("<receipt_blob>"+m_receipt_blob+"</receipt_blob>");
      // Token strings are already XML and go in verbatim, unescaped, after the blobs.
      for (String tok : m_PaymentTokens)
        xml.append (tok);
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_delete_pending_pmt"))
    {
      xml.append ("<folder_index>"+m_folder_index+"</folder_index>");
      xml.append ("<readwritecap>"+m_readwritecap+"</readwritecap>");
      // The single file to delete; empty if setFilename was never called.
      xml.append ("<filename>"+m_filename+"</filename>");
    }
    else if (m_opcode.equalsIgnoreCase ("REQ_delete_receipts"))
    {
      xml.append ("<folder_index>"+m_folder_index+"</folder_index>");
      xml.append ("<readwritecap>"+m_readwritecap+"</readwritecap>");
      // The list wrapper is written even when empty, as <del_list></del_list>.
      xml.append ("<del_list>");
      for (String fname : m_DelList)
        xml.append ("<filename>"+fname+"</filename>");
      xml.append ("</del_list>");
    }
    else System.err.println ("Improper SDS opcode "+m_opcode);

    // Always closed, so an unrecognized opcode yields just the opcode element after the stderr
    // line.
    xml.append ("</vsc_sds>");
    return xml.toString();
  }
}
