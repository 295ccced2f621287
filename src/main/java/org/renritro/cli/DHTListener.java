package org.renritro.cli;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.cli.parser.FetchParser;
import org.renritro.cli.parser.ProcessCommand;

// This is an object that handles receipt of packets from the DHT:
// record lists, receipt storage and record mark replies, as well as errors.
// It only listens for packets whose IDs were registered through addFilter().

public final class DHTListener implements PacketListener
{
  private VoucherShell m_Appl;
  private XMPPConnection m_DHTConn;                             // tie directly to the additional outbound DHT socket
  /**
   * Records arriving in REP_records replies are stored by record ID. An ID is dropped once a
   * REQ_mark_records listing it is confirmed.
   */
  private ConcurrentHashMap<Integer,String> m_DHTrecords;       // records received from the DHT, keyed by record ID
  private Hashtable<String,PacketIDFilter> m_FilterMap;         // String key is packet ID
  private ArrayDeque<DHTMessage> m_RecordMarks;                 // pending record mark requests
  
  public DHTListener (VoucherShell app)
  {
    m_Appl = app;
    m_DHTrecords = new ConcurrentHashMap<Integer,String>();
    m_FilterMap = new Hashtable<String,PacketIDFilter>();
    m_RecordMarks = new ArrayDeque<DHTMessage>();
  }

  @Override
  public void processPacket (Packet packet)
  {
    if (packet instanceof DHTMessage)
    {
      DHTMessage thisMsg = (DHTMessage) packet;
      String opcode = thisMsg.getOpcode();
      ProcessCommand pc = m_Appl.getCommandProcessor();
      VsState stateObj = m_Appl.getVsState();
      // Every DHT message, including errors, counts as activity.
      stateObj.setLastActivity (thisMsg);

      if (thisMsg.getType() == IQ.Type.ERROR)
      {
        m_Appl.log().error ("Got an error: code " + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg());
        // Receipt upload errors still go to the pickup processor so that it learns the upload
        // outcome.
        if (opcode.equalsIgnoreCase ("REP_receipt_stored"))
          pc.getPickupProcessor().recordReceiptUpload (thisMsg);
	else
	  m_Appl.log().error ("DHT error code " + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg());
        // The error path removes this packet's filter itself, because it returns before the common
        // removal at the end.
        removeFilter (packet.getPacketID());
        return;
      }
      
      if (opcode.equalsIgnoreCase ("REP_records"))
      {
        // update the listener state with the newly arrived records
        m_DHTrecords.putAll (thisMsg.getRecordList());
        
        // now the fetch may now be able to make sense of what it got 
        FetchParser fp = pc.getFetchProcessor();
        fp.updateDHTrecords();
      }
      else if (opcode.equalsIgnoreCase ("REP_receipt_stored"))
        pc.getPickupProcessor().recordReceiptUpload (thisMsg);
      else if (opcode.equalsIgnoreCase ("REP_records_marked"))
      {
        if (m_RecordMarks.isEmpty()) {
          m_Appl.log().warning ("REP_records_marked received from DHT with no extant mark requests");
          return;
        }
        
        // recordMarkReq pushes at the head, so pending requests are scanned newest first and
        // matched by packet ID.
        Iterator<DHTMessage> recIt = m_RecordMarks.iterator();
        while (recIt.hasNext())
        {
          DHTMessage lastMark = recIt.next();
          if (thisMsg.getPacketID().equals (lastMark.getPacketID()))
          {
            // successively eliminate records of this list from the local list
            ArrayList<Integer> marklist = (ArrayList<Integer>) lastMark.getMarkList();
              
            for (Integer recId : marklist)
              m_DHTrecords.remove (recId);
            // Removing through the iterator keeps the iteration over m_RecordMarks valid.
            recIt.remove(); // remove this record list mark request from consideration since we now know it was applied
            
            // restart the next item on the command queue which may now be able to continue on
            FetchParser fp = pc.getFetchProcessor();
            if (fp.isBusy()) {
              // pull a new set of records from the DHT if anything is still needed
              fp.updateDHTrecords();
              
              // processNextItem runs on its own thread, so this listener callback returns without
              // waiting for the next command.
              Runnable nextHKP = new Runnable() {
                public void run() { fp.processNextItem(-1); }
              }; new Thread (nextHKP).start();
            }
          }
          else
            m_Appl.log().warning ("Reply ID " + lastMark.getPacketID() + " received out of order, expected " + thisMsg.getPacketID());
        }
      }
      else
        m_Appl.log().error ("Unrecognized DHT reply opcode " + opcode + ", XML: " + packet.toXML());
    }
    else m_Appl.log().error ("Non-DHTMessage packet received, with XML: " + packet.toXML());
    
    // Once the reply is handled, its ID no longer keeps this listener registered.
    removeFilter (packet.getPacketID());
  }

  public ConcurrentHashMap<Integer,String> getDHTrecs () { return m_DHTrecords; }
  public void recordMarkReq (DHTMessage request)
  {
    if (request != null)
    {
      if (request.getOpcode().equalsIgnoreCase ("REQ_mark_records")) {
        // Only mark requests are kept. push adds at the head of the deque.
        m_RecordMarks.push (request);
      }
    }
  }
  
  public XMPPConnection getDHTConnection()
  {
    // A dropped connection is disconnected and cleared, so callers get null rather than a dead
    // connection.
    if ((m_DHTConn != null) && (!m_DHTConn.isConnected()))
    {
      m_DHTConn.disconnect(); m_DHTConn = null;
    }
    return m_DHTConn;
  }
  
  public void setDHTConnection (XMPPConnection conn)
  {
    // A connection that is not connected is ignored and the current one is kept.
    if (conn.isConnected()) {
      if (m_DHTConn != null)
	m_DHTConn.disconnect();
      m_DHTConn = conn;
    }
  }
  
  public void closeDHTConnection()
  {
    if (m_DHTConn != null) {
      m_DHTConn.disconnect();
      m_DHTConn = null;
    }
  }
    
  public void addFilter (String ID, PacketIDFilter filter)
  {
    // When an ID is already registered, the first filter stays.
    if ((ID == null) || (ID.isEmpty()) ||       // bad packet ID
	(filter == null) ||                     // bad filter object
	(m_FilterMap.containsKey (ID)))         // filter already added
      return;
    
    m_FilterMap.put (ID, filter);
    
    resetConnFilter();
  }
   
  public void removeFilter (String ID)
  {
    if ((ID == null) || (ID.isEmpty()) ||       // bad packet ID
	(!m_FilterMap.containsKey (ID)))        // filter not added
      return;
    
    m_FilterMap.remove (ID);
    
    resetConnFilter();
  }
  
  // first remove this listener from the connection
  // then, reconstitute and add the filters together as an ORFILTER entity
  private synchronized void resetConnFilter()
  {
    // Rebuilt from every registered ID on each change. m_DHTConn must be set before filters are
    // added or removed. With no IDs left, the listener stays detached.
    OrFilter of = new OrFilter();
    for (String packetId : m_FilterMap.keySet())
    {
      PacketIDFilter filt = m_FilterMap.get (packetId);
      of.addFilter (filt);
    }
    m_DHTConn.removePacketListener (this);
    if (!m_FilterMap.isEmpty())
      m_DHTConn.addPacketListener (this, of);
  }
}
