package org.renritro.cli.parser;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.renritro.cli.AssetPriceCache;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.PaymentTableModel;
import org.renritro.cli.ReceiptTableModel;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.SpentTokenCache;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VPAssetConfig;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLPayment;
import org.renritro.cli.XMLReceipt;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * Subclass of CommandParser which parses the shell's <code>ls</code> command
 * (which has several forms of which one of the forms can take further options).
 * This class also implements the execution that results from parsing a command
 * line using the <i>ls</i> command.  The parsed options are kept in instance
 * variables, as are the undecoded safe contents handed over by SDS callbacks.
 * 
 */
public final class ListParser extends CommandParser {

    // Usage message for the command suffix of an invocation of "ls"
    private final String M_Usage = "Usage: ls [vouchers|tokens|receipts|pending] <options>";
    // Date format (used in several places)
    private final String M_ExpDateFmt = "yyyy-MM-dd";

    /* General command properties */
    // List mode integers, which index the type of list which was requested
    private int m_ListMode;

    /* Voucher-specific things */
    private String m_VouchSerial;
    private String m_VouchAsset;
    private String m_VouchUnits;
    private String m_Issuer;
    private Date   m_VouchExpiry;
    private boolean m_VouchTotalOnly;

    /* Token-specific things */
    private boolean m_ActualTokens;

    /* Receipt-specific things */
    private String m_ReceiptTo = "";
    private String m_ReceiptFrom;

    // Hashtables used during updating of the safe's contents.  These
    // map filenames to UNDECODED folder contents, which are decoded and
    // parsed into the receipt, payment and voucher models by the
    // rebuild methods
    private Hashtable<String,String> m_IncomingVouchers;
    private Hashtable<String,String> m_OutstandingPayments;
    private Hashtable<String,String> m_IncomingReceipts;

    /**
     * Simple constructor.
     * 
     * @param shell VoucherShell object for us to use
     */
    public ListParser(VoucherShell shell) {
        super(shell);

        m_Issuer = "";
        m_VouchUnits = "";
        m_VouchSerial = "";
        m_VouchAsset =  "";

        m_ReceiptFrom = "";

        // Construct a couple of the incoming tables
        m_OutstandingPayments = new Hashtable<String,String>();
        // m_IncomingVouchers stays null until recordVouchers supplies a table, and
        // rebuildVoucherList checks for that.
        m_IncomingReceipts = new Hashtable<String,String>();
    }

    /**
     * Parse the <i>ls</i> command line, taking into account the initial 
     * <i>ls</i> word.  The caller must parse the first word ("ls") and check
     * whether the shell should be transferring control here prior to calling
     * this method.
     * 
     * @see CommandParser#parseCommand(String)
     */
    public boolean parseCommand(String cmd) {
        if ((cmd == null) || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        }

        m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        m_ErrMsg = "";
        // Mode 0 means no mode has been parsed. Parse helpers set 1 vouchers, 2 tokens, 3 receipts
        // and 4 pending, and a failed parse never reaches executeCommand's switch.
        m_ListMode = 0;

        m_Busy = false;

        // We should have at least the mode.  Split on space chars.
        String[] listArgs = m_CommandLine.split("\\s+");

        // A lone "ls" gives one element, and the mode word is required. Input with leading
        // whitespace splits to an empty first element, which shifts the mode word to index 2 and
        // yields the usage message.
        if (listArgs.length <= 1) {
            m_ErrMsg = M_Usage;
            m_ParsedOk = false;
            return false;
        }

        ArrayList<String> allArgs = new ArrayList<String>(listArgs.length);
        for (int i=0; i<listArgs.length; ++i) {
            allArgs.add(listArgs[i]);
        }

        // Second non-ws word is ls/vou, ls/tok, ls/rec or ls/pen.  Send this
        // down to a submodule after parsing out subcommand
        String lsObj = listArgs[1].toLowerCase();
        boolean ret = true;
        // Modes match by prefix after lowercasing, so "vouch", "vouchers" and "VOUCHERS" all
        // select vouchers, while "rec" is not enough for receipts.
        if (lsObj.startsWith("vouch")) {
            ret = parseListVouchers(allArgs);
        }
        else if (lsObj.startsWith("tok")) {
            ret = parseListTokens(allArgs);
        }
        else if (lsObj.startsWith("receipt")) {
            ret = parseListReceipts(allArgs);
        }
        else if (lsObj.startsWith("pend")) {
            ret = parseListPendpay(allArgs);
        }
        else {
            m_ErrMsg = M_Usage;
            ret = false;
        }

        if (ret == false) {
            m_ParsedOk = false;
        }
        return ret;
    }

    // Parse the args for an ls/vou; these are set onto instance vars
    private boolean parseListVouchers(ArrayList<String> args) {
        m_ListMode = 1;

        // Every voucher option is reset first because the same parser object serves successive
        // commands. Without this, a filter from an earlier ls would still apply.
        m_VouchAsset = "";
        m_VouchUnits = "";
        m_VouchSerial = "";

        m_VouchExpiry = null;
        m_VouchTotalOnly = false;

        resetIssuer();
        
        // Flags are found with indexOf over the whole word list. They may appear in any order,
        // only exact case-sensitive words count, and a repeated flag uses its first occurrence.
        // The value is whatever word follows, even another flag: "-s -u" makes "-u" the serial.
        int flagIdx = args.indexOf("-s");
        if (flagIdx != -1) {
            try {
                m_VouchSerial = args.get(flagIdx+1);
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-s specified without serial number";
                return false;
            }
        }

        flagIdx = args.indexOf("-u");
        if (flagIdx != -1) {
            try {
                m_VouchUnits = args.get(flagIdx+1);
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-u specified without units";
                return false;
            }
            m_VouchUnits = m_VouchUnits.toUpperCase();
            // Units are uppercased before the check, so only uppercase entries in the configured
            // unit set can match.
            if (! VPAssetConfig.getAllUnits().contains(m_VouchUnits)) {
                m_ErrMsg = "illegal voucher units, " + m_VouchUnits;
                return false;
            }
        }

        flagIdx = args.indexOf("-a");
        if (flagIdx != -1) {
            try {
                m_VouchAsset = args.get(flagIdx+1);
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-a specified without asset type";
                return false;
            }
            m_VouchAsset = m_VouchAsset.toUpperCase();
        }

        flagIdx = args.indexOf("-i");
        if (flagIdx != -1) {
            try {
                m_Issuer = args.get(flagIdx+1);
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-i specified without issuer";
                return false;
            }
            m_Issuer = m_Issuer.toUpperCase();
        }

        flagIdx = args.indexOf("-e");
        if (flagIdx != -1) {
            String dateStr = null;
            try {
                dateStr = args.get(flagIdx+1);
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-e specified without expiration date";
                return false;
            }
            SimpleDateFormat sdf = new SimpleDateFormat(M_ExpDateFmt, Locale.US);
            // Strict parsing refuses out-of-range fields such as month 13, and text after the
            // date is refused too.
            sdf.setLenient(false);
            try {
                m_VouchExpiry = sdf.parse(dateStr);
                if (!dateStr.matches("\\d{4}-\\d{1,2}-\\d{1,2}"))
                    throw new ParseException(dateStr, 0);
            }
            catch (ParseException pe) {
                m_ErrMsg = "bad expiry date, use format: yyyy-MM-dd";
                return false;
            }
        }

        // Here -t only requests the total; in the receipts form, -t names the TO safe.
        flagIdx = args.indexOf("-t");
        if (flagIdx != -1) {
            m_VouchTotalOnly = true;
        }

        return true;
    }

