/*
 * An XMPP IQ packet that carries one sys_pks key-server request or reply. Its fields hold the
 * opcode, error code and message, user id, public key and certificate. The setters skip null
 * input, and all but the error-message setter also skip empty input, so each string field keeps
 * its empty default or its last value. getChildElementXML writes only the child elements that
 * match the packet type and opcode.
 */
package org.renritro.cli;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class PKSMessage extends IQ {
	
	private String m_opcode;
	private int    m_errcode;
	private String m_errmsg;	
	private String m_user_id;
	private String m_public_key;
	/**
	 * String fields start empty rather than null, so serialization and the opcode equalsIgnoreCase
	 * tests never meet null; the error code defaults to 0.
	 */
	private String m_certificate = "";
	
	public PKSMessage () {
		super();
		m_public_key = "";
		m_user_id = "";
		m_errmsg = "";
		m_opcode = "";	
	}

	public String getOpcode()    { return m_opcode; }
	public int getErrcode() { return m_errcode; }
	public String getErrmsg() { return m_errmsg; }
	public String getUser_id() { return m_user_id; }
	public String getPublic_key() { return m_public_key; }
	public String getCertificate() { return m_certificate; }
	
	/**
	 * A null or empty opcode is ignored and the previous value stays; setOpcode("") after
	 * setOpcode("REQ_get_cert") leaves "REQ_get_cert".
	 */
	public void setOpcode(String opcode) { 
		if ((opcode != null) && !opcode.isEmpty())
			m_opcode = new String(opcode); 
	}
	public void setErrcode(int ecode) { m_errcode = ecode; }
	/**
	 * Unlike the other setters, an empty error message is accepted; only null is skipped.
	 */
	public void setErrmsg(String emsg) { if (emsg != null) m_errmsg = new String(emsg); }
	public void setUser_id(String id) { if ((id != null) && !id.isEmpty()) m_user_id = new String(id);  }
	public void setPublic_key(String key) { if ((key != null) && !key.isEmpty()) m_public_key = new String(key); }
	public void setCertificate(String cert) { if ((cert != null) && !cert.isEmpty()) m_certificate = new String(cert); }
	
	@Override
	public String getChildElementXML() {
		StringBuilder xml = new StringBuilder(10*1024);
		
		xml.append("<sys_pks xmlns=\"jabber:iq:voucher-safe#sys-pks\">");
		xml.append("<opcode>" + m_opcode + "</opcode>");
		
		// The ERROR type takes precedence over the opcode, so an error reply with opcode
		// REP_pubkey emits errcode and errmsg but no public_key.
		if (getType() == IQ.Type.ERROR) {
			xml.append("<errcode>" + m_errcode + "</errcode>");
			xml.append("<errmsg>" + StringUtils.escapeForXML(m_errmsg) + "</errmsg>");			
		} 
		else if (m_opcode.equalsIgnoreCase("REQ_get_pubkey")) {
			xml.append("<user_id>" + StringUtils.escapeForXML(m_user_id) + "</user_id>");
		}
		else if (m_opcode.equalsIgnoreCase("REQ_get_cert")) {
			xml.append("<user_id>" + StringUtils.escapeForXML(m_user_id) + "</user_id>");
		}

		else if (m_opcode.equalsIgnoreCase("REP_pubkey")) {
			xml.append("<public_key>" + StringUtils.escapeForXML(m_public_key) + "</public_key>");
		} 
		else if (m_opcode.equalsIgnoreCase("REP_cert")) {
			xml.append("<certificate>" + StringUtils.escapeForXML(m_certificate) + "</certificate>");
		}
		else {
			// An unknown opcode prints a warning and still yields a sys_pks wrapper holding only
			// the opcode.
			System.err.println("Invalid PKS opcode, " + m_opcode);
		}
		
		xml.append("</sys_pks>");
		
		return xml.toString();
	}
	
}
