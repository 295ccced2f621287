package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**  A payment confirmation, in the form:
 *
 *  <confirmDetails>
 *   [ <quantity>123.4567</quantity>
 *     <units>./voucher-format.hh</units>
 *     <asset>AU</asset>
 *     <issuer>OMX:issuer.example:9009</issuer>
 *     <payee_VS>VS#VSP.payee.example:A#100000</payee_VS>
 *     <voucher_serial>Serial#VPP.vault.example:A#100011</voucher_serial>
 *     <ttl>3600</ttl>
 *     <voucher/>
 *   |
 *     <voucher>
 *        <quantity>987.6543</quantity>
 *        <units>./voucher-format.hh</units>
 *        <asset>AU</asset>
 *        <issuer>OMX:issuer.example:9009</issuer>
 *        <payee_VS>VS#VSP.payee.example:A#100000</payee_VS>
 *        <voucher_serial>Serial#VPP.vault.example:A#100011</voucher_serial>
 *        <ttl>3600</ttl>
 *        <voucher/>
 *        <signature>...</signature>
 *     </voucher>
 *    ]
 *    <signature>
 * ...
 * </confirmDetails>
 *
 */
public final class XMLConfirmPayment implements Cloneable {

	/** Elements in the confirm payment element.
	 */
	private static Vector<String> M_ConfirmElements = getConfirmElements();


	/** Quantity transferred (not counting any change).
	 */
	private Double m_Quantity;

	/** Units.
	 */
	private String m_Units;

	/** Asset.
	 */
	private String m_Asset;

	/** Voucher issuer.
	 */
	private String m_Issuer;

	/** The payee's RenriTro number.
	 */
	private String m_PayeeVS;
	
	/** The serial number of the voucher being transferred.
	 */
	private String m_VoucherSerial = "";

	/** Time to live after being deposited.
	 */
	private long m_TTL;

	/** Any voucher change if there is one.
	 */
	private XMLVoucher m_ChangeVoucher;
	
	/** Confirmation signature.
	 */
	private String m_Signature;

	/** Whether properly initialized.
	 */
	private boolean m_Initialized;

  /** DHT ID associated with this confirmation.
	 */
	private Integer m_DHTid;
  
  /** Return static elements that are expected in this
   *  confirmation message type.
   *  @return static elements for confirm messages
	 */
	private static Vector<String> getConfirmElements() {

		Vector<String> vElts = new Vector<String>(10);
		vElts.add(new String("confirmDetails"));
		vElts.add(new String("quantity"));
		vElts.add(new String("units"));
		vElts.add(new String("asset"));
		vElts.add(new String("issuer"));
		vElts.add(new String("payee_VS"));
		vElts.add(new String("voucher_serial"));
		vElts.add(new String("ttl"));
		vElts.add(new String("voucher"));
		vElts.add(new String("signature"));

		return vElts;
	}
	
	/** Constructor; initialize to blank values.
	 */
	public XMLConfirmPayment() {

		m_Quantity = new Double(0);
		m_Asset = "";
		m_Units = "";
		m_Signature = "";
		m_PayeeVS = "";
		m_Issuer = "";
	}
	
	/** Get the number of units allegedly being moved.
   *  @return the quantity being confirm-transferred.
	 */
	public double getQuantity() {

		return m_Quantity;
	}
	
	/** Get measurement units on a created voucher.
   *  @return confirmed voucher's measurement units.
	 */
	public String getUnits() {

		return m_Units;
	}

	/** Get asset type of a confirmed voucher, aka currency.
   *  @return confirmation's asset type.
	 */
	public String getAsset() {

		return m_Asset;
	}

  /** Get the confirmation issuer.
   *  @return confirmation's issuer.
   */
  public String getIssuer() {

    return m_Issuer;
  }
  
  /** Get the payee VS number.
   *  @return the payee's VS number, blank if unset.
   */
  public String getPayee() {

    return m_PayeeVS;
  }
  
  /** Get the serial number of the confirmed voucher.
   *  @return voucher serial for the confirmed voucher.
   */
  public String getVoucherSerial() {

    return m_VoucherSerial;
  }
  
