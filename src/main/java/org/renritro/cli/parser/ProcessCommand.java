package org.renritro.cli.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.DHTListener;
import org.renritro.cli.DHTMessage;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
*
* This class manages the list of command parsers
*
* It is critical that this class be populated with an entry for
* each command parser.
*
* To process a linebuffered command, populate the instance via the
* constructor and call this class' processCommand() method.
*
*/

public final class ProcessCommand
{
	/**
	 * Every parser gets this shell, so parsers and the dispatcher act on the same shell state.
	 */
	private final VoucherShell m_Shell;

	private final ConnectParser			m_ConnectProcessor;
	private final LoginParser				m_LoginProcessor;
	private final ListParser				m_ListProcessor;
	private final MergeParser				m_MergeProcessor;
	private final SplitParser				m_SplitProcessor;
	private final ValidateParser		m_ValidateProcessor;
	private final BuyTokensParser		m_BuyTokensProcessor;
	private final ShowParser				m_ShowProcessor;
	private final PaymentParser			m_PaymentProcessor;
	private final RemoveParser			m_RemoveProcessor;
	private final SetParser					m_SetProcessor;
	private final VerifyParser			m_VerifyProcessor;
	private final PricesParser			m_PricesProcessor;
	private final FetchParser				m_FetchProcessor;
	private final PickupParser			m_PickupProcessor;
	private final RecoverParser			m_RecoverProcessor;
	private final LogoutParser			m_LogoutProcessor;
	private final DisconnParser			m_DisconnProcessor;
	private final QuitParser				m_QuitProcessor;
	private final CreateParser			m_CreateProcessor;
	private final CloseParser				m_CloseProcessor;
	private final RecoveryParser		m_RecoveryProcessor;
	private final VersionParser			m_VersionProcessor;
	private final HelpParser				m_HelpProcessor;
	private final ReceiveParser			m_ReceiveProcessor;
	private final RedeemParser			m_RedeemProcessor;

	private String											m_LastError;
	private HashMap<String, CommandParser>	m_CommandMap;

