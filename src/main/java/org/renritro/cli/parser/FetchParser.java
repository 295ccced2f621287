package org.renritro.cli.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.DHTMessage;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.PaymentTableModel;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLConfirmPayment;
import org.renritro.cli.XMLPayment;
import org.renritro.cli.XMLPendingPayment;
import org.renritro.cli.XMLReceipt;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * Drives the FETCH housekeeping pass. It gathers incoming payments, receipts and confirmations
 * from the user's DHT chain plus expired outgoing payments, then works them one at a time, handing
 * each to the parser that owns that item type.
 */
public final class FetchParser extends CommandParser
{

   //*****************************
   // class variables

   private XMLPendingPayment m_PendPayRecord;
   private XMLPayment m_PaymentRecord;
   private XMLReceipt m_ReceiptRecord;
   private XMLConfirmPayment m_PaymentConfirm;

   private ArrayList<XMLToken> m_PaymentTokens;
   private ArrayList<XMLPendingPayment> m_IncomingPayments;
   private ArrayList<XMLReceipt> m_IncomingReceipts;
   private ArrayList<XMLConfirmPayment> m_IncomingConfirmations;

   /**
    * Maps a DHT record id to its decrypted text. It is a cache that updateDHTrecords keeps in step
    * with the ids currently on the DHT.
    */
   private ConcurrentHashMap<Integer, String> m_DecodedDHTRecs;
   private boolean m_GotSDSreply;

   /**
    * Holds a mix of XMLPendingPayment, XMLReceipt, XMLConfirmPayment and XMLPayment objects.
    * processNextItem dispatches on the runtime type.
    */
   private ArrayList<Object> m_ProcessingList;   // current list
   private ArrayList<Object> m_ProcessedList;    // completed list
   /**
    * The index into m_ProcessingList of the item being worked. It wraps to 0 when it passes the
    * end.
    */
   private int m_CurrItemIdx;

   private boolean m_Automation = true;
   private int m_TokensUsed;
   private int m_OrgItemCnt;
   /**
    * Expired payments whose pending record was deleted successfully.
    */
   private ArrayList<XMLPayment> m_SuccessfulReclaims;    // reclaimed

   private ListParser m_ListProcessor;
   private BuyTokensParser m_TokenPurchaser;
   private PickupParser m_PickupProcessor;
   private PaymentParser m_PaymentProcessor;
   private RecoverParser m_RecoverProcessor;

   private boolean m_ConfirmationsOnly;



   //*****************************
   // constructor

   public FetchParser(VoucherShell shell)
   {
      super(shell);

      m_PaymentTokens = new ArrayList<XMLToken>();
      m_IncomingPayments = new ArrayList<XMLPendingPayment>();
      m_IncomingReceipts = new ArrayList<XMLReceipt>();
      m_IncomingConfirmations = new ArrayList<XMLConfirmPayment>();
      m_DecodedDHTRecs = new ConcurrentHashMap<Integer, String>();
      m_ProcessingList = new ArrayList<Object>();
      m_ProcessedList = new ArrayList<Object>();
      m_SuccessfulReclaims = new ArrayList<XMLPayment>();

   }

   
   //*****************************
   // set up command parser

   @Override
   public boolean parseCommand(String cmd)
   {
      if (cmd != null && !cmd.isEmpty()) {
         m_CommandLine = new String(cmd);
      } else {
         m_ParsedOk = false;
         return false;
      }

      ProcessCommand cp = m_Shell.getCommandProcessor();
      // The sibling parsers are looked up on each parse. executeCommand and the item handlers
      // depend on parseCommand having run first.
      m_ListProcessor = cp.getListProcessor();
      m_TokenPurchaser = cp.getBuyTokensProcessor();
      m_PickupProcessor = cp.getPickupProcessor();
      m_PaymentProcessor = cp.getPaymentProcessor();
      m_RecoverProcessor = cp.getRecoverProcessor();

      m_ParsedOk = true;

      // Every parse resets confirmation-only mode. setConfirmationMode(true) only takes effect if
      // it is called after parseCommand and before executeCommand.
      m_ConfirmationsOnly = false;

      return m_ParsedOk;
   }

   
   /**************************************
    *
    * This is the main work flow method which controls the fetch
    * process.  It lists the pending payments, staged receipts, and
    * pending confirmations, and then processes the first item in the
    * list.
    *
    **************************************/

