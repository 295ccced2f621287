package org.renritro.cli.parser;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.DHTMessage;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.ReceiptTableModel;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.SpentTokenCache;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLPendingPayment;
import org.renritro.cli.XMLReceipt;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * Handles the pickup of an incoming pending payment, and the storage
 * of the resulting receipts: a copy for the payee at the SDS, and a
 * payer receipt uploaded to the DHT.
 */

public final class PickupParser extends CommandParser
{
	// the pending payment currently being picked up
	private XMLPendingPayment m_IncPayment;
	// tokens reserved for uploading the payer receipt to DHT
	private ArrayList<XMLToken> m_PaymentTokens;
	// record a copy of the receipts sent to SDS and DHT respectively
	private XMLReceipt m_ReceiptCopy;
	/**
	 * The signed payer receipt waiting for DHT upload. It is set to null only after the upload
	 * succeeds.
	 */
	private XMLReceipt m_PayerReceipt;
	// store an optional receipt message that payee also may provide
	private String m_ReceiptMsg = "";
	private boolean m_NeedTokenSync;
	// true if waiting for the BUY tokens command to complete
	private boolean m_BuyingReceiptTokens;


	// need the master command processor when constructing one of these
	public PickupParser(VoucherShell shell)
	{
		super(shell);
	}

	// nothing much to do here since no arguments to parse
	@Override
	public boolean parseCommand(String cmd)
	{
		// Null or empty input fails the parse, and executeCommand then refuses to run.
		if ( (cmd == null) || cmd.isEmpty() )
		{
			m_ParsedOk = false;
			return false;
		}
		m_CommandLine = new String(cmd);
		m_ParsedOk = true;
		return m_ParsedOk;
	}

	// nothing to do here either, pickups are driven by sendPickupPayment()
	@Override
	public synchronized boolean executeCommand()
	{
		// Execution does nothing beyond checking the parse. The real work starts in
		// sendPickupPayment.
		if ( ! m_ParsedOk )
		{
			m_Shell.log().error("Attempt to execute command "
				+ "which failed parse");
			return false;
		}

		return true;
	}

	// this method will be called only whenever a payment is to be picked up
	public synchronized void sendPickupPayment(XMLPendingPayment pendpay,
		ArrayList<XMLToken> tokPay)
	{
		// A pickup needs a pending payment holding an initialised voucher, plus a non-null token
		// list, which may be empty.
		if (pendpay == null)
		{
			m_Shell.log().error("null input pendpay record");
			return;
		}
		XMLVoucher vouch = pendpay.getVoucher();
		if ( (vouch == null) || (! vouch.isInit()) )
		{
			m_Shell.log().error("null input pickup voucher");
			return;
		}
		if (tokPay == null)
		{
			m_Shell.log().error("null payment token array");
			return;
		}

		String genericErr = "could not pick up payment";
		VsState state = m_Shell.getVsState();
		// Pickups need login secrets for signing, so they are refused before anything is sent or
		// committed.
		if ( ! state.isLoggedIn() )
		{
			m_Shell.log().error("Cannot pickup payments "
				+ "while not logged in!");
			if ( ! m_Shell.scriptMode() )
				System.err.println("Cannot pick up a payment "
					+ "unless logged in");
			return;
		}
		VsSecrets secData = m_Shell.getLoginSecrets();
		// From here on, each exit path must clear m_Busy.
		m_Busy = true;

		VoucherRequest vReq = new VoucherRequest();
		vReq.setAction("validate");
		vReq.setSigningVS(secData.getVSnumber());
		vReq.setFolderHash(new String(secData.getVoucherIndex()));
		vReq.setFolderCap(secData.getVouchRWCap());
		HashMap<String, XMLVoucher> inpVouchers = vReq.getVouchers();
		// set vouchers as basis for performing a pickup
		inpVouchers.put("pending", vouch);
		vReq.setPayerVS(pendpay.getPayer());
		vReq.setInitialized();
		// The request is signed with the VS private key first and then encrypted for the VP. The
		// VP decrypts it and then checks the signature.
		if ( ! vReq.signDetails(secData.getPrivKey()) )
		{
			m_Shell.log().error("Unable to sign VR with VS privkey");
			if ( ! m_Shell.scriptMode() )
				System.err.println("Error signing payment pickup "
					+ "request");
			m_Busy = false;
			return;
		}
		// must encrypt vreq now that it is signed as required
		if ( ! vReq.encryptDetails(secData.getVPKey(), false) )
		{
			m_Shell.log().error("Unable to encrypt VR with VP pubkey");
			if ( ! m_Shell.scriptMode() )
				System.err.println("error encrypting pickup "
					+ "request for VP");
			m_Busy = false;
			return;
		}

		// add the payment tokens to the request
		if ( (tokPay != null) && ( ! tokPay.isEmpty() ) )
		{
			for (XMLToken tok : tokPay)
			{
				vReq.addPaymentToken(tok);
			}
			// commit tokens used until we know for sure if
			// the issuer accepted our payment or not
			m_Shell.getTokenModel().commitTokens(tokPay);
		}

		XMPPConnection conn = m_Shell.getOFSConnection();
		OFSMessage pickup = new OFSMessage();
		pickup.setType(IQ.Type.SET);
		pickup.setFrom(conn.getUser());
		pickup.setTo(conn.getServiceName());
		pickup.setPacketID("pickup_" + state.getNextOFSid());
		pickup.setOpcode("REQ_pickup_payment");
		// identify the voucher publisher
		pickup.setVoucher_publisher(secData.getPublisher());

		pickup.setVouchReq(vReq);

		PacketIDFilter pFilter = new PacketIDFilter(pickup.getPacketID());
		// The collector is created before sendPacket so that a fast reply with this packet ID
		// cannot arrive before anything is listening for it.
		PacketCollector repColl = conn.createPacketCollector(pFilter);

		conn.sendPacket(pickup);
		state.setLastActivity(pickup);

		// wait patiently for reply, or time out in the attempt
		OFSMessage rep = (OFSMessage) repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();


		if (rep == null) // timed out, no reply received
		{
			// A timeout is turned into an ERROR reply with the expected opcode and code 504.
			// processPickupReply then handles it on its ordinary error path instead of needing a
			// separate case.
			rep = new OFSMessage();
			rep.setOpcode("REP_payment_confirmed");
			rep.setFrom(pickup.getTo());
			rep.setTo(pickup.getFrom());
			rep.setType(IQ.Type.ERROR);
			rep.setPacketID(pickup.getPacketID());
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		}
		else
			state.setLastActivity(rep);
		// Kept so that later callbacks that get no payment record can reach it: the DHT reply
		// handler, the 402 retry and resumeProcessing. processPickupReply also falls back to it
		// when passed null.
		m_IncPayment = pendpay;
		processPickupReply(rep, pendpay, tokPay);
	}  // end sendPickupPayment()


