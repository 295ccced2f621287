// Stand-in for the voucher network that the vsh client talks to: the OFS front end and voucher
// publisher, the PKS key server, the DHT of notification records and the SDS store. It reads
// network.xml, makes the publisher's key and each safe's key and certificate, issues the starting
// vouchers, and answers every request from what it is sent and from the state it keeps.
// Start: java -jar target/vsh-standin-1.0.2.jar [network.xml]
package standin;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class Network
{
  static final String OFS = "jabber:iq:voucher-safe#vsc-ofs";
  static final String PKS = "jabber:iq:voucher-safe#sys-pks";
  static final String DHT = "jabber:iq:voucher-safe#vsc-dht";
  static final String SDS = "jabber:iq:voucher-safe#vsc-sds";

  /** A voucher safe: its secrets, keys and folders. */
  static final class Safe
  {
    String vs, pin, longPhrase, passphrase, certB64;
    PublicKey pub;
    PrivateKey priv;
    String voucherIndex, voucherRd, voucherRw, receiptsIndex, receiptsRw;
    int[] challenge;
  }

  /** An SDS folder: its caps and files (name to {kind, blob}). */
  static final class Folder
  {
    String rdCap, rwCap;
    Map<String, String[]> files = new LinkedHashMap<String, String[]>();
    Folder(String rd, String rw) { rdCap = rd; rwCap = rw; }
  }

  final Element m_Conf;
  final String m_Publisher, m_Issuer;
  final long m_DayMillis;
  final KeyPair m_VP;
  final Map<String, String[]> m_Services = new LinkedHashMap<String, String[]>(); // name → {domain, port}
  final Map<String, Safe> m_Safes = new LinkedHashMap<String, Safe>();           // VS# → safe
  final Map<String, Folder> m_Folders = new HashMap<String, Folder>();           // index → folder
  final Map<String, String[]> m_Ledger = new HashMap<String, String[]>();        // serial → {xml, folder, filename, state}
  final Map<String, String[]> m_Payments = new HashMap<String, String[]>();      // Vp serial → {payer, payee, Vp xml, expiry, state, payee record}
  final Map<Integer, String[]> m_Records = new LinkedHashMap<Integer, String[]>(); // DHT id → {recipient hash, blob}
  int m_RecordId = 0;
  final SecureRandom m_Random = new SecureRandom();
  long m_Serial = 1000;

  Network(File confFile, File keyDir) throws Exception
  {
    m_Conf = new SAXReader().read(confFile).getRootElement();
    m_Publisher = m_Conf.attributeValue("publisher");
    m_Issuer = m_Conf.attributeValue("issuer");
    m_DayMillis = Long.parseLong(m_Conf.attributeValue("dayMillis", "86400000"));
    for (Element svc : m_Conf.elements("service"))
      m_Services.put(svc.attributeValue("name"), new String[] { svc.attributeValue("domain"), svc.attributeValue("port") });
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    m_VP = kpg.generateKeyPair();

    File safeStore = new File(keyDir, "safes.jks");
    safeStore.delete();
    for (Element se : m_Conf.elements("safe")) {
      Safe safe = new Safe();
      safe.vs = se.attributeValue("vs");
      safe.pin = se.attributeValue("pin");
      safe.longPhrase = se.attributeValue("longphrase");
      safe.passphrase = se.attributeValue("passphrase");
      Object[] certKey = Crypto.keytool(safeStore, safe.vs, "CN=" + safe.vs, safe.vs);
      safe.pub = ((X509Certificate) certKey[0]).getPublicKey();
      safe.certB64 = Crypto.b64(((X509Certificate) certKey[0]).getEncoded());
      safe.priv = (PrivateKey) certKey[1];
      safe.voucherIndex = token(); safe.voucherRd = token(); safe.voucherRw = token();
      safe.receiptsIndex = token(); safe.receiptsRw = token();
      m_Folders.put(safe.voucherIndex, new Folder(safe.voucherRd, safe.voucherRw));
      m_Folders.put(safe.receiptsIndex, new Folder(safe.receiptsRw, safe.receiptsRw));
      m_Safes.put(safe.vs, safe);
      for (Element ve : se.elements("voucher")) {
        long expiry = System.currentTimeMillis() + (long) (Double.parseDouble(ve.attributeValue("days")) * 86400000L);
        store(safe, "voucher", issueVoucher(m_Issuer, "GAU", "GRAM", Double.parseDouble(ve.attributeValue("quantity")), expiry, 1));
      }
    }
  }

  String token() { return Long.toHexString(m_Random.nextLong() & Long.MAX_VALUE) + Long.toHexString(m_Random.nextLong() & Long.MAX_VALUE); }

  static String amount(double qty) { return String.format(Locale.US, "%.4f", qty); }

  /** A new publisher-signed voucher in its canonical form. */
  String issueVoucher(String issuer, String asset, String units, double qty, long expiry, int generation) throws Exception
  {
    String fields = "<serial>V" + (++m_Serial) + "</serial><issuer>" + issuer + "</issuer><asset>" + asset
      + "</asset><units>" + units + "</units><quantity>" + amount(qty) + "</quantity><expiration>" + expiry
      + "</expiration><generation>" + generation + "</generation>";
    return "<voucher>" + fields + "<signature>" + Crypto.sign(m_VP.getPrivate(), fields) + "</signature></voucher>";
  }

  /** Put a voucher or token into a safe's voucher folder, encrypted to the owner; returns its filename. */
  String store(Safe safe, String kind, String xml) throws Exception
  {
    String fname = kind.charAt(0) + token();
    m_Folders.get(safe.voucherIndex).files.put(fname, new String[] { kind, Crypto.encrypt(safe.pub, xml) });
    String serial = xml.substring(xml.indexOf("<serial>") + 8, xml.indexOf("</serial>"));
    m_Ledger.put(serial, new String[] { xml, safe.voucherIndex, fname, "valid" });
    return fname;
  }

  /** Take a voucher or token out of circulation: its file leaves the folder. */
  void spend(String serial)
  {
    String[] entry = m_Ledger.get(serial);
    entry[3] = "spent";
    m_Folders.get(entry[1]).files.remove(entry[2]);
  }

  /** A refused request: the reply carries this code and message. */
  static final class Refusal extends Exception
  {
    final int code;
    Refusal(int code, String msg) { super(msg); this.code = code; }
  }

  /** A voucher request, decrypted and checked against its signer's certificate. */
  final class Request
  {
    String action;
    Safe safe;
    Element details;
    List<Element> inputs, tokens;
    double value;

    Request(Element req) throws Exception
    {
      Element vr = null;
      for (Element elt : req.elements()) if (elt.getName().equals("voucherRequest")) vr = elt;
      if (vr == null) throw new Refusal(400, "missing voucher request");
      action = text(vr, "action");
      String plain = Crypto.decrypt(m_VP.getPrivate(), text(vr, "details"));
      details = DocumentHelper.parseText("<d>" + plain + "</d>").getRootElement();
      safe = m_Safes.get(text(details, "vs_number"));
      if ((safe == null) || !Crypto.verify(safe.pub, plain.substring(0, plain.lastIndexOf("<signature>")), text(details, "signature")))
        throw new Refusal(403, "bad signature on voucher request");
      if (!safe.voucherIndex.equals(text(details, "sdshash")) || !safe.voucherRw.equals(text(details, "cap")))
        throw new Refusal(403, "voucher folder does not belong to " + safe.vs);
      inputs = (details.element("input") == null) ? new ArrayList<Element>() : details.element("input").elements("voucher");
      for (Element val : (details.element("output") == null) ? new ArrayList<Element>() : details.element("output").elements("value"))
        value += Double.parseDouble(val.getTextTrim());
      tokens = (vr.element("payment") == null) ? new ArrayList<Element>() : vr.element("payment").elements("token");
    }

    /** Check the offered vouchers are the owner's and unspent; returns their summed quantity. */
    double inputSum() throws Refusal
    {
      double sum = 0;
      for (Element in : inputs) {
        String[] entry = m_Ledger.get(in.elementTextTrim("serial"));
        if ((entry == null) || !entry[3].equals("valid") || !entry[1].equals(safe.voucherIndex)
            || !entry[2].equals(in.attributeValue("filename")))
          throw new Refusal(409, "voucher " + in.elementTextTrim("serial") + " is not in the safe");
        if (Long.parseLong(in.elementTextTrim("expiration")) < System.currentTimeMillis())
          throw new Refusal(410, "voucher " + in.elementTextTrim("serial") + " has expired");
        sum += Double.parseDouble(in.elementTextTrim("quantity"));
      }
      return sum;
    }

    /** Check and spend the attached tokens; at least count of them. */
    void spendTokens(int count) throws Refusal
    {
      if (tokens.size() < count) throw new Refusal(402, "need " + count + " tokens, got " + tokens.size());
      for (Element tok : tokens) checkToken(tok);
      for (Element tok : tokens) spend(tok.elementTextTrim("serial"));
    }
  }

  void checkToken(Element tok) throws Refusal
  {
    String[] entry = m_Ledger.get(tok.elementTextTrim("serial"));
    if ((entry == null) || !entry[3].equals("valid") || !entry[0].startsWith("<token>"))
      throw new Refusal(402, "token " + tok.elementTextTrim("serial") + " is spent or unknown");
  }

  String mintToken(String issuer, String asset, String units, double value) throws Exception
  {
    String fields = "<serial>T" + (++m_Serial) + "</serial><issuer>" + issuer + "</issuer><asset>" + asset
      + "</asset><units>" + units + "</units><quantity>" + amount(value) + "</quantity>";
    return "<token>" + fields + "<signature>" + Crypto.sign(m_VP.getPrivate(), fields) + "</signature></token>";
  }

  /** The value of one token of an asset, in the given units (TokenValues of network.xml). */
  double tokenValue(String asset, String units)
  {
    String[] def = m_Conf.element("assets").element("TokenValues").elementTextTrim(asset).split(":");
    return def[1].equals(units) ? Double.parseDouble(def[0]) : 0;
  }

  Safe safeByHashkey(String hashkey) throws Exception
  {
    for (Safe safe : m_Safes.values())
      if (Crypto.hash("SHA-512", safe.vs, safe.pin).equals(hashkey)) return safe;
    return null;
  }

  // ---------------- replies ----------------

  static XmppService.Reply ok(String ns, String opcode, String... fields)
  {
    Element root = reply(ns, opcode);
    for (int i = 0; i + 1 < fields.length; i += 2) root.addElement(fields[i]).setText(fields[i + 1]);
    return new XmppService.Reply(root, false);
  }

  static XmppService.Reply refuse(String ns, String opcode, int code, String msg)
  {
    Element root = reply(ns, opcode);
    root.addElement("errcode").setText(Integer.toString(code));
    root.addElement("errmsg").setText(msg);
    return new XmppService.Reply(root, true);
  }

  static Element reply(String ns, String opcode)
  {
    Element root = DocumentHelper.createElement(ns.substring(ns.indexOf('#') + 1).replace('-', '_'));
    root.addElement("opcode").setText(opcode);
    return root;
  }

  static String text(Element req, String name) { return req.elementTextTrim(name) == null ? "" : req.elementTextTrim(name); }

  // ---------------- OFS ----------------

  synchronized XmppService.Reply ofs(Element req) throws Exception
  {
    String op = text(req, "opcode");
    switch (op) {
      case "REQ_create_safe": {
        XmppService.Reply rep = ok(OFS, "REP_publisher_list");
        for (Element pub : m_Conf.element("publishers").elements()) rep.child.addElement("voucher_publisher").setText(pub.getTextTrim());
        return rep;
      }
      case "REQ_lookup_prices":
        return ok(OFS, "REP_price_data", "priceData", Crypto.b64(m_Conf.element("GoldPrice").asXML().replaceAll(">\\s+<", "><").getBytes()));
      case "REQ_initiate_login": {
        Safe safe = safeByHashkey(text(req, "hashkey"));
        if (safe == null) return refuse(OFS, "REP_long-phrase_challenge", 404, "unknown voucher safe or PIN");
        int len = safe.longPhrase.getBytes().length;
        List<Integer> pos = new ArrayList<Integer>();
        while (pos.size() < 3) { int p = 1 + m_Random.nextInt(len); if (!pos.contains(p)) pos.add(p); }
        safe.challenge = new int[] { pos.get(0), pos.get(1), pos.get(2) };
        return ok(OFS, "REP_long-phrase_challenge", "long_phrase_index1", "" + pos.get(0), "long_phrase_index2", "" + pos.get(1),
                  "long_phrase_index3", "" + pos.get(2), "long_phrase_len", "" + len);
      }
      case "REQ_perform_login": {
        Safe safe = safeByHashkey(text(req, "hashkey"));
        if ((safe == null) || (safe.challenge == null)) return refuse(OFS, "REP_login-blob", 404, "no login initiated for this safe");
        byte[] phrase = safe.longPhrase.getBytes();
        for (int i = 0; i < 3; i++) {
          if (!text(req, "long_phrase_char" + (i + 1)).equals(Byte.toString(phrase[safe.challenge[i] - 1]))) {
            safe.challenge = null;
            return refuse(OFS, "REP_login-blob", 403, "incorrect long-phrase characters");
          }
        }
        safe.challenge = null;
        String blob = "<voucher_publisher>" + m_Publisher + "</voucher_publisher><certificate>" + safe.certB64
          + "</certificate><private_key>" + Crypto.b64(safe.priv.getEncoded()) + "</private_key><voucher_index>"
          + safe.voucherIndex + "</voucher_index><voucher_rd_cap>" + safe.voucherRd + "</voucher_rd_cap><voucher_rw_cap>"
          + safe.voucherRw + "</voucher_rw_cap><receipts_index>" + safe.receiptsIndex + "</receipts_index><receipts_rw_cap>"
          + safe.receiptsRw + "</receipts_rw_cap>";
        return ok(OFS, "REP_login-blob", "loginblob", Crypto.desEncrypt(safe.passphrase, blob));
      }
      case "REQ_discover_net": {
        if (!text(req, "voucher_publisher").equals(m_Publisher)) return refuse(OFS, "REP_network_details", 404, "unknown voucher publisher");
        StringBuilder conf = new StringBuilder("<network_conf>");
        conf.append(endpoint("sds-gateway-list", "sds_gateway", "sds")).append(endpoint("dht-node-list", "dht_node", "dht"))
          .append(endpoint("key-server-list", "key_server", "pks"));
        for (Element elt : m_Conf.element("assets").elements()) conf.append(elt.asXML().replaceAll(">\\s+<", "><"));
        conf.append("</network_conf>");
        return ok(OFS, "REP_network_details", "network_conf_blob", Crypto.b64(conf.toString().getBytes()));
      }
      default:
        return ofsMore(op, req);
    }
  }

  String endpoint(String list, String entry, String service)
  {
    String[] svc = m_Services.get(service);
    return "<" + list + "><" + entry + " domain=\"" + svc[0] + "\">127.0.0.1:" + svc[1] + "</" + entry + "></" + list + ">";
  }

  static final Map<String, String> M_OFSReplies = Map.of("REQ_purchase_tokens", "REP_tokens_purchased",
    "REQ_revalidate", "REP_validation", "REQ_delete_voucher", "REP_voucher_deleted", "REQ_send_payment", "REP_payment_sent",
    "REQ_pickup_payment", "REP_payment_confirmed", "REQ_reclaim_payment", "REP_payment_reverted");

  XmppService.Reply ofsMore(String op, Element req) throws Exception
  {
    String rep = M_OFSReplies.getOrDefault(op, op.replace("REQ_", "REP_"));
    try {
      switch (op) {
        case "REQ_purchase_tokens": return purchase(new Request(req));
        case "REQ_revalidate": return revalidate(new Request(req));
        case "REQ_delete_voucher": return deleteVoucher(req);
        case "REQ_send_payment": return sendPayment(req, new Request(req));
        case "REQ_pickup_payment": return pickup(new Request(req));
        case "REQ_reclaim_payment": return reclaim(req, new Request(req));
        default: return refuse(OFS, rep, 400, "unsupported opcode " + op);
      }
    }
    catch (Refusal r) {
      return refuse(OFS, rep, r.code, r.getMessage());
    }
  }

  /** Spend the offered vouchers, mint tokens worth the output value, and return the change. */
  XmppService.Reply purchase(Request vr) throws Exception
  {
    if (vr.inputs.isEmpty()) throw new Refusal(400, "no vouchers offered");
    Element first = vr.inputs.get(0);
    String issuer = first.elementTextTrim("issuer"), asset = first.elementTextTrim("asset"), units = first.elementTextTrim("units");
    double tokVal = tokenValue(asset, units);
    long count = (tokVal > 0) ? Math.round(vr.value / tokVal) : 0;
    if (count < 1) throw new Refusal(400, "no tokens of " + asset + " in " + units);
    double change = vr.inputSum() - count * tokVal;
    if (change < -1e-9) throw new Refusal(402, "vouchers offered are worth less than " + amount(count * tokVal));
    for (Element in : vr.inputs) spend(in.elementTextTrim("serial"));
    for (int i = 0; i < count; i++) store(vr.safe, "token", mintToken(issuer, asset, units, tokVal));
    String[] chg = derive(vr.safe, first, change);
    String body = "<purchased><tokenCount>" + count + "</tokenCount>" + chg[0] + (chg[1].isEmpty() ? "" : "<voucherFile>" + chg[1] + "</voucherFile>");
    return ok(OFS, "REP_tokens_purchased", "purchased", Crypto.encrypt(vr.safe.pub, body + "<signature>"
      + Crypto.sign(m_VP.getPrivate(), body) + "</signature></purchased>"));
  }

  /** A voucher like the model, of another amount: {its XML, or <voucher/> for none, and its file once stored}. */
  String[] derive(Safe owner, Element model, double qty) throws Exception
  {
    if (qty < 0.00005) return new String[] { "<voucher/>", "" };
    String xml = issueVoucher(model.elementTextTrim("issuer"), model.elementTextTrim("asset"), model.elementTextTrim("units"),
                              qty, Long.parseLong(model.elementTextTrim("expiration")), 1 + Integer.parseInt(model.elementTextTrim("generation")));
    return new String[] { xml, (owner == null) ? "" : store(owner, "voucher", xml) };
  }

  /** Spend 12 tokens and merge vouchers of one issuer into one of their summed amount. */
  XmppService.Reply revalidate(Request vr) throws Exception
  {
    if (vr.inputs.size() < 2) throw new Refusal(400, "a merge needs at least two vouchers");
    double sum = vr.inputSum();
    Element first = vr.inputs.get(0);
    long expiry = Long.MAX_VALUE;
    for (Element in : vr.inputs) {
      if (!in.elementTextTrim("issuer").equals(first.elementTextTrim("issuer")) || !in.elementTextTrim("units").equals(first.elementTextTrim("units")))
        throw new Refusal(400, "vouchers to merge differ in issuer or units");
      expiry = Math.min(expiry, Long.parseLong(in.elementTextTrim("expiration")));
    }
    vr.spendTokens(12);
    for (Element in : vr.inputs) spend(in.elementTextTrim("serial"));
    String xml = issueVoucher(first.elementTextTrim("issuer"), first.elementTextTrim("asset"), first.elementTextTrim("units"), sum, expiry, 1);
    String fname = store(vr.safe, "voucher", xml);
    String list = "<validation><voucherList><voucher filename=\"" + fname + "\"" + xml.substring(8) + "</voucherList></validation>";
    return ok(OFS, "REP_validation", "validation", Crypto.encrypt(vr.safe.pub, list));
  }

  /** Decrypt payDetails and check the payer's signature over what stands between its tags. */
  Element payDetails(Element req, Safe payer) throws Exception
  {
    String plain = Crypto.decrypt(m_VP.getPrivate(), text(req, "payDetails"));
    Element det = DocumentHelper.parseText(plain).getRootElement();
    if (!payer.vs.equals(text(det, "payer_VS"))
        || !Crypto.verify(payer.pub, plain.substring("<payDetails>".length(), plain.lastIndexOf("<signature>")), text(det, "signature")))
      throw new Refusal(403, "bad signature on payment details");
    return det;
  }

  /** Pay from the payer's vouchers: mint the payee's voucher, return the change, and tell both on the DHT. */
  XmppService.Reply sendPayment(Element req, Request vr) throws Exception
  {
    Element det = payDetails(req, vr.safe);
    Safe payee = m_Safes.get(text(det, "payee_VS"));
    if (payee == null) throw new Refusal(404, "unknown payee " + text(det, "payee_VS"));
    if (vr.inputs.isEmpty() || (vr.value <= 0)) throw new Refusal(400, "no vouchers or amount");
    double change = vr.inputSum() - vr.value;
    if (change < -0.00005) throw new Refusal(402, "vouchers offered are worth less than " + amount(vr.value));
    vr.spendTokens(vr.action.equals("validate") ? 4 : 12);
    for (Element in : vr.inputs) spend(in.elementTextTrim("serial"));
    Element first = vr.inputs.get(0);
    String paid = derive(null, first, vr.value)[0];
    String[] chg = derive(vr.safe, first, change);
    long expiry = System.currentTimeMillis() + Long.parseLong(text(det, "ttl")) / 86400000L * m_DayMillis;

    String pending = paid + "<payer_vs>" + vr.safe.vs + "</payer_vs><baggage_fields>" + text(det, "baggage_fields")
      + "</baggage_fields><ttl>" + expiry + "</ttl>";
    int payeeRec = record(payee.vs, "<payment>" + pending + "<signature>" + Crypto.sign(m_VP.getPrivate(), pending) + "</signature></payment>", payee);
    String serial = paid.substring(paid.indexOf("<serial>") + 8, paid.indexOf("</serial>"));
    String conf = "<units>" + first.elementTextTrim("units") + "</units><asset>" + first.elementTextTrim("asset") + "</asset><issuer>"
      + first.elementTextTrim("issuer") + "</issuer><payee_VS>" + payee.vs + "</payee_VS><voucher_serial>" + serial
      + "</voucher_serial><ttl>" + expiry + "</ttl>" + chg[0];
    String signedConf = "<quantity>" + Double.toString(Double.parseDouble(amount(vr.value))) + "</quantity>" + conf;
    record(vr.safe.vs, "<confirmDetails><quantity>" + amount(vr.value) + "</quantity>" + conf + "<signature>"
      + Crypto.sign(m_VP.getPrivate(), signedConf) + "</signature></confirmDetails>", vr.safe);
    m_Payments.put(serial, new String[] { vr.safe.vs, payee.vs, paid, Long.toString(expiry), "pending", Integer.toString(payeeRec) });
    return ok(OFS, "REP_payment_sent");
  }

  /** A new DHT record for a safe, encrypted to it; returns its id. */
  int record(String vs, String plain, Safe to) throws Exception
  {
    m_Records.put(++m_RecordId, new String[] { Crypto.hash("SHA-1", vs), Crypto.encrypt(to.pub, plain) });
    return m_RecordId;
  }

  /** The pending payment named by serial, for this payer and payee; 404 when gone. */
  String[] pendingPayment(String serial, String payer, String payee) throws Refusal
  {
    String[] pmt = m_Payments.get(serial);
    if ((pmt == null) || !pmt[4].equals("pending") || !pmt[0].equals(payer) || !pmt[1].equals(payee))
      throw new Refusal(404, "no pending payment " + serial);
    return pmt;
  }

  /** Hand a pending payment's voucher to a safe and sign the confirmation. */
  XmppService.Reply settle(String[] pmt, Safe to, String state, String opcode) throws Exception
  {
    pmt[4] = state;
    m_Records.remove(Integer.parseInt(pmt[5]));
    String body = "<confirmation>" + pmt[2] + "<voucherFile>" + store(to, "voucher", pmt[2]) + "</voucherFile>";
    return ok(OFS, opcode, "confirmation", Crypto.encrypt(to.pub, body + "<signature>" + Crypto.sign(m_VP.getPrivate(), body)
      + "</signature></confirmation>"));
  }

  /** The payee picks up a pending payment. */
  XmppService.Reply pickup(Request vr) throws Exception
  {
    if (vr.inputs.isEmpty()) throw new Refusal(400, "no payment voucher named");
    Element paid = vr.inputs.get(0);
    String[] pmt = pendingPayment(paid.elementTextTrim("serial"), text(vr.details, "payer_vs"), vr.safe.vs);
    boolean holdsIssuer = false;
    for (String[] entry : m_Ledger.values())
      holdsIssuer |= entry[3].equals("valid") && entry[1].equals(vr.safe.voucherIndex) && entry[0].startsWith("<voucher>")
        && entry[0].contains("<issuer>" + paid.elementTextTrim("issuer") + "</issuer>");
    vr.spendTokens(holdsIssuer ? 4 : 0);
    return settle(pmt, vr.safe, "picked_up", "REP_payment_confirmed");
  }

  /** The payer takes back an expired payment that was not picked up. */
  XmppService.Reply reclaim(Element req, Request vr) throws Exception
  {
    Element det = payDetails(req, vr.safe);
    String[] pmt = pendingPayment(text(det, "voucher_serial"), vr.safe.vs, text(det, "payee_VS"));
    if (Long.parseLong(pmt[3]) > System.currentTimeMillis()) throw new Refusal(409, "payment has not expired yet");
    return settle(pmt, vr.safe, "reclaimed", "REP_payment_reverted");
  }

  /** Delete an expired voucher of the sender's. */
  XmppService.Reply deleteVoucher(Element req) throws Exception
  {
    String plain = Crypto.decrypt(m_VP.getPrivate(), text(req, "deleteDetails"));
    Element det = DocumentHelper.parseText(plain).getRootElement();
    Safe safe = m_Safes.get(text(det, "vs_number"));
    String signed = plain.substring("<deleteDetails>".length(), plain.lastIndexOf("<signature>"));
    if ((safe == null) || !Crypto.verify(safe.pub, signed, text(det, "signature")))
      throw new Refusal(403, "bad signature on delete request");
    Element vouch = det.element("voucher");
    String serial = vouch.elementTextTrim("serial");
    String[] entry = m_Ledger.get(serial);
    if ((entry == null) || !entry[3].equals("valid") || !entry[1].equals(safe.voucherIndex)
        || !safe.voucherRw.equals(text(det, "cap")) || !entry[2].equals(vouch.attributeValue("filename")))
      throw new Refusal(404, "voucher " + serial + " is not in the safe");
    if (Long.parseLong(vouch.elementTextTrim("expiration")) >= System.currentTimeMillis())
      throw new Refusal(409, "voucher " + serial + " has not expired");
    spend(serial);
    return ok(OFS, "REP_voucher_deleted");
  }

  // ---------------- PKS ----------------

  synchronized XmppService.Reply pks(Element req)
  {
    String op = text(req, "opcode"), user = text(req, "user_id");
    if (op.equals("REQ_get_pubkey")) {
      if (!user.equals(m_Publisher)) return refuse(PKS, "REP_pubkey", 404, "no public key for " + user);
      return ok(PKS, "REP_pubkey", "public_key", Crypto.b64(m_VP.getPublic().getEncoded()));
    }
    for (Safe safe : m_Safes.values())
      if (safe.vs.equalsIgnoreCase(user)) return ok(PKS, "REP_cert", "certificate", safe.certB64);
    return refuse(PKS, "REP_cert", 404, "no certificate for " + user);
  }

  // ---------------- SDS ----------------

  synchronized XmppService.Reply sds(Element req) throws Exception
  {
    String op = text(req, "opcode");
    String[] lists = { "REQ_list_vouchers", "voucher", "REP_voucher_list", "REQ_list_tokens", "token", "REP_token_list",
                       "REQ_list_receipts", "receipt", "REP_receipt_list", "REQ_list_pending_pmts", "payment", "REP_payment_list" };
    for (int i = 0; i < lists.length; i += 3) {
      if (!op.equals(lists[i])) continue;
      Folder folder = m_Folders.get(text(req, "folder_index"));
      String cap = text(req, "readcap");
      if ((folder == null) || !(cap.equals(folder.rdCap) || cap.equals(folder.rwCap)))
        return refuse(SDS, lists[i + 2], 403, "no such folder or wrong capability");
      XmppService.Reply rep = ok(SDS, lists[i + 2]);
      Element fileList = rep.child.addElement("file_list");
      for (Map.Entry<String, String[]> file : folder.files.entrySet())
        if (file.getValue()[0].equals(lists[i + 1]))
          fileList.addElement("file").addAttribute("name", file.getKey()).setText(file.getValue()[1]);
      return rep;
    }
    return sdsMore(op, req);
  }

  static final Map<String, String> M_SDSReplies = Map.of("REQ_store_pending_pmt", "REP_payment_stored",
    "REQ_store_receipt", "REP_receipt_stored", "REQ_delete_pending_pmt", "REP_payment_deleted", "REQ_delete_receipts", "REP_receipts_deleted");

  XmppService.Reply sdsMore(String op, Element req) throws Exception
  {
    String rep = M_SDSReplies.getOrDefault(op, op.replace("REQ_", "REP_"));
    Folder folder = m_Folders.get(text(req, "folder_index"));
    if (!M_SDSReplies.containsKey(op)) return refuse(SDS, rep, 400, "unsupported opcode " + op);
    if ((folder == null) || !text(req, "readwritecap").equals(folder.rwCap)) return refuse(SDS, rep, 403, "no such folder or wrong capability");
    try {
      if (op.startsWith("REQ_store")) {
        Element tok = req.element("token");
        if (tok == null) throw new Refusal(402, "a token must pay for the store");
        checkToken(tok);
        spend(tok.elementTextTrim("serial"));
        String kind = op.equals("REQ_store_receipt") ? "receipt" : "payment";
        String fname = kind.charAt(0) + token();
        folder.files.put(fname, new String[] { kind, text(req, kind + "_blob") });
        return ok(SDS, rep, "filename", fname);
      }
      if (op.equals("REQ_delete_pending_pmt")) {
        folder.files.remove(text(req, "filename"));
        return ok(SDS, rep, "filename", text(req, "filename"));
      }
      XmppService.Reply deleted = ok(SDS, rep);
      Element list = deleted.child.addElement("del_list");
      for (Element fname : req.element("del_list").elements("filename")) {
        String[] file = folder.files.get(fname.getTextTrim());
        if ((file == null) || file[0].equals("receipt")) {
          folder.files.remove(fname.getTextTrim());
          list.addElement("filename").setText(fname.getTextTrim());
        }
      }
      return deleted;
    }
    catch (Refusal r) {
      return refuse(SDS, rep, r.code, r.getMessage());
    }
  }

  // ---------------- DHT ----------------

  synchronized XmppService.Reply dht(Element req) throws Exception
  {
    String op = text(req, "opcode"), hash = text(req, "recipient_hash");
    if (op.equals("REQ_store_receipt")) {
      Element tok = req.element("token");
      try {
        if (tok == null) throw new Refusal(402, "a token must pay for the store");
        checkToken(tok);
      }
      catch (Refusal r) {
        return refuse(DHT, "REP_receipt_stored", r.code, r.getMessage());
      }
      spend(tok.elementTextTrim("serial"));
      m_Records.put(++m_RecordId, new String[] { hash, text(req, "receipt_blob") });
      return ok(DHT, "REP_receipt_stored");
    }
    String rep = op.equals("REQ_get_records") ? "REP_records" : "REP_records_marked";
    // Only the safe whose recipient hash this is may read or mark its records.
    for (Safe safe : m_Safes.values())
      if (Crypto.hash("SHA-1", safe.vs).equals(hash) && !Crypto.hash("SHA-512", safe.vs, safe.pin, safe.passphrase).equals(text(req, "secret_hash")))
        return refuse(DHT, rep, 403, "wrong secret hash");
    if (op.equals("REQ_mark_records")) {
      for (Element id : req.element("mark_list").elements("id")) {
        String[] rec = m_Records.get(Integer.parseInt(id.getTextTrim()));
        if ((rec != null) && rec[0].equals(hash)) m_Records.remove(Integer.parseInt(id.getTextTrim()));
      }
      return ok(DHT, rep);
    }
    XmppService.Reply records = ok(DHT, rep);
    Element list = records.child.addElement("record_list");
    for (Map.Entry<Integer, String[]> rec : m_Records.entrySet())
      if (rec.getValue()[0].equals(hash)) list.addElement("record").addAttribute("id", rec.getKey().toString()).setText(rec.getValue()[1]);
    return records;
  }

  public static void main(String[] args) throws Exception
  {
    // The client's STARTTLS restart is lost under TLS 1.3 with this MINA.
    System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
    File conf = new File(args.length > 0 ? args[0] : "network.xml");
    File keyDir = Files.createTempDirectory("standin").toFile();
    Network net = new Network(conf, keyDir);
    File tls = new File(keyDir, "tls.jks");
    Crypto.keytool(tls, "tls", "CN=*.wallet-net.example", null);
    for (Map.Entry<String, String[]> svc : net.m_Services.entrySet()) {
      String name = svc.getKey();
      String ns = name.equals("ofs") ? OFS : name.equals("pks") ? PKS : name.equals("dht") ? DHT : SDS;
      XmppService.start(svc.getValue()[0], Integer.parseInt(svc.getValue()[1]), tls, "standin", ns, req -> {
        try {
          return name.equals("ofs") ? net.ofs(req) : name.equals("pks") ? net.pks(req) : name.equals("dht") ? net.dht(req) : net.sds(req);
        }
        catch (Exception e) {
          throw new RuntimeException(e);
        }
      });
      System.out.println("Stand-in " + name + " " + svc.getValue()[0] + " on 127.0.0.1:" + svc.getValue()[1]);
    }
    System.out.println("Stand-in network ready");
  }
}