    // Parse the args for an ls/tok; these are set onto instance vars
    private boolean parseListTokens(ArrayList<String> args) {
        m_ListMode = 2;
        m_ActualTokens = false;
        resetIssuer();

        int flagIdx = args.indexOf("-i");
        if (flagIdx != -1) {
            try {
                m_Issuer = args.get(flagIdx+1);
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-i specified without issuer";
                return false;
            }
            m_Issuer = m_Issuer.toUpperCase();
        }

        flagIdx = args.indexOf("-l");
        if (flagIdx != -1) {
            m_ActualTokens = true;
        }

        return true;
    }

    // Parse the args for an ls/rec; these are set onto instance vars
    private boolean parseListReceipts(ArrayList<String> args) {
        m_ListMode = 3;
        m_ReceiptFrom = "";
        m_ReceiptTo = "";

        int flagIdx = args.indexOf("-t");
        if (flagIdx != -1) {
            try {
                m_ReceiptTo = args.get(flagIdx+1).toLowerCase();
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-t specified without TO voucher safe";
                return false;
            }
            // The safe number must contain a '-' but not start with one. The leading-dash test
            // also rejects a following flag taken as the value, as in "-t -f".
            if (m_ReceiptTo.startsWith("-") || (m_ReceiptTo.indexOf('-') == -1)) {
                m_ErrMsg = "improper TO VS number";
                return false;
            }

            // The value was lowercased and any "@host" part is cut, so "AB-12@host" is stored as
            // "ab-12".
            int atIdx = m_ReceiptTo.indexOf('@');
            if (atIdx != -1) {
                m_ReceiptTo = m_ReceiptTo.substring(0, atIdx);
            }
        }

        flagIdx = args.indexOf("-f");
        if (flagIdx != -1) {
            try {
                m_ReceiptFrom = args.get(flagIdx+1).toLowerCase();
            }
            catch(IndexOutOfBoundsException ioobe) {
                m_ErrMsg = "-f specified without FROM voucher safe";
                return false;
            }

            if (m_ReceiptFrom.startsWith("-") || (m_ReceiptFrom.indexOf('-') == -1)) {
                m_ErrMsg = "improper FROM VS number";
                return false;
            }

            int atIdx = m_ReceiptFrom.indexOf('@');
            if (atIdx != -1) {
                m_ReceiptFrom = m_ReceiptFrom.substring(0, atIdx);
            }
        }
        return true;
    }

    // ls/pen takes no options; only the mode is set
    private boolean parseListPendpay(ArrayList<String> args) {
        m_ListMode = 4;
        return true;
    }

    /**
     * Execute the <i>ls</i> command.  In general, this sends off a list
     * request over SDS to get the tokens, vouchers, pending payments or
     * receipts, rebuilds the local models from the reply and displays them.
     * 
     * @see CommandParser#executeCommand()
     */
    public synchronized boolean executeCommand() {
        if (! m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }

        if (! m_Shell.getVsState().isLoggedIn()) {
            m_ErrMsg = "Cannot list safe contents; log in first";
            return false;
        }

        m_ExecResult = "";
        m_Busy = true;

        SDSMessage reply = null;
        switch(m_ListMode) {
        case 1:
            // When the synchronous query returns, it has already handed the reply to the SDS
            // listener, so rebuildVoucherList runs on whatever that delivered. If no SDS
            // connection can be opened, the query returns silently and the current model is shown.
            queryVouchers(null, true);
            rebuildVoucherList(false);
            displayVouchers();
            break;

        case 2:
            // Tokens need no rebuild step because recordTokens writes the token model directly.
            queryTokens(null, true);
            displayTokens();
            break;

        case 3:
            // Query receipts synchronously, then process the reply ourselves
            reply = queryReceipts(true);
            // A null reply comes only from the not-logged-in or no-connection checks, which have
            // set m_ErrMsg; a timeout yields a synthetic error reply instead. m_Busy is cleared on
            // every exit.
            if (reply == null) {
                m_Busy = false;
                return false;
            }
            
            // queryReceipts does not pass the reply on in synchronous mode, so it is processed
            // here before the rebuild.
            m_Shell.getSDSListener().processPacket(reply);
            rebuildReceiptList();
            displayReceipts();
            break;

        case 4:
            // List pending payments, call synchronously so that the results
            // can be displayed
            reply = queryPayments(true);
            if (reply == null) {
                m_Busy = false;
                return false;
            }
            m_Shell.getSDSListener().processPacket(reply);
            rebuildPaymentList();
            displayPendPays();
            break;

        default:
            m_ErrMsg = "Unknown list mode, " + m_ListMode;
            m_Shell.log().error(m_ErrMsg);
            break;
        }

        m_Busy = false;
        return true;
    }

    /**
     * Simple method that triggers a query for the safe's tokens and vouchers.
     * 
     * @param forceSync True to wait on each part, false to do the requests and
     * leave the return-safes active
     */
    public void querySafeContents(boolean forceSync) {

        VsState state = m_Shell.getVsState();

        if (! state.isLoggedIn()) {
            m_Shell.log().error("Cannot list safe contents while not logged in!");
            m_ErrMsg = "Cannot list safe contents unless logged in.";
            return;
        }

        XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
        if (sdsConn == null) {
            sdsConn = m_Shell.openSDS();
        }
        if (sdsConn == null) {
            m_Shell.log().error("Cannot list safe contents due to no SDS connection");
            m_ErrMsg = "Cannot list safe contents; no SDS connection";
            return;
        }

        // Tokens are queried before vouchers on the same connection. With forceSync false, both
        // replies arrive later through listener filters.
        queryTokens(sdsConn, forceSync);
        queryVouchers(sdsConn, forceSync);
    }

