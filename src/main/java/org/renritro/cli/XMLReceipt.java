/*
 * Turns receipt XML into an object and back, and signs or verifies the receipt's details with
 * SHA1withRSA. Received XML goes through getReceiptRep(String) to getReceiptRep(Element), which
 * stores the details element, runs parseDetails to fill the fields and set m_Initialized, and then
 * reads the signature text. A locally built receipt uses the setters and setInit, then
 * signDetails, toXML and getEncryptedBase64. The signing, verifying and serializing methods all
 * get their details text from buildSignedDetails, so signer and verifier hash the same canonical
 * string. Each of these methods first checks m_Initialized and refuses an uninitialized receipt.
 */
package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * equals and hashCode use only amount, payee, serial and timestamp, while compareTo orders by
 * timestamp alone, so two receipts can compare as 0 without being equal.
 */
public final class XMLReceipt implements Cloneable, Comparable
{
  /**
  * Numeric precision (decimal places to right of decimal point!)
  * used for numeric formatting of the receipt amount.
  */
  public static final int M_Precision = 4; // MUST be >= 0
   
  
  /**
  * Legal receipt element names
  */    
  private static Vector<String> M_ReceiptElements = getReceiptElements();
  
  /**
   * parseDetails lower-cases each child name before checking it against this list, so the match
   * ignores case; "receipt", "details" and "signature" pass this check but then fall to the
   * unrecognized branch and are rejected.
   */
  private static Vector<String> getReceiptElements()
  {
    // Initial capacity 11 matches the eleven names added below.
    Vector<String> vElts = new Vector<String>(11);
    vElts.add(new String("receipt"));
    vElts.add(new String("details"));
    vElts.add(new String("amount"));
    vElts.add(new String("units"));
    vElts.add(new String("asset"));
    vElts.add(new String("payer_vs"));
    vElts.add(new String("payee_vs"));
    vElts.add(new String("serial"));
    vElts.add(new String("timestamp"));
    vElts.add(new String("baggage"));
    vElts.add(new String("signature"));
    return vElts;
  }

  
  /**
   * Set only by getReceiptRep(Element); parseDetails needs it non-null, and validateSig also
   * refuses a null value, so a receipt built only through setters cannot be verified.
   */
  private Element m_Details;
    
  // <details/> fields
  private Double m_Quantity = new Double(0);
  /**
   * parseDetails upper-cases units and asset, but the setters store them as given, and the signed
   * string uses whatever is stored.
   */
  private String m_Units;
  private String m_Asset = "";
  private String m_PayerVS;
  private String m_PayeeVS;
  private String m_VoucherSerial;
  /**
   * A TreeMap keeps keys sorted, so buildSignedDetails writes baggage in the same order on the
   * signing and the verifying side.
   */
  private TreeMap<String,String> m_BaggageFields;
  /**
   * Seconds, not milliseconds: parseDetails compares it with the current time divided by 1000.
   */
  private long m_Timestamp;
  private String m_Signature;
  /**
   * Set by a successful parseDetails or by setInit, and checked by buildSignedDetails, toXML,
   * signDetails and validateSig.
   */
  private boolean m_Initialized;
  private Integer m_DHTid;


  /**
   * Fields start as empty strings so the isEmpty checks and string concatenation never meet null;
   * an amount of 0 still counts as missing.
   */
  public XMLReceipt()
  {
    m_Units = "";
    m_VoucherSerial = "";
    m_Signature = "";
    m_PayerVS = "";
    m_PayeeVS = ""; 
    m_BaggageFields = new TreeMap<String,String>();    
  }


  // ------------- getters ---------------

