package org.renritro.cli;

import java.util.ArrayList;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.cli.parser.ListParser;
import org.renritro.cli.parser.ProcessCommand;

// This is an object that handles receipt of packets from the SDS:
// folder listings, payment storage and receipt deletion replies, as well as errors.
// Synchronous callers hand their replies to processPacket directly; asynchronous ones register
// the request's ID through addFilter().

public final class SDSListener implements PacketListener
{
  private VoucherShell m_Appl;
  private XMPPConnection m_SDSConn;                             // tie directly to the additional outbound SDS socket
  private Hashtable<String,PacketIDFilter> m_FilterMap;         // String key is packet ID

  public SDSListener (VoucherShell app)
  {
    m_Appl = app;
    m_FilterMap = new Hashtable<String,PacketIDFilter>();
  }

  /**
   * Hands each SDS reply to the processor that waits for it, before returning.
   */
  @Override
  public void processPacket (Packet packet)
  {
    if (packet instanceof SDSMessage)
    {
      SDSMessage thisMsg = (SDSMessage) packet;
      String opcode = thisMsg.getOpcode();
      ProcessCommand pc = m_Appl.getCommandProcessor();
      ListParser lp = pc.getListProcessor();
      m_Appl.getVsState().setLastActivity (thisMsg);

      if (thisMsg.getType() == IQ.Type.ERROR)
      {
        m_Appl.log().error ("SDS error on " + opcode + ": code " + thisMsg.getErrcode() + ", " + thisMsg.getErrmsg());
        // The payment processor retries or releases its tokens on a refused store.
        if (opcode.equalsIgnoreCase ("REP_payment_stored"))
          pc.getPaymentProcessor().processPmtStoreReply (thisMsg);
      }
      else if (opcode.equalsIgnoreCase ("REP_voucher_list"))
        // The list parser keeps this table and clears it once decoded.
        lp.recordVouchers (new Hashtable<String,String> (thisMsg.getFileList()));
      else if (opcode.equalsIgnoreCase ("REP_token_list"))
      {
        // Token files are encrypted to the safe owner, as voucher files are.
        Hashtable<String,String> files = thisMsg.getFileList();
        ArrayList<XMLToken> tokens = new ArrayList<XMLToken>(files.size());
        for (String fname : files.keySet())
        {
          String tokXML = EncodingUtils.getStrFromBase64PubkeyEnc (files.get (fname), m_Appl.getLoginSecrets().getPrivKey());
          try {
            tokens.add (XMLToken.getTokenRep (tokXML));
          }
          catch (DocumentException de) {
            m_Appl.log().error ("Token file " + fname + " would not decode or parse", de);
          }
        }
        lp.recordTokens (tokens, files.size());
      }
      else if (opcode.equalsIgnoreCase ("REP_receipt_list"))
        lp.recordReceipts (thisMsg.getFileList());
      else if (opcode.equalsIgnoreCase ("REP_payment_list"))
        lp.recordPayments (thisMsg.getFileList());
      else if (opcode.equalsIgnoreCase ("REP_payment_stored"))
        pc.getPaymentProcessor().processPmtStoreReply (thisMsg);
      else if (opcode.equalsIgnoreCase ("REP_receipts_deleted"))
        pc.getRemoveProcessor().confirmReceiptDeletions (thisMsg.getReceiptDelList());
      else
        m_Appl.log().error ("Unrecognized SDS reply opcode " + opcode + ", XML: " + packet.toXML());
    }
    else m_Appl.log().error ("Non-SDSMessage packet received, with XML: " + packet.toXML());

    removeFilter (packet.getPacketID());
  }

  public XMPPConnection getSDSConnection()
  {
    // A dropped connection is disconnected and cleared, so callers get null rather than a dead
    // connection.
    if ((m_SDSConn != null) && (!m_SDSConn.isConnected()))
    {
      m_SDSConn.disconnect(); m_SDSConn = null;
    }
    return m_SDSConn;
  }

  public void setSDSConnection (XMPPConnection conn)
  {
    // A connection that is not connected is ignored and the current one is kept.
    if (conn.isConnected()) {
      if (m_SDSConn != null)
        m_SDSConn.disconnect();
      m_SDSConn = conn;
    }
  }

  public void closeSDSConnection()
  {
    if (m_SDSConn != null) {
      m_SDSConn.disconnect();
      m_SDSConn = null;
    }
    m_FilterMap.clear();
  }

  public void addFilter (String ID, PacketIDFilter filter)
  {
    if ((ID == null) || ID.isEmpty() || (filter == null) || m_FilterMap.containsKey (ID))
      return;
    m_FilterMap.put (ID, filter);
    resetConnFilter();
  }

  public void removeFilter (String ID)
  {
    if ((ID == null) || (m_FilterMap.remove (ID) == null))
      return;
    resetConnFilter();
  }

  // listen on the SDS connection for any of the registered packet IDs
  private synchronized void resetConnFilter()
  {
    if (m_SDSConn == null) return;
    OrFilter of = new OrFilter();
    for (PacketIDFilter filt : m_FilterMap.values())
      of.addFilter (filt);
    m_SDSConn.removePacketListener (this);
    if (!m_FilterMap.isEmpty())
      m_SDSConn.addPacketListener (this, of);
  }
}
