package org.renritro.cli;

import java.security.PublicKey;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;

/*
return the XML string representing a payment
    <payment>
    <amount>xx00</amount>
    <issuer>x</issuer>
    <asset>x</asset>
    <units>x</units>
    <payee_vs>x</payee_vs>
    <serial>x</serial>
    <ttl>xx</ttl>
    <baggage>
     <field1>x</field1>
     <field2>x</field2>
     ...
    </baggage>
   */
public final class XMLPayment implements Cloneable
{
    private static final int M_Precision = 4;
    // the list of elements for a standard payment
    private static Vector<String> M_PaymentElements = getPaymentElements();
    private String m_Issuer;
    private Double m_Quantity;
    private String m_Units;
    private String m_Asset;
    private String m_PayeeVS;
    private String m_SerialNumber;
    private long   m_TTL;
    private Hashtable<String,String> m_BaggageFields;
    private boolean m_Initialized;

    private static Vector<String> getPaymentElements()
    {
        Vector<String> pElts = new Vector<String>(9);
        pElts.add(new String("payment"));
        pElts.add(new String("amount"));
        pElts.add(new String("units"));
        pElts.add(new String("asset"));
        pElts.add(new String("issuer"));
        pElts.add(new String("payee_vs"));
        pElts.add(new String("serial"));
        pElts.add(new String("ttl"));
        pElts.add(new String("baggage"));
        return pElts;
    }

    public XMLPayment()
    {
        super();
        m_Quantity = new Double(0);
        m_Issuer = "";
        m_PayeeVS = "";
        m_SerialNumber = "";
        m_Asset = "";
        m_Units = "";
        m_BaggageFields = new Hashtable<String,String>();
    }

    /**
     * Return the quantity value if identifiable
     * @return voucher issuing value quantity
      */
    public double getQuantity()
    {
        return m_Quantity;
    }
    /**
     * Dollars, Euros, shares of Google Stock....
     *
     * @return voucher issuing units string 
     */
    public String getUnits()
    {
        return m_Units;
    }
    /**
     *  Return the asset type (cents, mst_stock)
     *
     * @return String of voucher asset 
     */
    public String getAsset()
    {
        return m_Asset;
    }

    /**
     * Return the payee of the payment
     * @return payee vs# 
     */
    public String getPayee()
    {
        return m_PayeeVS;
    }

    /**
     * Return the serial number of the voucher
     * @return voucher serial number 
     */
    public String getSerialNumber()
    {
        return m_SerialNumber;
    }

    /**
     * Return the TTL on the voucher.
     * @return voucher issuing TTL of voucher 
     */
    public long getTTL()
    {
        return m_TTL;
    }

    /**
     * Return the vs# of the voucher issuer 
     * @return issuer's VS number 
     */
    public String getIssuer()
    {
        return m_Issuer;
    }

    /** 
     * Is the time-to-live on the voucher shorter than the local system clock?
     * @return voucher issuing state.
     */
    public boolean isExpired()
    {
        if (!isInit())
            return false;
        Date now = new Date();
        if (m_TTL > now.getTime())
            return false;
        return true;
    }

    /**
     * Return the list of fields in the baggage list 
     * @return the raw data structure of the <baggage> fields
     */
    public Hashtable<String,String> getBaggageList()
    {
        return m_BaggageFields;
    }

    /**
     * Return the state of the payment instance  
     * @return true if the payment is initialized
     */
    public boolean isInit()
    {
        return m_Initialized;
    }

    /** 
     * Return the display units for the asset
     * @return display units string
     */ 
    public String getDisplayUnits()
    {
        return XMLVoucher.getDisplayUnits(m_Asset);
    }

    // Static Methods 
    /** 
     * Given an XML representation of a payment, create a
     * XMLPayment object and return it.
     *
     * @param xmlRep the payment XML representation
     * @return new XMLPayment
     * @throws DocumentException on parse errors
     */ 
    public static XMLPayment getPaymentRep(String xmlRep) throws DocumentException
    {
        Element pmtElt = EncodingUtils.buildElement(xmlRep);
        if (pmtElt == null)
        {
            throw new DocumentException("payment parse error");
        }
        return getPaymentRep(pmtElt);
    }

