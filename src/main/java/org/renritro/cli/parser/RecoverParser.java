/*
 * Reclaims an expired pending payment by sending the publisher one request and waiting for its
 * reply. The request holds a payment details block signed with the user's private key and
 * encrypted to the publisher key, plus a voucher request that is also signed and encrypted.
 * processUnclaimedPayment stores the payment in m_PaymentRecord, sets m_Busy, sends the request
 * and hands the reply, or a made-up timeout error, to the shell's OFS listener.
 * processReclaimReply takes a REP_payment_reverted reply and works on the same stored record. It
 * checks the publisher's signatures, stores the returned voucher, and deletes the pending record
 * through the fetch processor. Every return path of processReclaimReply clears m_Busy.
 */
package org.renritro.cli.parser;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLPayment;
import org.renritro.cli.XMLVoucher;

/**
 * Reclaims an unclaimed pending payment.  Parses the command, then the
 * resultant <code>XMLPayment</code> record is passed to this class.
 */
public final class RecoverParser extends CommandParser
{
    /**
     * Stores the payment record being reclaimed.
     */
    private XMLPayment m_PaymentRecord;

    /**
     * Just invokes the superclass constructor.
     */
    public RecoverParser(VoucherShell shell)
    {
        super(shell);
    }

    /**
     * Ensures that the command line isn't empty.
     */
    @Override
    public boolean parseCommand(String cmd)
    {
        // A null or empty line is rejected; any other text is accepted, since this command takes
        // no arguments to check.
        if (null == cmd || cmd.isEmpty())
        {
            // No can do, command line was empty.
            m_ParsedOk = false;
            return false;
        }
        
        m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        return m_ParsedOk;
    }

    /**
     * Clears the saved payment record, to be compliant with command pattern.
     */
    @Override
    public synchronized boolean executeCommand()
    {
        // executeCommand must follow a successful parseCommand; otherwise it only logs and returns
        // false.
        if (!m_ParsedOk)
        {
            // This method is being called even though parsing failed.
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }
        
        // Executing only drops any stored record. The reclaim itself starts when a caller passes a
        // record to processUnclaimedPayment. A reply that arrives after this reset takes the
        // "saved payment record not found" branch of processReclaimReply.
        m_PaymentRecord = null;
        return true;
    }
    