    /**
     * Query for vouchers from a safe.  This method requests the list of files
     * in the voucher folder of the safe.  If synchronous, it waits for the
     * reply (or a timeout) and hands it to the SDSListener; otherwise a filter
     * for the reply is registered with the SDSListener.
     * 
     * @param sdsConn XMPPConnection object to use for the list operation
     * @param forceSync True if you want this to be a synchronous call, otherwise
     * false and the return-packet-collector will be active in the SDS listener
     * class
     */
    public void queryVouchers(XMPPConnection sdsConn, boolean forceSync) {
        
        // With no connection given, this falls back to the listener's connection and then to a
        // fresh one. If neither exists, the request is dropped without setting m_ErrMsg, and no
        // login check is made here.
        if (sdsConn == null) { 
            sdsConn = m_Shell.getSDSListener().getSDSConnection();
            if (sdsConn == null) {
                sdsConn = m_Shell.openSDS();
                if (sdsConn == null) {
                    return;
                }
            }
        }

        VsSecrets secrets = m_Shell.getLoginSecrets();
        VsState state = m_Shell.getVsState();

        // Create a message for the voucher get; add index & read cap
        SDSMessage getVouchers = new SDSMessage();
        getVouchers.setType(IQ.Type.GET);
        getVouchers.setFrom(sdsConn.getUser());
        getVouchers.setTo(sdsConn.getServiceName());
        // The packet ID embeds a fresh sequence number and the filter matches on that ID alone, so
        // only the reply to this request is caught.
        getVouchers.setPacketID("vlist_" + state.getNextSDSid());
        getVouchers.setOpcode("REQ_list_vouchers");

        String vIdx = new String(secrets.getVoucherIndex());        
        getVouchers.setFolder_index(vIdx);
        String rCap = new String(secrets.getVoucherReadCap());
        getVouchers.setReadcap(rCap);
        
        // And start listening for the reply
        PacketIDFilter pFilter = new PacketIDFilter(getVouchers.getPacketID());
        PacketCollector repColl = null;

        if (forceSync) {
            // The collector is created before sendPacket so that a reply arriving immediately is
            // not missed.
            repColl = sdsConn.createPacketCollector(pFilter);
        }
        else {
            m_Shell.getSDSListener().addFilter(getVouchers.getPacketID(), pFilter);
        }

        sdsConn.sendPacket(getVouchers);

        state.setLastActivity(getVouchers);

        // Optionally do resultWait and send resulting packet to the listener
        if (forceSync) {
            // nextResult returns null once the shell timeout elapses. A reply that is not an
            // SDSMessage is logged and handled the same way.
            Packet trial = repColl.nextResult(m_Shell.getTimeout());
            repColl.cancel();
            SDSMessage rep = null;

            if (trial != null) {
                if (! (trial instanceof SDSMessage)) {
                    m_Shell.log().error("Bad SDS voucher list reply: " + trial.toXML());
                }
                else {
                    rep = (SDSMessage) trial;
                }
            }

            // Expired request prior to delivery looks like an error.  The below
            // will result in the error being displayed by the calling thread
            if (rep == null) {
                // The synthetic reply swaps from and to, keeps the request's packet ID and carries
                // error code 504. The listener then reports the timeout through its normal error
                // path.
                rep = new SDSMessage();
                rep.setType(IQ.Type.ERROR);
                rep.setOpcode("REP_voucher_list");
                rep.setFrom(getVouchers.getTo());
                rep.setTo(getVouchers.getFrom());
                rep.setPacketID(getVouchers.getPacketID());
                rep.setErrcode(504);
                rep.setErrmsg("timed out");
            }

            m_Shell.getSDSListener().processPacket(rep);
        }
    }

    /**
     * Query for tokens from a safe.  This method requests the list of tokens
     * in the safe.  If synchronous, it waits for the reply (or a timeout) and
     * hands it to the SDSListener; otherwise a filter for the reply is
     * registered with the SDSListener.
     * 
     * @param sdsConn XMPPConnection object to use for the list operation
     * @param forceSync True if you want this to be a synchronous call, otherwise
     * false and the return-packet-collector will be active in the SDS listener
     * class
     */
    public void queryTokens(XMPPConnection sdsConn, boolean forceSync) {

        if (sdsConn == null) { 
            sdsConn = m_Shell.getSDSListener().getSDSConnection();
            if (sdsConn == null) {
                sdsConn = m_Shell.openSDS();
                if (sdsConn == null) {
                    return;
                }
            }
        }

        VsSecrets secrets = m_Shell.getLoginSecrets();
        VsState state = m_Shell.getVsState();

        SDSMessage getTokens = new SDSMessage();
        getTokens.setType(IQ.Type.GET);
        getTokens.setFrom(sdsConn.getUser());
        getTokens.setTo(sdsConn.getServiceName());
        getTokens.setPacketID("tlist_" + state.getNextSDSid());
        getTokens.setOpcode("REQ_list_tokens");

        // Tokens are listed with the voucher folder's index and read cap.
        String vIdx = new String(secrets.getVoucherIndex());
        getTokens.setFolder_index(vIdx);
        String rCap = new String(secrets.getVoucherReadCap());
        getTokens.setReadcap(rCap);

        PacketIDFilter pFilter = new PacketIDFilter(getTokens.getPacketID());
        PacketCollector repColl = null;

        // Either collect the reply here, or let the listener pick it up
        if (forceSync) {
            repColl = sdsConn.createPacketCollector(pFilter);
        }
        else {
            m_Shell.getSDSListener().addFilter(getTokens.getPacketID(), pFilter);
        }

        sdsConn.sendPacket(getTokens);
        state.setLastActivity(getTokens);

        // Optionally collect & give packet to listener
        if (forceSync) {
            Packet trial = repColl.nextResult(m_Shell.getTimeout());
            repColl.cancel();
            SDSMessage rep = null;

            if (trial != null) {
                if (! (trial instanceof SDSMessage)) {
                    m_Shell.log().error("Bad SDS reply getting tokens: " + trial.toXML());
                }
                else {
                    rep = (SDSMessage) trial;
                }
            }

            // Expired request prior to delivery looks like an error.  The below
            // will result in the error being displayed by the calling thread
            if (rep == null) {
                rep = new SDSMessage();
                rep.setType(IQ.Type.ERROR);
                rep.setOpcode("REP_token_list");
                rep.setFrom(getTokens.getTo());
                rep.setTo(getTokens.getFrom());
                rep.setPacketID(getTokens.getPacketID());
                rep.setErrcode(504);
                rep.setErrmsg("timed out");
            }

            m_Shell.getSDSListener().processPacket(rep);
        }
    }