  public double getQuantity()              { return m_Quantity; }
  public String getUnits()                 { return m_Units; }
  public String getAsset()                 { return m_Asset; }
  public String getPayer()                 { return m_PayerVS; }
  public String getPayee()                 { return m_PayeeVS; }
  public long getTimestamp()               { return m_Timestamp; }
  public String getVoucherSerial()         { return m_VoucherSerial; }    
  /**
   * Returns the internal map itself, so changes made through it alter the string that gets signed.
   */
  public TreeMap<String,String> getBaggageList() { return m_BaggageFields; }
  public String getSignature()             { return m_Signature; } 
  public boolean isInit()                  { return m_Initialized; }
  public Integer getDHTid()                { return m_DHTid; } 


  public String getDisplayUnits() 
  { 
    // Delegates on the asset, not on m_Units.
    return XMLVoucher.getDisplayUnits(m_Asset);
  }



  // ----------- Class methods ------------

  /**
  * Attempt to process supplied XML string into a receipt object.
  * @param xmlRep receipt in XML string format
  * @return the resulting XMLReceipt object
  * @exception org.dom4j.DocumentException if the receipt XML or 
  * components of it were malformed or missing. 
  */
  public static XMLReceipt getReceiptRep(String xmlRep)
                                     throws DocumentException
  {
    // A null element from buildElement is turned into the same exception type that the element
    // overload throws.
    Element recElt = EncodingUtils.buildElement(xmlRep);
    if(recElt == null) 
    {
      throw new DocumentException("receipt parse error");
    }
    
    return getReceiptRep(recElt);
  }
  

  /**
  * Attempt to process given <...receipt/> element into a receipt object.
  * @param recElt dom4j element for receipt
  * @return the resulting XMLReceipt object
  * @exception org.dom4j.DocumentException if the receipt XML or 
  * components of it were malformed or missing. 
  */
  public static XMLReceipt getReceiptRep(Element recElt) 
                                      throws DocumentException
  {
    XMLReceipt receipt = new XMLReceipt();
    
    // <details/>
    Element detailsElt = recElt.element("details");
    if(detailsElt == null) 
    {   
      throw new DocumentException("Missing <details/> element in "+
        recElt.asXML());
    }         
    // Must be stored before parseDetails, which reads the details from this field.
    receipt.m_Details = detailsElt;
    
    if(!receipt.parseDetails()) 
    {
      throw new DocumentException("Unparseable <details/> element in "+
        recElt.asXML());
    } 
          
    // <signature/>
    Element sigElt = recElt.element("signature");
    if(sigElt == null)
    {
      throw new DocumentException("Missing <signature/> element in "+
            recElt.asXML());
    }
    
    // The trimmed text is kept as-is; it is Base64-decoded only later, in validateSig.
    receipt.m_Signature = sigElt.getTextTrim();
    if (receipt.m_Signature.isEmpty()) 
    {
      throw new DocumentException("Empty <signature/> element in "+
        recElt.asXML());
    }
    
    return receipt;
  }  
  


  // --------- instance methods --------------