	public void processPickupReply(OFSMessage pickupRep,
		XMLPendingPayment incPayment, ArrayList<XMLToken> tokPay)
	{
		// Any reply whose opcode is not REP_payment_confirmed is ignored. Busy is still cleared so
		// that pickups are not blocked.
		if ( (pickupRep == null)
			|| (! pickupRep.getOpcode().equalsIgnoreCase("REP_payment_confirmed")) )
		{
			m_Shell.log().error("Bad payment pickup reply received");
			m_Busy = false;
			return;
		}
		if (incPayment == null)
			incPayment = m_IncPayment;
		FetchParser hkp = m_Shell.getCommandProcessor().getFetchProcessor();

		TokenTableModel ttm = m_Shell.getTokenModel();
		VoucherTableModel vtm = m_Shell.getVoucherModel();

		// if reply contains an OFS error, this is not processed further
		if (pickupRep.getType() == IQ.Type.ERROR)
		{
			// since issuer didn't commit, un-commit these tokens
			ttm.uncommitTokens(tokPay);
			tokPay.clear();
			int code = pickupRep.getErrcode();
			if (hkp.automating())
			{
				if ( ! m_Shell.scriptMode() )
					System.err.println("Error code " + code + ": "
						+ pickupRep.getErrmsg());
				else
					m_Shell.log().error("Error code " + code + ": "
						+ pickupRep.getErrmsg());
			}
			else
				System.err.println("Error code " + code + ": "
					+ pickupRep.getErrmsg());
			// if pendpay not found, then discard it
			if (code == 404)
			{
				markPendPayReadOnDHT(incPayment);
			}
			else if ( ! m_Shell.webserverMode() )
			{
				// alert manual housekeeper or will get stuck
				hkp.setNotBusy();
			}
			else
				m_Shell.getCommandProcessor().getReceiveProcessor().setNotBusy();
			m_Busy = false;
			return;
		} // end test for payment pickup error

		// ////////////////////////////////////////////////////////
		// the pickup succeeded, so now, issuer must have accepted any
		// tokens given to it.
		// ////////////////////////////////////////////

		VsSecrets secrets = m_Shell.getLoginSecrets();

		// if we obtained voucher in this reply, then add it to our cache
		String remedy = "log in again to rebuild your voucher list";
		// The confirmation was encrypted to this user's public key. A null or empty result means
		// it could not be decrypted with the login private key.
		String decConf = EncodingUtils.getStrFromBase64PubkeyEnc(
			pickupRep.getConfirmation(), secrets.getPrivKey());
		if ( (decConf == null) || (decConf.isEmpty()) )
		{
			m_Shell.log().error(
				"Unable to decode <confirmation/> of " + pickupRep.getOpcode());
			if ( ! m_Shell.scriptMode() )
				System.err.println("Error decoding pickup confirmation "
					+ "details, " + remedy);
			tokPay.clear();
			m_Busy = false;
			return;
		}
		Element confElt = EncodingUtils.buildElement(decConf);
		if (confElt == null)
		{
			m_Shell.log().error(
				"Unable to parse <confirmation/> of " + pickupRep.getOpcode());
			if ( ! m_Shell.scriptMode() )
				System.err.println("Error parsing pickup confirmation "
					+ "details, " + remedy);
			tokPay.clear();
			m_Busy = false;
			return;
		}
		XMLVoucher newVouch = null;
		String vouchFile = null;
		try
		{
			Element vouchElt = confElt.element("voucher");
			if (vouchElt == null)
				throw new DocumentException("Missing new voucher");
			newVouch = XMLVoucher.getVoucherRep(vouchElt);
			// since successful pickup, voucher must go into list
			Element fileElt = confElt.element("voucherFile");
			if (fileElt == null)
				throw new DocumentException("Missing new voucher "
					+ "filename");
			vouchFile = fileElt.getTextTrim();

			// confirm that VP signed this reply as per protocol
			Element sigElt = confElt.element("signature");
			// A confirmation without a VP signature is rejected as if the signature were invalid.
			if (sigElt == null)
				throw new DocumentException("Missing VP signature");
			String b64Sig = sigElt.getTextTrim();
			// The VP signature covers the exact decrypted confirmation text up to the last
			// "<signature" tag, so the bytes are taken from the raw string rather than
			// re-serialised from confElt. The earlier check on sigElt means the tag is present.
			int sigIdx = decConf.lastIndexOf("<signature");
			String sigData = decConf.substring(0, sigIdx);
			Signature vpSig = null;
			try
			{
				vpSig = Signature.getInstance("SHA1withRSA");
				vpSig.initVerify(secrets.getVPKey());
				vpSig.update(sigData.getBytes());
				if ( ! vpSig.verify(StringUtils.decodeBase64(b64Sig)) )
				{
					throw new DocumentException("Invalid VP signature "
						+ "on reply");
				}
			}
			catch (NoSuchAlgorithmException nsae)
			{
				throw new DocumentException("No such sig algorithm",
					nsae);
			}
			catch (InvalidKeyException ike)
			{
				throw new DocumentException("Invalid VP pubkey", ike);
			}
			catch (SignatureException se)
			{
				throw new DocumentException("Unable to validate payment "
					+ "pickup reply signature", se);
			}
		}
		catch (DocumentException de)
		{
			m_Shell.log().error("Payment pickup confirmation parse "
				+ "error", de);
			if ( ! m_Shell.scriptMode() )
				System.err.println("Pickup confirmation error, "
					+ de.getMessage() + ", " + remedy);
			tokPay.clear();
			m_Busy = false;
			return;
		}
		// ///////////////////////////////////////
		// the VP signature on the reply has been verified, so the
		// new voucher can be stashed in the list if one was given
		if (newVouch != null)
			vtm.addVoucher(newVouch, vouchFile);

		// if we come here, then we know payment token was accepted
		// issuer when committed and request succeeded
		if ( ! tokPay.isEmpty() )
		{
			// Reaching here means the issuer accepted the committed tokens, so they are now spent
			// for good.
			ttm.spendTokens(tokPay);
			tokPay.clear();
		}

		// Queued folder updates are reported only as a warning and do not stop the receipts from
		// being built and stored.
		if (pickupRep.syncPending())
		{
			// log a minor warning and soldier on
			if ( ! m_Shell.scriptMode() )
				System.err.println("Pickup warning: folder updates "
					+ "were queued");
			else
				m_Shell.log().error("Pickup warning: folder updates "
				+ "were queued");
		}

		// ////////////////////////////////////////////////////
		// ready to assemble a receipt to send to SDS in payee's behalf
		// also will send a similar receipt to payer by uploading to DHT
		// ////////////////////////////////////////////////////

		XMLReceipt receiptCopy = new XMLReceipt();
		// set amount as that repeated from the new voucher
		receiptCopy.setQuantity(newVouch.getQuantity());
		receiptCopy.setUnits(newVouch.getUnits());
		receiptCopy.setAsset(newVouch.getAsset());

		// identify payee of this same receipt by our own VSnumber
		receiptCopy.setPayee(secrets.getVSnumber());
		// pull payer's VSnumber from the pendpay record
		receiptCopy.setPayer(incPayment.getPayer());
		// give receipt same voucher serial as one it receipts for
		receiptCopy.setVoucherSerial(
			incPayment.getVoucher().getSerialNumber());
		// One Date is shared by both receipts so that the SDS copy and the payer receipt carry the
		// same timestamp.
		Date now = new Date();
		// Milliseconds are truncated to whole seconds, e.g. 1700000000123 ms becomes 1700000000.
		receiptCopy.setTimestamp(now.getTime()/1000); // UTC epoch secs

		// copy all baggage fields from the incoming payment record
		TreeMap<String, String> pmtBaggage =
			incPayment.getBaggageList();
		if ( ! pmtBaggage.isEmpty() )
		{
			Set<String> bKeys = pmtBaggage.keySet();
			for (String key : bKeys)
			{
				String bagValue = pmtBaggage.get(key);
				// The payer's "Message" baggage is renamed "BMessage". This leaves "Message" free
				// for the payee's own m_ReceiptMsg added below. "field_names" is never copied into
				// the receipt. The TreeMap yields keys in sorted order.
				if (key.equals("Message"))
				receiptCopy.addBaggageField("BMessage", bagValue);
				// skip the field_names from pendpay element
				else if (key.equals("field_names"))
					continue;
				else
					receiptCopy.addBaggageField(key, bagValue);
			}
		}
		// add optional receipt message to baggage
		if ( ! m_ReceiptMsg.isEmpty() )
			receiptCopy.addBaggageField("Message", m_ReceiptMsg);
		// inform XMLReceipt obj that it is ready for signing now
		receiptCopy.setInit();
		// self-sign with VS privkey
		if ( ! receiptCopy.signDetails(secrets.getPrivKey()) )
		{
			m_Shell.log().error("error signing receipt with private key");
			if ( ! m_Shell.scriptMode() )
				System.err.println("Could not affix signature to receipt "
					+ "copy");
			m_Busy = false;
			return;
		}
		m_ReceiptCopy = receiptCopy;

		// now assemble a receipt for upload to DHT for payer's benefit
		XMLReceipt payerReceipt = new XMLReceipt();
		// set amount as that repeated from the new voucher
		payerReceipt.setQuantity(newVouch.getQuantity());
		payerReceipt.setUnits(newVouch.getUnits());
		payerReceipt.setAsset(newVouch.getAsset());

		// identify payee of this same receipt by our own VSnumber
		payerReceipt.setPayee(secrets.getVSnumber());
		// pull payer's VSnumber from the pendpay record
		payerReceipt.setPayer(incPayment.getPayer());
		// give payer receipt same voucher serial as one it receipts for
		payerReceipt.setVoucherSerial(
			incPayment.getVoucher().getSerialNumber());
		payerReceipt.setTimestamp(now.getTime()/1000); // UTC epoch secs

		// copy all baggage fields from the incoming payment record
		if ( ! pmtBaggage.isEmpty() )
		{
			Set<String> bKeys = pmtBaggage.keySet();
			for (String key : bKeys)
			{
				String val = pmtBaggage.get(key);
				// Same baggage rules as the SDS copy, so both receipts carry identical fields.
				if (key.equals("Message"))
				payerReceipt.addBaggageField("BMessage", val);
				// skip the field_names from pendpay element
				else if (key.equals("field_names"))
					continue;
				else
					payerReceipt.addBaggageField(key, val);
			}
		}
		// add optional receipt message to baggage
		if ( ! m_ReceiptMsg.isEmpty() )
			payerReceipt.addBaggageField("Message", m_ReceiptMsg);
		// inform XMLReceipt obj that it is ready for signing now
		payerReceipt.setInit();
		// self-sign with VS privkey
		if ( ! payerReceipt.signDetails(secrets.getPrivKey()) )
		{
			m_Shell.log().error("error signing receipt with private key");
			if ( ! m_Shell.scriptMode() )
				System.err.println("Could not affix signature to payer "
					+ "receipt");
			m_Busy = false;
			return;
		}
		// Kept until the DHT upload succeeds, so that a 402 retry or resumeProcessing can resend
		// the same signed receipt.
		m_PayerReceipt = payerReceipt;

		// now need process to send signed receiptcopy to SDS
		sendReceiptToSDS(receiptCopy);

		// When a token purchase has started, the DHT upload waits for resumeProcessing instead of
		// running now.
		if ( ! m_BuyingReceiptTokens )
			// now send a receipt to DHT for storage as payer receipt
			sendReceiptToDHT(incPayment, payerReceipt);
	}  // end processPickupReply()