  /** Get the TTL for the voucher on deposit.
   *  @return time-to-live.
   */
  public long getTTL() {

    return m_TTL;
  }
  
  /** Get a voucher giving an amount of change from
   *  the confirmation message.
   *  @return the change voucher; null if no change.
   */
  public XMLVoucher getVoucher() {

    return m_ChangeVoucher;
  }
  
  /** Get the confirmation signature.
   *  @return signature for this confirmation.
   */
  public String getSignature() {

    return m_Signature;
  }
  
  /** Check if initialized properly.
   *  @return true iff this is ready for use.
   */
  public boolean isInit() {

    return m_Initialized;
  }

  /** Return the DHT ID associated with this confirmation.
	 */
  public Integer getDHTid() {

    return m_DHTid;
  }

  /** Return any printable string for the measurement units, based
   *  on a view of the asset type (currency).
   *  @return the voucher's display units.
	 */
	public String getDisplayUnits() {

		return XMLVoucher.getDisplayUnits(m_Asset);
	}

  /** Build an XMLConfirmPayment from the given XML text.
   *  @param xmlRep the XML with <confirmDetails/> wrapper
   *  @return the built XMLConfirmPayment from the XML
   */
	public static XMLConfirmPayment getConfirmRep(String xmlRep) throws DocumentException {

		Element pmtElt = EncodingUtils.buildElement(xmlRep);
		if (pmtElt == null) {
			throw new DocumentException("payment confirmation parse error");
		}

		return getConfirmRep(pmtElt);
	}

  /** Build an XMLConfirmPayment from the given Element.
   *  @param pmtElt the <confirmDetails/> wrapper Element
   *  @return the built XMLConfirmPayment covering the given Element
   */
	public static XMLConfirmPayment getConfirmRep(Element pmtElt) throws DocumentException {

		if (pmtElt == null) {
			throw new DocumentException("Null input");
		}

		XMLConfirmPayment cpmt = new XMLConfirmPayment();

		Element quanElt = pmtElt.element("quantity");
		if (quanElt == null) {
			throw new DocumentException("Missing <quantity/> element in " + pmtElt.asXML());
		}
		DecimalFormat df = (DecimalFormat)
			NumberFormat.getInstance(Locale.US);

		Number quan = null;
		try {
			quan = df.parse(quanElt.getText());
			cpmt.m_Quantity = new Double(quan.doubleValue());
		} catch (ParseException pe) {
			throw new DocumentException("Invalid <quantity/>",pe);
		}

		Element unitElt = pmtElt.element("units");
		if (unitElt == null) {
			throw new DocumentException("Missing <units/> element in " + pmtElt.asXML());
		}
		cpmt.m_Units = unitElt.getTextTrim();
		
		Element assetElt = pmtElt.element("asset");
		if (assetElt == null) {
			throw new DocumentException("Missing <asset/> element in " + pmtElt.asXML());
		}
		cpmt.m_Asset = assetElt.getTextTrim();

		Element issElt = pmtElt.element("issuer");
		if (issElt == null) {
			throw new DocumentException("Missing <issuer/> element in " + pmtElt.asXML());
		}
		cpmt.m_Issuer = issElt.getTextTrim();

		Element payeeElt = pmtElt.element("payee_VS");
		if (payeeElt == null) {
			throw new DocumentException("Missing <payee_VS/> element in " + pmtElt.asXML());
		}
		cpmt.m_PayeeVS = payeeElt.getTextTrim();
		
		Element serialElt = pmtElt.element("voucher_serial");
		if (serialElt == null) {
			throw new DocumentException("Missing <voucher_serial/> element in " + pmtElt.asXML());
		}
		cpmt.m_VoucherSerial = serialElt.getTextTrim();

		Element ttlElt = pmtElt.element("ttl");
		if (ttlElt == null) {
			throw new DocumentException("Missing <ttl/> element in " + pmtElt.asXML());
		}

		Long ttl = null;
		try {
			ttl = Long.parseLong(ttlElt.getText());
			if (ttl < 0) {
				System.err.println("Bad TTL value in XMLConfirmPayment: \"" + pmtElt.asXML() + "\"");
				throw new DocumentException("Illegal or missing TTL");
			}
			cpmt.m_TTL = ttl;
		} catch (NumberFormatException nfe) {
			throw new DocumentException("Bad TTL specified", nfe);
		}

		Element vouchElt = pmtElt.element("voucher");
		if (vouchElt == null) {
			throw new DocumentException("Missing <voucher/> element in " + pmtElt.asXML());
		}
		if (!vouchElt.asXML().equals("<voucher/>")) {
			cpmt.m_ChangeVoucher = XMLVoucher.getVoucherRep(vouchElt);
		}

		Element sigElt = pmtElt.element("signature");
		if (sigElt == null) {
			throw new DocumentException("Missing <signature/> element in " + pmtElt.asXML());
		}
		cpmt.m_Signature = sigElt.getTextTrim();
		if (cpmt.m_Signature.isEmpty()) {
			throw new DocumentException("Empty <signature/> element in " + pmtElt.asXML());
		}

		cpmt.m_Initialized = true;
		
		return cpmt;
	}