  /**
  * Builds valid signature details string. 
  * Precondition: object must be init for this to return non-empty results.
  * @return valid XML with the receipt details, empty string if error.
  */
  private String buildSignedDetails()
  {
    // With no initialization the empty string returned here would be signed or serialized, so
    // callers check the flag themselves before calling.
    if (!m_Initialized) {
      System.err.println("Cannot build signature details "+
        "on uninitialized details");
      return "";
    }
    
    
    StringBuilder sigData = new StringBuilder(1024);

    // NOTE: number format should use decimal point '.' only 
    DecimalFormat df = (DecimalFormat)
      (NumberFormat.getInstance(java.util.Locale.US));
    // Both limits are set to 4, so 12.5 is written as "12.5000" and 1.23456 as "1.2346"; a
    // received amount with more digits is therefore verified against its rounded value.
    df.setMaximumFractionDigits(M_Precision);// want exactly this #
    df.setMinimumFractionDigits(M_Precision);// want exactly this #
    // A grouping size of 0 stops separators, so 12345.5 becomes "12345.5000" rather than
    // "12,345.5000"; Locale.US fixes '.' as the decimal point.
    df.setGroupingSize(0); // never use any separators

    // The order and tag names of these elements are part of the signed bytes, so changing them
    // makes existing signatures fail to verify.
    sigData.append("<amount>"+df.format(m_Quantity.doubleValue()));
    sigData.append("</amount>");
    sigData.append("<units>"+m_Units+"</units>");
    sigData.append("<asset>"+ m_Asset+"</asset>");
    sigData.append("<payer_vs>"+ m_PayerVS+"</payer_vs>");
    sigData.append("<payee_vs>"+m_PayeeVS+"</payee_vs>");

    sigData.append("<serial>"+m_VoucherSerial+"</serial>");
    sigData.append("<timestamp>"+m_Timestamp+"</timestamp>");
    if (!m_BaggageFields.isEmpty())
    {
      sigData.append("<baggage>");
      for (String bagFieldName : m_BaggageFields.keySet())
      {
        // A newline becomes a space, and &, < and > become ";amp;", ";lt;" and ";gt;", for example
        // "a<b" to "a;lt;b"; parseDetails reverses the three markers but not the newline.
        String bagFieldValue = m_BaggageFields.get(bagFieldName).replace('\n',' ');
        bagFieldValue = bagFieldValue.replaceAll("&",";amp;");
        bagFieldValue = bagFieldValue.replaceAll("<",";lt;");
        bagFieldValue = bagFieldValue.replaceAll(">",";gt;");
        
        sigData.append("<"+bagFieldName+">");
        sigData.append(bagFieldValue);
        sigData.append("</"+bagFieldName+">");
      }
      sigData.append("</baggage>");
    }
    else sigData.append("<baggage/>"); // need placeholder 

    return sigData.toString();
  }


