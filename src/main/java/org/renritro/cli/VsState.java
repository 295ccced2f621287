package org.renritro.cli;

import java.util.Date;

import org.jivesoftware.smack.packet.IQ;

/** XMPP client state for RenriTro
 *  We keep here a set of server states.
**/
public final class  VsState
{
    /**
     * The timeout is in seconds: 600 s is 10 minutes.
     */
    public static final int M_INACTIVITY_TIMEOUT = 600;   // default = 10min

    /**  says whether we are logged on **/
    private boolean m_LoggedIn;

    /**  and when it was that activity last took place **/
    private Date m_LastActivity = new Date();

    /** last message sent/received **/
    private OFSMessage  m_OFSlastSent, m_OFSlastRecv;
    private PKSMessage  m_PKSlastSent, m_PKSlastRecv;
    private SDSMessage  m_SDSlastSent, m_SDSlastRecv;
    private DHTMessage  m_DHTlastSent, m_DHTlastRecv;
    
    /**
     * Each counter starts at 0 and is pre-incremented, so the first id handed out is 1.
     */
    private long m_NextOFSid,  m_NextPKSid, 	m_NextDHTid, m_NextSDSid;
    
	/** True if logged on to OFS, false otherwise (NONE)
	 */
	public boolean isLoggedIn() { return m_LoggedIn;	}

    /** Get when the last message was sent
     * @return date and time of last delivered stanza
     */
    public Date getLastActivity() { return m_LastActivity; }


    /** Check if we formally time out on this connection
     * @param timeout time out after how many seconds?
     * @return true if we have waited longer than allowed
     */
    public boolean isExpired(int timeout)
    {
        Date timeNow = new Date();
        long diff = timeNow.getTime() - m_LastActivity.getTime();

        // 1000L makes the product a long, so a large timeout cannot overflow an int. For example,
        // 600 gives 600000 ms. The test is strict, so exactly 600000 ms elapsed is not yet
        // expired.
        return diff > (timeout * 1000L);
    }

    public boolean isExpired()			{ return isExpired(M_INACTIVITY_TIMEOUT);	}
	public OFSMessage getLastSentOFS()	{ return m_OFSlastSent;	}
	public OFSMessage getLastRecvOFS()	{ return m_OFSlastRecv; }
	public PKSMessage getLastSentPKS()	{ return m_PKSlastSent; }
	public PKSMessage getLastRecvPKS()	{ return m_PKSlastRecv; }
	public DHTMessage getLastSentDHT()	{ return m_DHTlastSent; }
	public DHTMessage getLastRecvDHT()	{ return m_DHTlastRecv; }
	public SDSMessage getLastSentSDS()	{ return m_SDSlastSent; }
	public SDSMessage getLastRecvSDS()	{ return m_SDSlastRecv; }
    
    // per-session sequence counters

    /** return (and update) the next sequence # for this session's OFS IQ **/
    public synchronized long getNextOFSid()	{ return ++m_NextOFSid;	}

    /** return (and update) the next sequence # for this session's PKS IQ **/
    public synchronized long getNextPKSid()	{ return ++m_NextPKSid; }

    /** return (and update) the next sequence # for this session's DHT IQ **/
    public synchronized long getNextDHTid()	{ return ++m_NextDHTid; }

    /** return (and update) the next sequence # for this session's SDS IQ **/
    public synchronized long getNextSDSid()	{ return ++m_NextSDSid; }
	
    /** *****************  Setters ********************** **/
    
	/** change logged-on state
	 * @param li change to true/false
	 */
	public void setLoggedIn(boolean li)						{	m_LoggedIn = li; 	}

    /** Set the last activity time whenever a packet is received
     * Based on result from any IQ
     * @param msgContext last received message, cast accordingly!
     */
    public void setLastActivity( IQ msgContext )
    {
        // The timestamp is updated before any checks, so a null or unrecognized message still
        // counts as activity.
        m_LastActivity = new Date();
        if (msgContext == null)	    return;

        String opcode = "";
        if (msgContext instanceof OFSMessage) {
        	OFSMessage ofsMsg = (OFSMessage)msgContext;
        	opcode = ofsMsg.getOpcode();
        	// An opcode starting with "REQ" is recorded as last sent and one starting with "REP"
        	// as last received. Any other opcode updates only the time.
        	if (opcode.startsWith("REQ"))
        		setLastSentOFS(ofsMsg);
        	else if (opcode.startsWith("REP"))
        		setLastRecvOFS( ofsMsg );
        }
        else if (msgContext instanceof PKSMessage) {
        	PKSMessage pksMsg = (PKSMessage)msgContext;
        	opcode = pksMsg.getOpcode();
        	if (opcode.startsWith("REQ"))
        		setLastSentPKS(pksMsg);
        	else if (opcode.startsWith("REP"))
        		setLastRecvPKS(pksMsg);
        }
        else if (msgContext instanceof DHTMessage) {
        	DHTMessage dhtMsg = (DHTMessage)msgContext;
        	opcode = dhtMsg.getOpcode();
        	if (opcode.startsWith("REQ"))
        		setLastSentDHT(dhtMsg);
        	else if (opcode.startsWith("REP"))
        		setLastRecvDHT(dhtMsg);
        }
        else if (msgContext instanceof SDSMessage) {
        	SDSMessage sdsMsg = (SDSMessage)msgContext;
        	opcode = sdsMsg.getOpcode();
        	if (opcode.startsWith("REQ"))
        		setLastSentSDS(sdsMsg);
        	else if (opcode.startsWith("REP"))
        		setLastRecvSDS( sdsMsg );
        }
        else {
        	// An unknown IQ type is only reported; no last-message field changes.
        	System.err.println( "Unrecognized last message type seen" );
        }
    	
    }  

    /** Set the last activity time whenever something important happens
     */
    public void setLastActivity()
    {
        m_LastActivity = new Date();
    } 

    
    /**
     * These are private, so the last-sent and last-received fields change only through
     * setLastActivity(IQ).
     */
    private void setLastSentOFS( OFSMessage msg )	{	m_OFSlastSent = msg;	}
    private void setLastRecvOFS( OFSMessage msg )	{	m_OFSlastRecv = msg;	}
    private void setLastSentPKS( PKSMessage msg )	{	m_PKSlastSent = msg;	}
    private void setLastRecvPKS( PKSMessage msg )	{	m_PKSlastRecv = msg;	}
    private void setLastSentDHT( DHTMessage msg )	{	m_DHTlastSent = msg;	}
    private void setLastRecvDHT( DHTMessage msg )	{	m_DHTlastRecv = msg;	}
    private void setLastSentSDS( SDSMessage msg )	{	m_SDSlastSent = msg;	}
    private void setLastRecvSDS( SDSMessage msg )	{	m_SDSlastRecv = msg;	}
    
}