   @Override
   public synchronized boolean executeCommand()
   {
      if (!m_ParsedOk) {
         m_Shell.log().error("Attempt to execute command which failed to parse");
         return false;
      }

      m_Busy = true;
      m_ErrMsg = "";

      m_ExecResult = "";

      // Process any backlogged confirmations which exist on the DHT,
      // reclaim any payments which have expired, process pending
      // payments and receipts.  In order to catch everything, we
      // first list any data sitting on the DHT, then lookup local
      // pending payment file.

      queryDHTrecords();   // FETCH asked for refresh

      // get everything on the DHT chain

      m_ProcessingList.clear();
      m_ProcessedList.clear();

      // The list order is incoming payments, then receipts, then confirmations, and expired
      // outgoing payments last. In confirmation-only mode only the confirmations are queued.
      if (!m_ConfirmationsOnly) {
         m_ProcessingList.addAll(m_IncomingPayments);
         m_ProcessingList.addAll(m_IncomingReceipts);
      }
      m_ProcessingList.addAll(m_IncomingConfirmations);

      // Next we request the list of pending payments

      m_ListProcessor.querySafeContents(true);     // force refresh
      m_ListProcessor.rebuildVoucherList(true);    // force refresh

      SDSMessage payRep = m_ListProcessor.queryPayments(true);

      if (payRep == null) {
         m_Shell.log().error("Null pendpay list received");
         m_Busy = false;
         return false;
      }

      // The reply is handed to the SDS listener before rebuildPaymentList, which reads the payment
      // list it produces.
      m_Shell.getSDSListener().processPacket(payRep);

      // creates list of expired pendpays.

      m_ListProcessor.rebuildPaymentList();

      if (!m_ConfirmationsOnly) {
         Hashtable<XMLPayment, String> outPayments =
                           m_Shell.getPaymentModel().getPaymentList();

         ArrayList<XMLPayment> expPayments = new ArrayList<XMLPayment>(outPayments.size());

         for (XMLPayment pmt : outPayments.keySet()) {
            if (pmt.isExpired()) {
               expPayments.add(pmt);
            }
         }

         m_ProcessingList.addAll(expPayments);
      }

      // If no issuer is selected, select the first one found among
      // the user's vouchers.

      VoucherTableModel vtm = m_Shell.getVoucherModel();
      String issuer = vtm.getSelectedIssuer();

      // getSelectedIssuer() must not return null. A TreeSet makes the default issuer the lowest in
      // string order, so the choice does not depend on Hashtable iteration order.
      if (issuer.isEmpty()) {
         TreeSet<String> issuers = new TreeSet<String>();
         Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();
         for (XMLVoucher vouch : vouchList.keySet()) {
            issuers.add(vouch.getIssuer());
         }
         if (!issuers.isEmpty()) {
            vtm.selectIssuer(issuers.first());
         }
      }

      // Now we have a list of stuff to do, so what's first?

      if (m_ProcessingList.isEmpty()) {
         if (m_ConfirmationsOnly) {
            m_Shell.log().warning("At start of pmt conf pass, 0 confs on DHT");
         }
         m_ExecResult = "There are no housekeeping items";
         m_Busy = false;
         return true;
      }

      // Begin at beginning.

      if (m_Automation) {
         // m_Busy stays true once processing starts. It is cleared later, by processNextItem when
         // the list is empty, by the item handlers, or through setNotBusy().
         processNextItem(0);
         return true;
      } else {
         // just report the presence of DHT items, user uses FETCH to
         // manage them.
         return true;
      }
   }

   
   // whether housekeeping items are worked through automatically

   public boolean automating()
   {
      return m_Automation;
   }

   
   /********************************
    *
    * Make an IQ get of records stored on this user's DHT chain.
    *
    ********************************/