  /**
  * Parse this object's <details/> block.
  * @returns true if <details/> validated to schema, 
  *  false if parse error.
  */
  private boolean parseDetails()
  {
    if (m_Details == null) {
      System.err.println("<details/> unsuitable for parsing");
      return false;   // Error! shouldn't happen
    }
    // NOTE: number format should use decimal point '.' only 
    DecimalFormat df = (DecimalFormat) 
      NumberFormat.getInstance(java.util.Locale.US); 
    Element thisElt;
    String eltName;
 
    // Children are read in document order, so a repeated element overwrites the value taken from
    // an earlier one.
    for (Iterator eltIt = m_Details.elementIterator(); eltIt.hasNext() ;) {
      thisElt = (Element) eltIt.next();
      eltName = thisElt.getName().toLowerCase();
      if (!M_ReceiptElements.contains(eltName)) {
        System.err.println("Illegal receipt element: "+ eltName);
        return false; 
      }    
      if (eltName.equals("amount")) { //<amount/>
        Number quan = null;
        // DecimalFormat.parse reads a leading number and ignores the rest, so "5abc" gives 5; only
        // text with no leading number throws.
        try { quan = df.parse(thisElt.getText()); } 
        catch(ParseException pe) { 
          System.err.println("Receipt amount parse error "+pe);
        }
        // Zero and negative amounts fail the "> 0" test, as does a failed parse that left quan
        // null.
        if ((quan == null) || !(quan.doubleValue() > 0)) {
          System.err.println("Illegal receipt amount value: "+
            thisElt.getText());
          return false; // sender must indicate some quantity
        }
        m_Quantity = new Double(quan.doubleValue());
        
      } else if (eltName.equals("units")) { // <units/>
        // Stored upper-case, so "usd" becomes "USD", and the signature is built over the
        // upper-case value.
        String unitNm = thisElt.getTextTrim().toUpperCase();
        m_Units = unitNm;
      
      } else if (eltName.equals("asset")) { // <asset/>
        String assetNm = thisElt.getTextTrim().toUpperCase();
        m_Asset = assetNm;
        
      } else if (eltName.equals("payer_vs")) { // <payer_vs/>
        m_PayerVS = thisElt.getTextTrim();
        if (m_PayerVS.isEmpty()) {
          System.err.println("Empty receipt payer safe number");
          return false;
        } 
        
      } else if (eltName.equals("payee_vs")) { // <payee_vs/>
        m_PayeeVS = thisElt.getTextTrim();
        if (m_PayeeVS.isEmpty()) {
          System.err.println("Empty receipt payee safe number");
          return false;
        }         
         
      } else if (eltName.equals("serial")) { // <serial/>
        m_VoucherSerial = thisElt.getTextTrim();
        if (m_VoucherSerial.isEmpty()) {
          System.err.println("Empty voucher serial number");
          return false;
        }                 
        
      } else if (eltName.equals("timestamp")) { // <timestamp/>
        Long ts = null;
        // The text is not trimmed, so surrounding whitespace makes parseLong throw and rejects the
        // receipt.
        try { ts = Long.parseLong(thisElt.getText()); } 
        catch(NumberFormatException nfe) {
          System.err.println("Invalid creation timestamp "+nfe);
          return false;
        }
        m_Timestamp = ts.longValue();
        
        // warn about future timestamps
        Date now = new Date();
        // A future timestamp only prints a warning to standard output; the receipt is still
        // accepted.
        if (m_Timestamp > (now.getTime()/1000)) {
          System.out.println("Receipt creation date in future");
        }         
      
      } else if (eltName.equals("baggage")) { // <baggage/>
        // Child names become map keys unchanged, and their text has the escape markers from
        // buildSignedDetails turned back into &, < and >.
        Iterator bagIt = thisElt.elementIterator();
        while (bagIt.hasNext()) {
          Element bagElt = (Element)bagIt.next();
          String fldVal = bagElt.getText();
          fldVal = fldVal.replaceAll(";amp;","&");
          fldVal = fldVal.replaceAll(";lt;","<");
          fldVal = fldVal.replaceAll(";gt;",">");
          
          m_BaggageFields.put(bagElt.getName(), fldVal);
        }
      } else {
        System.err.println("Unrecognized receipt element, "+ eltName);
        return false;
      }
    }

    // The payer is not required here; only an explicitly empty payer_vs element is rejected above.
    boolean ok = true;
    // verify that all critical fields were present in details:
    if (m_Quantity <= 0 ) {
      System.err.println("Missing receipt amount");
      ok = false;
    }
    if (m_Units.isEmpty()) {
      System.err.println("Missing receipt units");
      ok = false;
    }
    if (m_Asset.isEmpty()) {
      System.err.println("Missing receipt asset type");
      ok = false;
    }    
    if (m_PayeeVS.isEmpty()) {
      System.err.println("Missing receipt payee safe number");
      ok = false;
    }
    if (m_Timestamp <= 0) {
      System.err.println("Missing receipt creation timestamp");
      ok = false;
    }
    if (m_VoucherSerial.isEmpty()) { 
      System.err.println("Missing receipt payee voucher serial number");
      ok = false;
    }
    if (!ok) return false;
    // Initialization is set only when every required field is present.
    m_Initialized = true;
    return ok;
  }
  


 /**
  * Verify that the <signature/> block correctly signs 
  * this instance's details block, using supplied public key.
  * @param pubKey, The public key to use for sig verification. 
  * @return true if signature verifies, false if error.
  */ 
  public boolean validateSig(PublicKey pubKey)
  {
    // Both conditions are required, so only receipts built through getReceiptRep can be verified.
    if (!m_Initialized || (m_Details == null)) {
      System.err.println("Can't validate receipt signature before decrypt/parse");
      return false;
    }
    
    String sigData = buildSignedDetails();
    
    Signature dSig = null;
    boolean ok = false; // assume the worst!
    try {
      dSig = Signature.getInstance("SHA1withRSA");
      
      dSig.initVerify(pubKey);
      // Uses the platform default charset, as signDetails does, so non-ASCII details verify only
      // when both sides share that charset.
      dSig.update(sigData.getBytes());
      
      // The stored Base64 text is decoded to the raw signature bytes; verify returns false on a
      // mismatch instead of throwing.
      ok = dSig.verify(StringUtils.decodeBase64(m_Signature));
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("No such sig verify algorithm "+nsae);
    }
    catch(InvalidKeyException ike) {
      System.err.println("Invalid pubkey for details signature validation "+
        ike); 
    } 
    catch (SignatureException se) {
      System.err.println("Unable to validate details signature "+se);
    } 
    if (!ok) System.err.println(
      "Could not verify signature on receipt <details/> block");
    return ok;
  }
     

