package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

public final class XMLPendingPayment implements Cloneable {
    
    /*  pseudocode
     <payment>
     <voucher>
     ...
     </voucher>
     <payer_vs>x</payer_vs>
     <baggage_fields>
         <field>value</field>
        ...
     </baggage_fields>
     <ttl>x</ttl>
     <signature>x</signature>
     </payment>
     */
    
    // the list of elements for a standard payment
    private static Vector<String> M_PaymentElements = getPaymentElements();
    private XMLVoucher m_Voucher;
    private String     m_PayerVS;
    private TreeMap<String,String> m_BaggageFields;
    private String     m_EncrBaggage;
    private long       m_TTL;
    private String     m_Signature;
    private boolean    m_Initialized;
    private Integer    m_DHTid;
    
    private static Vector<String> getPaymentElements() {
        Vector<String> vElts = new Vector<String>(6);
        vElts.add(new String("payment"));
        vElts.add(new String("voucher"));
        vElts.add(new String("payer_vs"));
        vElts.add(new String("baggage_fields"));
        vElts.add(new String("ttl"));
        vElts.add(new String("signature"));
        return vElts;
    }
    
    public XMLPendingPayment() {
        super();
        m_Voucher = new XMLVoucher();
        m_PayerVS = "";
        m_BaggageFields = new TreeMap<String, String>();
        m_EncrBaggage = "";
        m_Signature  = "";
    }
    
    /**
     * Once parsed, getVoucher() will return the underlying voucher for use
     * @return voucher
     */
    public XMLVoucher getVoucher(){
        return m_Voucher;
    }

    public String getPayer(){
        return m_PayerVS;
    }

    public TreeMap<String, String> getBaggageList(){
        return m_BaggageFields;
    }

    public long getTTL(){
        return m_TTL;
    }
    
    public String getSignature(){
        return m_Signature;
    }

    public boolean isInit() {
        return m_Initialized;
    }


    /**
     * Return the DHT ID for the payment
     * @return payment DHT ID
     */
     public Integer getDHTid(){
        return m_DHTid;
     }
     
     /* 
      * Given an XML representation of a pending payment, create a
      * XMLPendingPayment object and return it. If we successfully parse a
      * payment baggage field, we decrypt it using key.  If we cannot
      * decrypt the baggage, we continue, as it's only the payer who would
      * make use of the info in the baggage.  The pksListener will be used
      * to obtain the public key of the payer for validation of the
      * signature of the baggage.
      *
      * @param xmlRep the payment XML representation
      * @param key the private key for decryption of baggage fields
      * @param pksListener the pksListener for pubkey lookups
      * @return new XMLPendingPayment
      * @throws DocumentException on parse errors
      */
      public static XMLPendingPayment getPaymentRep(String xmlRep, PrivateKey key, PKSListener pksListener)
            throws DocumentException {
         
         
         Element pelt = EncodingUtils.buildElement(xmlRep);
         if (pelt == null) {
             // Return as a parse error
             throw new DocumentException("pending payment parse error");
         }
         return getPaymentRep(pelt, key, pksListener);
         
     }
      
