package org.renritro.cli.parser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * BuyTokensParser processes the command line after the command is entered:
 * buy_tokens [-n <tok_count>] [serial_number] ...
 */
public final class BuyTokensParser extends CommandParser {

	/**
	 * Low end of allowable token purchase quantity.
	 */
	public static final int M_MinTokens = 10;
	
	/**
	 * High end (inclusive) of allowable token purchase quantity.
	 */
	public static final int M_MaxTokens = 200;
	
	/**
	 * Number of tokens to buy. Zero means no -n was given, and purchaseTokens then falls back to
	 * the user's preferred lot size.
	 */
	private int m_LotSize;
	
	/**
	 * Serial numbers named as payment. An empty list means payment vouchers are auto-selected.
	 */
	private ArrayList<String> m_VoucherSerials;
	
	// parser that invoked buy tokens, notably to re-enter a payment
	private CommandParser m_InvokingParser;
	
	/**
	 * Constructor.
	 * @param shell -- invoking shell program
	 */
	public BuyTokensParser(VoucherShell shell) {
		super(shell);
		
		m_VoucherSerials = new ArrayList<String>();
	}

	/**
	 * Attempts to parse the command line.
	 * @param cmd - command line after operator 'buy_tokens'.
	 * @return - resulting status of parse
	 */
	public boolean parseCommand(String cmd) {
		if ( (null == cmd) || cmd.isEmpty() ) {
			m_ParsedOk = false;
			return m_ParsedOk;
		}
		
		// Per-parse state is reset here, so recordInvoker must be called after parseCommand or the
		// invoker is dropped.
		m_CommandLine = new String(cmd);
		m_ParsedOk = true;
		m_InvokingParser = null;
		m_LotSize = 0;
		m_VoucherSerials.clear();
		
		// One or more whitespace characters separate arguments, e.g. "-n 20 S1 S2" gives four
		// arguments.
		String[] buyArgs = m_CommandLine.split(M_Whitespace);
		ArrayList<String> allArgs = new ArrayList<String>(buyArgs.length);
		for (int iii = 0; iii < buyArgs.length; ++iii) {
			allArgs.add(buyArgs[iii]);
		}
		// Only the first "-n" is honoured.
		int flagIdx = allArgs.indexOf("-n");
		if (-1 != flagIdx) {
			// get number of tokens to buy
			String cnt = null;
			try {
				// Throws when -n is the last argument, which is reported as a missing count.
				cnt = allArgs.get(flagIdx + 1);
			} catch (IndexOutOfBoundsException ioobe) {
				m_ErrMsg = "-n specified without token count";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				Integer count = null;
				try {
					count = Integer.parseInt(cnt);
				} catch (NumberFormatException nfe) {
					m_ErrMsg = "Invalid token count, " + cnt;
					m_ParsedOk = false;
					return false;
				}
				int tCnt = count.intValue();
				// The range is inclusive: 10 and 200 are accepted, 9 and 201 are rejected.
				if ( (tCnt < M_MinTokens) || (tCnt > M_MaxTokens) ) {
					m_ErrMsg = new String("Illegal token count, " + tCnt +
							"; min " + M_MinTokens + " max " + M_MaxTokens);
					m_ParsedOk = false;
				} else {
					m_LotSize = tCnt;
				}
			}
			if (!m_ParsedOk) {
				return false;
			}
		}

		// get voucher serial numbers to pay for tokens: if not specified,
		// payment vouchers will be auto-selected.
		
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		
		// Serials follow the verb, or with -n the count. In "-n 20 S1 S2" that is S1 and S2.
		int sStart = 1;
		if (-1 != flagIdx) {
			// serial numbers follow the token count
			sStart = flagIdx + 2;
		}
		String serial = null;
		for (int jjj = sStart; jjj < allArgs.size(); ++jjj) {
			try {
				serial = allArgs.get(jjj);
			} catch (IndexOutOfBoundsException ioobe) {
				m_Shell.log().error("Unexpected array overflow", ioobe);
				m_ParsedOk = false;
				break;
			}
			m_VoucherSerials.add(serial);
		}
		
		// Every named serial must already be in the safe. If several are missing, the error names
		// the last one.
		if (!m_VoucherSerials.isEmpty()) {
			vtm.getVoucherList();
			for (String serNum: m_VoucherSerials) {
				XMLVoucher vvv = vtm.getVoucherBySerial(serNum);
				if (null == vvv) {
					m_ErrMsg = "Voucher serial number " +
						serNum + " not found in safe";
					m_ParsedOk = false;
				}
			}
		}		
		
		return m_ParsedOk;
	}