    /**
     * Processes an expired <code>XMLPayment</code> record by sending a
     * voucher reclaim request to the VS publisher.  Waits for the response
     * in this method; command pattern notwithstanding.
     */
    public synchronized void processUnclaimedPayment(XMLPayment payment)
    {
        XMPPConnection conn;
        
        // A null payment returns at once and leaves both m_PaymentRecord and m_Busy unchanged.
        if (null == payment)
        {
            m_Shell.log().error("Missing expired pendpay record");
            return;
        }
        // The record is stored before the expiry and login checks. If either check returns early,
        // the record stays set.
        m_PaymentRecord = payment;
        // The expiry check applies only in interactive mode; script mode may reclaim a payment
        // that has not expired yet.
        if (!m_PaymentRecord.isExpired() && !m_Shell.scriptMode())
        {
            System.err.println("Cannot process unclaimed payment record, " +
                               "because it has not yet expired");
            return;
        }
        
        VsState state = m_Shell.getVsState();
        if (!state.isLoggedIn())
        {
            // In script mode the failure goes only to the log; interactive mode also prints it.
            m_Shell.log().error("Cannot reclaim payments while not logged in!");
            if (!m_Shell.scriptMode())
                System.err.println("Cannot reclaim payment while not logged in");
            return;
        }

        // m_Busy is cleared on each failure before sending. Once the request is sent it stays true
        // until processReclaimReply clears it.
        m_Busy = true;
        VsSecrets secrets = m_Shell.getLoginSecrets();
        conn = m_Shell.getOFSConnection();
        
        // Construct the "details" block for this xchg.  Start with the
        // <payDetails/> base.
        StringBuilder payDets = new StringBuilder(512);
        // Element order fixes the signed byte sequence. The signature covers exactly these seven
        // elements, taken before the signature element and the payDetails wrapper are added.
        payDets.append("<payer_VS>" + secrets.getVSnumber() + "</payer_VS>");
        payDets.append("<payee_VS>" + m_PaymentRecord.getPayee() + "</payee_VS>");
        payDets.append("<voucher_serial>" + m_PaymentRecord.getSerialNumber());
        payDets.append("</voucher_serial>");
        payDets.append("<issuer>" + m_PaymentRecord.getIssuer() + "</issuer>");
        payDets.append("<quantity>" + m_PaymentRecord.getQuantity());
        payDets.append("</quantity>");
        payDets.append("<units>" + m_PaymentRecord.getUnits() + "</units>");
        payDets.append("<asset>" + m_PaymentRecord.getAsset() + "</asset>");
        // This is a snapshot of the unsigned details, so text appended to payDets later does not
        // change the signed input.
        String signedDets = payDets.toString();
        
        // Create a signature using the privkey.
        Signature dSig = null;
        byte[] sig = null;
        boolean ok = false;
        try
        {
            // The signed input is the string's bytes in the platform default charset, because
            // getBytes is called without a charset.
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initSign(secrets.getPrivKey());
            dSig.update(signedDets.getBytes());
            sig = dSig.sign();
            ok = true;
        }
        catch (NoSuchAlgorithmException nsae)
        {
            m_Shell.log().error("No such signature algorithm", nsae);
        }
        catch (InvalidKeyException ike)
        {
            m_Shell.log().error("Invalid privkey for details signature", ike);
        }
        catch (SignatureException se)
        {
            m_Shell.log().error("Unable to create details signature", se);
        }
        // Any of the three exceptions leaves ok false, so one check covers every signing failure.
        if (!ok)
        {
            m_Shell.log().error("Could not place signature on <payDetails/> block");
            if (!m_Shell.scriptMode())
                System.err.println("Unable to reclaim payment, error signing request details");
            m_Busy = false;
            return;
        }
        
        // Complete the pay block
        payDets.append("<signature>" +
                        StringUtils.encodeBase64(sig, false));
        payDets.append("</signature>");
        
        // The finished block reads
        // <payDetails><payer_VS>…</asset><signature>base64</signature></payDetails>. The base64
        // text carries no line breaks because encodeBase64 is passed false.
        String payBlock = "<payDetails>" +
                          payDets.toString() +
                          "</payDetails>";
        
        // Public-key encrypt this payment block.
        String encPay = EncodingUtils.makeBase64PubkeyEncStr(payBlock,
                                                             secrets.getVPKey());
        // A null or empty result counts as an encryption failure; it is logged but nothing is
        // printed to the console.
        if (null == encPay || encPay.isEmpty())
        {
            m_Shell.log().error("Unable to reclaim payment, error encrypting request");
            m_Busy = false;
            return;
        }
        
        // Construct a <vouchReq/> block from the index hash and folder
        // capability.
        VoucherRequest vrq;
        vrq = new VoucherRequest();
        // The voucher request carries the signing VS number, the voucher index as folder hash and
        // the read-write folder capability, under the action "validate".
        vrq.setAction("validate");
        vrq.setSigningVS(secrets.getVSnumber());
        vrq.setFolderHash(new String(secrets.getVoucherIndex()));
        vrq.setFolderCap(secrets.getVouchRWCap());
        vrq.setInitialized();
        // The details are signed before they are encrypted, so the publisher can check the
        // signature after decrypting.
        if (!vrq.signDetails(secrets.getPrivKey()))
        {
            m_Shell.log().error("Unable to reclaim payment, error signing voucher request");
            m_Busy = false;
            return;
        }
        if (!vrq.encryptDetails(secrets.getVPKey(), false))
        {
            m_Shell.log().error("Unable to reclaim pmt, error encrypting voucher request");
            m_Busy = false;
            return;
        }
        
        // Got our payment block and our vouchreq, now create the OFSMessage
        OFSMessage recPmt;
        recPmt = new OFSMessage();
        recPmt.setType(IQ.Type.SET);
        recPmt.setFrom(conn.getUser());
        recPmt.setTo(conn.getServiceName());
        // The packet ID is made unique from the state's counter, because the reply collector below
        // matches only on this ID.
        recPmt.setPacketID("reclaim_" + state.getNextOFSid());
        recPmt.setOpcode("REQ_reclaim_payment");
        recPmt.setVoucher_publisher(secrets.getPublisher());
        recPmt.setPayDetails(encPay);
        recPmt.setVouchReq(vrq);

        // Send the reclaim request and wait for the reply packet, using a
        // packet collector filtered on the request's packet ID.
        PacketIDFilter pFilter;
        PacketCollector repColl;
        pFilter = new PacketIDFilter(recPmt.getPacketID());
        // The collector is created before the packet is sent, so a reply that comes back at once
        // is still caught.
        repColl = conn.createPacketCollector(pFilter);
        conn.sendPacket(recPmt);
        state.setLastActivity(recPmt);
        
        // Now wait.
        Packet trial;
        OFSMessage rep = null;
        // This blocks for up to the shell timeout and yields null if nothing arrives. The
        // collector is then cancelled so it stops gathering packets.
        trial = repColl.nextResult(m_Shell.getTimeout());
        repColl.cancel();
        if (trial != null)
        {
            // A reply that is not an OFSMessage is logged and then handled exactly like no reply.
            if (!(trial instanceof OFSMessage))
            {
                m_Shell.log().error("Bad OFS reply reclaiming payment: " +
                                     trial.toXML());
            }
            else
                rep = (OFSMessage)trial;
        }
        if (null == rep)
        {
            // No usable reply: synthesize a REP_payment_reverted error
            // reply with code 504 (timed out).
            rep = new OFSMessage();
            // The made-up reply swaps the request's addresses and reuses its packet ID, so the
            // listener handles it like a real error reply. Because its code is 504 and not 404,
            // processReclaimReply takes the general error branch: it prints a message, may switch
            // to manual processing, and keeps the pending record.
            rep.setOpcode("REP_payment_reverted");
            rep.setFrom(recPmt.getTo());
            rep.setTo(recPmt.getFrom());
            rep.setPacketID(recPmt.getPacketID());
            rep.setType(IQ.Type.ERROR);
            rep.setErrcode(504);
            rep.setErrmsg("timed out");
        }
        
        // Feed the response into the OFS listener.
        m_Shell.getOFSListener().processPacket(rep);
    }

