package org.renritro.cli.parser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * Parser for when a user wants to merge a set of vouchers.  The merge is
 * sent to the OFS server as a revalidation request for the selected
 * vouchers of one issuer.
 */

public final class MergeParser extends CommandParser
{
	private final int M_MaxVouchers			= 25;
	
	private Vector<String> m_InputSerials	= new Vector<String>(M_MaxVouchers);
	private String m_Issuer					= "";
	
	/**
	 * Construct a merge parser.
	 * 
	 * @param shell					Reference to VoucherShell main class
	 */
	
	public MergeParser(VoucherShell shell)
	{
		super(shell);
	}
	
	/**
	 * Check that command string is plausible, then check that usage
	 * conforms to syntax.  Store the input components of the command for
	 * later investigation by executeCommand().
	 * 
	 * @param cmd					Command string to parse
	 * 
	 * @return						True if at least got this far
	 */
	
	@Override
	public boolean parseCommand(final String cmd)
	{
		if (cmd == null || cmd.isEmpty())
		{
			m_ParsedOk = false;
			return false;
		}
		
		m_CommandLine = new String(cmd);
		m_ParsedOk = true;
		
		// Reset per-parse state so this instance carries no issuer or serials over from an earlier
		// parse.
		m_InputSerials.clear();
		m_Issuer = "";
		m_Busy = false;
		
		String[] mergeArgs = m_CommandLine.split("\\s+");
		
		// The limit covers every token on the line: the command word, -i, the issuer and the
		// serials. With M_MaxVouchers at 25, a line of 29 or more tokens is rejected.
		if (mergeArgs.length > M_MaxVouchers + 3)
		{
			m_ErrMsg = "too many vouchers specified, max is " + M_MaxVouchers;
			m_ParsedOk = false;
			return m_ParsedOk;
		}
		
		ArrayList<String> allArgs = new ArrayList<String>(mergeArgs.length);
		
		int i;
		for (i = 0; i < mergeArgs.length; i++)
			allArgs.add(mergeArgs[i]);
		
		// Only tokens after the -i pair become serials. Anything before -i, including the command
		// word, is ignored.
		i = allArgs.indexOf("-i");
		
		if (i == -1)
		{
			m_ErrMsg = "missing -i <issuer> specification";
			m_ParsedOk = false;
			return m_ParsedOk;
		}
		
		try
		{
			// Throws IndexOutOfBoundsException when -i is the last token, which is reported as a
			// missing issuer.
			m_Issuer = allArgs.get(i + 1);
			i += 2;
		}
		catch (IndexOutOfBoundsException ioobe)
		{
			m_ErrMsg = "-i specified without Issuer name";
			m_ParsedOk = false;
			return m_ParsedOk;			
		}
		
		for (; i < mergeArgs.length; i++)
		{
			m_InputSerials.add(mergeArgs[i]);
		}
		
		// The syntax is otherwise valid, but fewer than two serials still fails the parse.
		if (m_InputSerials.size() < 2)
		{
			m_ErrMsg = "must select at least two vouchers to merge";
			m_ParsedOk = false;
		}
		
		return m_ParsedOk;
	}
	
	/**
	 * Merge vouchers.
	 *
	 */
	