	// goes to work when pickup is confirmed and new voucher is ready
	// to be saved in the list.
	// this stores a signed copy of the receipt in SDS for future review.
	private void sendReceiptToSDS(XMLReceipt receiptCopy)
	{
		if ( (receiptCopy == null) || (! receiptCopy.isInit()) )
		{
			m_Shell.log().error("Missing or uninitialized receipt "
				+ "record cannot be stored");
			return;
		}

		String genErr = "cannot store receipt";
		VsState state = m_Shell.getVsState();
		if ( ! state.isLoggedIn() )
		{
			// this shouldn't happen, since user can't get a pickup
			// in a non-logged in state, so log message for watching logs
			m_Shell.log().error("Cannot store receipts "
				+ "while not logged in!");
			if ( ! m_Shell.scriptMode() )
				System.err.println(genErr + ", not logged in");
			return;
		}

		XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
		if (sdsConn == null)
			sdsConn = m_Shell.openSDS();
		// if still cannot get a working connection to SDS, then forget it
		if (sdsConn == null)
		{
			m_Shell.log().error("Cannot store receipt without "
				+ "SDS connection!");
			if ( ! m_Shell.scriptMode() )
				System.err.println(genErr + ", SDS unavailable");
			return;
		}
		VsSecrets secrets = m_Shell.getLoginSecrets();

		// Encrypted with this user's own public key, so the copy stored at SDS is readable only
		// with the payee's private key.
		String encRctRec = receiptCopy.getEncryptedBase64(secrets.getPubKey());
		if (encRctRec.isEmpty())
		{
			m_Shell.log().error("error encrypting XMLReceipt record "
				+ "with public key");
			if ( ! m_Shell.scriptMode() )
				System.err.println(genErr + ", encrypt failed");
			return;
		}

		// ///////////////////////////////////////////////////////////
		// assemble a REQ_store_receipt to send to SDS for storage
		// ///////////////////////////////////////////////////////////
		SDSMessage storeRct = new SDSMessage();
		storeRct.setType(IQ.Type.SET);
		storeRct.setFrom(sdsConn.getUser());
		storeRct.setTo(sdsConn.getServiceName());
		storeRct.setPacketID("rstore_" + state.getNextSDSid());
		storeRct.setOpcode("REQ_store_receipt");

		// send the local recipt index that's been allocated for use
		String rIdx = new String(secrets.getReceiptIndex());
		storeRct.setFolder_index(rIdx);
		// give SDS the rw cap of the receipt folder
		String rwCap = new String(secrets.getReceiptRWCap());
		storeRct.setReadwritecap(rwCap);

		// add the encrypted receipt record to the SDS message
		storeRct.setReceipt_blob(encRctRec);

		// try to spend 1 token from the selected issuer
		TokenTableModel ttm = m_Shell.getTokenModel();
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		ArrayList<XMLToken> tokPay =
			ttm.getAvailableTokens(VoucherRequest.M_ReceiptCost, vtm.getSelectedIssuer());
		if ( (tokPay != null) && (! tokPay.isEmpty()) )
		{
			storeRct.addPaymentToken(tokPay.get(0).toXML());
			PacketIDFilter pFilter =
				new PacketIDFilter(storeRct.getPacketID());
			PacketCollector repColl =
				sdsConn.createPacketCollector(pFilter);
			sdsConn.sendPacket(storeRct);
			state.setLastActivity(storeRct);
			// wait patiently for reply, or time out in the attempt
			SDSMessage rep =
				(SDSMessage) repColl.nextResult(m_Shell.getTimeout());
			repColl.cancel();
			if (rep == null) // timed out, no reply received
			{
				rep = new SDSMessage();
				rep.setOpcode("REP_receipt_stored");
				rep.setFrom(storeRct.getTo());
				rep.setTo(storeRct.getFrom());
				rep.setPacketID(storeRct.getPacketID());
				rep.setType(IQ.Type.ERROR);
				rep.setErrcode(504);
				rep.setErrmsg("timed out");
			}
			else
				state.setLastActivity(rep);
			processRctStoreReply(rep, receiptCopy, tokPay);
		}
		else
		{
			// BUY tokens and then try to upload the receipts
			BuyTokensParser btp =
				m_Shell.getCommandProcessor().getBuyTokensProcessor();
			// With no token on hand, a token purchase is started. This parser is recorded as the
			// invoker so that the purchase can call resumeProcessing, and the receipt is saved for
			// that call.
			btp.recordInvoker(this);
			m_BuyingReceiptTokens = true;
			m_ReceiptCopy = receiptCopy;
			btp.purchaseTokens();
		}
	} // end sendReceiptToSDS()