    /**
     * Processes an OFSMessage reply to a REQ_reclaim_payment request, and
     * either stores the returned voucher, or deletes the pending payment
     * record if the voucher was not found.
     */
    public void processReclaimReply(OFSMessage revert)
    {
        // A null reply, or any opcode but REP_payment_reverted in any letter case, is rejected
        // before the stored record is looked at.
        if (null == revert ||
            !revert.getOpcode().equalsIgnoreCase("REP_payment_reverted"))
        {
            m_Shell.log().error("null or improper payment reclaim reply");
            m_Busy = false;
            return;
        }
        
        String err = "cannot reclaim payment";
        // The reply is matched to a record only through this field, so a reset by executeCommand
        // or an earlier reply leaves nothing to act on.
        if (null == m_PaymentRecord)
        {
            // No saved payment record to match this reply against.
            m_Shell.log().error("proc reply cannot find saved XMLPayment record");
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, saved payment record not found");
            m_Busy = false;
            return;
        }
        
        FetchParser hkp = m_Shell.getCommandProcessor().getFetchProcessor();
        
        // Proceeds to the next item of the fetch processor, run in a
        // separate thread.
        Runnable moreHKP = new Runnable()
                {
                    // The next fetch item runs on a new thread. It starts only after a 404 reply
                    // or a successful reclaim, once the pending record has been handled.
                    @Override
                    public void run()
                    {
                        hkp.processNextItem(-1);
                    }
                };
                
        if (revert.getType() == IQ.Type.ERROR)
        {
            // A 404 means the voucher was not found, so the payee
            // probably picked up the payment voucher.
            int code = revert.getErrcode();
            // A 404 is read as the voucher being already gone, so the pending record is deleted
            // and the fetch sequence goes on.
            if (code == 404)
            {
                if (!hkp.automating())
                {
                    System.err.println("cannot reclaim payment, voucher not found;\n" +
                                       "payee must have picked it up, or you reclaimed it earlier");
                }
                
                // Go ahead and queue the del.
                SDSMessage delRep;
                // Here a null delete reply counts as a confirmed deletion. On the success path
                // below, a null reply instead returns without confirming or moving on.
                delRep = hkp.sendDelPendPmt(m_PaymentRecord, true);
                if (null != delRep &&
                    delRep.getType() == IQ.Type.ERROR)
                {
                    m_Shell.log().error("Got error deleting pendpay: code " +
                                         delRep.getErrcode() + ", " +
                                         delRep.getErrmsg());
                    hkp.confirmPaymentDeletion(false);
                }
                else
                    hkp.confirmPaymentDeletion(true);
                
                m_PaymentRecord = null;
                
                // Now continue with the next item.
                new Thread(moreHKP).start();
            }
            else
            {
                // Only an automated, interactive run switches the fetch processor to manual.
                // Otherwise the message is printed, in script mode too.
                if (hkp.automating() && !m_Shell.scriptMode())
                {
                    System.err.println("cannot reclaim payment, " +
                                       revert.getErrmsg() + "\n" +
                                       "switching to manual processing");
                    hkp.manualOverride();
                }
                else
                {
                    System.err.println("cannot reclaim payment, " +
                            revert.getErrmsg());
                }
            }
            
            // On any error other than 404, m_PaymentRecord stays set and the fetch sequence is not
            // resumed.
            m_Busy = false;
            return;
        }
        
        // Gotta still decrypt and decode the <confirmation/> element, etc.
        VsSecrets secrets = m_Shell.getLoginSecrets();
        // The confirmation was encrypted to the user's key, so it is decrypted with the login
        // private key.
        String decConf = EncodingUtils.getStrFromBase64PubkeyEnc(revert.getConfirmation(),
                                                                 secrets.getPrivKey());
        if (null == decConf || decConf.isEmpty())
        {
            m_Shell.log().error("Unable to decode <confirmation/> of " + revert.getOpcode());
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, could not decode reply confirmation");
            
            m_Busy = false;
            return;
        }
        
        Element confElt = EncodingUtils.buildElement(decConf);
        if (null == confElt)
        {
            m_Shell.log().error("Unable to parse <confirmation/> of " + revert.getOpcode());
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, could not parse confirmation details");
            
            m_Busy = false;
            return;
        }
        
        // Extract the voucher, voucher file name and signature elements.
        Element vouchElt = confElt.element("voucher");
        if (null == vouchElt)
        {
            m_Shell.log().error("Missing <voucher/> element in <confirmation/>");
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, missing confirmation voucher element");
            
            m_Busy = false;
            return;
        }
        
        Element vouchFileElt = confElt.element("voucherFile");
        if (null == vouchFileElt)
        {
            m_Shell.log().error("Missing <voucherFile/> element in <confirmation/>");
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, missing voucher filename element");
            
            m_Busy = false;
            return;
        }
        
        // And this may be an empty string.
        String vouchFile = vouchFileElt.getTextTrim();
        
        Element sigElt = confElt.element("signature");
        if (null == sigElt)
        {
            m_Shell.log().error("Missing <signature/> element in <confirmation/>");
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, missing confirmation signature");
            
            m_Busy = false;
            return;
        }
        
        // Construct the signature input.  Do not modify the vouchElt.
        StringBuilder cSigData = new StringBuilder(1024);
        // This rebuilds the exact bytes the publisher signed: <confirmation>, then the voucher
        // element serialized by asXML, then the voucherFile element, with no closing tag and no
        // signature element. For example, an empty file name gives
        // "<confirmation><voucher…/><voucherFile/>". Any change here makes verification fail.
        cSigData.append("<confirmation>");
        cSigData.append(vouchElt.asXML());
        if (vouchFile.isEmpty())
            cSigData.append("<voucherFile/>");
        else
            cSigData.append("<voucherFile>" + vouchFile + "</voucherFile>");
        
        Signature cSig = null;
        boolean ok = false;
        try
        {
            cSig = Signature.getInstance("SHA1withRSA");
            cSig.initVerify(secrets.getVPKey());
            cSig.update(cSigData.toString().getBytes());
            // The signature text is base64-decoded first. A failed check and each exception both
            // leave ok false.
            ok = cSig.verify(StringUtils.decodeBase64(sigElt.getTextTrim()));
        }
        catch (NoSuchAlgorithmException nsae)
        {
            m_Shell.log().error("No such sig algorithm", nsae);
        }
        catch (InvalidKeyException ike)
        {
            m_Shell.log().error("Invalid pubkey for signature validation", ike);
        }
        catch (SignatureException se)
        {
            m_Shell.log().error("Unable to validate <confirmation/> signature", se);
        }
        
        if (!ok)
        {
            m_Shell.log().error("publisher's sig on reclaim confirmation did not verify");
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, publisher's signature on confirmation " +
                                   "did not verify");
            
            m_Busy = false;
            return;
        }
        