    /**
     * Query for receipts from the safe.  If synchronous, this method waits for
     * the reply and returns it, so the caller can process a return-value
     * SDSMessage rather than dealing with the callbacks.
     * 
     * @param synch True if you want this to be a synchronous call, otherwise
     * false and the return-packet-collector will be active in the SDS listener
     * class
     * @return SDSMessage with the reply (if synch is true), otherwise null
     */
    public SDSMessage queryReceipts(boolean synch) {
        SDSMessage rep = null;

        VsState state = m_Shell.getVsState();
        if (! state.isLoggedIn()) {
            m_Shell.log().error("Cannot list receipts while not logged in!");
            m_ErrMsg = "Cannot list receipts while not logged in";
            return rep;
        }

        XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
        if (sdsConn == null) {
            sdsConn = m_Shell.openSDS();
        }
        if (sdsConn == null) {
            m_Shell.log().error("Cannot list receipts without SDS connection!");
            m_ErrMsg = "Cannot list receipts; no SDS connection";
            return rep;
        }

        VsSecrets secrets = m_Shell.getLoginSecrets();

        // Create the message object
        SDSMessage getReceipts = new SDSMessage();
        getReceipts.setType(IQ.Type.GET);
        getReceipts.setFrom(sdsConn.getUser());
        getReceipts.setTo(sdsConn.getServiceName());
        getReceipts.setPacketID("rlist_" + state.getNextSDSid());
        getReceipts.setOpcode("REQ_list_receipts");

        // Add the safe secrets to it
        String rIdx = new String(secrets.getReceiptIndex());        
        getReceipts.setFolder_index(rIdx);
        // The receipt folder's read-write capability is sent in the readcap field.
        String rCap = new String(secrets.getReceiptRWCap());
        getReceipts.setReadcap(rCap);

        // Get set up to collect the response
        PacketIDFilter pFilter = new PacketIDFilter(getReceipts.getPacketID());
        PacketCollector repColl = null;

        // With synch false this method returns null even after a successful send, and the reply
        // reaches the listener through the filter.
        if (synch) {
            repColl = sdsConn.createPacketCollector(pFilter);
        }
        else {
            // Pass it on to the listener for later processing
            m_Shell.getSDSListener().addFilter(getReceipts.getPacketID(), pFilter);
        }

        sdsConn.sendPacket(getReceipts);
        state.setLastActivity(getReceipts);

        // Optional wait for a reply
        if (synch) {
            Packet trial = repColl.nextResult(m_Shell.getTimeout());
            repColl.cancel();
            rep = null;

            if (trial != null) {
                if (! (trial instanceof SDSMessage)) {
                    m_Shell.log().error("Bad SDS reply listing receipts: " + trial.toXML());
                }
                else {
                    rep = (SDSMessage) trial;
                }
            }

            // Expired request prior to delivery looks like an error.  The below
            // will result in the error being displayed by the calling thread
            if (rep == null) {
                rep = new SDSMessage();
                rep.setOpcode("REP_receipt_list");
                rep.setFrom(getReceipts.getTo());
                rep.setTo(getReceipts.getFrom());
                rep.setType(IQ.Type.ERROR);
                rep.setPacketID(getReceipts.getPacketID());
                rep.setErrcode(504);
                rep.setErrmsg("timed out");
            }
        }

        return rep;
    }

    /**
     * List pending payment records in the safe.  This is the logical
     * equivalent of queryReceipts().
     * 
     * @param synch True if you want to block
     * @return SDSMessage with the reply to the request (if synch is true), or
     * null if processed in a callback
     */
    public SDSMessage queryPayments(boolean synch) {
        // This follows the same flow as queryReceipts against the receipt folder. It returns null
        // when not logged in, when no connection exists, or when synch is false.
        SDSMessage rep = null;

        VsState state = m_Shell.getVsState();
        if (! state.isLoggedIn()) {
            m_Shell.log().error("Cannot list payments while not logged in!");
            m_ErrMsg = "Cannot list payments unless logged in";
            return rep;
        }

        XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
        if (sdsConn == null) {
            sdsConn = m_Shell.openSDS();
        }
        if (sdsConn == null) {
            m_Shell.log().error("Cannot list payments without SDS connection!");
            m_ErrMsg = "Cannot list payments; no SDS connection";
            return rep;
        }

        VsSecrets secrets = m_Shell.getLoginSecrets();

        // Create the message object
        SDSMessage getPmts = new SDSMessage();
        getPmts.setType(IQ.Type.GET);
        getPmts.setFrom(sdsConn.getUser());
        getPmts.setTo(sdsConn.getServiceName());
        getPmts.setPacketID("plist_" + state.getNextSDSid());
        getPmts.setOpcode("REQ_list_pending_pmts");

        // Add the safe secrets to it
        String rIdx = new String(secrets.getReceiptIndex());
        getPmts.setFolder_index(rIdx);
        String rCap = new String(secrets.getReceiptRWCap());
        getPmts.setReadcap(rCap);

        // Get set up to collect the response
        PacketIDFilter pFilter = new PacketIDFilter(getPmts.getPacketID());
        PacketCollector repColl = null;

        if (synch) {
            repColl = sdsConn.createPacketCollector(pFilter);
        }
        else {
            m_Shell.getSDSListener().addFilter(getPmts.getPacketID(), pFilter);
        }

        sdsConn.sendPacket(getPmts);
        state.setLastActivity(getPmts);

        // Optional wait for a reply
        if (synch) {
            Packet trial = repColl.nextResult(m_Shell.getTimeout());
            repColl.cancel();
            rep = null;

            if (trial != null) {
                if (! (trial instanceof SDSMessage)) {
                    m_Shell.log().error("Bad SDS get pendpays reply: " + trial.toXML());
                }
                else {
                    rep = (SDSMessage) trial;
                }
            }

            // Expired request prior to delivery looks like an error.  The below
            // will result in the error being displayed by the calling thread
            if (rep == null) {
                rep = new SDSMessage();
                rep.setOpcode("REP_payment_list");
                rep.setFrom(getPmts.getTo());
                rep.setTo(getPmts.getFrom());
                rep.setType(IQ.Type.ERROR);
                rep.setPacketID(getPmts.getPacketID());
                rep.setErrcode(504);
                rep.setErrmsg("timed out");
            }
        }

        return rep;
    }

    /**
     * Callback to process a list of incoming <i>undecoded</i> voucher-folder
     * contents from SDS.
     * 
     * @param vouchers Undecoded hashtable of vouchers, mapping filenames to
     * encrypted b64 voucher data
     */
    public void recordVouchers(Hashtable<String,String> vouchers) {
        // The table is kept by reference, not copied, and rebuildVoucherList clears it after
        // decoding.
        m_IncomingVouchers = vouchers;
    }

    /**
     * Callback to record the parsed tokens from SDS.  This method directly
     * updates the TokenTableModel about the list of tokens and their
     * availability
     * 
     * @param tokens List of parsed tokens from the safe
     * @param trueCnt True number of tokens in the safe
     */
    public void recordTokens(ArrayList<XMLToken> tokens, int trueCnt) {
        TokenTableModel ttm = m_Shell.getTokenModel();
        // The model's own list is cleared and refilled in place, so getAllTokens has to return the
        // live, mutable list for the model to see the new tokens.
        List<XMLToken> curList = ttm.getAllTokens();
        curList.clear();
        curList.addAll(tokens);

        // Hand the tokens in the spent token cache to the model
        SpentTokenCache stc = m_Shell.getTokenCache();
        String vsNo = m_Shell.getLoginSecrets().getVSnumber();
        ArrayList<XMLToken> tbPurged = stc.getSpentTokens(vsNo);
        ttm.commitTokens(tbPurged);
        if (trueCnt > tokens.size()) {
            m_Shell.log().error((trueCnt-tokens.size()) + " tokens in safe did not parse");
            if (! m_Shell.scriptMode()) {
                System.err.println("Warning: " + (trueCnt-tokens.size()) + " tokens in safe "
                                   + "would not parse"); 
            }
        }

        // An empty token list returns before the cache purge. Without this return, removeAll below
        // would leave every cached spent token in tbPurged and the whole cache would be emptied.
        if (tokens.isEmpty()) {
            return;
        }

        // After this, tbPurged contains the cached spent tokens which are no
        // longer in the folder.  Purging them from stc keeps the cache and
        // server in sync
        tbPurged.removeAll(tokens);
        if (stc.removeTokens(tbPurged)) {
            m_Shell.log().debug("Removed " + tbPurged.size() + " tokens from " +
                                "SpentTokenCache which are no longer in folder"); 
        }
    }