   public void queryDHTrecords()
   {
      VsSecrets secrets = m_Shell.getLoginSecrets();
      VsState state = m_Shell.getVsState();

      if (!state.isLoggedIn()) {
         m_Shell.log().error("Cannot list DHT records while not logged in!");
         return;
      }

      // Make sure we have a DHT connection

      XMPPConnection dhtConn = m_Shell.getDHTListener().getDHTConnection();
      // The connection is opened on demand. If that also fails, the query is abandoned with
      // m_ErrMsg set and the listener gets no reply.
      if (dhtConn == null) {
         dhtConn = m_Shell.openDHT();
      }

      if (dhtConn == null) {
         m_Shell.log().error("Cannot list DHT records due to no DHT connection");
         m_ErrMsg = "Cannot list DHT records; no DHT connection";
         return;
      }

      // construct an IQ get of DHT stored records

      DHTMessage getRecs = new DHTMessage();

      getRecs.setType(IQ.Type.GET);
      getRecs.setFrom(dhtConn.getUser());
      getRecs.setTo(dhtConn.getServiceName());
      // The reply is matched on this packet ID, so each request takes a fresh DHT id.
      getRecs.setPacketID("get_" + state.getNextDHTid());
      getRecs.setOpcode("REQ_get_records");

      // the user's DHT space is identified by the hashed VS number,
      // SHA-1 with base64 encoding

      MessageDigest md = null;

      try {
         md = MessageDigest.getInstance("SHA-1");
      } catch (NoSuchAlgorithmException nsae) {
         m_Shell.log().error("Can't build SHA-1 hash", nsae);
      }

      // A failed SHA-1 lookup is only logged, so this line assumes the algorithm is present.
      // getBytes() uses the platform default charset, so the same VS number must encode to the
      // same bytes on every machine for the hash to name the same DHT space.
      md.update(secrets.getVSnumber().getBytes());

      // SHA-1 gives a 20-byte digest, which comes out as 28 base64 characters; false asks for no
      // line breaks, so the key is a single line.
      String hashKey = StringUtils.encodeBase64(md.digest(), false);

      getRecs.setRecipient_hash(hashKey);

      getRecs.setSecret_hash(new String(secrets.getDHTMarkHash()));

      // prepare to process reply synchronously

      PacketIDFilter pFilter = new PacketIDFilter(getRecs.getPacketID());
      // The collector is created before the packet is sent so a fast reply cannot arrive before
      // anything is listening for its packet ID.
      PacketCollector repColl = dhtConn.createPacketCollector(pFilter);

      dhtConn.sendPacket(getRecs);
      state.setLastActivity(getRecs);

      DHTMessage rep = null;
      Packet trial = repColl.nextResult(m_Shell.getTimeout());
      repColl.cancel();

      if (trial != null) {
         if (!(trial instanceof DHTMessage)) {
            m_Shell.log().error("Bad DHT reply for records: " + trial.toXML());
            rep = null;
         } else {
            rep = (DHTMessage)trial;
         }
      }

      // A missing or wrong-typed reply becomes a synthetic 504 error reply with the request's
      // packet ID. The DHT listener therefore always receives a REP_records packet, whatever
      // happened on the wire.
      if (rep == null) {

         // no usable reply; hand the listener a timeout error reply
         rep = new DHTMessage();
         rep.setOpcode("REP_records");
         rep.setFrom(getRecs.getTo());
         rep.setTo(getRecs.getFrom());
         rep.setPacketID(getRecs.getPacketID());
         rep.setType(IQ.Type.ERROR);
         rep.setErrcode(504);
         rep.setErrmsg("timed out");
      }

      m_Shell.getDHTListener().processPacket(rep);
   }

   
   /********************************
    *
    * This decrypts the records listed from the user's DHT chain and
    * records the XMLPendingPayment, XMLReceipt, or XMLConfirmPayment
    * elements found in them, as well as removing items from cache
    * which are not on the user's DHT chain any more.
    *
    ********************************/