	// this callback gets invoked once SDS hears from the server re our req
	public void processRctStoreReply(SDSMessage storeRep,
		XMLReceipt receiptCopy, ArrayList<XMLToken> tokPay)
	{
		// Replies with another opcode are ignored, and tokPay is left as it was.
		if ( (storeRep == null)
			|| (! storeRep.getOpcode().equalsIgnoreCase(
				"REP_receipt_stored")) )
		{
			m_Shell.log().error("Bad receipt store reply received");
			return;
		}
		// Callers that hold no receipt pass null and rely on the copy saved by sendReceiptToSDS or
		// sendStoreReceipt.
		if (receiptCopy == null)
			receiptCopy = m_ReceiptCopy;

		TokenTableModel ttm = m_Shell.getTokenModel();
		SpentTokenCache stc = m_Shell.getTokenCache();
		String vsNo = m_Shell.getLoginSecrets().getVSnumber();

		FetchParser hkp = m_Shell.getCommandProcessor().getFetchProcessor();

		// if reply contains an SDS error, this is not processed further
		if (storeRep.getType() == IQ.Type.ERROR)
		{
			// for error=402, the token is spent and the store is retried
			if (storeRep.getErrcode() == 402)
			{
				ttm.spendTokens(tokPay);
				// record this serial so it can't be re-spent
				stc.recordToken(tokPay.get(0), vsNo);
				tokPay.clear();
				// and now try again
				sendReceiptToSDS(receiptCopy);
				return;
			}
			// since issuer didn't commit, un-commit these tokens
			ttm.uncommitTokens(tokPay);
			tokPay.clear();
			if ( ! m_Shell.scriptMode() )
			{
				System.err.println("Error storing receipt, code "
					+ storeRep.getErrcode() + ": "
					+ storeRep.getErrmsg());
				if (hkp.automating())
				{
					System.err.println("Error storing receipt, "
						+ "code " + storeRep.getErrcode() + ": "
						+ storeRep.getErrmsg()
						+ ", switch to manual KP");
				}
				else
					System.err.println("Error storing receipt, "
						+ "code " + storeRep.getErrcode() + ": "
						+ storeRep.getErrmsg());
			}
			m_Busy = false;
			return;
		} // end test for receipt store error

		// ////////////////////////////////////////////////////////
		// if we get this far then we know receipt was successfully
		// stored at SDS on our behalf and accepted the token.
		// ////////////////////////////////////////////////////////

		// must finalize the commited tokens with issuer now
		ttm.spendTokens(tokPay);
		// The token is recorded in the spent cache only when one was actually supplied.
		if ( ! tokPay.isEmpty() )
		{
			// record this serial so it can't be re-spent
			stc.recordToken(tokPay.get(0), vsNo);
			tokPay.clear();
		}
		// keep signed receipt around, since this user may
		// want to check things later
		if (receiptCopy != null)
		{
			ReceiptTableModel rtm = m_Shell.getReceiptModel();
			rtm.addReceipt(receiptCopy, storeRep.getFilename());
		}
		// The stored copy is no longer needed once SDS has confirmed it.
		m_ReceiptCopy = null;
	} // end processRctStoreReply()


