package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A token minted by the voucher publisher, spent as the fee for voucher operations:
 * <token><serial/><issuer/><asset/><units/><quantity/><signature/></token>
 * The publisher signs the children before <signature/>, in that order, with the quantity
 * written to 4 decimals.
 */
public final class XMLToken
{
  private String m_SerialNumber;
  private String m_Issuer;
  private String m_Asset;
  private String m_Units;
  private double m_Quantity;
  private String m_Signature;

  private XMLToken()
  {
  }

  public String getSerialNumber()          { return m_SerialNumber; }
  public String getIssuer()                { return m_Issuer; }
  public String getAsset()                 { return m_Asset; }
  public String getUnits()                 { return m_Units; }
  public double getQuantity()              { return m_Quantity; }

  public static double getValueOfOneToken(String asset, String units)
  {
    return VPAssetConfig.getValueOfOneToken(asset, units);
  }

  public static XMLToken getTokenRep(String xmlRep) throws DocumentException
  {
    Element tokElt = EncodingUtils.buildElement(xmlRep);
    if (tokElt == null)
    {
      throw new DocumentException("token parse error");
    }
    XMLToken token = new XMLToken();
    token.m_SerialNumber = getField(tokElt, "serial");
    token.m_Issuer = getField(tokElt, "issuer").toUpperCase();
    token.m_Asset = getField(tokElt, "asset").toUpperCase();
    token.m_Units = getField(tokElt, "units").toUpperCase();
    token.m_Signature = getField(tokElt, "signature");
    try {
      token.m_Quantity = ((DecimalFormat) NumberFormat.getInstance(java.util.Locale.US))
        .parse(getField(tokElt, "quantity")).doubleValue();
    }
    catch (ParseException pe) {
      throw new DocumentException("Bad token quantity in " + xmlRep, pe);
    }
    return token;
  }

  private static String getField(Element parent, String name) throws DocumentException
  {
    Element elt = parent.element(name);
    if ((elt == null) || elt.getTextTrim().isEmpty())
    {
      throw new DocumentException("Missing <" + name + "/> element in " + parent.asXML());
    }
    return elt.getTextTrim();
  }

  private String buildSignedDetails()
  {
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(java.util.Locale.US);
    df.setMaximumFractionDigits(XMLVoucher.M_Precision);
    df.setMinimumFractionDigits(XMLVoucher.M_Precision);
    df.setGroupingSize(0);
    return "<serial>" + m_SerialNumber + "</serial><issuer>" + m_Issuer + "</issuer><asset>"
      + m_Asset + "</asset><units>" + m_Units + "</units><quantity>" + df.format(m_Quantity)
      + "</quantity>";
  }

  /**
  * Verify the publisher's signature with its public key.
  */
  public boolean validateSig(PublicKey pubKey)
  {
    if (pubKey == null) return false;
    boolean ok = false;
    try {
      Signature tSig = Signature.getInstance("SHA1withRSA");
      tSig.initVerify(pubKey);
      tSig.update(buildSignedDetails().getBytes());
      ok = tSig.verify(StringUtils.decodeBase64(m_Signature));
    }
    catch (NoSuchAlgorithmException | InvalidKeyException | SignatureException se) {
      System.err.println("Unable to validate token signature " + se);
    }
    return ok;
  }

  public String toXML()
  {
    return "<token>" + buildSignedDetails() + "<signature>" + m_Signature + "</signature></token>";
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof XMLToken)) return false;
    XMLToken tok = (XMLToken) obj;
    return m_SerialNumber.equals(tok.m_SerialNumber) && m_Issuer.equals(tok.m_Issuer);
  }

  public int hashCode()
  {
    return m_SerialNumber.hashCode() + m_Issuer.hashCode();
  }
}