    /**
     * Callback for recording pending payment records in the database, with
     * the important catch being that the records are <i>encrypted</i> and
     * <i>b64-encoded</i> in the hashtable, so they must be decrypted and
     * decoded by rebuildPaymentList() before they can be used.
     * 
     * @param payments Hashtable mapping filenames to encrypted records from the
     * database
     */
    public void recordPayments(Hashtable<String, String> payments) {
        // A null table is ignored, while an empty one clears the outstanding records. Entries are
        // copied, so later changes to the caller's table have no effect here.
        if (payments == null) {
            m_Shell.log().error("Null payments hashtable from callback");
            return;
        }

        m_OutstandingPayments.clear();
        m_OutstandingPayments.putAll(payments);
    }

    /**
     * Another callback to record an undecoded blob of receipt records from
     * the SDS server.  The data is stored in a local Hashtable; afterwards
     * rebuildReceiptList needs to be called to rebuild the receipt model's
     * contents.
     * 
     * @param receipts List of filenames -> b64encoded strings hashtable
     */
    public void recordReceipts(Hashtable<String,String> receipts) {
        // Null or empty input leaves the previous incoming receipts in place. rebuildReceiptList
        // clears them after each pass.
        if ((receipts == null) || receipts.isEmpty()) {
            // No biggie
            return;
        }
        m_IncomingReceipts.clear();
        m_IncomingReceipts.putAll(receipts);
    }

    /**
     * Decode the vouchers which have just arrived from the server.  We convert
     * from the un-decoded + un-parsed voucher data to vouchers, and merge them
     * into the vouchers table model.
     * 
     * @param silent True to suppress progress output on the console
     */
    public void rebuildVoucherList(boolean silent) {
        if ((m_IncomingVouchers != null) && (! m_IncomingVouchers.isEmpty())) {
            VsSecrets secrets = m_Shell.getLoginSecrets();
            VoucherTableModel vtm = m_Shell.getVoucherModel();
            Hashtable<XMLVoucher, String> existingVouchers = vtm.getVoucherList();
            Hashtable<XMLVoucher, String> newVouchers = new Hashtable<XMLVoucher, String>();
            
            if (! silent) {
                System.out.print("Decoding " + m_IncomingVouchers.size() + " vouchers in safe, please wait");
            }
            int vCnt = 0;
            
            // Convert and decode it
            for (String vouchFile : m_IncomingVouchers.keySet()) {
                if (! silent) {
                    System.out.print(".");
                }

                // A file already in the model is matched by filename and reuses the existing
                // voucher without decrypting again. It counts as decoded and goes into
                // newVouchers, so newVouchers holds every voucher now in the safe, not only new
                // ones.
                if (existingVouchers.containsValue(vouchFile)) {
                    // Already decoded; reuse the existing voucher for this file
                    vCnt++;
                    // This is a linear search for the key that owns this filename. With n known
                    // vouchers and m incoming files it makes up to n*m comparisons.
                    for (XMLVoucher keyVouch : existingVouchers.keySet()) {
                        if (existingVouchers.get(keyVouch).equals(vouchFile)) {
                            newVouchers.put(keyVouch, vouchFile);
                            break;
                        }
                    }
                    continue;
                }

                String encVoucher = m_IncomingVouchers.get(vouchFile);
                String decVoucher = EncodingUtils.getStrFromBase64PubkeyEnc(encVoucher,
                                                                            secrets.getPrivKey());
                // A null or empty decryption result counts as a failure. The file is skipped
                // without adding to vCnt.
                if ((decVoucher == null) || decVoucher.isEmpty()) {
                    m_Shell.log().error("Voucher index " + vCnt + " would not " +
                                        "decode with the safe's private key!");
                    continue;
                }

                // Finally we've decoded it, parse into an object and put on list
                XMLVoucher vouch = null;
                try {
                    vouch = XMLVoucher.getVoucherRep(decVoucher);
                    vCnt++;
                    // Two files that parse to equal vouchers collapse into one key, with the later
                    // file winning. Both still add to vCnt, so diff does not count the lost one.
                    newVouchers.put(vouch, vouchFile);
                }
                catch(DocumentException de) {
                    m_Shell.log().error("Voucher index " + vCnt + " would not " +
                                        "parse!  XML was: " + decVoucher);
                }
            }

            if (! silent) {
                System.out.println("");
            }
            
            // At this point, we're done updating our data store, now it's
            // up to the TableModel to merge it in
            vtm.mergeVouchers(newVouchers);

            // Produce a report about differences in safe contents versus what
            // we just decoded
            int diff = m_IncomingVouchers.size() - vCnt;
            // diff counts files that failed to decrypt or parse. For example, 10 files with 8
            // reused or decoded gives 2.
            if (diff > 0) {
                m_Shell.log().error(diff + " vouchers in safe did not decrypt, or parse");
                if (! m_Shell.scriptMode()) {
                    System.err.println("Warning: " + diff + " vouchers in safe " +
                                       "would not decrypt or would not parse"); 
                }
            }
            
            // Because the table is cleared here, a second rebuild with no fresh recordVouchers
            // call does nothing.
            m_IncomingVouchers.clear();
        }
    }