	/**
	 * Purchases a specified or model-default number of tokens from issuer.
	 * Illegal quantities (< min, > max) are not allowed.  The reply is
	 * processed by a callback.
	 * @return - true if the purchase was started
	 */
	public boolean executeCommand() {
		if (!m_ParsedOk) {
			m_Shell.log().error(
					"Attempt to execute command that failed to parse");
			return false;
		}
        // True means the purchase was started, not that it succeeded. purchaseTokens may still
        // stop early and report to stderr.
        purchaseTokens();
		return true;
	}
	
	/**
	 * Records the invoking parser, if any, to be resumed following the
	 * purchase of tokens.
	 * @param parser -- instance of invoking parser if not null
	 */
	public void recordInvoker(CommandParser parser) {
		// A null argument leaves any previously recorded invoker in place.
		if (null != parser) {
			m_InvokingParser = parser;
		}
	}

	/**
	 * Purchases tokens from token issuer; total value of tokens is computed
	 * and vouchers are spent to pay that amount.  A voucher request for
	 * that value is signed, encrypted for the VP and sent to the OFS.
	 */
	public synchronized void purchaseTokens() {
        // Stays true until processPurchTokenReply handles the reply, or a failure here ends it.
        m_Busy = true;
        if (m_LotSize <= 0) {
        	m_LotSize = m_Shell.getUserPreferences().getTokenLotSize();
        }
        
        // to get current tokens and value of each voucher, refresh the
        // voucher list
        
		ListParser lp = m_Shell.getCommandProcessor().getListProcessor();
		// Refresh first so voucher values and the token list are current before the price is
		// computed.
		lp.queryVouchers(null, true);
		lp.rebuildVoucherList(true);
		
		VoucherTableModel vtm = m_Shell.getVoucherModel();

		// issuer vouchers mapped to their file names
		
		Hashtable<XMLVoucher, String> vouchers =
			vtm.getIssuerVouchers();
		
		// compute the total value of the new tokens.  All vouchers in the
		// set are assumed to hold value in the same units.
		
		Integer tQuant = new Integer(m_LotSize);
		// The price per token is taken from the first voucher's asset and units and applied to all
		// vouchers.
		XMLVoucher first = vtm.getFirstVoucher();
		Double oneToken = XMLToken.getValueOfOneToken(first.getAsset(),
				first.getUnits());
		// For example, 20 tokens at 0.05 each gives a total of 1.0.
		double grVal = tQuant.doubleValue() * oneToken.doubleValue();
		
		// then scan vouchers from selected serial numbers until the value is
		// covered.
		ArrayList<XMLVoucher> pmtVouchers = new ArrayList<XMLVoucher>();
		
		if (!m_VoucherSerials.isEmpty()) {
			for (String serNum: m_VoucherSerials) {
				XMLVoucher vvv = vtm.getVoucherBySerial(serNum);
				pmtVouchers.add(vvv);
			}

			double sum = 0.0d;
			boolean enough = false;
			// Values are summed in the order given, stopping once the total is covered. All listed
			// vouchers are still offered as payment. For example, with a total of 1.0, values 0.6
			// then 0.5 are enough.
			for (XMLVoucher vouch: pmtVouchers) {
				sum = sum + vouch.getNPV();
				if (sum >= grVal) {
					enough = true;
					break;
				}
			}
		
			if (!enough) {
				if (!m_Shell.scriptMode()) {
					System.err.println(
					  "Cannot purchase tokens, insufficient voucher value " +
					   "offered as payment");
				}
				purchaseNotStarted();
				return;					
			}
		} else {
			// vouchers are committed only after the VR is fully signed
			// and encrypted
			pmtVouchers = vtm.autoSelectVouchers(grVal);
		}
		
		if ( (null == pmtVouchers) || pmtVouchers.isEmpty() ) {
			m_Shell.log().error("Cannot purchase tokens, " +
				"no payment vouchers available");
			if (!m_Shell.scriptMode()) {
				System.err.println("Cannot purchase tokens, no payment " +
						"vouchers available; is Issuer set?");
			}
			purchaseNotStarted();
			return;
		}
	
		VsSecrets secData = m_Shell.getLoginSecrets();		
		
		// setup VR, sign it using VS privkey, encrypt it using VP key,
		// then pack and send token purchase message
		
		VoucherRequest vReq = new VoucherRequest();
		// A single voucher is split and returns change. Several vouchers are merged.
		if (pmtVouchers.size() == 1) {
			vReq.setAction("split");
		} else {
			vReq.setAction("merge");
		}
		vReq.setSigningVS(secData.getVSnumber());
		vReq.setFolderHash(new String(secData.getVoucherIndex()));
		vReq.setFolderCap(secData.getVouchRWCap());
		HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
		// Each voucher is keyed by its file name from the issuer voucher table.
		for (XMLVoucher vvv: pmtVouchers) {
			String sdsFile = vouchers.get(vvv);
			inpVouchers.put(sdsFile, vvv);
		}
		// The output equals the exact token value. Any remainder comes back in the reply as a
		// change voucher.
		vReq.addOutputValue(grVal, first.baseUnits());
		
		vReq.setInitialized();
		// The details are signed with the VS private key before being encrypted for the VP.
		if (!vReq.signDetails(secData.getPrivKey())) {
			m_Shell.log().error("Unable to sign VR with VS privkey");
			if (!m_Shell.scriptMode()) {
				System.err.println(
						"Could not buy tokens, unable to sign request");
			}
			purchaseNotStarted();
			return;
		}

		if (!vReq.encryptDetails(secData.getVPKey(), false)) {
			m_Shell.log().error("Unable to encrypt VR with VP pubkey");
			if (!m_Shell.scriptMode()) {
				System.err.println(
						"Could not buy tokens, error encrypting request");
			}
			purchaseNotStarted();
			return;
		}
		
		// now that request is fully signed and encrypted, commit vouchers
		// to it.

		vtm.commitVouchers(pmtVouchers);
		
		sendPurchaseTokens(vReq);
	}
	
