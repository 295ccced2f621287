/*
 * Holds every field an OFS request or reply can carry and renders them as the vsc_ofs child of an
 * IQ. OFSMessageProvider fills replies through the setters and adders, and sets the type to ERROR
 * when an errcode arrives. A sender fills a request, and getChildElementXML reads the fields only
 * when Smack serializes the packet, so every setter and setVouchReq must run before sending. The
 * opcode picks which fields are written, and an ERROR type replaces all of them with errcode and
 * errmsg.
 */
package org.renritro.cli;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

/**
 * The vsc_ofs IQ for requests to and replies from the OFS front end and voucher publisher.
 * String fields start as "" and never null. getChildElementXML writes only the fields that belong
 * to the opcode; each element is named after its accessor (setHashkey → <hashkey>).
 */
public class OFSMessage extends IQ
{
  private String m_opcode = "";
  /**
   * Zero until a reply's errcode or setErrcode sets it; the ERROR type, not this value, decides
   * whether it is written.
   */
  private int m_errcode;
  private String m_errmsg = "";
  /**
   * The single publisher named in requests; replies may name several and fill m_VoucherPublishers
   * instead.
   */
  private String m_voucher_publisher = "";
  /**
   * One entry per non-empty voucher_publisher element in a reply, in arrival order; duplicates are
   * kept.
   */
  private List<String> m_VoucherPublishers = new ArrayList<String>();
  private String m_hashkey = "";
  /**
   * Written as signed decimal numbers, so a byte above 127 goes out negative (0xE9 as -23).
   */
  private byte m_long_phrase_char1;
  private byte m_long_phrase_char2;
  private byte m_long_phrase_char3;
  /**
   * Filled from a reply's long_phrase_index elements; zero when the reply omits them.
   */
  private int m_long_phrase_index1;
  private int m_long_phrase_index2;
  private int m_long_phrase_index3;
  private int m_long_phrase_len;
  private String m_loginblob = "";
  private String m_network_conf_blob = "";
  private String m_algorithm = "";
  private int m_min_length;
  private String m_status_msg = "";
  private String m_details_blob = "";
  private String m_payDetails = "";
  private String m_deleteDetails = "";
  // Kept by reference and written at send time: MergeParser attaches the request before it is
  // signed and encrypted.
  private VoucherRequest m_VouchReq;
  private String m_confirmation = "";
  private String m_validation = "";
  private String m_purchased = "";
  private String m_priceData = "";
  /**
   * False unless a reply carries sync_pending with text that Boolean.parseBoolean reads as true,
   * ignoring case.
   */
  private boolean m_sync_pending;

  public OFSMessage()
  {
    super();
  }

  public String getOpcode() { return m_opcode; }
  public int getErrcode() { return m_errcode; }
  public String getErrmsg() { return m_errmsg; }
  public String getVoucherPublisher() { return m_voucher_publisher; }
  public List<String> getVoucherPublishers() { return m_VoucherPublishers; }
  public String getHashkey() { return m_hashkey; }
  public int getLong_phrase_index1() { return m_long_phrase_index1; }
  public int getLong_phrase_index2() { return m_long_phrase_index2; }
  public int getLong_phrase_index3() { return m_long_phrase_index3; }
  public int getLong_phrase_len() { return m_long_phrase_len; }
  public String getLoginblob() { return m_loginblob; }
  public String getNetwork_conf_blob() { return m_network_conf_blob; }
  public String getAlgorithm() { return m_algorithm; }
  public int getMin_length() { return m_min_length; }
  public String getStatus_msg() { return m_status_msg; }
  public String getDetails_blob() { return m_details_blob; }
  public String getConfirmation() { return m_confirmation; }
  public String getValidation() { return m_validation; }
  public String getPurchased() { return m_purchased; }
  public String getPriceData() { return m_priceData; }
  public boolean syncPending() { return m_sync_pending; }

