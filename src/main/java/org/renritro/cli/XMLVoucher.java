package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A voucher issued by the voucher publisher:
 * <voucher><serial/><issuer/><asset/><units/><quantity/><expiration/><generation/><signature/></voucher>
 * The publisher signs the children before <signature/>, in that order and with the quantity
 * written to 4 decimals, so toXML() rebuilds the issued text byte for byte. A filename attribute,
 * which the voucher carries inside voucher lists and requests, is not signed.
 */
public final class XMLVoucher implements Cloneable, Comparable
{
  /**
  * Numeric precision (decimal places to right of decimal point!)
  * used for numeric formatting of the voucher quantity.
  */
  public static final int M_Precision = 4;

  private String m_SerialNumber;
  private String m_Issuer;
  private String m_Asset;
  private String m_Units;
  private double m_Quantity;
  private long m_Expiration;
  private int m_Generation;
  private String m_Signature;
  private boolean m_Initialized;

  public XMLVoucher()
  {
    m_SerialNumber = "";
    m_Issuer = "";
    m_Asset = "";
    m_Units = "";
    m_Signature = "";
  }

  // ------------- getters ---------------

  public String getSerialNumber()          { return m_SerialNumber; }
  public String getIssuer()                { return m_Issuer; }
  public String getAsset()                 { return m_Asset; }
  public String getUnits()                 { return m_Units; }
  public double getQuantity()              { return m_Quantity; }
  public Date getExpiration()              { return new Date(m_Expiration); }
  public int getGeneration()               { return m_Generation; }
  public boolean isInit()                  { return m_Initialized; }
  public boolean isExpired()               { return m_Expiration < System.currentTimeMillis(); }

  /**
  * Value in the asset's base units (no demurrage is applied).
  */
  public double getNPV()
  {
    return m_Quantity / VPAssetConfig.getBaseUnitConversion(m_Asset, m_Units);
  }

  public String baseUnits()
  {
    return VPAssetConfig.getBaseUnits(m_Asset);
  }

  /**
  * Display label of an asset's base units.
  */
  public static String getDisplayUnits(String asset)
  {
    return VPAssetConfig.getDisplayUnits(asset, VPAssetConfig.getBaseUnits(asset));
  }

  // ----------- Class methods ------------

  public static XMLVoucher getVoucherRep(String xmlRep) throws DocumentException
  {
    Element vouchElt = EncodingUtils.buildElement(xmlRep);
    if (vouchElt == null)
    {
      throw new DocumentException("voucher parse error");
    }
    return getVoucherRep(vouchElt);
  }

  /**
  * Process a <voucher/> element into a voucher object; a filename attribute is ignored.
  * @exception org.dom4j.DocumentException if an element is missing or malformed.
  */
  public static XMLVoucher getVoucherRep(Element vouchElt) throws DocumentException
  {
    XMLVoucher vouch = new XMLVoucher();
    vouch.m_SerialNumber = getField(vouchElt, "serial");
    vouch.m_Issuer = getField(vouchElt, "issuer").toUpperCase();
    vouch.m_Asset = getField(vouchElt, "asset").toUpperCase();
    vouch.m_Units = getField(vouchElt, "units").toUpperCase();
    vouch.m_Signature = getField(vouchElt, "signature");
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(java.util.Locale.US);
    try {
      vouch.m_Quantity = df.parse(getField(vouchElt, "quantity")).doubleValue();
      vouch.m_Expiration = Long.parseLong(getField(vouchElt, "expiration"));
      vouch.m_Generation = Integer.parseInt(getField(vouchElt, "generation"));
    }
    catch (ParseException | NumberFormatException nfe) {
      throw new DocumentException("Bad number in voucher " + vouchElt.asXML(), nfe);
    }
    if (!(vouch.m_Quantity > 0))
    {
      throw new DocumentException("Illegal voucher quantity in " + vouchElt.asXML());
    }
    vouch.m_Initialized = true;
    return vouch;
  }

  /** The trimmed text of a required child; also used for tokens. */
  static String getField(Element parent, String name) throws DocumentException
  {
    Element elt = parent.element(name);
    if ((elt == null) || elt.getTextTrim().isEmpty())
    {
      throw new DocumentException("Missing <" + name + "/> element in " + parent.asXML());
    }
    return elt.getTextTrim();
  }

  // --------- instance methods --------------

  /**
  * The publisher-signed children, in canonical order.
  */
  private String buildSignedDetails()
  {
    StringBuilder sigData = new StringBuilder(512);
    sigData.append("<serial>" + m_SerialNumber + "</serial>");
    sigData.append("<issuer>" + m_Issuer + "</issuer>");
    sigData.append("<asset>" + m_Asset + "</asset>");
    sigData.append("<units>" + m_Units + "</units>");
    sigData.append("<quantity>" + formatQuantity(m_Quantity) + "</quantity>");
    sigData.append("<expiration>" + m_Expiration + "</expiration>");
    sigData.append("<generation>" + m_Generation + "</generation>");
    return sigData.toString();
  }

  /**
  * Verify the publisher's signature with its public key.
  */
  public boolean validateSig(PublicKey pubKey)
  {
    return m_Initialized && verifySig(pubKey, buildSignedDetails(), m_Signature);
  }

  /** The publisher's SHA1withRSA signature check of vouchers and tokens. */
  static boolean verifySig(PublicKey pubKey, String signedData, String signature)
  {
    if (pubKey == null) return false;
    boolean ok = false;
    try {
      Signature vSig = Signature.getInstance("SHA1withRSA");
      vSig.initVerify(pubKey);
      vSig.update(signedData.getBytes());
      ok = vSig.verify(StringUtils.decodeBase64(signature));
    }
    catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException se) {
      System.err.println("Unable to validate publisher signature " + se);
    }
    return ok;
  }

  /** A quantity as the publisher signs it: Locale.US, exactly 4 decimals, no grouping. */
  static String formatQuantity(double qty)
  {
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(java.util.Locale.US);
    df.setMaximumFractionDigits(M_Precision);
    df.setMinimumFractionDigits(M_Precision);
    df.setGroupingSize(0);
    return df.format(qty);
  }

  /**
  * Build XML string representation of this voucher, starting with "<voucher>".
  */
  public String toXML()
  {
    if (!m_Initialized) return "";
    return "<voucher>" + buildSignedDetails() + "<signature>" + m_Signature + "</signature></voucher>";
  }

  /**
  * The voucher with its SDS filename as an attribute.
  */
  public String toXML(String filename)
  {
    if (!m_Initialized) return "";
    return "<voucher filename=\"" + filename + "\"" + toXML().substring(8);
  }

  public Object clone()
  {
    try {
      return super.clone(); // every field is immutable
    }
    catch (CloneNotSupportedException cnse) {
      throw new InternalError(cnse.toString());
    }
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof XMLVoucher)) return false;
    XMLVoucher vouch = (XMLVoucher) obj;
    return m_SerialNumber.equals(vouch.m_SerialNumber) && m_Issuer.equals(vouch.m_Issuer)
      && (m_Quantity == vouch.m_Quantity) && m_Signature.equals(vouch.m_Signature);
  }

  public int hashCode()
  {
    return m_SerialNumber.hashCode() + m_Issuer.hashCode();
  }

  /**
  * Natural order is ascending value.
  */
  public int compareTo(Object voucher)
  {
    if (!(voucher instanceof XMLVoucher)) return 0;
    return Double.compare(getNPV(), ((XMLVoucher) voucher).getNPV());
  }
}