    /** 
     * Given an XML representation of a payment, create a
     * XMLPayment object and return it.
     *
     * @param pmtElt payment element
     * @return new XMLPayment
     * @throws DocumentException on illegal or missing elements
     */ 
    public static XMLPayment getPaymentRep(Element pmtElt) throws DocumentException
    {
        XMLPayment payment = new XMLPayment();

        Iterator eltIt = pmtElt.elementIterator();
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US); 
        while (eltIt.hasNext())
        {
            Element thisElt = (Element)eltIt.next();
            String eltName = thisElt.getName().toLowerCase();

            if (!M_PaymentElements.contains(eltName))
            {
                throw new DocumentException("Illegal payment element: " + eltName);
            }
            if (eltName.equals("amount"))
            {
                Number quan = null;
                try 
                {
                    quan = df.parse(thisElt.getText());
                }
                catch (ParseException pe)
                {
                    System.err.println("Payment amount parse error " + pe);
                }
                if (quan == null || quan.doubleValue() <= 0.0)
                {
                    throw new DocumentException("Illegal amount value: " 
                            + thisElt.getText());
                }
                payment.m_Quantity = new Double(quan.doubleValue());
            }
            else if (eltName.equals("units"))
            {
                String unitNm = thisElt.getTextTrim().toUpperCase();
                payment.m_Units = unitNm;
            }
            else if (eltName.equals("asset"))
            {
                String assetNm = thisElt.getTextTrim().toUpperCase();
                payment.m_Asset = assetNm;
            }
            else if (eltName.equals("issuer"))
            {
                String issuer = thisElt.getTextTrim();
                payment.m_Issuer = issuer;
            }
            else if (eltName.equals("payee_vs"))
            {
                payment.m_PayeeVS = thisElt.getTextTrim();
                if (payment.m_PayeeVS.isEmpty())
                    throw new DocumentException("Empty payee safe number");
            }
            else if (eltName.equals("serial"))
            {
                String serialNum = thisElt.getTextTrim();
                if (!serialNum.isEmpty())
                    payment.m_SerialNumber = serialNum;
                else
                    throw new DocumentException("Empty serial number");
            }
            else if (eltName.equals("ttl"))
            {
                Long ttl = null;
                try {
                    ttl = Long.parseLong(thisElt.getTextTrim());
                } catch (NumberFormatException nfe) {
                    throw new DocumentException("Bad TTL specified", nfe);
                }
                if (ttl >= 0)
                {
                    payment.m_TTL = ttl;
                }
                else
                {
                    System.err.println("Bad TTL value in XMLPayment: \"" 
                            + pmtElt.asXML() + "\"");
                    throw new DocumentException("Illegal or missing TTL");
                }
            }
            else if (eltName.equals("baggage"))
            {
                Iterator bagIt = thisElt.elementIterator();
                while (bagIt.hasNext())
                {
                    Element bagElt = (Element)bagIt.next();
                    String fldVal = bagElt.getTextTrim();

                    // &, < and > are escaped, using the
                    // non-standard ;amp; / ;lt; / ;gt; encoding
                    fldVal = fldVal.replaceAll(";amp;", "&");
                    fldVal = fldVal.replaceAll(";lt;", "<");
                    fldVal = fldVal.replaceAll(";gt;", ">");
                    payment.m_BaggageFields.put(bagElt.getName(), fldVal);
                }
            }
            else
                throw new DocumentException("Unrecognized payment element, " 
                        + eltName);
        } 

        if (payment.m_Quantity <= 0.0)
            throw new DocumentException("Missing amount");
        if (payment.m_Units.isEmpty())
            throw new DocumentException("Missing units");
        if (payment.m_Asset.isEmpty())
            throw new DocumentException("Missing asset type");
        if (payment.m_Issuer.isEmpty())
            throw new DocumentException("Missing issuer");
        if (payment.m_PayeeVS.isEmpty())
            throw new DocumentException("Missing payee safe number");
        if (payment.m_SerialNumber.isEmpty())
            throw new DocumentException("Missing serial number");
        if (payment.m_TTL == 0)
            System.err.println("Zero TTL encountered in parsed XMLPayment");