	/**
	 * Ends a purchase that stopped before its request was sent: no reply will come to clear this
	 * parser, or the fetch or receive that may be waiting on it.
	 */
	private void purchaseNotStarted() {
		m_Busy = false;
		m_Shell.getCommandProcessor().getFetchProcessor().setNotBusy();
		m_Shell.getCommandProcessor().getReceiveProcessor().setNotBusy();
	}

	/**
	 * Sends a token purchase message to OFS.
	 * @param vReq -- encrypted payment vouchers
	 */
	private void sendPurchaseTokens(VoucherRequest vReq) {
		
		if ( (null == vReq) || !vReq.isEncrypted() ) {
			m_Shell.log().error(
				"Null or unencrypted <voucherRequest/> for token purchase");
			purchaseNotStarted();
			return;
		}
		
		VsState state = m_Shell.getVsState();
		if (!state.isLoggedIn()) {
			m_Shell.log().error("Cannot buy tokens while not logged in!");
			purchaseNotStarted();
			return;
		}
		
		XMPPConnection conn = m_Shell.getOFSConnection();
		
		OFSMessage buyTok = new OFSMessage();
		buyTok.setType(IQ.Type.SET);
		buyTok.setFrom(conn.getUser());
		buyTok.setTo(conn.getServiceName());
		
		// The packet ID has the form "purch_<n>", taken from the state's counter. The same ID
		// routes the reply back through the listener filter.
		buyTok.setPacketID("purch_" + state.getNextOFSid());
		buyTok.setOpcode("REQ_purchase_tokens");
		buyTok.setVoucher_publisher(m_Shell.getLoginSecrets().getPublisher());
		
		buyTok.setVouchReq(vReq);
		
		PacketIDFilter pFilter = new PacketIDFilter(buyTok.getPacketID());
		// The filter is registered before sending so an early reply is not missed.
		m_Shell.getOFSListener().addFilter(buyTok.getPacketID(), pFilter);
				
		conn.sendPacket(buyTok);
		state.setLastActivity(buyTok);
	}
	
