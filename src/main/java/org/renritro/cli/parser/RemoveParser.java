package org.renritro.cli.parser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.util.ArrayList;
import java.util.Hashtable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.ReceiptTableModel;
import org.renritro.cli.SDSListener;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLReceipt;
import org.renritro.cli.XMLVoucher;

/**
 * Parser for rm command which either deletes expired vouchers or a receipt.
 * <p>For receipts, will remove either one specified by index or all receipts.
 *  If be warned, there is <code>-a</code> it will remove ALL receipts; there
 *  is no additional confirmation other than you typing <code>-a</code>!</p>
 * <p>For Vouchers,  this parser only allows deletion of EXPIRED vouchers.
 *  This is part of the VSA protocol to make deletion of unredeemed vouchers
 *  more difficult, typically only expired vouchers are allowed to be deleted.
 *  <b>If you accidentally delete a non-expired voucher, and don't have a
 *  copy of its details in a logfile, you will not be able to recover and
 *  will irrecoverably loose the value contained within!</b></p>
 * @see org.renritro.cli.parser.CommandParser
 * @see org.renritro.cli.VoucherShell
 * @see org.renritro.cli.ReceiptTableModel
 * @see org.renritro.cli.VoucherTableModel
 */
public final class RemoveParser extends CommandParser {

    /** Command line usage for rm command, for error messages */
    private final String M_Usage = "Usage: rm [receipt|voucher] <id>|<serial> [-a]";

    /** Mode deletion request, either deleting expired voucher or receipt. */
    private int m_RemoveMode;

    /** Serial number of expired voucher to delete. */
    private String m_VouchSerial = new String("");

    /** Index in Map of Receipt filename when deleting a receipt */
    private Integer m_ReceiptIndex;

    /** Whether deleting all receipts or not. */
    private boolean m_RemovingAll;

    /** Voucher to delete if an expired one.  */
    private XMLVoucher m_ExpVoucher;

    /** List command parser, synchronises cached state in list vs remove. */
    private ListParser m_ListProcessor;

    /**
     * Standard object constructor stores passed Shell reference.
     * @param shell Interactive shell which uses this instance
     */
    public RemoveParser(final VoucherShell shell) { super(shell); }

    /**
     * Parse a rm command and fill in details to validate.
     * @see #executeCommand()
     * @return true for good parse, details in command remembered.
     */
    @Override
    public boolean parseCommand(final String cmd) {
        // A null or empty command fails without touching m_ErrMsg, so any text left from an
        // earlier command stays in place.
        if (cmd == null || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        } // else - parse details
        this.m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        m_ErrMsg = "";
        m_Busy = false;
        // reset current buffer
        m_VouchSerial = new String("");
        m_ExpVoucher = null;
        ProcessCommand pc = m_Shell.getCommandProcessor();
        // The list parser is fetched on every parse, and executeCommand uses it to refresh lists
        // before deleting.
        m_ListProcessor = pc.getListProcessor();
        // split command into simple array of words for lenient parsing
        String[] listArgs = m_CommandLine.split("\\s+");
        // At least two tokens are needed ("rm" plus an object). A bare "rm" gives one token and
        // gets the usage text.
        if (listArgs.length <= 1) {
            m_ErrMsg = M_Usage;
            m_ParsedOk = false;
            return false;
        } // else -
        ArrayList<String> allArgs = new ArrayList<String>(listArgs.length);
        for (int iii = 0; iii < listArgs.length; iii++) {
            allArgs.add(listArgs[iii]);
        }
        // determine what we are removing from 2nd parameter
        String rmObj = listArgs[1].toLowerCase();
        boolean ret = true;
        if (rmObj.startsWith("receipt")) {
            ret = parseRemoveReceipts(allArgs);
        } else if (rmObj.startsWith("vouch")) {
            ret = parseRemoveVoucher(allArgs);
        } else {
            m_ErrMsg = M_Usage;
            ret = false;
        }
        if (!ret) {
            m_ParsedOk = false;
        }
        return ret;
    }

