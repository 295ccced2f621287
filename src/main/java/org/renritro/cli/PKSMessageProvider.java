/*
 * Turns an incoming sys_pks element into a PKSMessage. The first child must be an opcode element,
 * and only the REP_pubkey and REP_cert opcodes are accepted. For those, child elements are read
 * until the closing sys_pks tag, filling the error code, error message and key or certificate. The
 * type starts as RESULT and switches to ERROR when an errcode element appears.
 */
package org.renritro.cli;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;

public class PKSMessageProvider implements IQProvider {

	/**
	 * Name of the closing element that ends both read loops.
	 */
	private static final String  M_EndTag = "sys_pks";

	public PKSMessageProvider() { }
	
	public IQ parseIQ (XmlPullParser parser) throws Exception {
		boolean done = false;
		int eventType;
		
		PKSMessage pksMsg = new PKSMessage();
		// This tag is appended to the IQ packet as an extension
		pksMsg.addExtension(new DefaultPacketExtension (parser.getName(), parser.getNamespace()));
		pksMsg.setType(IQ.Type.RESULT);
		String opcode = "";
		
		// next() also reports whitespace as a TEXT event, so the opcode start tag must follow the
		// sys_pks start tag with nothing in between; otherwise the "missing sys_pks opcode"
		// exception is thrown.
		eventType = parser.next();
		if (eventType == XmlPullParser.START_TAG) {
			if (parser.getName().equals("opcode")) {
				// nextText leaves the parser on the opcode end tag, and the value is trimmed
				// before it is stored and compared.
				opcode = parser.nextText().trim();
				pksMsg.setOpcode(opcode);
			} else
				throw new Exception("missing sys_pks opcode");
		} else
			throw new Exception("missing sys_pks opcode");
		
		// Only the reply opcodes are parsed here
		if (opcode.equalsIgnoreCase("REP_pubkey")) {
			done = false;
			// Unrecognized child elements fall through untouched, and their end tags do not match
			// sys_pks, so the loop stops only at the closing sys_pks tag.
			while (!done) {
				eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {	
						// A non-numeric errcode makes Integer.parseInt throw
						// NumberFormatException, which leaves parseIQ as its declared Exception.
						pksMsg.setErrcode(Integer.parseInt(parser.nextText()));
						pksMsg.setType(IQ.Type.ERROR);
					} else if (parser.getName().equals("errmsg")) {
						pksMsg.setErrmsg(parser.nextText());
					} 
					else if (parser.getName().equals("public_key")) {
						pksMsg.setPublic_key(parser.nextText().trim());
					}
						
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) {
						done = true;
					}
				}
			}
		}
		else if (opcode.equalsIgnoreCase("REP_cert")) {
			done = false;
			while (!done) {
				eventType = parser.next();

				if (eventType == XmlPullParser.START_TAG) {
					if (parser.getName().equals("errcode")) {
						pksMsg.setErrcode(Integer.parseInt(parser.nextText()));
						pksMsg.setType(IQ.Type.ERROR);
					} else if (parser.getName().equals("errmsg")) {
						pksMsg.setErrmsg(parser.nextText());
					} else if (parser.getName().equals("certificate")) {
						pksMsg.setCertificate(parser.nextText().trim());
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					if (parser.getName().equals(M_EndTag)) {
						done = true;
					}
				}
			}
		}
		else {
			// Request opcodes such as REQ_get_pubkey and REQ_get_cert are rejected here, so this
			// provider parses only replies.
			throw new Exception ("Unsupported sys_pks opcode " + opcode);
		}
		
		return pksMsg;
	}
}