    /**
     * Wrapper function which converts undecoded + unparsed payments from the
     * server into real Java objects.  This method clears the internal blob of
     * unparsed payments when complete.  Of particular note is that storage of
     * the XMLPayment objects is done <i>directly in the payment model's list</i>.
     */
    public void rebuildPaymentList() {
        // Convert and decode it
        VsSecrets secrets = m_Shell.getLoginSecrets();
        PaymentTableModel ptm = m_Shell.getPaymentModel();
        Hashtable<XMLPayment, String> existingPayments = ptm.getPaymentList();
        
        if (! m_OutstandingPayments.isEmpty()) {
            if (! m_Shell.scriptMode())
                System.out.print("Decoding " + m_OutstandingPayments.size() +
                                 " pending payment records in safe, please wait");
        }
        int pCnt = 0;
        for (String fname : m_OutstandingPayments.keySet()) {
            if (! m_Shell.scriptMode()) {
                System.out.print(".");
            }

            // A payment already in the model is counted as decoded and otherwise left alone.
            if (existingPayments.containsValue(fname)) {
                pCnt++;
                continue;
            }

            String encRec = m_OutstandingPayments.get(fname);
            XMLPayment pmt = null;
            String decRec = EncodingUtils.getStrFromBase64PubkeyEnc(encRec, secrets.getPrivKey());
            if ((decRec == null) || decRec.isEmpty()) {
                m_Shell.log().error("Could not decrypt a pending payment, filename " + fname);
                continue;
            }
            
            try {
                pmt = XMLPayment.getPaymentRep(decRec); 
                pCnt++;
                // Decoded payments go straight into the model's own table, with no merge step.
                existingPayments.put(pmt, fname);
            }
            catch(DocumentException de) {
                m_Shell.log().error("Unable to parse pending payment", de);
            }
        }

        if (! m_Shell.scriptMode()) {
            System.out.println("");
        }
        
        int diff = m_OutstandingPayments.size() - pCnt;
        // This warning goes to stderr even in script mode, unlike the progress output above.
        if (diff > 0) {
            m_Shell.log().error("Error parsing " + diff + " payments");
            System.err.println("Warning: " + diff + " pending payments " +
                               "would not decrypt or did not parse");
        }
        m_OutstandingPayments.clear();
    }

    /**
     * Wrapper function for converting a blob of unparsed receipts into
     * java objects, which are merged into the receipt table model.
     */
    public void rebuildReceiptList() {
        // Convert and decode it
        VsSecrets secrets = m_Shell.getLoginSecrets();
        ReceiptTableModel rtm = m_Shell.getReceiptModel();
        Hashtable<XMLReceipt, String> existingReceipts = rtm.getReceiptList();
        Hashtable<XMLReceipt, String> newReceipts = new Hashtable<XMLReceipt, String>();
        
        // Progress output here is printed regardless of script mode.
        System.out.print("Decoding " + m_IncomingReceipts.size() +
                         " receipt records in safe, please wait");
        int rCnt = 0;
        for (String fname : m_IncomingReceipts.keySet()) {
            System.out.print(".");

            // Known filenames are counted but left out of newReceipts. Unlike vouchers,
            // mergeReceipts receives only newly decoded receipts.
            if (existingReceipts.containsValue(fname)) {
                rCnt++;
                continue;
            }
            
            String encRec = m_IncomingReceipts.get(fname);
            XMLReceipt receipt = null;
            String decRec = EncodingUtils.getStrFromBase64PubkeyEnc(encRec, secrets.getPrivKey());
            if ((decRec == null) || decRec.isEmpty()) {
                m_Shell.log().error("Could not decrypt a receipt, filename " + fname);
                continue;
            }
            
            try {
                receipt = XMLReceipt.getReceiptRep(decRec); 
                rCnt++;
                newReceipts.put(receipt, fname);
            }
            catch(DocumentException de) {
                m_Shell.log().error("Unable to parse receipt", de);
            }
        }

        System.out.println("");
        rtm.mergeReceipts(newReceipts);
        
        int diff = m_IncomingReceipts.size() - rCnt;
        if (diff > 0) {
            m_Shell.log().error("Error parsing " + diff + " receipts");
            System.err.println("Warning: " + diff + " receipts " +
                               "would not decrypt or did not parse");
        }
        m_IncomingReceipts.clear();
    }

    /**
     * Display all vouchers, using our handy emit method.
     */
    private void displayVouchers() {
        VoucherTableModel vtm = m_Shell.getVoucherModel();

        Hashtable<XMLVoucher, String> vouchers = null;
        if (! m_Issuer.isEmpty()) {
            // Trim down the VTM list to that specified issuer
            vtm.selectIssuer(m_Issuer);
            vouchers = vtm.getIssuerVouchers();
        }
        else {
            vouchers = vtm.getVoucherList();
        }

        // Shared formatter for number crunching
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        // Four fixed fraction digits, and a grouping size of 0 so no group separators appear:
        // 1234.5 formats as "1234.5000". The decimal separator follows the default locale.
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);

        // If user selected -t, just present the total for one issuer
        if (m_VouchTotalOnly) {
            // Only the issuer narrows the total. The -s, -a, -u and -e filters apply only to the
            // row listing further down.
            if (vouchers.isEmpty()) {
                if (m_Issuer.isEmpty()) {
                    m_ExecResult = "Total voucher value: 0.0";
                }
                else {
                    m_ExecResult = "Total voucher value from " + m_Issuer + ": 0.0";
                }
            }
            else {
                XMLVoucher first = null;

                if (! m_Issuer.isEmpty()) {
                    first = vtm.getFirstVoucher();
                }
                else {
                    // No issuer given; total up the first voucher's issuer
                    ArrayList<XMLVoucher> allV = new ArrayList<XMLVoucher>(vouchers.keySet());
                    // With no -i, the total is for the issuer of whichever voucher the Hashtable
                    // yields first. That issuer is stored in m_Issuer and selected in the model,
                    // so the message names it. It stays set until the next voucher or token parse
                    // calls resetIssuer.
                    first = allV.get(0);
                    m_Issuer = first.getIssuer();
                    vtm.selectIssuer(m_Issuer);
                }

                if (! m_Shell.scriptMode()) {
                    System.out.println("Computing total for vouchers from Issuer " + m_Issuer +
                                       "; use -i flag to specify Issuers");
                }

                vouchers = vtm.getIssuerVouchers();

                // This is the total # of units
                double vSum = vtm.getVoucherSum();
                String asset = first.getAsset();
                String dispUnits = XMLVoucher.getDisplayUnits(asset);

                // Compute the holdings in the user's preferred currency
                String prefCurr = m_Shell.getUserPreferences().getValueCurrency();
                String lookUnits = VPAssetConfig.getBasePriceLookupUnits(asset);
    
                // Report total sum either in terms of packets or currency
                AssetPriceCache apc = m_Shell.getPricingModule();
                Double assetPrice = apc.getRelativePrice(lookUnits, prefCurr);
                // With no known price the multiplier is 1 and the currency label becomes the
                // asset's display units, so the bracketed figure repeats the unit total. With a
                // price of 40.0, 2.5 units show as "2.5000 ... ( 100.00 <currency> )".
                if (assetPrice == null) {
                    assetPrice = new Double(1.0);
                    prefCurr = dispUnits;
                }
                double fiat = assetPrice * vSum;

                // amt has to be formatted before the same formatter is switched to 2 fraction
                // digits below.
                String amt = df.format(vSum);

                // Generate output.  Fiat gets only 2 figures post-dec-pt
                df.setMaximumFractionDigits(2);
                df.setMinimumFractionDigits(2);

                if (m_Issuer.isEmpty()) {
                    m_ExecResult = "Total voucher value: " + amt + " " + dispUnits +
                                   " ( " + df.format(fiat) + " " + prefCurr + " )";
                }
                else {
                    m_ExecResult = "Total voucher value from " + m_Issuer + ": " + amt +
                                   " " + dispUnits + " ( " + df.format(fiat) + " " +
                                   prefCurr + " )";
                }
            }

            return;
        }