   public void updateDHTrecords()
   {
      ConcurrentHashMap<Integer, String> dhtList = m_Shell.getDHTListener().getDHTrecs();

      VsSecrets secrets = m_Shell.getLoginSecrets();

      if (!dhtList.isEmpty()) 
      {
         if (!m_Shell.scriptMode()) {
            System.out.print("Decoding " + dhtList.size() +
                                       " records from DHT, please wait");
         }

         String encRec;
         String decRec;
         int idx = 0;

         // sort out decrypted records by type

         for (Integer dhtId : dhtList.keySet()) {

            if (!m_Shell.scriptMode()) {
               System.out.print(".");
            }

            // this avoids decoding again on every refresh

            if (m_DecodedDHTRecs.containsKey(dhtId)) {
               // Records already in the decoded cache count as handled without being decrypted
               // again. They are also not re-added to the incoming lists.
               idx++;
               continue;
            }

            encRec = dhtList.get(dhtId);

            decRec = EncodingUtils.getStrFromBase64PubkeyEnc(encRec, secrets.getPrivKey());

            if (decRec == null || decRec.isEmpty()) {
               m_Shell.log().error("Could not decrypt a DHT record, id "
                                             + dhtId + ", raw = " + encRec);
               // Decryption failures are not cached and idx is not advanced. They are retried on
               // every call and show up in the "did not parse" count below.
               continue;
            }

            // The record is cached before it is parsed. A record that decrypts but fails to parse
            // is never parsed again, and later calls count it as handled.
            m_DecodedDHTRecs.put(dhtId, decRec);

            XMLPendingPayment pendPay = null;
            XMLReceipt receipt = null;
            XMLConfirmPayment confPay = null;

            if (decRec.startsWith("<payment")) {
               try {
                  pendPay = XMLPendingPayment.getPaymentRep(decRec,
                          secrets.getPrivKey(), m_Shell.getPKSListener());
               } catch (DocumentException de) {
                  m_Shell.log().error("Unable to parse pending payment", de);
                  continue;
               }
               pendPay.setDHTid(dhtId);
               m_IncomingPayments.add(pendPay);
            } else if (decRec.startsWith("<receipt")) {
               try {
                  receipt = XMLReceipt.getReceiptRep(decRec);
               } catch (DocumentException de) {
                  m_Shell.log().error("Unable to parse receipt", de);
                  continue;
               }
               receipt.setDHTid(dhtId);
               m_IncomingReceipts.add(receipt);
            } else if (decRec.startsWith("<confirmDetails")) {
               try {
                  confPay = XMLConfirmPayment.getConfirmRep(decRec);
               } catch (DocumentException de) {
                  m_Shell.log().error("Unable to parse payment confirmation", de);
                  continue;
               }
               confPay.setDHTid(dhtId);
               m_IncomingConfirmations.add(confPay);
            } else {
               m_Shell.log().error("Unrecognized DHT record type, "
                       + "decrypted record was: " + decRec);
            }

            // Unrecognized record types still advance idx, so only decrypt and parse failures make
            // up the shortfall. For example, 10 records with 2 decrypt failures and 1 parse
            // failure give idx 7 and a warning for 3.
            idx++;
         }

         if (!m_Shell.scriptMode()) {
            System.out.println("");
         }

         // The difference counts records that neither came from the cache nor decrypted and parsed
         // in this call.
         if (dhtList.size() > idx) {
            m_Shell.log().error((dhtList.size() - idx) +
                        " records on DHT did not parse");
            if (!m_Shell.scriptMode()) {
               System.err.println("Warning: " + (dhtList.size() - idx)
                                  + " records on DHT would not decrypt "
                                  + "or did not parse");
            }
         }
      }

      // Next, look in the decoded list and find anything which has
      // expired off of the DHT (might not be in sync always).

      ArrayList<Integer> loopingIdx =
                     new ArrayList<Integer>(m_DecodedDHTRecs.keySet());

      // This loops over a snapshot of the cache keys. Entries whose id has left the DHT are
      // dropped, so a reused id is decoded afresh.
      for (Integer dhtId : loopingIdx)
      {
         if (!dhtList.containsKey(dhtId)) {
            m_DecodedDHTRecs.remove(dhtId);
         }
      }
   }

   
   /*****************************************
    *
    * This works on one item of the processing list: incoming pending
    * payments, receipts, confirmations, and expired payments.
    *
    * If the input parameter is >= 0, it is the index of the item to
    * process; if it is -1, the item after the current one is processed.
    * An index beyond the end of the list wraps around to zero.
    *
    *****************************************/

   public synchronized void processNextItem(int idx)
   {
      m_Shell.log().debug("Hit processNextItem(" + idx + ") with "
                 + m_ProcessingList.size() + " items, confOnly = "
                 + m_ConfirmationsOnly);

      int item = idx;

      if (item == -1) {
         item = ++m_CurrItemIdx;
      } else {
         m_CurrItemIdx = item;    // keep present status valid
      }

      // loop back to beginning if target is beyond end

      if (m_CurrItemIdx >= m_ProcessingList.size()) {
         // Wrapping example: with 3 items and the current index 2, processNextItem(-1) moves to 3
         // and wraps back to 0.
         m_CurrItemIdx = 0;
      }

      // The emptiness check comes after the wrap, so an empty list reports completion instead of
      // calling get(0).
      if (m_ProcessingList.isEmpty()) {
         if (!m_ConfirmationsOnly) {
            m_Shell.log().debug("No further housekeeping items exist");
         }
         m_ExecResult = "Housekeeping completed successfully.";
         m_Busy = false;
         return;
      }

      Object item1 = m_ProcessingList.get(m_CurrItemIdx);

      // error if we get a bad number

      if (item1 == null) {
         m_Shell.log().error(m_ErrMsg);
         if (!m_Shell.scriptMode()) {
            System.err.println("Housekeeping item " + (m_CurrItemIdx + 1)
                        + " not found");
         }
         m_ErrMsg = "Bad housekeeping list index, " + m_CurrItemIdx;
         m_Busy = false;
         return;
      }

      // dispatch on the type of the item

      if (item1 instanceof XMLPendingPayment) {
         m_PendPayRecord = (XMLPendingPayment)item1;
         processIncomingPayment();
      } else if (item1 instanceof XMLReceipt) {
         m_ReceiptRecord = (XMLReceipt)item1;
         processIncomingReceipt();
      } else if (item1 instanceof XMLPayment) {
         m_PaymentRecord = (XMLPayment)item1;
         processUnclaimedPayment();
      } else if (item1 instanceof XMLConfirmPayment) {
         m_PaymentConfirm = (XMLConfirmPayment)item1;
         processPaymentConfirmation();
      } else {
         System.err.println("Unexpected housekeeping item type");
      }
   }

   
   /*********************************************
    *
    * Make sure that the pending payment isn't forged by verifying the
    * signature with VP's well known public key.  Then send it off to
    * pick it up, with attached tokens if the user already holds
    * vouchers of that issuer.
    *
    *********************************************/