  /**
  * Build XML string representation of this object. 
  * No validation of fields is done.
  * Precondition: object must be init 
  */
  public String toXML()
  {
    if (!m_Initialized) {
      System.err.println("Receipt is not properly initialized!");
      return ""; 
    }
    
    StringBuilder xml = new StringBuilder(1024);
    
    xml.append("<receipt>");
    xml.append("<details>");
    // The details are rebuilt from the fields, not copied from the parsed element, so a round trip
    // normalizes amount digits and upper-cases units and asset.
    xml.append(buildSignedDetails());
    xml.append("</details>");
    // The signature is written without any check; an empty one gives an empty element, which
    // getReceiptRep rejects.
    xml.append("<signature>"+m_Signature+"</signature>");
    xml.append("</receipt>");   
    
    return xml.toString();
  }  
  

  // ------------- setters ---------------

  public void setQuantity(double quan)
  { 
    // A non-positive amount is ignored and the earlier value stays.
    if (quan > 0) m_Quantity = new Double(quan);  
  }

  public void setUnits(String units)
  {
    // Null or empty input is ignored here and in the other string setters, so the previous value
    // stays.
    if ((units != null) && (!units.isEmpty()))
      m_Units = new String(units);
  }

  public void setAsset(String asset)
  {
    if ((asset != null) && (!asset.isEmpty()))
      m_Asset = new String(asset);
  }  

  public void setPayer(String vsnum)
  { 
    if ((vsnum != null) && (!vsnum.isEmpty())) 
      m_PayerVS = new String(vsnum);
  }

  public void setPayee(String vsnum)
  {
    if ((vsnum != null) && (!vsnum.isEmpty())) 
      m_PayeeVS = new String(vsnum);
  }


  public void setVoucherSerial(String serial)
  { 
    if ((serial!= null) && (!serial.isEmpty()))
      m_VoucherSerial = new String(serial);
  }

  /**
   * No range check is made here, unlike in parseDetails, which requires a value above 0.
   */
  public void setTimestamp(long tstamp)  
  { m_Timestamp = tstamp; }    

  public void addBaggageField(String name, String val)
  {
    if ((name == null) || (val == null) || 
        name.isEmpty() || val.isEmpty()) return;
    
    // Name and value are trimmed, and an existing name is overwritten.
    m_BaggageFields.put(name.trim(),val.trim());
  }

  /**
   * Marks the receipt ready without the required-field checks that parseDetails applies.
   */
  public void setInit() { m_Initialized = true;}

  public void setDHTid(Integer id)
  { 
    if (id != null) m_DHTid = id;
  }




  /**
  * Create a signature over this receipt's <details/> block, using
  * the supplied private key.
  * Precondition: object must be init
  * @param sigKey: the signing privkey
  * @return true if signature validly created
  */
  public boolean signDetails(PrivateKey sigKey)
  {
    if (!m_Initialized) {
      System.err.println("Cannot sign uninitialized receipt <details/>");
      return false;
    }
    if (sigKey == null) {
      System.err.println("Missing receipt details signature key");
      return false;
    }
    
    // The same canonical string as validateSig, so a signature made here verifies against the same
    // fields.
    String details = buildSignedDetails();
                
    Signature dSig = null;
    byte[] sig = null;
    boolean ok = false; // assume the worst!
    try {
      dSig = Signature.getInstance("SHA1withRSA");
      dSig.initSign(sigKey);
      dSig.update(details.getBytes());
      sig = dSig.sign();

      ok = true;
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("No such signature algorithm "+nsae);
    }
    catch (InvalidKeyException ike) {
      System.err.println("Invalid privkey for details signature "+ike);
    }
    catch (SignatureException se) {
      System.err.println("Unable to create details signature "+se);
    }
    if (!ok) {
      System.err.println(
        "Could not place signature on receipt <details/> block");
      return false;
    }
    
    // Stored as Base64 text, which validateSig decodes and toXML writes out.
    m_Signature = StringUtils.encodeBase64(sig,false);
    return true;
  }
  