	// private method that goes to work once payer record is ready
	// to be encrypted and uploaded into DHT for future access
	private void sendReceiptToDHT(XMLPendingPayment incPayment, XMLReceipt payerReceipt)
	{
		if ( (payerReceipt == null) || (! payerReceipt.isInit()) )
		{
			m_Shell.log().error("cannot send null or uninitialized "
				+ "receipt to DHT");
			m_Busy = false;
			return;
		}
		String err = "cannot upload payer receipt";
		VsState state = m_Shell.getVsState();
		if ( ! state.isLoggedIn() )
		{
			// this shouldn't happen, since user can't get a pickup
			// in a non-logged in state, so log message for watching logs
			m_Shell.log().error("Cannot upload receipts while "
				+ "not logged in!");
			if ( ! m_Shell.scriptMode() )
				System.err.println(err + ", not logged in");
			m_Busy = false;
			return;
		}

		PublicKey payerKey = m_Shell.getPKSListener()
			.obtainVSpubkey(incPayment.getPayer());
		// In script mode a missing payer key does not stop the upload here.
		if ( (payerKey == null) && ( ! m_Shell.scriptMode() ) )
		{
			System.err.println(err + ", could not obtain payer pubkey "
				+ "from PKS");
			m_Busy = false;
			return;
		}

		XMPPConnection dhtConn = m_Shell.getDHTListener().getDHTConnection();
		if (dhtConn == null)
			dhtConn = m_Shell.openDHT();
		// if still cannot get a working connection to DHT, then forget it
		if (dhtConn == null)
		{
			m_Shell.log().error("Cannot upload receipts without "
				+ "DHT connection!");
			if ( ! m_Shell.scriptMode() )
				System.err.println(err + ", DHT unavailable");
			m_Busy = false;
			return;
		}
		// encrypt signed payer receipt so only the payer can read it
		String encReceipt = payerReceipt.getEncryptedBase64(payerKey);
		if ( (encReceipt == null) || (encReceipt.isEmpty()) )
		{
			m_Shell.log().error("Unable to encrypt payer receipt");
			if ( ! m_Shell.scriptMode() )
				System.err.println(err + ", could not encrypt receipt "
					+ "for payer");
			m_Busy = false;
			return;
		}

		// the receipt is stored under a hash of the payer's VSnumber
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException nsae)
		{
			m_Shell.log().error("Can't build SHA-1 hash", nsae);
		}
		md.update(incPayment.getPayer().getBytes());
		// The DHT key is the SHA-1 of the payer's VSnumber bytes, base64 encoded without line
		// breaks. The 20-byte digest always gives a 28-character key, which the payer can compute
		// from its own VSnumber.
		String hashKey = StringUtils.encodeBase64(md.digest(), false);