        // Safe to continue.
        XMLVoucher newVouch = null;
        try
        {
            // The voucher is parsed only after the confirmation signature has been checked.
            newVouch = XMLVoucher.getVoucherRep(vouchElt);
        }
        catch (DocumentException de)
        {
            m_Shell.log().error("Unparsable <voucher/> element in <confirmation/>");
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, voucher element did not parse");
            
            m_Busy = false;
            return;
        }
        
        // Parsed cleanly; now verify its signature for good measure.
        if (!newVouch.validateSig(secrets.getVPKey()))
        {
            m_Shell.log().error("Bad sig on <voucher/> element in <confirmation/>");
            
            if (!m_Shell.scriptMode())
                System.err.println("cannot reclaim payment, voucher signature did not verify");
            
            m_Busy = false;
            return;
        }

        // When the publisher has queued storing the voucher, it is not added to the local model.
        // Only in the other case is it added, together with its file name.
        if (revert.syncPending())
        {
            if (!m_Shell.scriptMode())
            {
                System.err.println("Warning: the payment reclaim succeeded, but " +
                                   "the publisher has queued storing the new " +
                                   "voucher in your safe.");
            }
            else
                m_Shell.log().error("Warning: reclaim succeeded with queueing");
        }
        else
            m_Shell.getVoucherModel().addVoucher(newVouch, vouchFile);
        
        // Delete the pending payment record.
        SDSMessage delRep;
        // A null delete reply returns at once, leaving m_PaymentRecord set and the fetch sequence
        // stopped.
        delRep = hkp.sendDelPendPmt(m_PaymentRecord, true);
        if (null == delRep)
        {
            m_Busy = false;
            return;
        }
        if (delRep.getType() == IQ.Type.ERROR)
        {
            m_Shell.log().error("Got error deleting pendpay: code " +
                                 delRep.getErrcode() + ", " +
                                 delRep.getErrmsg());
            hkp.confirmPaymentDeletion(false);
        }
        else
            hkp.confirmPaymentDeletion(true);
        
        // The record is cleared before the next fetch item starts, so a stray later reply finds no
        // record to act on.
        m_PaymentRecord = null;
        m_Busy = false;
        
        // Now continue with the next item.
        new Thread(moreHKP).start();
        
        return;
    }
}