	public ProcessCommand(VoucherShell shell)
	{
		m_Shell = shell;

		m_ConnectProcessor   			= new ConnectParser(m_Shell);
		m_LoginProcessor					= new LoginParser(m_Shell);
		m_ListProcessor      			= new ListParser(m_Shell);
		m_MergeProcessor     			= new MergeParser(m_Shell);
		m_SplitProcessor     			= new SplitParser(m_Shell);
		m_ValidateProcessor  			= new ValidateParser(m_Shell);
		m_BuyTokensProcessor  		= new BuyTokensParser(m_Shell);
		m_ShowProcessor      			= new ShowParser(m_Shell);
		m_PaymentProcessor	 			= new PaymentParser(m_Shell);
		m_RemoveProcessor	   			= new RemoveParser(m_Shell);
		m_SetProcessor        		= new SetParser(m_Shell);
		m_VerifyProcessor    			= new VerifyParser(m_Shell);
		m_PricesProcessor    			= new PricesParser(m_Shell);
		m_FetchProcessor     			= new FetchParser(m_Shell);
		m_PickupProcessor    			= new PickupParser(m_Shell);
		m_RecoverProcessor   			= new RecoverParser(m_Shell);
		m_LogoutProcessor  				= new LogoutParser(m_Shell);
		m_DisconnProcessor  			= new DisconnParser(m_Shell);
		m_QuitProcessor						= new QuitParser(m_Shell);
		m_CreateProcessor					= new CreateParser(m_Shell);
		m_CloseProcessor					= new CloseParser(m_Shell);
		m_RecoveryProcessor				= new RecoveryParser(m_Shell);
		m_VersionProcessor				= new VersionParser(m_Shell);
		m_HelpProcessor						= new HelpParser(m_Shell);
		m_ReceiveProcessor				= new ReceiveParser(m_Shell);
		m_RedeemProcessor					= new RedeemParser(m_Shell);

		m_LastError                = "";

		// Several verbs share one parser instance (fetch/housekeeping/refresh, quit/bye/exit,
		// help/?), so aliases also share that parser's parsed state and results.
		m_CommandMap               = new HashMap<String, CommandParser>();
		m_CommandMap.put("connect",    m_ConnectProcessor);
		m_CommandMap.put("login",	     m_LoginProcessor);
		m_CommandMap.put("ls",		       m_ListProcessor);
		m_CommandMap.put("merge",      m_MergeProcessor);
		m_CommandMap.put("split",      m_SplitProcessor);
		m_CommandMap.put("validate",   m_ValidateProcessor);
		m_CommandMap.put("buy",   		 m_BuyTokensProcessor);
		m_CommandMap.put("show",		   m_ShowProcessor);
		m_CommandMap.put("pay",			   m_PaymentProcessor);
		m_CommandMap.put("rm",    		   m_RemoveProcessor);
		m_CommandMap.put("set",        m_SetProcessor);
		m_CommandMap.put("verify",     m_VerifyProcessor);
		m_CommandMap.put("prices",     m_PricesProcessor);
		m_CommandMap.put("fetch",      m_FetchProcessor);
		m_CommandMap.put("housekeeping", m_FetchProcessor);
		m_CommandMap.put("refresh",    m_FetchProcessor);
		m_CommandMap.put("pickup",     m_PickupProcessor);
		m_CommandMap.put("recover",    m_RecoverProcessor);
		m_CommandMap.put("logout",     m_LogoutProcessor);
		m_CommandMap.put("disconnect", m_DisconnProcessor);
		m_CommandMap.put("quit",       m_QuitProcessor);
		m_CommandMap.put("bye",        m_QuitProcessor);
		m_CommandMap.put("exit",       m_QuitProcessor);
		m_CommandMap.put("create",     m_CreateProcessor);
		m_CommandMap.put("close",      m_CloseProcessor);
		m_CommandMap.put("recovery",   m_RecoveryProcessor);
		m_CommandMap.put("version",    m_VersionProcessor);
		m_CommandMap.put("help",       m_HelpProcessor);
		m_CommandMap.put("?",          m_HelpProcessor);
		m_CommandMap.put("receive",    m_ReceiveProcessor);
		m_CommandMap.put("redeem",     m_RedeemProcessor);

	}		//	Constructor()

	/**
	 * Returns the parser registered for the first word of the line, or null with m_LastError set.
	 * On success m_LastError is left unchanged.
	 */
	public CommandParser identifyCommand(String cmdLine)
	{
		if (cmdLine == null || cmdLine.isEmpty())
		{
			m_LastError = new String("Null command received by processor");
			return null;
		}

		//	Strip any leading whitespace, then get the first hunk
		//	of the line up to the next whitespace

		cmdLine = cmdLine.trim();

		String cmdToken = null;
		// Only a space splits the verb from its arguments. A tab-separated line such as "ls\tx"
		// becomes one token and is not recognized. A whitespace-only line trims to "" and is
		// reported as unrecognized.
		int spIdx = cmdLine.indexOf(" ");
		if (spIdx == -1)
			cmdToken = cmdLine.toLowerCase();		//	Hope this is a single-word command
		else
			cmdToken = cmdLine.substring(0, spIdx).toLowerCase();

		//	Find the processing class to go with the command verb

		CommandParser procObj = m_CommandMap.get(cmdToken);
		if (procObj == null)
		{
			m_LastError = new String("Unrecognized command, " + cmdToken);
		}

		return procObj;

	}		//	identifyCommand()

	public boolean parseCommand(String cmdLine)
	{
		CommandParser cp = identifyCommand(cmdLine);
		if (cp == null)
			return false;

		if (cp.parseCommand(cmdLine) == false)
		{
			m_LastError = new String(cp.getError());
			return false;
		}

		// The error is cleared only when the parser accepts the line.
		m_LastError = "";
		return true;

	}		//	parseCommand()