  /** Build the signed portion of the payment confirmation.
   *  @return signable string.
   */
	private String buildSignedDetails() {

		if (!m_Initialized) {
			System.err.println("Cannot build signature details on uninitialized details");
			return "";
		}

		StringBuilder sigData = new StringBuilder(512);
		sigData.append("<quantity>" + m_Quantity + "</quantity>");
		sigData.append("<units>" + m_Units + "</units>");
		sigData.append("<asset>" + m_Asset + "</asset>");
		sigData.append("<issuer>" + m_Issuer + "</issuer>");

		sigData.append("<payee_VS>" + m_PayeeVS + "</payee_VS>");
		
		sigData.append("<voucher_serial>" + m_VoucherSerial);
		sigData.append("</voucher_serial>");

		sigData.append("<ttl>" + m_TTL + "</ttl>");

		if (m_ChangeVoucher != null) {
			sigData.append(m_ChangeVoucher.toXML());
		} else {
			sigData.append("<voucher/>");
		}

		return sigData.toString();
	}

  /** Verify the signature on the confirmation.
	 * @param vpPub the public key to verify the signature with.
	 * @return true iff the signature verifies.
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
	
	/** Build an XML representation.
   *  @return XML standard representation of this confirmation, <confirmDetails/>
	 */
	public String toXML() {

		if (!m_Initialized) {
			System.err.println("Payment confirmation not properly initialized!");
			return "";
		}

		StringBuilder xml = new StringBuilder(1024);

		xml.append("<confirmDetails>");

		xml.append(buildSignedDetails());

		xml.append("<signature>" + m_Signature + "</signature>");

		xml.append("</confirmDetails>");

		return xml.toString();
	}

	/** Set a change voucher, after checking its signature.
	 *  @param voucher is the voucher to set as change.
	 *  @param vpKey is the original voucher's VS signing key.
	 *  @return true iff the voucher and key were given and the voucher's
	 *    signature verified.
	 */
	public boolean setChangeVoucher(XMLVoucher voucher, PublicKey vpKey) {

		if (voucher != null && vpKey != null) {
			if (voucher.validateSig(vpKey)) { 
				m_ChangeVoucher = voucher;
				return true;
			} else {
				System.err.println("Bad voucher signature; cannot use in payment confirmation");
				return false;
			}
		} else {
			return false;
		}
	}

	/** Set the payee.
   *  @param vsnum is VS number of the payee.
	 */
	public void setPayee(String vsnum) {

		if (vsnum != null && !vsnum.isEmpty()) {
			m_PayeeVS = new String(vsnum);
		}
	}

  /** Set the TTL for the voucher on deposit.
   *  @param ttl time-to-live.
   */
  public void setTTL(long ttl) {

    m_TTL = ttl;
  }
  
  /** Set the confirmation quantity.  This must be positive.
   *  @param quan the quantity being confirmed.
   */
	public void setQuantity(double quan) {

		if (quan > 0) {
			Double d = new Double(quan);
			m_Quantity = d;
		}
	}