   private synchronized void processIncomingPayment()
   {
      if (m_PendPayRecord == null) {
         return;
      }

      if (!m_Shell.scriptMode()) {
         System.out.println("Processing incoming payment...");
      }

      PublicKey vpKey = m_Shell.getLoginSecrets().getVPKey();

      // Both the payment and its voucher must carry a valid signature under the VP key before any
      // tokens are spent. On failure the record leaves the processing list and the next item is
      // worked on.
      if (!m_PendPayRecord.validateSig(vpKey)) {
         m_Shell.log().error("Bad signature on pending payment object");
         if (!m_Shell.scriptMode()) {
            System.err.println("Bad publisher signature on incoming payment");
         }
         m_ProcessingList.remove(m_PendPayRecord);
         processNextItem(m_CurrItemIdx);
         return;
      }

      XMLVoucher incVouch = m_PendPayRecord.getVoucher();

      if (!incVouch.validateSig(vpKey)) {
         m_Shell.log().error("Bad signature on pending payment voucher");
         if (!m_Shell.scriptMode()) {
            System.err.println("Bad publisher signature on incoming voucher");
         }
         m_ProcessingList.remove(m_PendPayRecord);
         processNextItem(m_CurrItemIdx);
         return;
      }

      // we have a good signature.  Select the voucher's issuer.

      VoucherTableModel vtm = m_Shell.getVoucherModel();
      String issuer = incVouch.getIssuer();

      vtm.selectIssuer(issuer);

      // Does the user have any vouchers of this issuer?

      int tokCost = 0;
      // This is reset below from the voucher model. The initial value only matters if neither
      // branch runs.
      boolean useTokens = true;

      if (vtm.getRowCount() > 0) {
         Hashtable<XMLVoucher, String> issVouchers = vtm.getIssuerVouchers();
         useTokens = !issVouchers.isEmpty();
      } else {
         useTokens = false;
      }

      if (useTokens) {
         // Tokens are attached only when the user already holds vouchers of this issuer. With no
         // such vouchers the payment goes to pickup with an empty token list.
         tokCost = VoucherRequest.M_ReceiveCost;
      }

      if (tokCost > 0) {
         ListParser lp = m_Shell.getCommandProcessor().getListProcessor();
         lp.queryTokens(null, true);

         // find enough tokens to stuff into this puppy

         TokenTableModel ttm = m_Shell.getTokenModel();
         m_PaymentTokens = ttm.getAvailableTokens(tokCost, vtm.getSelectedIssuer());

         // getAvailableTokens returns null when it cannot supply the amount. The purchaser is
         // given this parser so the work flow can resume here once the purchase completes.
         if (m_PaymentTokens == null) {

            // oops; just kick off a buy motion and we can revisit this
            // part of the work flow when that completes.

            m_TokenPurchaser.recordInvoker(this);
            m_TokenPurchaser.purchaseTokens();
            return;

         } else {

            // we need to basically unload any additional tokens and
            // hold only what's needed.

            int diff = m_PaymentTokens.size() - 4;
            for (int ttt = 0; ttt < diff; ttt++) {
               m_PaymentTokens.remove(ttt);
            }
         }
      } else {
         // Clearing the token list keeps tokens from an earlier item from riding along with this
         // payment.
         m_PaymentTokens.clear();
      }

      // just forward to pickup parser for real work.

      m_PickupProcessor.sendPickupPayment(m_PendPayRecord, m_PaymentTokens);
   }

   
   /*********************************************
    *
    * Stores the incoming receipt in the user's data store, spending a
    * token, and removes the corresponding pending payment.
    *
    *********************************************/

