package org.renritro.cli;

import java.util.ArrayList;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

/** Collects website order messages, kept only in memory
 */
public final class WebListener implements  PacketListener
{
	
	/**
	 * Orders are held only in memory and are lost with this object. The getter returns this live
	 * list.
	 */
	private ArrayList <WebMessage> m_OrderMessages;
	
	
	/** Constructor
	 */
	public WebListener() 
	{
		m_OrderMessages = new ArrayList<WebMessage>(10);  // reasonable start size -- extends if needed
	}
	
	
	/* (non-Javadoc)
	 * @see org.jivesoftware.smack.PacketListener#processPacket(org.jivesoftware.smack.packet.Packet)
	 */
	@Override
	public void processPacket(Packet packet)
	{
        // Non-message packets such as IQ and presence are ignored.
        if (!(packet instanceof Message))
            return;
        
        Message msg = (Message) packet;
        
        // Decode it, taking apart the contents and squirrelling it away for further processing
        PacketExtension pe = msg.getExtension("web_vsc", "jabber:message:voucher-safe#web-vsc");

        if (pe==null) {
        	System.out.println("Normal chat message received, ignoring");
        	return;
        }
        
        // The cast assumes the extension parsed for this element and namespace is a WebMessage;
        // anything else throws ClassCastException.
        WebMessage webMsg = (WebMessage)pe;
        // The envelope fields are copied onto the extension, so each stored order keeps its
        // sender, recipient and text.
        webMsg.setTo( msg.getTo() );
        webMsg.setFrom( msg.getFrom() );
        webMsg.setType( msg.getType() );
        webMsg.setSubject( msg.getSubject() );
        webMsg.setBody(msg.getBody() );
        
        // and keep it, as long as there's something there (variable parts of message empty otherwise)
        if (!webMsg.getInfo().isEmpty())
        	m_OrderMessages.add( webMsg );
	}
	

    /**  Observer for the web order messages received 
     */
    public ArrayList <WebMessage> getWebsiteMessages()     	{	return m_OrderMessages;     	}
    
    /** Purger -- remove from the current list after processing
     * @param webMsg What to remove
     */
    public void purgeWebMessage(WebMessage webMsg) {
    	// Removes the first element equal to webMsg; an absent message leaves the list unchanged.
    	m_OrderMessages.remove(webMsg);
    }
    
    
    @Override
	protected void finalize() throws Throwable
    {    	
    	try {
    		// The early return still passes through finally, so super.finalize() always runs.
    		if (m_OrderMessages==null || m_OrderMessages.isEmpty())
    			return;
    		m_OrderMessages.clear();
    	}
    	finally
    	{
        	super.finalize();
    	}
    }
    	

}