        if (vouchers.isEmpty()) {
            if (m_Issuer.isEmpty()) {
                m_ExecResult = "This safe contains no vouchers";
            }
            else {
                m_ExecResult = "This safe contains no vouchers from " + m_Issuer;
            }
            return;
        }

        // User gave params, trim down what we print
        ArrayList<XMLVoucher> outVouchers = new ArrayList<XMLVoucher>(vouchers.size());
        int vIdx = 1;
        for (XMLVoucher vouch : vouchers.keySet()) {
            // All filters compare exactly. The -a and -u values were uppercased at parse time, but
            // -s was not, so serials must match case.
            if ((! m_VouchSerial.isEmpty()) &&
                (! vouch.getSerialNumber().equals(m_VouchSerial))) {
                continue;
            }
            if ((! m_VouchAsset.isEmpty()) &&
                (! vouch.getAsset().equals(m_VouchAsset))) {
                continue;
            }
            if ((! m_VouchUnits.isEmpty()) &&
                (! vouch.getUnits().equals(m_VouchUnits))) {
                continue;
            }
            // Vouchers expiring before the -e date are hidden, and one expiring exactly at it is
            // kept. The parsed date is midnight at the start of that day in the default time zone.
            if ((m_VouchExpiry != null) &&
                (vouch.getExpiration().before(m_VouchExpiry))) {
                continue;
            }

            // Since we made it here, we can keep it
            outVouchers.add(vouch);
            ++vIdx;
        }

        if (outVouchers.isEmpty()) {
            m_ExecResult = "No vouchers matching entered criteria";
        }
        else {
            System.out.println("Index\tAmount\t\tUnits\tAsset\tIssuer\t\tSerial No.\tExpiry Date\t\tFiat Value\tGen");
        }