     /* 
      * Given an XML representation of a pending payment, create a
      * XMLPendingPayment object and return it.  If we successfully
      * parse a payment baggage field, we decrypt it using key.  If
      * we cannot decrypt the baggage, we continue, as it's only the
      * payer who would make use of the info in the baggage.  The
      * pksListener will be used to obtain the public key of the payer
      * for validation of the signature of the baggage.
      *
      * @param pmtElt the payment element
      * @param key the private key for decryption of baggage fields
      * @param pksListener the pksListener for pubkey lookups
      * @return new XMLPendingPayment
      * @throws DocumentException on null input or missing elements
      */
     public static XMLPendingPayment getPaymentRep(Element pmtElt, PrivateKey key, PKSListener pksListener)
             throws DocumentException {
         
         if (pmtElt == null || key == null || pksListener == null) {
             // Return as a parse error
             throw new DocumentException("Null input");
         }
         
         XMLPendingPayment ppmt = new XMLPendingPayment();
         //parse payment 
         Element vouchElt = pmtElt.element("voucher");
         if (vouchElt == null) {
             throw new DocumentException("Missing <voucher/> element in " + pmtElt.asXML());         
         }
         ppmt.m_Voucher = XMLVoucher.getVoucherRep(vouchElt);
         
         Element payerElt = pmtElt.element("payer_vs");
         if (payerElt == null) {
             throw new DocumentException("Missing <payer_vs/> element in " + pmtElt.asXML());         
         }
         ppmt.m_PayerVS = payerElt.getTextTrim();
         
         Element ttlElt = pmtElt.element("ttl");
         if (ttlElt == null) {
             throw new DocumentException("Missing <ttl/> element in " + pmtElt.asXML());         
         }
         Long ttl = null;
         try {
             ttl = new Long(Long.parseLong(ttlElt.getText()));
             if (ttl >= 0) {
                 ppmt.m_TTL = ttl;
             } else {
                 System.err.println("Bad TTL value in XMLPendingPayment: \"" 
                         + pmtElt.asXML() + "\"");
                 throw new DocumentException("Illegal or missing TTL");
             }
         } catch (NumberFormatException nfe) {
             
             throw new DocumentException("Bad TTL specified", nfe);
         }
         
         Element bagElt = pmtElt.element("baggage_fields");
         if (bagElt == null) {
             throw new DocumentException("Missing <baggage_fields/> element in " + pmtElt.asXML());         
         }
         
         Element sigElt = pmtElt.element("signature");
         if (sigElt == null) {
             throw new DocumentException("Missing <signature/> element in " + pmtElt.asXML());         
         }
         ppmt.m_Signature = sigElt.getTextTrim();
         if (ppmt.m_Signature.isEmpty()) {
             throw new DocumentException("Empty <signature/> element in " + pmtElt.asXML());         
         }
         
         // Now, in lieu of failing on a bad parse of the baggage
         // decryptable by the payer, we pick out unencrypted parts here,
         // and then decrypt payer baggage below, ignoring failures therein.
         ppmt.m_EncrBaggage = bagElt.getTextTrim();
         if (!ppmt.m_EncrBaggage.isEmpty()) {
             String decBaggage = 
                 EncodingUtils.getStrFromBase64PubkeyEnc(ppmt.m_EncrBaggage, key);
             if (decBaggage == null || decBaggage.isEmpty()) {
                 System.err.println("Error decrypting pmt baggage fields, ignoring");
                 ppmt.m_Initialized = true;
                 return ppmt;
             }
             Element bagFields = EncodingUtils.buildElement("<baggage_fields>" 
                     + decBaggage + "</baggage_fields>");
             if (bagFields == null) {
                 System.err.println("Unparsable payment baggage fields");
                 ppmt.m_Initialized = true;
                 return ppmt;
             }
             String payerSig = null;
             TreeMap<String,String> payerBags = new TreeMap<String,String>();
             Iterator bagIt = bagFields.elementIterator();
             while (bagIt.hasNext()) {
                 Element bagFld = (Element)bagIt.next();
                 String fldNm = bagFld.getName();
                 if (fldNm.equalsIgnoreCase("signature")) {
                     payerSig = bagFld.getTextTrim();
                 } else if (payerSig == null) {
                     // only the fields before the signature are signed
                     String bagVal = bagFld.getText();
                     bagVal = bagVal.replaceAll(";amp;", "&");
                     bagVal = bagVal.replaceAll(";lt;", "<");
                     bagVal = bagVal.replaceAll(";gt;", ">");
                     payerBags.put(bagFld.getName(), bagVal);
                 }
             }
             if (payerSig == null || payerSig.isEmpty()) {
                 System.err.println("Missing payer signature on baggage");
                 ppmt.m_Initialized = true;
                 return ppmt;
             }
             // Validate the baggage field signature using the public key
             // of the payer
             PublicKey payerKey = pksListener.obtainVSpubkey(ppmt.getPayer());
             if (payerKey == null) {
                 System.err.println("Unable to fetch public key for payer "
                         + ppmt.getPayer());
                 ppmt.m_Initialized = true;
                 return ppmt;
             }
             
             // The signed part is everything before the signature element
             int sigStart = decBaggage.indexOf("<signature");
             if (sigStart < 0) {
                 System.err.println("Missing payer signature on baggage");
                 ppmt.m_Initialized = true;
                 return ppmt;
             }
             String signedBags = decBaggage.substring(0, sigStart);
             Signature pSig = null;
             boolean ok = false;
             try {
                 pSig = Signature.getInstance("SHA1withRSA");
                 pSig.initVerify(payerKey);
                 pSig.update(signedBags.getBytes());
                 ok = pSig.verify(StringUtils.decodeBase64(payerSig));
             } catch (NoSuchAlgorithmException nsae) {
                 System.err.println("No such sig verify algorithm " + nsae);
             } catch (InvalidKeyException ike) {
                 System.err.println("Invalid pubkey for signature validation " + ike);
             } catch (SignatureException se) {
                 System.err.println("Unable to validate baggage signature " + se);
             }
             if (!ok) {
                 System.err.println("Could not verify payer signature on baggage");
             } else {
                 for (String fldNm : payerBags.keySet()) {
                     ppmt.addBaggageField(fldNm, payerBags.get(fldNm));
                 }
             }
         }
         ppmt.m_Initialized = true;
         return ppmt;
     }
     
     private String buildSignedDetails() {
         if (!m_Initialized) {
             System.err.println("Cannot build signature details on uninitialized details");
             return "";
         }
         StringBuilder sigData = new StringBuilder(512);
         sigData.append(m_Voucher.toXML());
         sigData.append("<payer_vs>" + m_PayerVS + "</payer_vs>");
         sigData.append("<baggage_fields>" + m_EncrBaggage);
         sigData.append("</baggage_fields>");
         sigData.append("<ttl>" + m_TTL + "</ttl>");
         return sigData.toString();
     }
     