    /**
     * Helper to parse the removal of receipts, used by parseCommand.
     * @param args Parsed command tokens from input command passed in.
     * @return true if parse ok, false on parse error, reason in m_ErrMsg
     */
    private boolean parseRemoveReceipts(final ArrayList<String> args) {
        // Mode 1 means receipts and mode 2 means vouchers. These values must match the cases in
        // executeCommand.
        m_RemoveMode = 1;
        m_RemovingAll = false;
        m_ReceiptIndex = null;
        // did we want all receipts removed?
        int flagIdx =  args.indexOf("-a");
        if (flagIdx != -1) {
            m_RemovingAll = true;
            return true;
        } // else - remove single receipt by index
        try {
            // The index is the third token. The range is checked later against the refreshed list,
            // because the count is unknown at parse time.
            m_ReceiptIndex = Integer.parseInt(args.get(2));
            return true;
        } catch(IndexOutOfBoundsException ioobe) {
            m_ErrMsg = M_Usage;
            return false;
        } catch(NumberFormatException nfe) {
            m_ErrMsg = "Invalid receipt index, must be an integer";
            return false;
        }
    }

    /**
     * Helper to parse removal of expired vouchers, used by parseCommand.
     * @param args Parsed command tokens from input command passed in.
     * @return true if parse ok, false on parse error, reason in m_ErrMsg
     */
    private boolean parseRemoveVoucher(final ArrayList<String> args) {
        m_RemoveMode = 2;
        m_VouchSerial = new String("");
        m_ExpVoucher = null;
        try {
            // The serial is taken as typed, with its case kept. Any later tokens are ignored.
            m_VouchSerial = args.get(2);
            return true;
        } catch(IndexOutOfBoundsException ioobe) {
            m_ErrMsg = M_Usage;
            return false;
        }
    }