  /**
   * Setters ignore null and empty values so that fields keep their defaults. setErrmsg does accept
   * an empty message.
   */
  public void setOpcode(String opcode) { if ((opcode != null) && !opcode.isEmpty()) m_opcode = opcode; }
  public void setErrcode(int ecode) { m_errcode = ecode; }
  public void setErrmsg(String emsg) { if (emsg != null) m_errmsg = emsg; }
  public void setVoucher_publisher(String pub) { if ((pub != null) && !pub.isEmpty()) m_voucher_publisher = pub; }
  /**
   * Unlike the set methods, this appends, so each call adds another entry.
   */
  public void addVoucherPublisher(String pub) { if ((pub != null) && !pub.isEmpty()) m_VoucherPublishers.add(pub); }
  public void setHashkey(String key) { if ((key != null) && !key.isEmpty()) m_hashkey = key; }
  public void setLong_phrase_char1(byte ch) { m_long_phrase_char1 = ch; }
  public void setLong_phrase_char2(byte ch) { m_long_phrase_char2 = ch; }
  public void setLong_phrase_char3(byte ch) { m_long_phrase_char3 = ch; }
  public void setLong_phrase_index1(int idx) { m_long_phrase_index1 = idx; }
  public void setLong_phrase_index2(int idx) { m_long_phrase_index2 = idx; }
  public void setLong_phrase_index3(int idx) { m_long_phrase_index3 = idx; }
  public void setLong_phrase_len(int len) { m_long_phrase_len = len; }
  public void setLoginblob(String blob) { if ((blob != null) && !blob.isEmpty()) m_loginblob = blob; }
  public void setNetwork_conf_blob(String blob) { if ((blob != null) && !blob.isEmpty()) m_network_conf_blob = blob; }
  public void setAlgorithm(String alg) { if ((alg != null) && !alg.isEmpty()) m_algorithm = alg; }
  public void setMin_length(int len) { m_min_length = len; }
  public void setStatus_msg(String msg) { if ((msg != null) && !msg.isEmpty()) m_status_msg = msg; }
  public void setDetails_blob(String blob) { if ((blob != null) && !blob.isEmpty()) m_details_blob = blob; }
  public void setPayDetails(String det) { if ((det != null) && !det.isEmpty()) m_payDetails = det; }
  public void setDeleteDetails(String det) { if ((det != null) && !det.isEmpty()) m_deleteDetails = det; }
  public void setVouchReq(VoucherRequest vr) { m_VouchReq = vr; }
  public void setConfirmation(String conf) { if ((conf != null) && !conf.isEmpty()) m_confirmation = conf; }
  public void setValidation(String val) { if ((val != null) && !val.isEmpty()) m_validation = val; }
  public void setPurchased(String purch) { if ((purch != null) && !purch.isEmpty()) m_purchased = purch; }
  public void setPriceData(String data) { if ((data != null) && !data.isEmpty()) m_priceData = data; }
  public void setSyncPending(boolean pending) { m_sync_pending = pending; }

  @Override
  public String getChildElementXML()
  {
    // 10 KB is only the starting capacity; the builder grows for a large VoucherRequest.
    StringBuilder xml = new StringBuilder(10 * 1024);
    xml.append("<vsc_ofs xmlns=\"jabber:iq:voucher-safe#vsc-ofs\">");
    // The opcode is written first whatever its value, including an empty or unknown one; the
    // opcodes below are matched ignoring case.
    xml.append("<opcode>" + m_opcode + "</opcode>");

    // An ERROR type outranks the opcode: only errcode and errmsg follow the opcode.
    if (getType() == IQ.Type.ERROR) {
      xml.append("<errcode>" + m_errcode + "</errcode>");
      // errmsg passes through StringUtils.escapeForXML, so a message a<b goes out as a&lt;b.
      xml.append("<errmsg>" + StringUtils.escapeForXML(m_errmsg) + "</errmsg>");
    }
    else if (m_opcode.equalsIgnoreCase("REQ_create_safe") || m_opcode.equalsIgnoreCase("REQ_lookup_prices")) {
    }
    else if (m_opcode.equalsIgnoreCase("REQ_initiate_login")) {
      // Fields left unset go out as empty elements, e.g. <hashkey></hashkey>, because the string
      // fields default to "".
      xml.append("<hashkey>" + m_hashkey + "</hashkey>");
      xml.append("<voucher_publisher>" + m_voucher_publisher + "</voucher_publisher>");
    }
    else if (m_opcode.equalsIgnoreCase("REQ_perform_login")) {
      // Each long-phrase character is sent as its decimal byte value.
      xml.append("<hashkey>" + m_hashkey + "</hashkey>");
      xml.append("<long_phrase_char1>" + m_long_phrase_char1 + "</long_phrase_char1>");
      xml.append("<long_phrase_char2>" + m_long_phrase_char2 + "</long_phrase_char2>");
      xml.append("<long_phrase_char3>" + m_long_phrase_char3 + "</long_phrase_char3>");
    }
    else if (m_opcode.equalsIgnoreCase("REQ_discover_net")) {
      // Network discovery names only the publisher.
      xml.append("<voucher_publisher>" + m_voucher_publisher + "</voucher_publisher>");
    }
    else if (m_opcode.equalsIgnoreCase("REQ_pickup_payment") || m_opcode.equalsIgnoreCase("REQ_purchase_tokens")
             || m_opcode.equalsIgnoreCase("REQ_revalidate") || m_opcode.equalsIgnoreCase("REQ_send_payment")
             || m_opcode.equalsIgnoreCase("REQ_reclaim_payment")) {
      // The five payment opcodes share one layout: publisher always, payDetails only when set,
      // then the attached VoucherRequest if any.
      xml.append("<voucher_publisher>" + m_voucher_publisher + "</voucher_publisher>");
      if (!m_payDetails.isEmpty()) xml.append("<payDetails>" + m_payDetails + "</payDetails>");
      // The request's own XML is inserted raw inside vsc_ofs at serialization time, so changes
      // made to it after setVouchReq but before sending are what go out.
      if (m_VouchReq != null) xml.append(m_VouchReq.toXML());
    }
    else if (m_opcode.equalsIgnoreCase("REQ_delete_voucher")) {
      xml.append("<voucher_publisher>" + m_voucher_publisher + "</voucher_publisher>");
      // deleteDetails is written even when empty, unlike payDetails.
      xml.append("<deleteDetails>" + m_deleteDetails + "</deleteDetails>");
    }
    else System.err.println("Improper OFS opcode " + m_opcode);

    // The closing tag is always added, so an unrecognized opcode still yields <vsc_ofs
    // ...><opcode>X</opcode></vsc_ofs> after the stderr line.
    xml.append("</vsc_ofs>");
    return xml.toString();
  }
}
