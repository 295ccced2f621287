/*
 * Parses a token element into fields and checks the publisher's signature over them. getTokenRep
 * reads each child through XMLVoucher.getField, which throws DocumentException when a child is
 * missing or blank. It upper-cases issuer, asset and units and parses the quantity.
 * buildSignedDetails then rebuilds the signed text from those stored values, and both validateSig
 * and toXML use that text. Equality and hashing use only serial and issuer.
 */
package org.renritro.cli;

import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

import org.dom4j.DocumentException;
import org.dom4j.Element;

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

  /**
   * Instances come only from getTokenRep, so every field is set once it returns.
   */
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
    // A null element is turned into a DocumentException, so callers handle one exception type for
    // unparseable text.
    Element tokElt = EncodingUtils.buildElement(xmlRep);
    if (tokElt == null)
    {
      throw new DocumentException("token parse error");
    }
    XMLToken token = new XMLToken();
    token.m_SerialNumber = XMLVoucher.getField(tokElt, "serial");
    // The signed text is rebuilt from these upper-cased values, so a signature made over
    // lower-case issuer, asset or units text does not verify.
    token.m_Issuer = XMLVoucher.getField(tokElt, "issuer").toUpperCase();
    token.m_Asset = XMLVoucher.getField(tokElt, "asset").toUpperCase();
    token.m_Units = XMLVoucher.getField(tokElt, "units").toUpperCase();
    token.m_Signature = XMLVoucher.getField(tokElt, "signature");
    try {
      // Locale.US fixes '.' as the decimal point. parse reads a leading number and may ignore
      // trailing text. A value written 0.001 is re-emitted as 0.0010.
      token.m_Quantity = ((DecimalFormat) NumberFormat.getInstance(java.util.Locale.US))
        .parse(XMLVoucher.getField(tokElt, "quantity")).doubleValue();
    }
    catch (ParseException pe) {
      throw new DocumentException("Bad token quantity in " + xmlRep, pe);
    }
    return token;
  }

  private String buildSignedDetails()
  {
    return "<serial>" + m_SerialNumber + "</serial><issuer>" + m_Issuer + "</issuer><asset>"
      + m_Asset + "</asset><units>" + m_Units + "</units><quantity>" + XMLVoucher.formatQuantity(m_Quantity)
      + "</quantity>";
  }

  /**
  * Verify the publisher's signature with its public key.
  */
  public boolean validateSig(PublicKey pubKey)
  {
    // verifySig returns false for a null key or a provider exception as well as for a bad
    // signature.
    return XMLVoucher.verifySig(pubKey, buildSignedDetails(), m_Signature);
  }

  public String toXML()
  {
    return "<token>" + buildSignedDetails() + "<signature>" + m_Signature + "</signature></token>";
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof XMLToken)) return false;
    XMLToken tok = (XMLToken) obj;
    // A token with the same serial and issuer but another quantity or signature still counts as
    // equal; hashCode uses the same two fields.
    return m_SerialNumber.equals(tok.m_SerialNumber) && m_Issuer.equals(tok.m_Issuer);
  }

  public int hashCode()
  {
    return m_SerialNumber.hashCode() + m_Issuer.hashCode();
  }
}