        // Rows are numbered from 1 in the order of outVouchers, which follows Hashtable iteration
        // rather than any stored index.
        vIdx = 0;
        for (XMLVoucher oVouch : outVouchers) {
            System.out.println(emitVoucher(++vIdx, oVouch));
        }
    }

    /**
     * Function to compute a string which represents a row in the voucher
     * display list.
     * 
     * @param index Row index of the voucher
     * @param vouch Voucher to emit
     * @return String representing this vouch in the normal row
     */
    private String emitVoucher(int index, XMLVoucher vouch) {

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        StringBuilder vsb = new StringBuilder(128);

        // Get basic voucher fields, add on the voucher to the data we're making
        String quant = df.format(vouch.getQuantity());
        // Padding assumes 8-column tab stops. "12.5000" (7 chars) gets two tabs and "123.4500" (8
        // chars) gets one, so the next column starts at the same stop.
        if (quant.length() >= 8) {
            vsb.append(index + "\t" + quant + "\t");
        }
        else {
            vsb.append(index + "\t" + quant + "\t\t");
        }
        vsb.append(vouch.getUnits() + "\t" + vouch.getAsset() + "\t");

        // Pad issuer and serial to line up the columns
        String iss = vouch.getIssuer();
        String serial = vouch.getSerialNumber();
        if (iss.length() >= 8) {
            vsb.append(iss + "\t");
        }
        else {
            vsb.append(iss + "\t\t");
        }
        if (serial.length() < 8) {
            vsb.append(serial + "\t\t");
        }
        else {
            vsb.append(serial + "\t");
        }

        vsb.append(sdf.format(vouch.getExpiration()) + "\t");

        // Fiat value is shown in the user's preferred currency
        String prefCurrency = m_Shell.getUserPreferences().getValueCurrency();

        String dispUnits = VPAssetConfig.getDisplayUnits(vouch.getAsset(),
                                                         vouch.getUnits());

        AssetPriceCache apc = m_Shell.getPricingModule();
        String lookUnits = VPAssetConfig.getPriceLookupUnits(vouch.getAsset(),
                                                             vouch.getUnits());
            
        // Report value either in terms of the voucher's units or currency,
        // when a price is known
        Double assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
        if (assetPrice == null) {
            assetPrice = new Double(1.0);
            prefCurrency = dispUnits;
        }
        // A row's fiat value is priced from getNPV with per-units lookup units. The -t total
        // instead uses the asset's base lookup units and the raw voucher sum.
        double fiat = assetPrice * vouch.getNPV();

        // Generate output.  Fiat gets only 2 figures post-dec-pt
        df.setMaximumFractionDigits(2);
        df.setMinimumFractionDigits(2);
        vsb.append(df.format(fiat) + " ");
        vsb.append(prefCurrency + "\t");
        vsb.append(vouch.getGeneration());

        return vsb.toString();
    }

    /**
     * Display tokens, again using handy custom return-string method.
     */
    private void displayTokens() {
        TokenTableModel ttm = m_Shell.getTokenModel();
        m_Shell.getVoucherModel();
        
        int tCnt = ttm.getAvailableCount(m_Issuer);
        // Without -l only the count is reported
        if (! m_ActualTokens) {
            if (m_Issuer.isEmpty()) {
                m_ExecResult = tCnt + " tokens available";
            }
            else {
                m_ExecResult = tCnt + " tokens available from Issuer " + m_Issuer;
            }
            return;
        }

        List<XMLToken> tokList = ttm.getAllTokens();
        ArrayList<XMLToken> outputToks = new ArrayList<XMLToken>(tokList.size());

        // Keep the available tokens from the selected issuer; tIdx tracks
        // the token's row in the model
        int tIdx = 0;
        for (XMLToken tok : tokList) {
            if ((! m_Issuer.isEmpty()) && (! tok.getIssuer().equals(m_Issuer))) {
                ++tIdx;
                continue;
            }

            // tIdx is advanced on every path, including skips, so it always equals the token's
            // position in getAllTokens, which is the row isAvailable checks.
            if (! ttm.isAvailable(tIdx)) {
                ++tIdx;
                continue;
            }

            outputToks.add(tok);
            ++tIdx;
        }

        if (! outputToks.isEmpty()) {
            System.out.println("Index\tAmount\tUnits\tAsset\tIssuer\t\tSerial No.");
        }

        tIdx = 0;
        for (XMLToken oTok : outputToks) {
            System.out.println(emitToken(++tIdx, oTok));
        }
    }

    /**
     * Emit a token table row
     * 
     * @param index Row index of the token
     * @param tok Token to display, computed in displayTokens
     * @return String for the user console
     */
    private String emitToken(int index, XMLToken tok) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);

        StringBuilder tsb = new StringBuilder(128);

        tsb.append(index + "\t" + df.format(tok.getQuantity()) + "\t");
        tsb.append(tok.getUnits() + "\t" + tok.getAsset() + "\t");

        // Align output on a mono terminal
        String iss = tok.getIssuer();
        if (iss.length() >= 8) {
            tsb.append(iss + "\t" + tok.getSerialNumber());
        }
        else {
            tsb.append(iss + "\t\t" + tok.getSerialNumber());
        }

        return tsb.toString();
    }

    /**
     * Display information in the ReceiptTableModel, again, using our handy
     * custom emit method.
     */
    private void displayReceipts() {
        ReceiptTableModel rtm = m_Shell.getReceiptModel();
        if (rtm.getRowCount() == 0) {
            m_ExecResult = "This safe contains no receipts";
            return;
        }

        // User gave params, trim down what we print.
        // This code maps index -> Receipt for the receipts to print, and
        // then prints them in index order
        Hashtable<XMLReceipt, String> allReceipts = rtm.getReceiptList();
        Hashtable<Integer, XMLReceipt> receipts = new Hashtable<Integer, XMLReceipt>();
        String ourVS = m_Shell.getLoginSecrets().getVSnumber();

        int rIdx = 0;
        for (XMLReceipt rct : allReceipts.keySet()) {
            // The index is this receipt's position in the getReceiptList key iteration, and
            // emitReceipt reads model columns at that same index, so this iteration order has to
            // match the model's row order. Every receipt uses up an index whether it matches or
            // not, so filtered output keeps the model row numbers, with gaps.
            Integer idx = new Integer(rIdx++);

            if (! m_ReceiptTo.isEmpty()) {
                String payer = rct.getPayer();
                int atIdx = payer.indexOf('@');
                if (atIdx != -1) {
                    payer = payer.substring(0, atIdx);
                }
                // With -t, a receipt matches when its payer, with the host part removed, equals
                // the given safe and its payee equals our VS number as is. With -f, the payer must
                // be our VS number and the payee without host the given safe. When both flags are
                // given, -t wins.
                if (payer.equals(m_ReceiptTo) && rct.getPayee().equals(ourVS)) {
                    receipts.put(idx, rct);
                }
            }
            else if (! m_ReceiptFrom.isEmpty()) {
                String payee = rct.getPayee();
                int atIdx = payee.indexOf('@');
                if (atIdx != -1) {
                    payee = payee.substring(0, atIdx);
                }
                if (rct.getPayer().equals(ourVS) && payee.equals(m_ReceiptFrom)) {
                    receipts.put(idx, rct);
                }
            }
            else { 
                receipts.put(idx, rct);
            }
        }

        if (receipts.isEmpty()) {
            m_ExecResult = "No receipts matching criteria";
            return;
        }
        
        System.out.println("Index\tAmount\t\tUnits\tAsset\tType\tCounterparty\t\tTimestamp\t\t[*B]Voucher Serial#");

        // Print in index order
        TreeSet<Integer> sortedIndices = new TreeSet<Integer>(receipts.keySet());
        for (Integer idx : sortedIndices) {
            XMLReceipt receipt = receipts.get(idx);
            System.out.println(emitReceipt(idx, receipt));
        }
    }

    /**
     * Emit a single row of a receipts table, given a supplied row number
     * and a receipt with which to populate the row.  Updating of the RTM should
     * be done prior to calling this method
     * 
     * @param index Row-index <i>in the table model</i> to emit
     * @param receipt Receipt <i>in the table model</i> to emit there
     * @return Formatted row
     */
    private String emitReceipt(int index, XMLReceipt receipt) {

        ReceiptTableModel rtm = m_Shell.getReceiptModel();

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance();
        df.setMaximumFractionDigits(4);
        df.setMinimumFractionDigits(4);
        df.setGroupingSize(0);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        StringBuilder rsb = new StringBuilder(256);

        // Get basic receipt fields
        String quant = df.format(receipt.getQuantity());
        if (quant.length() >= 8) {
            // The row is shown 1-based, while index itself is the 0-based model row used for the
            // getValueAt calls.
            rsb.append((index+1) + "\t" + quant + "\t");
        }
        else {
            rsb.append((index+1) + "\t" + quant + "\t\t");
        }
        rsb.append(receipt.getUnits() + "\t" + receipt.getAsset() + "\t");

        // Add in the other values from the receipt
        rsb.append(rtm.getValueAt(index, 1) + "\t");

        String vs = rtm.getValueAt(index, 2).toString();
        // The counterparty is padded toward the same column: 16 or more chars get one tab, 8 to 15
        // get two, and shorter ones get three.
        if (vs.length() >= 16) {
            rsb.append(vs + "\t");
        }
        else if (vs.length() >= 8) {
            rsb.append(vs + "\t\t");
        }
        else {
            rsb.append(vs + "\t\t\t");
        }

        // The receipt timestamp is in seconds. The 1000L makes the product a long, so
        // 1,700,000,000 s becomes 1,700,000,000,000 ms without int overflow.
        rsb.append(sdf.format(new Date(receipt.getTimestamp() * 1000L)) + "\t");

        // A leading '*' marks a receipt that carries baggage, matching the "[*B]" header.
        if (! receipt.getBaggageList().isEmpty()) {
            rsb.append("*");
        }
        rsb.append(receipt.getVoucherSerial());

        return rsb.toString();
    }

    /**
     * Print the pending payments list.
     */
    private void displayPendPays() {
        PaymentTableModel ptm = m_Shell.getPaymentModel();

        int pCnt = ptm.getRowCount();

        if (pCnt > 0) {
            System.out.println("Index\tPayee\t\tAmount\t\t\tVoucher Serial#\tExpiration\t\tTrans Info");
            for (int i=0; i<pCnt; ++i) {
                System.out.println(emitPayment(i));
            }
        }
        else {
            m_ExecResult = "No pending payments in safe";
        }
    }

    /**
     * Method which formats the values in a row of the payment table model, for
     * output to the console
     * 
     * @param index Row number in the model
     * @return Formatted row
     */
    private String emitPayment(int index) {
        PaymentTableModel ptm = m_Shell.getPaymentModel();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss");
        StringBuilder psb = new StringBuilder(128);

        // Payee without the host part
        String vs = (String) ptm.getValueAt(index, 0);
        // Column 0 has to be a non-null String payee. Its "@host" part is dropped for display.
        int atIdx = vs.indexOf('@');
        if (atIdx != -1) {
            vs = vs.substring(0, atIdx);
        }
        psb.append((index+1) + "\t" + vs + "\t");
        psb.append(ptm.getValueAt(index, 1) + "\t" + ptm.getValueAt(index,2));

        // Column 3 has to hold a non-null Date; the cast or the format throws otherwise.
        psb.append("\t" + sdf.format((Date) ptm.getValueAt(index, 3)) +"\t");
        psb.append(ptm.getValueAt(index, 4));
        return psb.toString();
    }

    /**
     * This is called at the start of voucher and token parsing. An issuer from an earlier command,
     * including one picked for a -t total, therefore does not carry over.
     */
    public void resetIssuer() {
        m_Issuer = "";
    }
}