        payment.m_Initialized = true;
        return payment;
    }

    // Public Methods 
    /**
     * return the XML representation of a payment structure
     * @return the XML string representation of a payment
     */
    public String toXML()
    {
        if (!m_Initialized)
        {
            System.err.println("Payment is not properly initialized!");
            return "";
        }

        StringBuilder xml = new StringBuilder(1024);
        xml.append("<payment>");
        DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
        df.setMaximumFractionDigits(M_Precision);
        df.setMinimumFractionDigits(M_Precision);
        df.setGroupingSize(0); // disables comma digit groups
        xml.append("<amount>" + df.format(m_Quantity.doubleValue()) + "</amount>");
        xml.append("<units>" + m_Units + "</units>");
        xml.append("<asset>" + m_Asset + "</asset>");
        xml.append("<issuer>" + m_Issuer + "</issuer>");
        xml.append("<payee_vs>" + m_PayeeVS + "</payee_vs>");
        xml.append("<serial>" + m_SerialNumber + "</serial>");
        xml.append("<ttl>" + m_TTL + "</ttl>");

        if (!m_BaggageFields.isEmpty())
        {
            xml.append("<baggage>");
            Iterator bagIt = m_BaggageFields.keySet().iterator();
            while (bagIt.hasNext())
            {
                String bagFieldName = (String)bagIt.next();
                // strip newlines
                String bagFieldValue = m_BaggageFields.get(bagFieldName).
                    replace('\n',' ');

                // &, < and > are escaped, using the
                // non-standard ;amp; / ;lt; / ;gt; encoding
                bagFieldValue = bagFieldValue.replaceAll("&", ";amp;");
                bagFieldValue = bagFieldValue.replaceAll("<", ";lt;");
                bagFieldValue = bagFieldValue.replaceAll(">", ";gt;");
                xml.append("<" + bagFieldName + ">");
                xml.append(bagFieldValue);
                xml.append("</" + bagFieldName + ">");

            }
            xml.append("</baggage>");
        }
        else
            xml.append("<baggage/>");

        xml.append("</payment>");
        return xml.toString();
    }

    /**
     * set the voucher quantity
     * @param quan double quantity value
     */
    public void setQuantity(double quan)
    {
        if (quan > 0.0)
            m_Quantity = new Double(quan);
    }

    /**
     * set Units ($, Eur...)
     * @param units Units or currency
     */
    public void setUnits(String units)
    {
        if (units == null || units.isEmpty())
            return;
        m_Units = new String(units);
    }

    /**
     * set Asset (cents, shares)
     * @param asset set Renritro asset
     */
    public void setAsset(String asset)
    {
        if (asset == null || asset.isEmpty())
            return;
        m_Asset = new String(asset);
    }

    /**
     * set Issuer of the voucher
     * @param iss issuer's Safe number
     */
    public void setIssuer(String iss)
    {
        if (iss == null || iss.isEmpty())
            return;
        m_Issuer = new String(iss);
    }

    /**
     * set the Serial Number of the voucher
     * @param snum voucher serial number
     */
    public void setSerialNumber(String snum)
    {
        if (snum == null || snum.isEmpty())
            return;
        m_SerialNumber = new String(snum);
    }

    /**
     * set the VS safe number of the payee
     * @param vsnum payee's Safe number
     */
    public void setPayee(String vsnum)
    {
        if (vsnum == null || vsnum.isEmpty())
            return;
        m_PayeeVS = new String(vsnum);
    }

    /**
     * set the TTL of the payment
     * @param ttl payment's life time 
     */
    public void setTTL(long ttl)
    {
        m_TTL = ttl;
    }

    /** 
     * Add a new field into the baggage
     * @param name field name
     * @param val field value
     */
    public void addBaggageField(String name, String val)
    {
        if (name == null || val == null 
                || name.isEmpty() || val.isEmpty())
            return;
        m_BaggageFields.put(name.trim(), val.trim());
    }

    /**
     * Mark the payment as fully initialized.
     */
    public void setInit()
    {
        m_Initialized = true;
    }

    /*
     * Create an encrypted Base64-encoded string representing this
     * object.  The XML representation is encrypted using the
     * given public key, and then Base64-encoded for transport.
     */

    /**
     * return the whole payment represented as an encrypted string  
     * @param pkey the public key to encrypt with
     * @return the encrypted string, or empty on failure
     */
    public String getEncryptedBase64(PublicKey pkey)
    {
        if (pkey == null)
            return "";
        String xmlRep = toXML();
        if (xmlRep.isEmpty())
            return xmlRep;

        String encRep = EncodingUtils.makeBase64PubkeyEncStr(xmlRep, pkey);
        if (encRep == null)
            return "";
        return encRep;
    }

    /**
     * Make a deep copy of the data 
     */
    @Override
    public Object clone()
    {
        try
        {
            XMLPayment nPayment = (XMLPayment)super.clone();
            // Copy over non-immutable objects
            nPayment.m_Quantity = new Double(m_Quantity.doubleValue());
            nPayment.m_Units = new String(m_Units);
            nPayment.m_Asset = new String(m_Asset);
            nPayment.m_Issuer = new String(m_Issuer);
            nPayment.m_SerialNumber = new String(m_SerialNumber);
            nPayment.m_PayeeVS = new String(m_PayeeVS);
            nPayment.m_BaggageFields = (Hashtable<String,String>) m_BaggageFields.clone();
            return nPayment;
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new InternalError(cnse.toString());
        }
    }

    /**
     * Equality check on quantity, payee, serial number, issuer and TTL
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof XMLPayment)) return false;
        XMLPayment pmt = (XMLPayment)obj;
        if (m_Quantity.compareTo(Double.valueOf(pmt.getQuantity())) != 0) return false; 
        if (!m_PayeeVS.equals(pmt.getPayee())) return false;
        if (!m_SerialNumber.equals(pmt.getSerialNumber())) return false;
        if (!m_Issuer.equals(pmt.getIssuer())) return false;
        if (m_TTL != pmt.getTTL()) return false;
        return true;
    }

    /**
     * The hash value of the same dataset should be the same
     */
    @Override
    public int hashCode()
    {
        int hc=0;
        hc += m_Quantity.hashCode();
        hc += m_PayeeVS.hashCode();
        hc += m_SerialNumber.hashCode();
        hc += m_Issuer.hashCode();
        Long ttl = new Long(m_TTL);
        hc += ttl.hashCode();
        return hc;
    }
}