		VsSecrets secrets = m_Shell.getLoginSecrets();
		DHTMessage uplRec = new DHTMessage();
		uplRec.setType(IQ.Type.SET);
		uplRec.setFrom(dhtConn.getUser());
		uplRec.setTo(dhtConn.getServiceName());
		uplRec.setPacketID("store_" + state.getNextDHTid());
		uplRec.setOpcode("REQ_store_receipt");
		// the receipt encrypted for the payer
		uplRec.setReceipt_blob(encReceipt);
		// hashed payer VSnumber lets the payer find the receipt
		uplRec.setRecipient_hash(hashKey);

		// try to spend 1 token from the selected issuer
		TokenTableModel ttm = m_Shell.getTokenModel();
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		// Held in a field rather than a local, because the reply handler spends or records this
		// token later on another call.
		m_PaymentTokens =
			ttm.getAvailableTokens(VoucherRequest.M_ReceiptCost, vtm.getSelectedIssuer());
		if ( (m_PaymentTokens == null) || (m_PaymentTokens.isEmpty()) )
		{
			m_Shell.log().error("No token available to store payer "
				+ "receipt record");
			if ( ! m_Shell.scriptMode() )
				System.err.println(err + ", no token available");
			m_Busy = false;
			return;
		}
		uplRec.setToken(m_PaymentTokens.get(0));
		PacketIDFilter pFilter = new PacketIDFilter(uplRec.getPacketID());
		// No reply is awaited here. The DHT listener matches the reply by packet ID, so
		// m_PaymentTokens and m_PayerReceipt must stay set until recordReceiptUpload has handled
		// it.
		m_Shell.getDHTListener().addFilter(uplRec.getPacketID(),
			pFilter);
		dhtConn.sendPacket(uplRec);
		state.setLastActivity(uplRec);
	} // end sendReceiptToDHT()


	// called when the DHT replies to a payer receipt upload
	public void recordReceiptUpload(DHTMessage dhtRep)
	{
		// Only a REP_receipt_stored reply is processed. Anything else releases busy and leaves the
		// token untouched.
		if ( (dhtRep == null)
			|| (! dhtRep.getOpcode().equalsIgnoreCase("REP_receipt_stored")) )
		{
			m_Shell.log().error("null or improper opcode on DHT "
				+ "receipt upload reply");
			m_Busy = false;
			return;
		}
		TokenTableModel ttm = m_Shell.getTokenModel();
		SpentTokenCache stc = m_Shell.getTokenCache();
		String vsNo = m_Shell.getLoginSecrets().getVSnumber();

		// if reply contains a DHT error, this is not processed further
		if (dhtRep.getType() == IQ.Type.ERROR)
		{
			// for error=402, the token is spent and the upload is retried
			if (dhtRep.getErrcode() == 402)
			{
				ttm.spendTokens(m_PaymentTokens);
				// record this serial so it can't be re-spent
				stc.recordToken(m_PaymentTokens.get(0), vsNo);
				m_PaymentTokens.clear();
				// and now retry the DHT upload in a new thread
				Runnable retry = new Runnable()
					{
					public void run()
					{
						sendReceiptToDHT(m_IncPayment, m_PayerReceipt);
					}
				};
				new Thread(retry).start();
				m_Busy = false;
				return;
			}
			FetchParser hkp = m_Shell.getCommandProcessor().getFetchProcessor();
			if ( ! m_Shell.scriptMode() )
			{
				if (hkp.automating())
				{
					System.err.println("Unable to upload payer receipt to "
						+ "DHT, code " + dhtRep.getErrcode() + ": "
						+ dhtRep.getErrmsg()
						+ ", switch to manual housekeeping");
				}
				else
					System.err.println("Unable to upload payer receipt "
						+ "to DHT, code " + dhtRep.getErrcode() + ": "
						+ dhtRep.getErrmsg());
			}
			m_Busy = false;
			return;
		}
		// ////////////////////////////////////////////////////////
		// if we get this far then we know receipt was successfully
		// stored for its payer and accepted the token.
		ttm.spendTokens(m_PaymentTokens);
		// record this serial so it can't be re-spent
		stc.recordToken(m_PaymentTokens.get(0), vsNo);
		m_PaymentTokens.clear();
		// and now try to mark the pendpay read on DHT so payer can't repeat
		markPendPayReadOnDHT(m_IncPayment);
		// the payer receipt is no longer needed
		m_PayerReceipt = null;
	} // end recordReceiptUpload()


	// finally gets around to removing the pendpay from the DHT
	private void markPendPayReadOnDHT(final XMLPendingPayment incPayment)
	{
		final ProcessCommand pc = m_Shell.getCommandProcessor();
		FetchParser hkp = pc.getFetchProcessor();
		ReceiveParser rp = pc.getReceiveProcessor();
		// drop the payment from whichever processor is handling it
		if (m_Shell.webserverMode())
			rp.discardPayment(incPayment);
		else if (hkp.isBusy())
			hkp.discardPayment(incPayment);
		else
			rp.discardPayment(incPayment);
		final Integer dhtId = incPayment.getDHTid();
		Runnable doMark = null;
		// Marking the payment read needs its DHT id. The mark runs on its own thread so that the
		// caller does not wait on the DHT.
		if (dhtId != null)
		{
			doMark = new Runnable()
			{
				public void run()
				{
					pc.markReadOnDHT(dhtId);
				}
			};
			new Thread(doMark).start();
		}
		else
		{
			// shouldn't happen, but worth logging if it does
			m_Shell.log().error("No DHT id on pending payment record: "
				+ incPayment.toXML());
			if ( ! m_Shell.scriptMode() )
				System.err.println("Could not mark pendpay record read "
					+ "on DHT, due to no DHT id found");
		}
		// Busy is cleared on both branches, ending the pickup even when the mark could not be
		// made.
		m_Busy = false;
	} // end markPendPayReadOnDHT()


	// allows for other threads of execution to re-use a receipt storage
	// request, but supply their own receipt and token on which to do so.
	public void sendStoreReceipt(XMLReceipt receipt, ArrayList<XMLToken> tokPay)
	{
		// The receipt is recorded before the token check, so it is kept for later use even when
		// this call returns early.
		m_ReceiptCopy = receipt;
		if ( (tokPay == null) || (tokPay.isEmpty()) )
		{
			m_Shell.log().error("Missing payment token for storing receipt");
			return;
		}
		String genErr = "cannot store receipt";
		XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
		if (sdsConn == null)
			sdsConn = m_Shell.openSDS();
		// if still cannot get a working connection to SDS, then forget it
		if (sdsConn == null)
		{
			m_Shell.log().error("Cannot store receipt without "
				+ "SDS connection!");
			if ( ! m_Shell.scriptMode() )
				System.err.println(genErr + ", SDS unavailable");
			return;
		}
		VsSecrets secrets = m_Shell.getLoginSecrets();

		String encRctRec = receipt.getEncryptedBase64(secrets.getPubKey());
		if (encRctRec.isEmpty())
		{
			m_Shell.log().error("error encrypting XMLReceipt record "
				+ "with public key");
			if ( ! m_Shell.scriptMode() )
				System.err.println(genErr + ", encrypt failed");
			return;
		}

		VsState state = m_Shell.getVsState();
		// ///////////////////////////////////////////////////////////
		// assemble a REQ_store_receipt to send to SDS for storage
		// ///////////////////////////////////////////////////////////
		SDSMessage storeRct = new SDSMessage();
		storeRct.setType(IQ.Type.SET);
		storeRct.setFrom(sdsConn.getUser());
		storeRct.setTo(sdsConn.getServiceName());
		storeRct.setPacketID("rstore_" + state.getNextSDSid());
		storeRct.setOpcode("REQ_store_receipt");

		// send the local recipt index that's been allocated for use
		String rIdx = new String(secrets.getReceiptIndex());
		storeRct.setFolder_index(rIdx);
		// give SDS the rw cap of the receipt folder
		String rwCap = new String(secrets.getReceiptRWCap());
		storeRct.setReadwritecap(rwCap);

		// add the encrypted receipt record to the SDS message
		storeRct.setReceipt_blob(encRctRec);
		// just use the first token given to us
		storeRct.addPaymentToken(tokPay.get(0).toXML());

		PacketIDFilter pFilter = new PacketIDFilter(storeRct.getPacketID());
		PacketCollector repColl = sdsConn.createPacketCollector(pFilter);
		sdsConn.sendPacket(storeRct);
		state.setLastActivity(storeRct);
		// wait patiently for reply, or time out in the attempt
		SDSMessage rep = (SDSMessage) repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		if (rep == null) // timed out, no reply received
		{
			rep = new SDSMessage();
			rep.setOpcode("REP_receipt_stored");
			rep.setFrom(storeRct.getTo());
			rep.setTo(storeRct.getFrom());
			rep.setPacketID(storeRct.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		}
		else
			state.setLastActivity(rep);
		processRctStoreReply(rep, receipt, tokPay);
	} // end sendStoreReceipt()


	// a BUY tokens instance that has finished resumes this pickup
	// processing, so the pending receipts can now be stored.
	public void resumeProcessing()
	{
		// Runs only after a purchase started by sendReceiptToSDS. Otherwise no receipt is waiting
		// and the pickup is just released.
		if (m_BuyingReceiptTokens)
		{
			// store the receipt copy at SDS first
			sendReceiptToSDS(m_ReceiptCopy);
			// if a payer receipt is still pending, upload it to DHT
			if (m_PayerReceipt != null)
				sendReceiptToDHT(m_IncPayment, m_PayerReceipt);
			else
				markPendPayReadOnDHT(m_IncPayment);
			// The flag is cleared only after both stores have been attempted, so sendReceiptToSDS
			// still sees it set during this call.
			m_BuyingReceiptTokens = false;
		}
		else
		{
			m_Shell.log().error("Pickup resumed without buying tokens flag set");
			m_Busy = false;
		}
	} // end resumeProcessing()

} // end public final class PickupParser class