  /**
  * Builds Base64 public-key-encrypted string of this receipt's XML.
  * @param pkey The pubkey to use for encryption
  * @return base64 encoded string, if error, returns empty string.
  */
  public String getEncryptedBase64(PublicKey pkey)
  {
    // Returns an empty string for a null key, for an uninitialized receipt (empty toXML) or when
    // encryption returns null.
    if (pkey == null) return "";
    String xmlRep = toXML();
    if (xmlRep.isEmpty()) return xmlRep;
    String encRep = EncodingUtils.makeBase64PubkeyEncStr(xmlRep,pkey);
    if (encRep == null) return ""; 
    return encRep;     
  }
  

  public Object clone() {
    try {
      // super.clone copies every field; the lines below then copy the details element and the
      // baggage map so that changes to the clone do not reach this receipt.
      XMLReceipt nReceipt = (XMLReceipt) super.clone(); // clone shallow copy
      nReceipt.m_Details = (m_Details == null) ? null : (Element) m_Details.clone(); 
      nReceipt.m_Quantity = new Double(m_Quantity.doubleValue()); // immutable
      nReceipt.m_Units = new String(m_Units); // immutable
      nReceipt.m_Asset = new String(m_Asset);
      nReceipt.m_PayeeVS = new String(m_PayeeVS);
      nReceipt.m_VoucherSerial = new String(m_VoucherSerial);
      nReceipt.m_Signature = new String(m_Signature); // immutable 
      // The map copy is shallow, which is enough because its keys and values are strings.
      nReceipt.m_BaggageFields = (TreeMap<String,String>) m_BaggageFields.clone();
      
      return nReceipt;
    }
    catch (CloneNotSupportedException cnse) { 
      throw new InternalError(cnse.toString()); 
    } 
  }


  public boolean equals(Object obj)
  {
    // Units, asset, payer, baggage and signature are not compared.
    if (!(obj instanceof XMLReceipt)) return false;
    XMLReceipt rec = (XMLReceipt) obj;
    if (m_Quantity.compareTo(rec.getQuantity()) != 0) return false;
    if (!m_PayeeVS.equals(rec.getPayee())) return false;
    if (!m_VoucherSerial.equals(rec.getVoucherSerial())) return false;
    if (m_Timestamp != rec.getTimestamp()) return false;
    return true;
  }


  public int hashCode()
  {
    // Sums the hashes of the same four fields that equals compares, so equal receipts get equal
    // hash codes.
    int hc = 0;
    hc += m_Quantity.hashCode();
    hc += m_PayeeVS.hashCode();
    hc += m_VoucherSerial.hashCode();
    Long ts = new Long(m_Timestamp);
    hc += ts.hashCode();
    return hc;    
  }
  
  
  public int compareTo(Object receipt)
  {
    // A non-receipt argument compares as equal (0) instead of throwing.
    if (!(receipt instanceof XMLReceipt)) return 0;
    XMLReceipt rct = (XMLReceipt) receipt;
    int ret = 0;
    // An earlier timestamp sorts first: if this receipt is newer than the argument, the result is
    // 1.
    if (rct.getTimestamp() < m_Timestamp) ret = 1;
    else if (rct.getTimestamp() > m_Timestamp) ret = -1;
    return ret;
  }
}
