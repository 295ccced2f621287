/*
 * Parses a web_vsc extension from a pull parser into a WebMessage, keeping the info text still
 * encrypted. The parser must be positioned on the opening tag. It must find exactly one <info>
 * child followed directly by the closing tag, or it throws.
 */
package org.renritro.cli;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class WebMessageProvider implements PacketExtensionProvider {

    private static final String M_EndTag = ("web_vsc");
	
	public WebMessageProvider() {	}

	@Override
	public PacketExtension parseExtension(XmlPullParser parser) throws Exception {

		WebMessage webMsg = new WebMessage();

		// Records the element name and namespace as seen at the opening tag.
		webMsg.addExtension(new DefaultPacketExtension(parser.getName(),parser.getNamespace()));
		webMsg.setType(Message.Type.normal);
	
		String info = "";

		// The very next event must be the <info> start tag; whitespace text before it also throws.
		int eventType = parser.next();
		if (eventType == XmlPullParser.START_TAG) {
			if (parser.getName().equals("info")) {
				info = parser.nextText().trim();
				webMsg.setInfo(info);
			} else {
				throw new Exception("Unexpected element, " + parser.getName());
			}
		} else {
			throw new Exception("missing web_vsc info");
		}
		
		// After the info text, the next event must close web_vsc; any other event throws.
		eventType = parser.next();
		if (eventType == XmlPullParser.END_TAG) {
			if (parser.getName().equals(M_EndTag)) {
				// OK.
			} else {
				throw new Exception("missing /" + M_EndTag);
			}
		} else {
			throw new Exception("Spurious data after <info/> element");
		}

				
		return webMsg;
	}
}