	/**
	*
	* Executes the command and prints any result from its execution
	*
	* This particular exec is a little tricky. As a "synchronous"
	* command line processor for an "asynchronous" messaging
	* protocol, it must:
	*
	*  1. parse the command
	*  2. send an OFSMessage
	*	3. wait for the reply (or at least an error or some timeout)
	*	4. parse the reply and return any result data to the user
	*
	* Some scripts can handle packet emitted by this tool, however it's unlikely
	* that a human will want to, so for each command we need to return any
	* data. The CommandParser class does this by stashing its result so that
	* when an inbound reply arrives and sets the result and completes
	* processing, the cmd parser's state will contain result data to be
	* shown.
	*
	*/
	public boolean processCommand(String cmdLine)
	{
		// The line is used only to pick the parser. Execution runs on whatever state that parser
		// instance already holds.
		CommandParser cp = identifyCommand(cmdLine);
		if (cp == null)
			return false;

		if (m_Shell.scriptMode() && m_Shell.webserverMode() == false)
			m_Shell.log().debug("Input: \"" + cmdLine + "\"");

		//	Equip and exec a processor and see what happens. Note that the
		//	executeCommand() may cause an incoming packet to be received,
		//	parsed and processed and any reply result to be set in the
		//	command processor before exec returns.

		if (cp.executeCommand() == false)
		{
			m_LastError = new String(cp.getError());
			return false;
		}

		//	Short of a Future<> or a Task implementation, we don't have much
		//	to go on here except polling. This isn't pretty, but it seems we
		//	have at least one outstanding DHT record fetch to pull before
		//	declaring this processing to be over.

		if (cp instanceof FetchParser)
		{
			FetchParser fp = (FetchParser) cp;
			while(true)
			{
				// An interrupt ends the wait early, and the result is read even though the parser
				// may still be busy.
				try { Thread.sleep(2000); } catch(InterruptedException ie) { break; }
				if (fp.isBusy() == false)
					break;
			}
		}
		else if (cp instanceof ReceiveParser)
		{
			ReceiveParser rp = (ReceiveParser) cp;
			while(true)
			{
				try { Thread.sleep(2000); } catch(InterruptedException ie) { break; }
				if (rp.isBusy() == false)
					break;
			}
		}

		//	Got a result. It'll be okay for a command to return no result,
		//	but if it returns some text, display it.

		String repTxt = cp.getResult();
		if (repTxt.isEmpty() == false)
		{
			// In script mode results go to the log, not stdout, so script output is not mixed with
			// results.
			if (m_Shell.scriptMode())
				m_Shell.log().debug("Result: \"" + repTxt + "\"");
			else
				System.out.println(repTxt);
		}

		m_LastError = "";
		return true;

	}		//	processCommand()

	public String getMessage()
	{
		return m_LastError;

	}		//	getMessage()

	public ListParser getListProcessor()
	{
		return m_ListProcessor;
	}

	public FetchParser getFetchProcessor()
	{
		return m_FetchProcessor;
	}

	public PaymentParser getPaymentProcessor()
	{
		return m_PaymentProcessor;
	}

	public PickupParser getPickupProcessor()
	{
		return m_PickupProcessor;
	}

	public RemoveParser getRemoveProcessor()
	{
		return m_RemoveProcessor;
	}

	public BuyTokensParser getBuyTokensProcessor()
	{
		return m_BuyTokensProcessor;
	}

	public RecoverParser getRecoverProcessor()
	{
		return m_RecoverProcessor;
	}

	public LoginParser getLoginProcessor()
	{
		return m_LoginProcessor;
	}

	public ReceiveParser getReceiveProcessor()
	{
		return m_ReceiveProcessor;
	}

	public MergeParser getMergeProcessor()
	{
		return m_MergeProcessor;
	}

	public RedeemParser getRedeemProcessor()
	{
		return m_RedeemProcessor;
	}