	@Override
	public synchronized boolean executeCommand()
	{
		int i;
		
		if (!m_ParsedOk)
		{
			m_Shell.log().error("Attempt to execute command which failed parse");
			return false;
		}
		
		m_Busy = true;
		
		m_ExecResult = "";
		m_ErrMsg = "";
		
		VsState stData = m_Shell.getVsState();
		
		if (!stData.isLoggedIn())
		{
			m_ErrMsg = "must be logged in to merge vouchers";
			m_Busy = false;
			return false;
		}
		
		/* Make sure that the voucher list is up-to-date before we start
		 * picking vouchers.
		 */
		
		ListParser lp = m_Shell.getCommandProcessor().getListProcessor();
		// Refresh the safe contents and voucher list first, so serial lookups do not run against a
		// stale table.
		lp.querySafeContents(true);
		lp.rebuildVoucherList(true);
		
		VoucherTableModel vtm	= m_Shell.getVoucherModel();
		vtm.selectIssuer(m_Issuer);
		
		ArrayList<XMLVoucher> mergeVouchers	= new ArrayList<XMLVoucher>(m_InputSerials.size());
		
		Iterator<String> serialIt = m_InputSerials.iterator();
		
		while (serialIt.hasNext())
		{
			String serial = serialIt.next();
			
			XMLVoucher vouch = vtm.getVoucherBySerial(serial);
			
			if (vouch != null)
				mergeVouchers.add(vouch);
			else
			{
				if (!m_Shell.scriptMode())
					System.err.println("voucher with serial no. " + serial + " not found");
				// Unmatched serials are dropped from m_InputSerials itself, not just skipped.
				serialIt.remove();
			}
		}
		
		// Checked again because unmatched serials may leave fewer than two vouchers.
		if (mergeVouchers.size() < 2)
		{
			m_ErrMsg = "need at least two vouchers to merge";
			m_Busy = false;
			return false;
		}
		
		TokenTableModel ttm				= m_Shell.getTokenModel();
		// Twelve tokens of this issuer pay for the merge. A null result means they are not
		// available.
		ArrayList<XMLToken> safeTokens	= ttm.getAvailableTokens(VoucherRequest.M_MergeCost, m_Issuer);
		
		if (safeTokens == null)
		{
			BuyTokensParser btp	= m_Shell.getCommandProcessor().getBuyTokensProcessor();
			btp.recordInvoker(this);
			
			if (!m_Shell.scriptMode())
				System.out.println("Insufficient tokens available; purchasing tokens to do merge");
			
			btp.purchaseTokens();
			// Nothing is sent here. The purchase is started with this parser recorded as invoker,
			// and true is returned.
			return true;
		}
		
		/* Otherwise, do the merge.
		 */
		
		XMPPConnection conn	= m_Shell.getOFSConnection();
		VsSecrets secData	= m_Shell.getLoginSecrets();
		
		/* Set up the request packet with header and its voucher request body.
		 */
		
		OFSMessage merge = new OFSMessage();
		
		merge.setType(IQ.Type.SET);
		merge.setFrom(conn.getUser());
		merge.setTo(conn.getServiceName());
		// This packet ID is what the reply collector filters on.
		merge.setPacketID("valid_" + stData.getNextOFSid());
		
		merge.setOpcode("REQ_revalidate");
		merge.setVoucher_publisher(secData.getPublisher());
		
		VoucherRequest vReq = new VoucherRequest();
		vReq.setAction("merge");
		
		vReq.setSigningVS(secData.getVSnumber());
		vReq.setFolderHash(new String(secData.getVoucherIndex()));
		vReq.setFolderCap(secData.getVouchRWCap());
		
		
		merge.setVouchReq(vReq);
		
		/* Map the user selected vouchers onto file addresses to match those held elsewhere.
		 */
		
		Hashtable<XMLVoucher, String> vouchers	= vtm.getVoucherList();
		HashMap<String, XMLVoucher> inpVouchers	= vReq.getVouchers();
		Iterator<XMLVoucher> voIt				= mergeVouchers.iterator();
		
		while (voIt.hasNext())
		{
			XMLVoucher voucher	= voIt.next();
			String sdsFile		= vouchers.get(voucher);
			
			// A voucher with no file entry in the table is left out of the request without notice.
			if (sdsFile != null)
				inpVouchers.put(sdsFile, voucher);
		}
		
		vReq.setInitialized();
		
		/* Attach the payment tokens to the request.
		 */
		
		for (i = 0; i < 12; i++)
			vReq.addPaymentToken(safeTokens.get(i));
		
		/* Sign the voucher request as from the VS.
		 */
		
		if (!vReq.signDetails(secData.getPrivKey()))
		{
			m_ErrMsg = "Unable to sign VR with VS privkey";
			m_Busy = false;
			return false;
		}
		
		/* Encrypt for the voucher publisher.
		 */
		
		if (!vReq.encryptDetails(secData.getVPKey(), true))
		{
			m_ErrMsg = "Unable to encrypt VR with VP pubkey";
			m_Busy = false;
			return false;
		}
		
		/* Commit the vouchers and tokens so they can't be used again.  We do this
		 * after the steps that can fail, to try to avoid holding on to vouchers
		 * or tokens incorrectly.
		 */
		
		vtm.commitVouchers(mergeVouchers);
		ttm.commitTokens(safeTokens);
		
		/* Now build a collector to hold the result.
		 */
		
		PacketIDFilter pFilter			= new PacketIDFilter(merge.getPacketID());
		// The collector is created before sending, so a fast reply cannot be missed.
		PacketCollector repColl			= conn.createPacketCollector(pFilter);
		
		conn.sendPacket(merge);
		stData.setLastActivity(merge);
		
		// nextResult returns null when no matching reply arrives within the timeout.
		OFSMessage rep = (OFSMessage)repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		
		/* No reply in time: build a timeout error reply instead.
		 */
		
		if (rep == null)
		{
			// The 504 error reply sends a timeout through the same listener path as a server
			// error.
			rep = new OFSMessage();
			rep.setOpcode("REP_validation");
			rep.setFrom(merge.getTo());
			rep.setTo(merge.getFrom());
			rep.setPacketID(merge.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		}
		
		/* Hand the reply to the OFS listener for processing.
		 */
		
		m_Shell.getOFSListener().processPacket(rep);
		
		// This message is set whatever the reply said. The outcome is left to the OFS listener.
		m_ExecResult = "voucher merge completed";
		
		m_Busy = false;
		return true;
	}
}