  /** Set a confirmation units field.
   *  @param units a valid string of confirmation units.
   */
	public void setUnits(String units) {
		
		if (units != null && !units.isEmpty()) {
			m_Units = new String(units);
		}
	}

  /** Set a confirmation asset type.
   *  @param asset a valid string of the confirmation type, asset.
   */
	public void setAsset(String asset) {
		
		if (asset != null && !asset.isEmpty()) {
			m_Asset = new String(asset);
		}
	}

  /** Set a confirmation's issuer.
   *  @param issuer a valid string of the issuer.
   */
	public void setIssuer(String issuer) {
		
		if (issuer != null && !issuer.isEmpty()) {
			m_Issuer = new String(issuer);
		}
	}

  /** Set the voucher serial number for the confirmed voucher.
   *  @param serial the serial to set in the confirmation.
   */
	public void setVoucherSerial(String serial) {
		
		if (serial != null && !serial.isEmpty()) {
			m_VoucherSerial = new String(serial);
		}
	}

  /** Set the init flag, invoke method when it's complete.
	 */
	public void setInit() {
		m_Initialized = true;
	}

  /** Set the confirmation object's DHTID.
   *  @param id the DHTID to set
   */
	public void setDHTid(Integer id) {

		if (id != null) {
			m_DHTid = id;
		}
	}
	
  /** Encrypt the confirmation message with the given public key.
   *  @param pkey the public key to use to encrypt.
   *  @return empty string on error.
   */
  public String getEncryptedBase64(PublicKey pkey) {

    if (pkey == null) { 
    	return ""; 
    }
    
    String xmlRep = toXML();

    if (xmlRep.isEmpty()) {
      return xmlRep;        
    }

    String encRep = 
    	EncodingUtils.makeBase64PubkeyEncStr(xmlRep,pkey);

    if (encRep == null) {
      return "";
    }

    return encRep;        
  }

	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() {

		try {
			XMLConfirmPayment nPayment = (XMLConfirmPayment) super.clone();
			
			nPayment.m_Quantity = new Double(m_Quantity.doubleValue());
			nPayment.m_Units = new String(m_Units);
			nPayment.m_Asset = new String(m_Asset);
			nPayment.m_Issuer = new String(m_Issuer);
			nPayment.m_PayeeVS = new String(m_PayeeVS);
			nPayment.m_VoucherSerial = new String(m_VoucherSerial);

			if (m_ChangeVoucher != null) {
				nPayment.m_ChangeVoucher = (XMLVoucher) m_ChangeVoucher.clone();
			}
			
			nPayment.m_Signature = new String(m_Signature);

			return nPayment;
		} catch (CloneNotSupportedException cnse) {
			throw new InternalError(cnse.toString());
		}
	}
	
  /**
   *
   *  Compare other object to this, returning true iff the other object
   *  is an XMLConfirmPayment that has the same quantity, payee, units,
   *  issuer, and TTL.
   *  @param obj the RHS of the comparison.
   *  @return true iff obj is an XMLConfirmPayment that is the same as this
   *  	is a confirmation-message sense.
	 */
	@Override
	public boolean equals(Object obj) {

		if (!(obj instanceof XMLConfirmPayment)) {
			return false;
		}
		
		XMLConfirmPayment pmt = (XMLConfirmPayment) obj;
		
		if ((m_Quantity.compareTo(pmt.getQuantity()) != 0) ||
				(!m_PayeeVS.equals(pmt.getPayee()))) {
			return false;
		}
		
		if (!m_Units.equals(pmt.getUnits())) {
			return false;
		}
		
		if (!m_Issuer.equals(pmt.getIssuer())) {
			return false;
		}
		
		if (m_TTL != pmt.getTTL()) {
			return false;
		}
		
		return true;		
	}
	
  /** Return a hash code complementary to equals()
	 */
	@Override
	public int hashCode() {

		int hc = 0;
		
		hc += m_Quantity.hashCode();
		hc += m_PayeeVS.hashCode();
		hc += m_Units.hashCode();
		hc += m_Issuer.hashCode();

		Long ttl = new Long(m_TTL);
		hc += ttl.hashCode();
		
		return hc;
	}
	

}
