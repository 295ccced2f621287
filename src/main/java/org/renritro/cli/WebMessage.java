/*
 * Wraps an encrypted web order notice carried in a chat message under the web_vsc element. A
 * provider fills the raw Base64 text of the info element through setInfo. decodeInfo then decrypts
 * it with a caller-supplied passphrase, checks the opcode and copies the order fields into this
 * object. After a successful decode, isDecoded is true and toXML writes the cleartext fields
 * instead of the encrypted text. Setters fill the same fields for messages built locally.
 */
package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

public final class WebMessage extends Message implements PacketExtension {

	/**
	 * Used both as the namespace this extension reports and as the xmlns attribute written by
	 * toXML.
	 */
	private final String M_Namespace = "jabber:message:voucher-safe#web-vsc";
	/**
	 * Holds Base64 of the encrypted order until decodeInfo succeeds; the text is kept unchanged
	 * afterwards.
	 */
	private String m_info;

	/**
	 * Chooses which form toXML writes: the stored encrypted info when false, the cleartext order
	 * fields when true.
	 */
	private boolean m_InfoDecoded;
	private String m_opcode;
	private String m_website;
	private String m_VSnumber;
	private double m_amount;
	private String m_currency;
	private String m_Issuer;
	/**
	 * Raw ":--:"-separated list of extra element names, written back as given in toXML.
	 */
	private String m_baggage_fields;
  /**
   * Maps each accepted extra element name to its trimmed text.
   */
  private Hashtable<String,String> m_OrderData;
	
	public WebMessage() {

	        m_currency = "";
		m_VSnumber = "";
		m_website = "";
		m_info = "";
		m_opcode = "";
		m_Issuer = "";
		m_baggage_fields = "";
		m_OrderData = new Hashtable<String,String>();
	}
	
	// === Getters ===
	public String getInfo() {

		return m_info;
	}

	public String getOpcode() {

		return m_opcode;
	}

	public Hashtable<String,String> getOrderData() {

		return m_OrderData;
	}

	public String getWebsite() {

		return m_website;
	}

	public String getVSnumber() {

		return m_VSnumber;
	}

	public double getAmount() {

		return m_amount;
	}

	public String getCurrency() {

		return m_currency;
	}

	public String getIssuer() {

		return m_Issuer;
	}

	public boolean isDecoded() {

		return m_InfoDecoded;
	}

	// === Setters ===
	public void setInfo(String encInfo) {

		// Null or empty input is ignored, so the previous value (initially "") stays.
		if (encInfo != null && !encInfo.isEmpty()) {
			m_info = new String(encInfo);
		}
	}

	public void setAmount(double amount) {
		Double amt = new Double(amount);
		m_amount = amt.doubleValue();
	}

	public void setCurrency(String curr) {

		if (curr != null && !curr.isEmpty()) {
			m_currency = new String(curr);
		}
	}

	public void setVSnumber(String wallet) {
		if (wallet != null && !wallet.isEmpty()) {
			m_VSnumber = new String(wallet);
		}
	}


	public void setIssuer(String issuer) {
		if (issuer != null && !issuer.isEmpty()) {
			m_Issuer = new String(issuer);
		}
	}

	public void setBaggageFields(String bagFields) {
		// Unlike the other setters, an empty string is accepted here.
		if (bagFields != null) {
			m_baggage_fields = new String(bagFields);
		}
	}

	public void setDecoded(boolean decoded) {

		m_InfoDecoded = decoded;
	}

  public void addOrderRecord(String key, String val) {

    // A null or empty key or a null value is dropped; a repeated key replaces the earlier value.
    if (key != null && !key.isEmpty() && val != null) {
      m_OrderData.put(key,val);
    }
  }
	