	/**
	 * Processes reply to token purchase.  If success, adds the issuer's
	 * change voucher (if any) and refreshes the token list.
	 * @param purchRep -- OFS reply carrying tokenCount and maybe change
	 */
	public void processPurchTokenReply(OFSMessage purchRep) {
		// Anything other than a REP_tokens_purchased reply is rejected without touching the
		// voucher model.
		if (    (null == purchRep) ||
		        !purchRep.getOpcode().equalsIgnoreCase(
		                "REP_tokens_purchased") ) {
			m_Shell.log().error("Bad token purchase reply received");
			m_Busy = false;
			return;
		}
		
		// check for error first
		FetchParser hkp = m_Shell.getCommandProcessor().getFetchProcessor();
		String err = "could not process token purchase";
		// On every failure path, both this parser and the fetch processor are marked not busy.
		if (purchRep.getType() == IQ.Type.ERROR) {
			m_Shell.log().error("Error purchasing tokens, code " +
					purchRep.getErrcode() + ": " + purchRep.getErrmsg());
			if (!m_Shell.scriptMode()) {
				System.err.println(err + ", code " + purchRep.getErrcode() +
						": " + purchRep.getErrmsg());
			}
			m_Busy = false;
			hkp.setNotBusy();
			return;
		} 
		
		VsSecrets secrets = m_Shell.getLoginSecrets();

		// The <purchased/> payload is base64 encrypted to the VS public key and decoded with the
		// VS private key.
		String decPurch = EncodingUtils.getStrFromBase64PubkeyEnc(
				purchRep.getPurchased(), secrets.getPrivKey());
		if ( (null == decPurch) || decPurch.isEmpty() ) {
			m_Shell.log().error("Unable to decode <purchased/> of " +
				purchRep.getOpcode());
			if (!m_Shell.scriptMode()) {
				System.err.println(err + ", could not decrypt reply " +
						"confirmation");
			}
			m_Busy = false;
			hkp.setNotBusy();
			return;
		}
		
		Element purchElt = EncodingUtils.buildElement(decPurch);
		if (null == purchElt) {
			m_Shell.log().error("Unable to parse <purchased/> of " +
				purchRep.getOpcode());
			if (!m_Shell.scriptMode()) {
				System.err.println(
						err + ", could not parse confirmation details");
			}
			m_Busy = false;
			hkp.setNotBusy();
			return;
		}
		
		int tokenCount = 0;
		XMLVoucher changeVoucher = null;
		String chngVouchFile = null;
		try {
			// A tokenCount element is required. A non-numeric value is not converted to a
			// DocumentException.
			Element newToksElt = purchElt.element("tokenCount");
			if (null == newToksElt) {
				throw new DocumentException("Missing tokenCount list");
			}
			tokenCount = Integer.parseInt(newToksElt.getText());
			
			// A <voucher/> element is required. An empty one means no change. A non-empty one also
			// requires <voucherFile/>.
			Element vouchElt = purchElt.element("voucher");
			if (null == vouchElt) {
				throw new DocumentException("Missing change voucher");
			} else if (!vouchElt.asXML().equals("<voucher/>")) {
				changeVoucher = XMLVoucher.getVoucherRep(vouchElt);
				Element fileElt = purchElt.element("voucherFile");
				if (null == fileElt) {
					throw new DocumentException(
							"Missing change voucher filename");
				}
				chngVouchFile = fileElt.getTextTrim();
			}
			
			// verify VP signature over everything preceding <signature>
			Element sigElt = purchElt.element("signature");
			if (null == sigElt) {
				throw new DocumentException("Missing VP signature");
			}
			String b64Sig = sigElt.getTextTrim();
			// The signed data is the decrypted text, exactly as received, up to the last
			// "<signature". It is encoded with the platform default charset, so both sides must
			// produce identical bytes.
			int sigIdx = decPurch.lastIndexOf("<signature");
			String sigData = decPurch.substring(0, sigIdx);
			
			Signature vpSig = null;
			try {
				// Verified with SHA1withRSA against the VP public key held in the login secrets.
				vpSig = Signature.getInstance("SHA1withRSA");
				vpSig.initVerify(secrets.getVPKey());
				vpSig.update(sigData.getBytes());
				if (!vpSig.verify(StringUtils.decodeBase64(b64Sig))) {
					throw new DocumentException("Invalid VP signature on reply");
				}
			} catch (NoSuchAlgorithmException nsae) {
				throw new DocumentException("No such sig algorithm", nsae);
			} catch (InvalidKeyException ike) {
				throw new DocumentException("Invalid VP pubkey", ike);
			} catch (SignatureException se) {
				throw new DocumentException(
					"Unable to validate token purchase reply signature", se);
			}
		} catch (DocumentException de) {
			m_Shell.log().error("Parse error on token purchase reply", de);
			if (!m_Shell.scriptMode()) {
				System.err.println(err + ", reply parse error: " +
						de.getMessage());
			}
			m_Busy = false;
			hkp.setNotBusy();
			return;
		}
		
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		if (null != changeVoucher) {
			// add change voucher before removing the spent ones
			vtm.addVoucher(changeVoucher, chngVouchFile);
		}
		// prune settlement vouchers
		ArrayList<XMLVoucher> commitList = vtm.getCommittedVouchers();
		vtm.removeVouchers(commitList);
                
        // list tokens to pick up new tokens in model
        if (purchRep.syncPending()) {
        	if (!m_Shell.scriptMode()) {
        		System.err.println(
        			"Warning: buy toks folder updates were queued");
        	} else {
        		m_Shell.log().error(
        			"Warning: buy toks folder updates were queued");
        	}
        } else {
        	XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
            m_Shell.getCommandProcessor().getListProcessor().queryTokens(
            	sdsConn, true);
        }
		
        // clear away state for next Buy Tokens request...
        int purchased = m_LotSize;
        m_LotSize = 0;
		m_VoucherSerials.clear();
        m_Busy = false;
        
        // resume the invoking parser, if any, on a new thread
        
        if (null != m_InvokingParser) {
           	if (m_InvokingParser instanceof PaymentParser) {
        		final PaymentParser pp = (PaymentParser) m_InvokingParser;
        		Runnable finishPmt = new Runnable() {
        			public void run() {
        				pp.executeCommand();
        			}
        		};
        		new Thread(finishPmt).start();
        	} else if (m_InvokingParser instanceof PickupParser) {
        		final PickupParser pp = (PickupParser) m_InvokingParser;
        		Runnable finishPickup = new Runnable() {
        			public void run() {
        				pp.resumeProcessing();
        			}
        		};
        		new Thread(finishPickup).start();
        	} else if (m_InvokingParser instanceof ReceiveParser) {
        		final ReceiveParser rp = (ReceiveParser) m_InvokingParser;
        		Runnable finishReceive = new Runnable() {
        			public void run() {
        				rp.processIncomingPayment();
        			}
        		};
        		new Thread(finishReceive).start();
        	} else if (m_InvokingParser instanceof MergeParser) {
        		final MergeParser mp = (MergeParser) m_InvokingParser;
        		Runnable finishMerge = new Runnable() {
        			public void run() {
        				mp.executeCommand();
        			}
        		};
        		new Thread(finishMerge).start();
        	} else {
        		// return control to the fetch processor
        		final FetchParser fp =
        			m_Shell.getCommandProcessor().getFetchProcessor();
        		Runnable hkpRet = new Runnable() {
        			public void run() {
        				fp.processNextItem(-1);
        			}
        		};
        		new Thread(hkpRet).start();
        	}
        	// clear out before returning from buy tokens!
    		m_InvokingParser = null;
    	} else {
    		// A result message is set only when no invoker was resumed.
    		m_ExecResult = "Your purchase of " + purchased + " tokens was successful";
    	}
	}
}
