package org.renritro.cli.parser;

import org.jivesoftware.smack.packet.IQ;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.XMLVoucher;

/**
 * Parses a redeem command, and handles the redeem reply.
 */
public final class RedeemParser extends CommandParser
{
    /**
     * Usage message.
     */
    private final String M_Usage = "Usage: redeem <serial> [-r]";
    
    /**
     * Mode for the redemption.
     */
    private int m_RedeemMode;
    
    /**
     * Serial number of the voucher to redeem.
     */
    private String m_VouchSerial;
    
    /**
     * The expired voucher being redeemed.
     */
    private XMLVoucher m_ExpVoucher;
    
    /**
     * The list command processor.
     */
    private ListParser m_ListProcessor;
    
    /**
     * Just invokes the superclass constructor.
     */
    public RedeemParser(VoucherShell shell)
    {
        super(shell);
    }

    /**
     * Ensures that the command line isn't empty.
     */
    @Override
    public boolean parseCommand(String cmd)
    {
        if (null == cmd || cmd.isEmpty())
        {
            // No can do, command line was empty.
            m_ParsedOk = false;
            return false;
        }
        
        m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        m_ErrMsg = ""; // To be on the safe side.
        m_Busy = false;
        m_VouchSerial = "";
        m_ExpVoucher = null;
        ProcessCommand pc = m_Shell.getCommandProcessor();
        m_ListProcessor = pc.getListProcessor();
        
        return m_ParsedOk;
    }

    /**
     * Reports that the command is not implemented.
     */
    @Override
    public synchronized boolean executeCommand()
    {
        if (!m_ParsedOk)
        {
            // This method is being called even though parsing failed.
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }
        
        m_ExecResult = "Not yet implemented, use a graphical client.";
        return true;
    }
    
    /**
     * Handles a redeem reply from the publisher: logs the error, or
     * records the successful redemption.
     */
    public void processRedeemReply(OFSMessage ofsRep)
    {
        if (ofsRep.getType() == IQ.Type.ERROR)
        {
            m_ErrMsg = "unable to delete expired voucher: " +
                        ofsRep.getErrmsg();
            m_Shell.log().error(m_ErrMsg);
            return;
        }
        
        m_ExpVoucher = null;
        m_ExecResult = "Expired voucher redeemed successfully.";
        m_Busy = false;
    }
}