   private synchronized void processIncomingReceipt()
   {
      if (m_ReceiptRecord == null || !m_ReceiptRecord.isInit()) {
         m_Shell.log().error("Missing or uninitialized receipt record cannot be stored");
         return;
      }

      if (!m_Shell.scriptMode()) {
         System.out.println("Processing incoming receipt...");
      }

      String genErr = "cannot store receipt";

      VsState state = m_Shell.getVsState();

      if (!state.isLoggedIn()) {
         m_Shell.log().error("Cannot store receipts while not logged in!");
         if (!m_Shell.scriptMode()) {
            System.err.println(genErr + ", not logged in");
         }
         return;
      }

      // just need one token to store, but need issuer to be selected
      // in case we must buy tokens first.

      TokenTableModel ttm = m_Shell.getTokenModel();
      VoucherTableModel vtm = m_Shell.getVoucherModel();

      // One token is enough to store a receipt. The selected issuer is passed so that any token
      // purchase is made for it.
      m_PaymentTokens = ttm.getAvailableTokens(VoucherRequest.M_ReceiptCost, vtm.getSelectedIssuer());

      // An empty list is treated like null: tokens are bought and the receipt is retried later.
      if (m_PaymentTokens == null || m_PaymentTokens.isEmpty()) {

         // oops; get more and we'll come straight back.

         m_TokenPurchaser.recordInvoker(this);
         m_TokenPurchaser.purchaseTokens();
         return;
      }

      // we have at least one token to spend to store this in our
      // data store.

      m_PickupProcessor.sendStoreReceipt(m_ReceiptRecord, m_PaymentTokens);

      // remember that it has been processed, so it won't try again
      // immediately after deletion from DHT.

      m_IncomingReceipts.remove(m_ReceiptRecord);
      if (m_Automation) {
         m_ProcessedList.add(m_ReceiptRecord);
         m_ProcessingList.remove(m_ReceiptRecord);
      }

      removeCorrespondingPendingPayment(m_ReceiptRecord);

      // Mark the corresponding record read on the DHT.

      Integer dhtId = m_ReceiptRecord.getDHTid();

      if (dhtId != null) {
         // dhtId must be effectively final to be captured here. The mark runs on its own thread,
         // so this synchronized method returns without waiting on the DHT round trip.
         Runnable doMark = new Runnable() {
            @Override
            public void run() {
               m_Shell.getCommandProcessor().markReadOnDHT(dhtId);
            }
         };

         (new Thread(doMark)).start();
      } else {
         m_Shell.log().error("XMLReceipt record from DHT without DHT id on it");
         if (!m_Shell.scriptMode()) {
            System.err.println("Could not mark receipt record read on DHT due to no DHT id found");
         }
         // m_Busy is cleared here only when no mark is started.
         m_Busy = false;
      }

      // The receipt is cleared last because the steps above still read it.
      m_ReceiptRecord = null;
   }

   
   /*********************************************
    *
    * Hands an expired outgoing payment to the RECOVER parser.
    *
    *********************************************/

   private synchronized void processUnclaimedPayment()
   {
      if (m_PaymentRecord == null) {
         return;
      }

      if (!m_Shell.scriptMode()) {
         System.out.println("Processing an unclaimed payment...");
      }

      // The recover parser reports back through confirmPaymentDeletion, which reads
      // m_PaymentRecord, so the record stays set until then.
      m_RecoverProcessor.processUnclaimedPayment(m_PaymentRecord);
   }

   
   /*********************************************
    *
    * Forwards the confirmation to the Payment Parser.
    *
    *********************************************/

   private synchronized void processPaymentConfirmation()
   {
      if (m_PaymentConfirm == null) {
         return;
      }

      if (!m_Shell.scriptMode()) {
         System.out.println("Processing payment confirmation...");
      }

      // The payment parser reports back through discardConfirmation with this same object.
      m_PaymentProcessor.processConfirmation(m_PaymentConfirm);
   }

   
   /*****************************************
    *
    * Get called back if this has been processed successfully, or if it
    * needs to be discarded due to some issue.
    *
    *****************************************/

   public void discardPayment(XMLPendingPayment payment)
   {
      // A mismatch is only logged. The given payment is still removed and m_PendPayRecord is
      // cleared regardless.
      if (payment != m_PendPayRecord) {
         m_Shell.log().error("Pendpay being deleted is not the one being worked on");
      }

      m_IncomingPayments.remove(payment);
      if (m_Automation) {
         m_ProcessedList.add(payment);
         m_ProcessingList.remove(payment);
      }

      m_PendPayRecord = null;

      if (!m_Shell.scriptMode()) {
         System.out.print("Incoming payment processed successfully.\nvsh> ");
      } else {
         // in script mode, merge the issuer's vouchers once there are
         // 20 or more.

         VoucherTableModel vtm = m_Shell.getVoucherModel();
         Hashtable<XMLVoucher, String> issVouchers = vtm.getIssuerVouchers();

         // At 20 or more vouchers of the selected issuer, one merge command lists every serial,
         // for example "merge -i <issuer> s1 s2 ... s20 " with a trailing space.
         if (issVouchers.size() >= 20) {
            StringBuilder mergeCmd = new StringBuilder(1024);
            mergeCmd.append("merge -i " + vtm.getSelectedIssuer() + " ");
            for (XMLVoucher vouch : issVouchers.keySet()) {
               mergeCmd.append(vouch.getSerialNumber() + " ");
            }

            ProcessCommand cp = m_Shell.getCommandProcessor();
            MergeParser mp = cp.getMergeProcessor();
            boolean mergeStat = true;

            if (!mp.parseCommand(mergeCmd.toString())) {
               m_Shell.log().error("Parse error on forced voucher merge: \"" +
                                                      mp.getError() + "\"");
            } else {

               mergeStat = mp.executeCommand();

               // This blocks the calling thread, checking every 2 seconds until the merge parser
               // is no longer busy. Interrupts are swallowed, so an interrupt does not end the
               // wait.
               while (mp.isBusy()) {
                  try {
                     Thread.sleep(2000);    // bogus wait poll
                  } catch (InterruptedException ie) { }
               }

               if (!mergeStat) {
                  m_Shell.log().error("Merge error: \"" + mp.getError() + "\"");
               } else {
                  m_Shell.log().debug("Performed forced voucher merge on 20");
               }
            }
         }
      }
   }

   
   /*****************************************
    *
    * Ask the SDS server to delete the stored record of a pending
    * payment.  If synch is true, this waits for the reply and returns
    * it (a timeout error reply if none arrives); otherwise the reply is
    * left to the SDS listener and null is returned.
    *
    *****************************************/