	/**
	*
	* Method generates a MARK_RECORDS message, sends it
	* to the DHT in a blocking wait, then hands the resulting
	* reply (or a timeout error) to the DHTListener.
	*
	* This should be used with care, especially if it uses
	* a DHTListener object that has been setup as a handoff target
	* for incoming DHT traffic.
	*
	*/
	public void markReadOnDHT(Integer recId)
	{
		if (recId == null)
		{
			m_Shell.log().error("Null DHT record specified for marking");
			return;
		}

		VsSecrets secrets = m_Shell.getLoginSecrets();

		//	Bail if not logged in

		VsState state = m_Shell.getVsState();
		if (state.isLoggedIn() == false)
		{
			m_Shell.log().error("Cannot mark DHT records while not logged in!");
			if (m_Shell.scriptMode() == false)
				System.err.println("Cannot mark DHT records while not logged in");
			return;
		}

		//	Bail if can't get DHT connection

		DHTListener dhtl = m_Shell.getDHTListener();
		// An existing DHT connection is reused. A new one is opened only when the listener has
		// none.
		XMPPConnection dhtConn = dhtl.getDHTConnection();
		if (dhtConn == null)
			dhtConn = m_Shell.openDHT();

		if (dhtConn == null)
		{
			m_Shell.log().error("Cannot mark DHT records due to no DHT connection");
			if (m_Shell.scriptMode() == false)
				System.err.println("Cannot mark DHT records due to no DHT connection");
			return;
		}

		DHTMessage markRec = new DHTMessage();

		markRec.setType(IQ.Type.SET);
		markRec.setFrom(dhtConn.getUser());
		markRec.setTo(dhtConn.getServiceName());
		// The packet ID pairs with the reply through the collector filter below and through the
		// listener's recorded request.
		markRec.setPacketID("mark_" + state.getNextDHTid());
		markRec.setOpcode("REQ_mark_records");
		markRec.markRecord(recId);

		//	Form up the recipient hash for the mark rec msg

		MessageDigest md = null;
		// SHA-1 gives a 20-byte digest, which encodes to 28 Base64 characters. The false flag
		// keeps line breaks out of the encoded value.
		try { md = MessageDigest.getInstance("SHA-1"); }
		catch(NoSuchAlgorithmException nsae)
		{ m_Shell.log().error("Can't build SHA-1 hash", nsae); }
		// getBytes() uses the platform default charset, so the hash depends on the charset for
		// non-ASCII numbers.
		md.update(secrets.getVSnumber().getBytes());
		String hashKey = StringUtils.encodeBase64(md.digest(), false);
		markRec.setRecipient_hash(hashKey);
		markRec.setSecret_hash(new String(secrets.getDHTMarkHash()));

		//	We'll wait for a synchronous reply...

		PacketIDFilter pFilter = new PacketIDFilter(markRec.getPacketID());
		// The collector is created before the packet is sent, so a fast reply cannot arrive before
		// anything is listening for it.
		PacketCollector repColl = dhtConn.createPacketCollector(pFilter);

		//	Save this so that when the reply comes in, it can be matched.

		dhtl.recordMarkReq(markRec);

		//	Send the MARK_RECORDS to the DHT

		dhtConn.sendPacket(markRec);
		state.setLastActivity(markRec);

		//	Wait for a reply or timeout

		DHTMessage rep = (DHTMessage) repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		// On timeout a reply is built with type ERROR, code 504 and the request's packet ID and
		// opcode, so the listener handles timeouts on the same path as real error replies.
		if (rep == null)
		{
			rep = new DHTMessage();
			rep.setOpcode("REP_records_marked");
			rep.setFrom(markRec.getTo());
			rep.setTo(markRec.getFrom());
			rep.setPacketID(markRec.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		}

		dhtl.processPacket(rep);

	}		//	markReadOnDHT()

	/**
	*
	* Takes an input REP_validation from the SDS, assumes its
	* from a response to one or more REQ_voucher_validate()'s
	*
	* Its potentially a response to split and merge and consolidate,
	* and the result could have original vouchers, split vouchers and
	* possibly some merge results. (this method handles all of the above
	* in a uniform manner)
	*
	* An ERROR reply returns all committed vouchers and tokens to the
	* available state.
	*
	* Otherwise it will decrypt and parse a <validation/> and sig-verify
	* the voucherList included.
	*
	* Any vouchers thus obtained are added to the voucher model under
	* the filename given with each voucher.
	*
	* Coming into this method, the VoucherTableModel will have valid vouchers
	* checked out that the SDS thinks are valid and it will have tokens that are
	* "pending spend" and that the SDS thinks should be spent.
	*
	* This method updates the voucher model.
	*
	*/
	public void processValidateReply(OFSMessage valRep)
	{
		// Any opcode other than REP_validation (case-insensitive) is logged and ignored, and the
		// models are left unchanged.
		if (valRep == null || valRep.getOpcode().equalsIgnoreCase("REP_validation") == false)
		{
			m_Shell.log().error("processValidateReply(), bad input message");
			return;
		}

		VoucherTableModel vtm = m_Shell.getVoucherModel();
		TokenTableModel   ttm = m_Shell.getTokenModel();

		ArrayList<XMLVoucher> vList = vtm.getCommittedVouchers();

		//	If the SDS couldn't validate the vouchers, just throw back all
		//	the "committed" vouchers and tokens and change their state
		//	to "available".

		if (valRep.getType() == IQ.Type.ERROR)
		{
			vtm.uncommitVouchers(vList);
			ArrayList<XMLToken> tList = ttm.getCommittedTokens();
			ttm.uncommitTokens(tList);
			return;
		}

		//	No error, just throw back all the committed vouchers
		//	and spend the pending tokens.

		vtm.removeVouchers(vList);
		ttm.spendTokens(null);

		VsSecrets secrets = m_Shell.getLoginSecrets();
		String err = "error processing validate/split/merge reply";

		String decVal = EncodingUtils.getStrFromBase64PubkeyEnc(valRep.getValidation(), secrets.getPrivKey());
		if (decVal == null || decVal.isEmpty())
		{
			m_Shell.log().error("Unable to decrypt voucher validate/split/merge reply");
			return;
		}

		Element valElt = EncodingUtils.buildElement(decVal);
		if (valElt == null)
		{
			m_Shell.log().error("Unparseable <validation/>");
			return;
		}

		Element vListElt = valElt.element("voucherList");
		if (vListElt == null)
		{
			m_Shell.log().error("Missing <validation/> voucherList");
			return;
		}

		//	Process any <voucher/>'s in the <voucherList>. There
		//	will be zero of them if split reported nothing changed...
		//
		//	Get any returned vouchers and re-wrap them into the model.

		Iterator<Element> vIt = vListElt.elementIterator();
		// A bad element is logged and skipped. Valid vouchers that come before or after it are
		// still added, and one summary error is logged at the end.
		boolean ok = true;
		while(vIt.hasNext())
		{
			Element vElt = vIt.next();
			// Element names are compared case-insensitively.
			String eltName = vElt.getName().toLowerCase();

			//	Expect only <voucher/>s here
			if (eltName.equals("voucher") == false)
			{
				ok = false;
				m_Shell.log().error("Illegal element in <voucherList/> section, " + eltName);
				continue;
			}

			//	Extract filename into which to re-instate the voucher

			String fname = vElt.attributeValue("filename");
			if (fname == null || fname.isEmpty())
			{
				m_Shell.log().error("Empty filename attribute in <voucherList>");
				ok = false;
				continue;
			}

			//	Build an XMLVoucher() object, check its sig and add it
			//	to our voucher table.

			XMLVoucher  vouch = null;

			// Each voucher's signature is checked against the VP key before it enters the model
			// under its own filename.
			try { vouch = XMLVoucher.getVoucherRep(vElt); }
			catch(DocumentException de)
			{
				m_Shell.log().error("Voucher parse error", de);
				ok = false;
				continue;
			}

			if (vouch.validateSig(secrets.getVPKey()) == false)
			{
				m_Shell.log().error("voucherList voucher failed sig check");
				ok = false;
				continue;
			}
			vtm.addVoucher(vouch, fname);
		}

		if (ok == false)
			m_Shell.log().error("error processing validate/split/merge reply");

		// The warning is logged even when the reply carried no vouchers.
		if (valRep.syncPending())
			m_Shell.log().warning("synchronization pending: the voucher validate/split/merge succeeded, but the publisher\n"
										+ "has queued one or more operations due to a connectivity loss at the SDS");

	}		//	processValidateReply()

}		//	class ProcessCommand