     /*
      * Validate the internal signature on this pending payment
      */
     public boolean validateSig(PublicKey vpPub) {
         
         String sigData = buildSignedDetails();
         Signature dSig = null;
         boolean ok = false;
         try {
             dSig = Signature.getInstance("SHA1withRSA");
             dSig.initVerify(vpPub);
             dSig.update(sigData.getBytes());
             ok = dSig.verify(StringUtils.decodeBase64(m_Signature));
         } catch (NoSuchAlgorithmException nsae) {
             System.err.println("No such sig verify algorithm " + nsae);
         } catch (InvalidKeyException ike) {
             System.err.println("Invalid pubkey for signature validation " + ike);
         } catch (SignatureException se) {
             System.err.println("Unable to validate details signature " + se);
         }
         if (!ok) {
             System.err.println("Could not verify signature on payment");
             return false;
         }
         return true;
     }
     
     /* 
      * return the XML representation of this payment */
     public String toXML() {
         if (!m_Initialized) {
             System.err.println("Payment is not properly initialized!");
             return "";
         }
         
         StringBuilder xml = new StringBuilder(1024);
         xml.append("<payment>");
         xml.append(buildSignedDetails());
         xml.append("<signature>" + m_Signature + "</signature>");
         xml.append("</payment>");
         return xml.toString();
     }
     
     /*
      * Set the voucher for the payment.  This will take a signed
      * voucher.
      *
      * @param voucher the voucher to use for this payment
      * @param vpKey the issuing vault provider's public key
      * @return true on success, false if there was a voucher problem
      */
     public boolean setVoucher(XMLVoucher voucher, PublicKey vpKey) {
         if (voucher == null || vpKey == null) {
             return false;
         }
         if (!voucher.validateSig(vpKey)) {
             System.err.println("Bad voucher signature; cannot use in pending payment");
             return false;
         }
         m_Voucher = voucher;
         return true;
     }
     
     /**
      * Set the VS safe number of the payer
      * @param vsnum safe number for payer 
      */
     public void setPayer(String vsnum) {
         if (vsnum == null || vsnum.isEmpty()) {
             return;
         }
         m_PayerVS = new String(vsnum);
     }
     
     /** 
      * Set the TTL of the pending payment
      * @param ttl time to live for pending payment
      */
     public void setTTL(long ttl) {
         m_TTL = ttl;
     }
     
     /*
      * Add a new field into the baggage
      *
      * @param name field name
      * @param val field value
      */
     public void addBaggageField(String name, String val) {
         if (name == null || val == null 
                 || name.isEmpty() || val.isEmpty()) {
             return;
         }
         m_BaggageFields.put(name.trim(), val.trim());
     }
     
     /* 
      * Mark the payment as fully initialized.
      */
     public void setInit() {
         m_Initialized = true;
     }

     /*
      * Set the DHT ID for the payment
      */
      public void setDHTid(Integer id){
        if (id != null) {
           m_DHTid = id;
        }
      }
     
      
      /* 
       * Make a deep copy of this payment object
       */
      @Override
      public Object clone() {
          try {
              XMLPendingPayment nPayment = (XMLPendingPayment)super.clone();
              nPayment.m_Voucher = (XMLVoucher)m_Voucher.clone();
              nPayment.m_PayerVS = new String(m_PayerVS);
              nPayment.m_Signature = new String(m_Signature);
              nPayment.m_BaggageFields = 
                  (TreeMap<String,String>)m_BaggageFields.clone();
              return nPayment;
          }
          catch (CloneNotSupportedException cnse) {
              throw new InternalError (cnse.toString());
          }
      }
      
      /* 
       * Equality check: two payments are equal if the voucher quantity,
       * the payer and the TTL are the same.
       */
      @Override
      public boolean equals(Object obj)
      {
          if (!(obj instanceof XMLPendingPayment)) return false;
          XMLPendingPayment pmt = (XMLPendingPayment)obj;
          if (m_Voucher.getQuantity() != pmt.getVoucher().getQuantity()) {
              return false;
          } 
          if (!m_PayerVS.equals(pmt.getPayer())) return false;
          if (m_TTL != pmt.getTTL()) return false;
          return true;
      }
      
      /* 
       * The hash value of the same dataset should be the same
       */
      @Override
      public int hashCode() {
          int hc=0;
          Double quan = new Double(m_Voucher.getQuantity());
          hc += quan.hashCode();
          hc += m_PayerVS.hashCode();
          Long ttl = new Long(m_TTL);
          hc += ttl.hashCode();
          return hc;
      }
      
     @Override
     protected void finalize() throws Throwable {
         try {
             if (m_BaggageFields != null && !m_BaggageFields.isEmpty()) {
                 m_BaggageFields.clear();
             }
             m_Voucher = null;
         } finally {
             super.finalize();
         }
     }
}