   public SDSMessage sendDelPendPmt(XMLPayment pmt, boolean synch)
   {
      SDSMessage rep = null;

      if (pmt == null) {
         m_Shell.log().error("Null payment supplied for deletion");
         return rep;
      }

      // get ready to go to SDS server

      VsState state = m_Shell.getVsState();

      if (!state.isLoggedIn()) {
         m_Shell.log().error("Cannot purge pending payments while not logged in!");
         if (!m_Shell.scriptMode()) {
            System.err.println("Cannot delete pending payments, not logged in");
         }
         return rep;
      }

      // Find filename of file to delete

      PaymentTableModel ptm = m_Shell.getPaymentModel();
      Hashtable<XMLPayment, String> tData = ptm.getPaymentList();
      // The filename comes from the payment model keyed by this payment object. A payment not in
      // the table cannot be deleted.
      String fName = tData.get(pmt);

      if (fName == null || fName.isEmpty()) {
         m_Shell.log().error("Cannot find filename for pend payment to be deleted");
         if (!m_Shell.scriptMode()) {
            System.err.println("Cannot delete pend payment, filename not found");
         }
         return rep;
      }

      // make sure we have an SDS connection

      XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
      if (sdsConn == null) {
         sdsConn = m_Shell.openSDS();
      }

      if (sdsConn == null) {
         m_Shell.log().error("Cannot purge pending payments without SDS connection!");
         if (!m_Shell.scriptMode()) {
            System.err.println("Cannot delete pending payment, SDS unavailable");
         }
         return rep;
      }

      // OK.  Construct our payment delete request

      VsSecrets secrets = m_Shell.getLoginSecrets();
      SDSMessage delPmt = new SDSMessage();

      delPmt.setType(IQ.Type.SET);
      delPmt.setFrom(sdsConn.getUser());
      delPmt.setTo(sdsConn.getServiceName());
      delPmt.setPacketID("pdel_" + state.getNextSDSid());

      delPmt.setOpcode("REQ_delete_pending_pmt");

      // The delete request carries the receipt folder index and its read-write capability.
      String rIdx = new String(secrets.getReceiptIndex());
      delPmt.setFolder_index(rIdx);

      // we'll need the receipt RWCap too, not just the index.

      String rwCap = new String(secrets.getReceiptRWCap());
      delPmt.setReadwritecap(rwCap);

      delPmt.setFilename(fName);

      // set up to process reply appropriately

      PacketIDFilter pFilter = new PacketIDFilter(delPmt.getPacketID());
      PacketCollector repColl = null;

      if (synch) {
         // With synch the reply is collected here. Otherwise the packet ID is registered with the
         // SDS listener, which handles the reply. Either way this happens before sending so the
         // reply cannot be missed.
         repColl = sdsConn.createPacketCollector(pFilter);
      } else {
         m_Shell.getSDSListener().addFilter(delPmt.getPacketID(), pFilter);
      }

      sdsConn.sendPacket(delPmt);
      state.setLastActivity(delPmt);

      if (synch) {
         Packet trial = repColl.nextResult(m_Shell.getTimeout());
         repColl.cancel();

         rep = null;
         if (trial != null) {
            if (!(trial instanceof SDSMessage)) {
               m_Shell.log().error("Bad SDS reply deleting payment: " + trial.toXML());
               rep = null;
            } else {
               rep = (SDSMessage)trial;
            }
         }

         // A timeout becomes a 504 error reply with the request's packet ID. Synchronous callers
         // therefore see a non-null reply and can treat it like a server error.
         if (rep == null) {
            rep = new SDSMessage();
            rep.setOpcode("REP_payment_deleted");
            rep.setFrom(delPmt.getTo());
            rep.setTo(delPmt.getFrom());
            rep.setPacketID(delPmt.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
         }
      }

      // the reply ends up here if synch == true.

      return rep;
   }

   
   /*****************************************
    *
    * Get called back if this has been processed successfully, or if it
    * needs to be discarded due to some issue.
    *
    *****************************************/

   public void discardConfirmation(XMLConfirmPayment conf)
   {
      // The current confirmation is cleared only when it is the one passed in. The passed one is
      // removed from the lists either way.
      if (conf != m_PaymentConfirm) {
         m_Shell.log().error("Confirmation being deleted is not the one being worked on");
      } else {
         m_PaymentConfirm = null;
      }

      m_IncomingConfirmations.remove(conf);
      if (m_Automation) {
         m_ProcessedList.add(conf);
         m_ProcessingList.remove(conf);
      }

      if (!m_Shell.scriptMode()) {
         System.out.print("Incoming confirmation processed successfully.\nvsh> ");
      }
   }

   
   /*****************************************
    *
    * Called back with the result of deleting the record of the
    * unclaimed payment being worked on.
    *
    *****************************************/

   public void confirmPaymentDeletion(boolean success)
   {
      if (m_PaymentRecord == null) {
         return;
      }

      // The record counts as processed whether or not the deletion succeeded. Only a success
      // records the reclaim and drops it from the payment model.
      if (m_Automation) {
         m_ProcessedList.add(m_PaymentRecord);
         m_ProcessingList.remove(m_PaymentRecord);
      }

      if (success) {
         m_SuccessfulReclaims.add(m_PaymentRecord);

         // we can take this off model data immediately

         Hashtable<XMLPayment, String> tData = m_Shell.getPaymentModel().getPaymentList();
         tData.remove(m_PaymentRecord);
      } else {
         // This prints even in script mode, unlike the other console messages.
         System.err.println("Warning: deletion of pending pmt record failed");
      }

      // The record is cleared only after both lists and the model have been updated from it.
      m_PaymentRecord = null;
   }

   
   /*****************************************
    *
    * After storing a receipt, immediately delete the record of the
    * corresponding pending payment.  This is done in synchronous mode.
    *
    *****************************************/

   private void removeCorrespondingPendingPayment(XMLReceipt receipt)
   {
      if (receipt == null || !receipt.isInit()) {
         m_Shell.log().error("Null or uninitialized receipt object supplied");
         return;
      }

      String err = "unable to remove pending payment corresponding to receipt";

      // find the pending payment which corresponds to this.

      Hashtable<XMLPayment, String> payments = m_Shell.getPaymentModel().getPaymentList();

      boolean matched = false;
      // This iterates a copy, so removing the match from the model table inside the loop cannot
      // disturb the iteration over a Hashtable key set.
      Hashtable<XMLPayment, String> loopHash = new Hashtable<XMLPayment, String>(payments);

      for (XMLPayment pmt : loopHash.keySet()) 
      {
         // A receipt matches on payee plus voucher serial. Only the first match is deleted.
         if (pmt.getPayee().equals(receipt.getPayee()) &&
             pmt.getSerialNumber().equals(receipt.getVoucherSerial()))
         {
            matched = true;

            // The delete is synchronous so the reply decides here whether the model entry goes. On
            // an error or timeout reply the entry stays in the table.
            SDSMessage delReply = sendDelPendPmt(pmt, true);

            if (delReply == null) {
               m_Shell.log().error(err + ", deletion of pending payment failed");
            } else if (delReply.getType() == IQ.Type.ERROR) { 
               m_Shell.log().error(err + ", " + delReply.getErrmsg());
            } else {
               // Removing from the live table, not the copy, is what updates the payment model.
               payments.remove(pmt);
            }

            break;    // no reason to keep looking either
         }
      }

      if (!matched) {
         m_Shell.log().error("Could not find pending payment to match this receipt: " +
                                                       receipt.toXML());
         if (!m_Shell.scriptMode()) {
            System.err.println(err + ", could not match receipt to a pending payment;\n" +
                                    "this can occur if you tried to reclaim the payment before processing this receipt.");
         }
      }
   }

   
   /*****************************************
    *
    * Turn off automatic housekeeping and move on to the next item.
    *
    *****************************************/

   public void manualOverride()
   {
      // This writes the user preference only. Moving on to the next item happens whatever
      // m_Automation holds.
      m_Shell.getUserPreferences().setAutoHousekeeping("false");

      processNextItem(-1);    // process the item after the current one
   }

   public void setConfirmationMode(boolean restriction) { m_ConfirmationsOnly = restriction; }


   /*****************************************
    *
    * For cases where other parsers end up with no FETCH items to work,
    * FETCH must get out of the way.
    *
    *****************************************/

   public void setNotBusy() { m_Busy = false; }

}