	/**
	 * Returns true only when decryption, parsing and every required element succeed; on any
	 * failure it prints to stderr and returns false with m_InfoDecoded unchanged.
	 */
	public boolean decodeInfo(String key) {

                if (key != null && !key.isEmpty()) {
			// Builds a 24-byte DESede key from the passphrase bytes in the platform charset: a
			// 10-byte passphrase fills bytes 0–9 and leaves the rest zero, while a 30-byte one is
			// cut to its first 24 bytes.
			byte [] decKey = new byte[24];
			byte [] secKey = key.getBytes();   
			int len = ((secKey.length > 24) ? 24 : secKey.length);
			System.arraycopy(secKey,0,decKey,0,len);

			SecretKeySpec keySpec = new SecretKeySpec(decKey,"DESede");
			Cipher passphraseCipher=null;
			byte [] clearBlob = null;
			boolean gotErr = false;

			try { 
				passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5PADDING");
				passphraseCipher.init(Cipher.DECRYPT_MODE,keySpec);
				clearBlob = passphraseCipher.doFinal(StringUtils.decodeBase64(m_info));
			} catch (NoSuchAlgorithmException nsae) {
				System.err.println("Invalid algorithm to decrypt order with 3DES " + nsae);
				gotErr = true;
			} catch (NoSuchPaddingException nspe) {
				System.err.println("Invalid padding to decrypt order with 3DES " + nspe);
				gotErr = true;
			} catch (InvalidKeyException ike) {
				System.err.println("Bad key for decrypting order with 3DES " + ike);
				gotErr = true;
			} catch (IllegalBlockSizeException ibse) {
				System.err.println("Bad block size 3DES decrypting order " + ibse);
				gotErr = true;
			} catch (BadPaddingException bpe) {
				System.err.println("Bad padding 3DES decrypting order " + bpe);
				gotErr = true;
			}

			// A crypto failure returns before any field is touched.
			if (gotErr) {
				return false;
			}

			String decodedInfo = new String(clearBlob);
			// The cleartext is a series of sibling elements, so it is wrapped in one <info> root
			// to parse as a single document.
			Element infoElt = EncodingUtils.buildElement("<info>" + decodedInfo + "</info>");
			if (infoElt == null) {
				System.err.println("Unable to parse order message from website");
				return false;
			}

			try {
				Element opElt = infoElt.element("opcode");
				if (opElt == null) {
					throw new DocumentException("Missing <opcode>");
				} else {
					m_opcode = opElt.getTextTrim();
					// Any other opcode, compared without regard to case, aborts the decode.
					if (!(m_opcode.equalsIgnoreCase("NFY_order_info"))) {
						throw new DocumentException("Unexpected opcode, " + m_opcode);
					}
				}
		
				Element webElt = infoElt.element("website");
				if (webElt == null) {
					throw new DocumentException("Missing <website>");
				} else {
					m_website = webElt.getTextTrim();
				}
			
				Element vsElt = infoElt.element("VSnumber");
				if (vsElt == null) {
					throw new DocumentException("Missing <VSnumber>");
				} else {
					m_VSnumber = vsElt.getTextTrim();
				}
				Element amtElt = infoElt.element("amount");
				if (amtElt == null) {
					throw new DocumentException("Missing <amount>");
				} else {
					try {
						m_amount = Double.parseDouble(amtElt.getText());
					} catch (NumberFormatException nfe) {
						throw new DocumentException("Illegal amount value",nfe);
					}
				}
	
				Element currElt = infoElt.element("currency");
				if (currElt == null) {
					throw new DocumentException("Missing <currency>");
				} else {
					m_currency = currElt.getTextTrim();
          // An empty currency element is accepted and replaced by the literal default.
          if (m_currency.isEmpty()) {
            m_currency = "GAU";
          }
				}
				
				Element issElt = infoElt.element("issuer");
				if (issElt == null) {
					throw new DocumentException("Missing <issuer>");
				} else {
					m_Issuer = issElt.getTextTrim();
				}
				Element bagElt = infoElt.element("baggageFields");
				if (bagElt == null) {
					throw new DocumentException("Missing <baggageFields>");
				} else {
					m_baggage_fields = bagElt.getTextTrim();
					if (!m_baggage_fields.isEmpty()) {
						String [] bagKeys = null;
						
						// For example, "color:--:size" yields keys color and size; text without
						// the separator is taken as one key.
						if (m_baggage_fields.indexOf(":--:") == -1) {
							bagKeys = new String[1];
							bagKeys[0] = m_baggage_fields;
						} else {
							bagKeys = m_baggage_fields.split(":--:");
						}
	
						// Each key names another child of <info> whose trimmed text is stored in
						// m_OrderData.
						for (int iii = 0; iii < bagKeys.length; iii += 1) {
							String bkey = bagKeys[iii];
							// We will not accept more than 3 extra
							// msg fields.
							if (iii >= 3) {
								System.err.println("Excess web order baggage field ignored, " + bkey);
							} else {
								Element fldElt = infoElt.element(bkey);
								// A named element that is absent fails the whole decode, even
								// though earlier keys were already stored.
								if (fldElt == null) {
                  throw new DocumentException("Missing <"+bkey+"> bag elt");
                }
                String bagVal = fldElt.getTextTrim();
                addOrderRecord(bkey,bagVal);
              }
            }
          }
        }
      } catch (DocumentException de) {
        // Fields assigned before the failing element keep their new values, but the decoded flag
        // stays false.
        System.err.println("Error parsing website message extension " + de);
				return false;
      }
      m_InfoDecoded = true;
      return true;
    } else {

      System.err.println("Need key to decrypt WebMessage <info/>");
      return false;
    }
  }

	@Override
	public String getElementName() {
		
		return "web_vsc";
	}

	@Override
	public String getNamespace() {
		
		return M_Namespace;
	}

	@Override
	public String toXML() {

		StringBuilder xml = new StringBuilder(10240);

		xml.append((new StringBuilder()).append("<")
			.append(getElementName()).append(" xmlns=\"")
			.append(M_Namespace).append("\">").toString());


		// Before decoding, the encrypted text is written back as received, so the message can be
		// forwarded unchanged.
		if (!m_InfoDecoded) {
			xml.append("<info>" + m_info + "</info>");
		} else {
			xml.append("<info>");
			xml.append("<opcode>" + m_opcode + "</opcode>");

			// With any other opcode, the info element holds only the opcode.
			if  (m_opcode.equalsIgnoreCase("NFY_order_info")) {
				xml.append("<website>" + m_website + "</website>");
				xml.append("<VSnumber>" + m_VSnumber + "</VSnumber>");
	
				// Uses a US locale, exactly four decimals and no grouping: 1234.5 is written as
				// "1234.5000".
				DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
				df.setMaximumFractionDigits(4);
				df.setMinimumFractionDigits(4);
				df.setGroupingSize(0);
				xml.append("<amount>" + df.format(m_amount) + "</amount>");
				xml.append("<currency>" + m_currency + "</currency>");
				xml.append("<issuer>" + m_Issuer + "</issuer>");
				xml.append("<baggageFields>" + m_baggage_fields );
				xml.append("</baggageFields>");
        // Hashtable iteration order is not defined, so extra elements may be written in any order.
        for (String bagKey : m_OrderData.keySet()) {
          xml.append("<"+bagKey+">"+StringUtils.escapeForXML(m_OrderData.get(bagKey)));
          xml.append("</"+bagKey+">");
        }
      } else {
        System.err.println("Improper WebMessage opcode " + m_opcode);
      }
      xml.append("</info>");
		}

		xml.append("</" + getElementName() + ">");
		return xml.toString();
	}
}