    /**
     * Execute the parsed SDS command for removing either receipt or expvoucher
     * from user's safe.
     * @see #getError()
     * @see #getExecResult()
     * @return true for success, else false.
     */
    @Override
    public synchronized boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        } // else -
        // Both modes query the server, so a login is required before anything is sent.
        if (!m_Shell.getVsState().isLoggedIn()) {
            m_ErrMsg = "Cannot list safe contents; log in first";
            return false;
        } // else -
        // got something removable, so do it
        m_ExecResult = new String("");
        // On failure m_Busy is cleared below. On success it is cleared by confirmReceiptDeletions
        // or processDeleteReply.
        m_Busy = true;
        SDSMessage reply = null;
        boolean ret = true;
        switch (m_RemoveMode) {
        case 1:
            // The receipt list is refreshed first so the user's index is applied to current server
            // contents.
            reply = m_ListProcessor.queryReceipts(true); // do list & wait for page
            if (reply == null) {
                m_Busy = false;
                return false;
            } // else -
            // The reply must go through the listener before the rebuild, or the rebuild would see
            // the old page.
            m_Shell.getSDSListener().processPacket(reply);
            m_ListProcessor.rebuildReceiptList();
            ret = deleteReceipts();
            break;
        case 2:
            // The voucher list is refreshed so the serial lookup and the expiry check use current
            // contents.
            m_ListProcessor.queryVouchers(null, true); // waits for complete list
            m_ListProcessor.rebuildVoucherList(false); // don't clear last msg
            ret = deleteExpVoucher();
            break;
        default:
            m_ErrMsg = "Unknown remove mode, " + m_RemoveMode;
            m_Shell.log().error(m_ErrMsg);
            ret = false;
            break;
        }
        if (!ret) {
            m_Busy = false;
        }
        return ret;
    } // EOF executeCommand()

    /**
     * Process the deletion of receipts specified, filenames in XML add and
     * sds_filenames in the msg. Assembles the filenames from cached mappings
     * of receipts by index in ReceiptTableModel, using this store.
     * @return true if sent, false on any errors sending.
     */
    private boolean deleteReceipts() {
        if (!m_RemovingAll && m_ReceiptIndex == null) {
            m_ErrMsg = "Missing index of receipt to delete";
            return false;
        } // else -
        // get table model which will process reply later on, unpack list.
        ReceiptTableModel rtm = m_Shell.getReceiptModel();
        Hashtable<XMLReceipt,String> allReceipts = rtm.getReceiptList();
        // I get java index exception from invalid indexes, so check by hand
        ArrayList<XMLReceipt> receipts = new ArrayList<XMLReceipt>(allReceipts.keySet());
        ArrayList<String> delFiles = new ArrayList<String>(receipts.size());
        if (!m_RemovingAll) {
            int delIdx = m_ReceiptIndex;
            // This hand check rejects 0, negative values and values above the count before get()
            // can throw.
            if (delIdx < 1 || delIdx > allReceipts.size()) {
                m_ErrMsg = "Index out of range, " + m_ReceiptIndex;
                return false;
            } // else - get receipt in list, branch to delete it
            XMLReceipt delRct = receipts.get(delIdx - 1);
            delFiles.add(allReceipts.get(delRct));
        } else { // delete the whole damn lot of them
            for (XMLReceipt delRct : receipts) {
                delFiles.add(allReceipts.get(delRct));
            }
        } // EO deleting all receipts
        // This can only happen with -a when no receipts are held.
        if (delFiles.isEmpty()) {
            m_ErrMsg = "No receipts specified for deletion";
            return false;
        } // else - receipts queued to delete, send delete request msg.
        return sendDeleteReceipts(delFiles);
    }

    /**
     * Send deletion request for expired voucher to OFS.
     * @return true if deleted, false on errors.
     */
    private boolean deleteExpVoucher() {
        if (m_VouchSerial.isEmpty()) {
            m_ErrMsg = "Missing expired voucher serial number";
            return false;
        } // else - try and delete it
        VoucherTableModel vtm = m_Shell.getVoucherModel();
        XMLVoucher vouch = vtm.getVoucherBySerial(m_VouchSerial);
        if (vouch == null) {
            m_ErrMsg = "No voucher found with serial number " + m_VouchSerial;
            return false;
        } // else -
        if (!vouch.isExpired()) {
            m_ErrMsg = "Voucher with serial " + m_VouchSerial + " is not expired!";
            return false;
        } // else - is expired so can delete via OFS
        m_ExpVoucher = vouch;
        return sendDeleteVoucher(m_ExpVoucher);
    } // EOF deleteExpVoucher()

    /**
     * Assemble packet sending details for delete receipt request message
     * (SDS message: REQ_delete_receipts), and send the message to SDS.
     * @param delFiles List of filenames of receipts to delete
     * @return true if sent, false on errors
     */
    private boolean sendDeleteReceipts(final ArrayList<String> delFiles) {
        if (delFiles == null || delFiles.isEmpty()) {
            m_Shell.log().error("Cannot delete no receipts!");
            return false;
        } // else - something to delete, do it
        SDSListener sdsl = m_Shell.getSDSListener();
        XMPPConnection sdsConn = sdsl.getSDSConnection();
        // One reconnect attempt is made. If that also returns null, the deletion is abandoned.
        if (sdsConn == null) { // try and reconnect
            sdsConn = m_Shell.openSDS();
        }
        if (sdsConn == null) {
            m_ErrMsg = "Cannot delete receipts without SDS connection!";
            m_Shell.log().error(m_ErrMsg);
            return false;
        } // else - have SDS for use
        VsSecrets secrets = m_Shell.getLoginSecrets();
        VsState state = m_Shell.getVsState();

        // build up message with additional arguments
        SDSMessage delReceipts = new SDSMessage();
        delReceipts.setType(IQ.Type.SET);
        delReceipts.setFrom(sdsConn.getUser());
        delReceipts.setTo(sdsConn.getServiceName());
        // The collector below filters on this ID, so the reply is matched to this request only.
        delReceipts.setPacketID("rdel_" + state.getNextSDSid());
        delReceipts.setOpcode("REQ_delete_receipts");
        String rIdx = new String(secrets.getReceiptIndex());
        delReceipts.setFolder_index(rIdx);
        String rwCap = new String(secrets.getReceiptRWCap());
        delReceipts.setReadwritecap(rwCap);
        // add list of filenames in further message parts
        for (String dfile : delFiles) {
            delReceipts.addReceiptToDelList(dfile);
        }
        // assemble filter for response from it, and last msg timeout
        PacketIDFilter pFilter = new PacketIDFilter(delReceipts.getPacketID());
        PacketCollector repColl = sdsConn.createPacketCollector(pFilter);
        // send request now
        sdsConn.sendPacket(delReceipts);
        state.setLastActivity(delReceipts);
        // wait for reply
        SDSMessage rep = (SDSMessage)repColl.nextResult(m_Shell.getTimeout());
        repColl.cancel();
        // On timeout an ERROR reply (504, "timed out") is built with the expected opcode and ID.
        // This sends it down the same handler path as a server refusal.
        if (rep == null) { // timed out - forge an ERROR msg
            rep = new SDSMessage();
            rep.setOpcode("REP_receipts_deleted");
            rep.setType(IQ.Type.ERROR);
            rep.setFrom(delReceipts.getTo());
            rep.setTo(delReceipts.getFrom());
            rep.setPacketID(delReceipts.getPacketID());
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        } // EO completing packet details
        // process reply
        sdsl.processPacket(rep);
        // errors remembered during processing, right place for them?
        if (m_ExecResult.isEmpty()) {
            return false;
        } // else -
        return true;
    } // EOF sendDeleteReceipts()

    /**
     * Callback to confirm deletion of receipts, calls UI to remove them.
     * @see #sendDeleteReceipts(ArrayList)
     * @param delFiles List of filenames of receipts deleted.
     */
    public void confirmReceiptDeletions(final ArrayList<String> delFiles) {
        // An empty confirmation still clears m_Busy so the shell is not left waiting.
        if (delFiles == null || delFiles.isEmpty()) {
            m_ErrMsg = "No receipts were confirmed deleted";
            m_Shell.log().error(m_ErrMsg);
            m_Busy = false;
            return;
        } // else - multiple remove of receipts
        ReceiptTableModel rtm = m_Shell.getReceiptModel();
        Hashtable<XMLReceipt, String> allReceipts = rtm.getReceiptList();
        // work out matching receipts for the filenames in the delete batch
        for (XMLReceipt rect : allReceipts.keySet()) {
            String file = allReceipts.get(rect);
            if (delFiles.contains(file)) {
                rtm.removeReceipt(rect);
            } // EO had found filename
        } // EO for receipts in table
        // success message
        m_Busy = false;
        m_ExecResult = "Receipt(s) deleted successfully";
    } // EOF confirmReceiptDeletions()

    /**
     * Send delete message for expired voucher, inner details sent encrypted.
     * Sends details direct to OFS, does not use a WAL.
     * @param vouch Expired voucher to delete from User Safe.
     * @return true if deleted, false on errors.
     */
    private boolean sendDeleteVoucher(final XMLVoucher vouch) {
        // Expiry is checked again here, so this method never sends a deletion for an unexpired
        // voucher whatever the caller.
        if (vouch == null || !vouch.isExpired()) {
            return false;
        } // else - something to delete which is expired
        // fetch cached details for usersafe, login and VCP
        VsSecrets secrets = m_Shell.getLoginSecrets();
        VsState state = m_Shell.getVsState(); // ids for msg
        VoucherTableModel vtm = m_Shell.getVoucherModel();
        Hashtable<XMLVoucher,String> vouchers = vtm.getVoucherList();
        String vouchFile = vouchers.get(vouch);
        XMPPConnection conn = m_Shell.getOFSConnection(); // with VS number

        // start building message, core details
        OFSMessage delVoucher = new OFSMessage();
        delVoucher.setType(IQ.Type.SET);
        delVoucher.setFrom(conn.getUser());
        delVoucher.setTo(conn.getServiceName());
        delVoucher.setPacketID("vdel_" + state.getNextOFSid());
        delVoucher.setOpcode("REQ_delete_voucher");
        delVoucher.setVoucher_publisher(secrets.getPublisher());

        // start to form up details in XML as per SDS msg spec
        StringBuilder dDets = new StringBuilder(1024); // messy, faster too?
        dDets.append("<vs_number>" + secrets.getVSnumber() + "</vs_number>");
        String vIdx = new String(secrets.getVoucherIndex());
        dDets.append("<sdshash>" + vIdx + "</sdshash>");
        dDets.append("<cap>" + secrets.getVouchRWCap() + "</cap>");
        // details of voucher to delete assembled as per privilege req.
        String vouchXML = vouch.toXML();
        dDets.append("<voucher filename=\"" + vouchFile + "\"");
        // The first 8 characters of toXML() are dropped and the rest is appended straight after
        // the filename attribute. This depends on the exact prefix toXML() produces.
        dDets.append(vouchXML.substring(8)); // attach core details, skip XML ver.
        // sign delete request details with private key
        Signature dSig = null;
        byte[] sig = null;
        boolean ok = false;
        try {
            // The details are signed with SHA1withRSA using the user's private key. The receiver
            // has to verify with the same algorithm.
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initSign(secrets.getPrivKey());
            ok = true;
        } catch (NoSuchAlgorithmException nsae) {
            m_Shell.log().error("No such signature algorithm", nsae);
        } catch (InvalidKeyException ike) {
            m_Shell.log().error("Invalid privkey for details signature", ike);
        }
        if (!ok) {
            m_ErrMsg = "error signing voucher delete request with private key";
            m_Shell.log().error(m_ErrMsg);
            return false;
        }
        try {
            // Only the text built so far is signed. The signature element added next is not
            // covered.
            dSig.update(dDets.toString().getBytes());
            sig = dSig.sign();
        } catch (SignatureException se) {
            m_ErrMsg = "error signing voucher delete request details";
            m_Shell.log().error(m_ErrMsg);
            return false;
        }
        // stick sig on end as base64 encoded, close details and wrap up
        dDets.append("<signature>" + StringUtils.encodeBase64(sig, false));
        dDets.append("</signature>");
        String delDetails = "<deleteDetails>" + dDets.toString() + "</deleteDetails>";
        // encrypt with VP public key
        String encDel = EncodingUtils.makeBase64PubkeyEncStr(delDetails, secrets.getVPKey());
        if (encDel == null || encDel.isEmpty()) {
            m_ErrMsg = "error encrypting delete details for VP";
            m_Shell.log().error(m_ErrMsg);
            return false;
        } // else - had encoded string, so wrap it up and send in message
        delVoucher.setDeleteDetails(encDel);
        // send packet for delete to VP/OFS
        PacketIDFilter pFilter = new PacketIDFilter(delVoucher.getPacketID());
        // As with receipts, the collector must exist before sending so the reply is not missed.
        PacketCollector repColl = conn.createPacketCollector(pFilter);
        conn.sendPacket(delVoucher);
        state.setLastActivity(delVoucher);
        // wait for reply
        OFSMessage rep = (OFSMessage)repColl.nextResult(m_Shell.getTimeout());
        repColl.cancel();
        // On timeout an ERROR reply (504) is built so the listener reports it like a server
        // refusal.
        if (rep == null) { // forge an error reply
            rep = new OFSMessage();
            rep.setType(IQ.Type.ERROR);
            rep.setOpcode("REP_voucher_deleted");
            rep.setFrom(delVoucher.getTo());
            rep.setTo(delVoucher.getFrom());
            rep.setPacketID(delVoucher.getPacketID());
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        }
        // process reply
        m_Shell.getOFSListener().processPacket(rep);
        // was there an error in process?
        if (m_ExecResult.isEmpty()) {
            return false;
        } // else - is ok
        return true;
    } // EOF sendDeleteVoucher()

    /**
     * Processes reply to an expired voucher deletion request, checking it's
     * an ERROR (and stating reason) or OK.
     * @param ofsRep Response to delete voucher request, contains details.
     */
    public void processDeleteReply(final OFSMessage ofsRep) {
        // On error m_ExecResult stays empty and m_Busy is left set. sendDeleteVoucher then returns
        // false, and executeCommand clears m_Busy.
        if (ofsRep.getType() == IQ.Type.ERROR) {
            m_ErrMsg = "unable to delete expired voucher: " + ofsRep.getErrmsg();
            m_Shell.log().error(m_ErrMsg);
            return;
        } // else - it's worked, forget the expired voucher
        m_ExpVoucher = null;
        m_ExecResult = "Expired voucher deleted successfully.";
        m_Busy = false;
    }

} // EOF RemoveParser class
