package org.renritro.cli.parser;

import java.util.Hashtable;

import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.XMLVoucher;

/**
 * Sets some VS & CLI state, contrary to normal Unix usage of a shell,
 *  not an environmental variable (an object inside VS!).
 *
 */
public final class SetParser extends CommandParser {

    /** What we want to set, only issuer for now */
    private String m_SetObject = new String("");

    /** When set issuer to this one, presumably already have list? */
    private String m_Issuer = new String("");

    /**
     * Standard object constructor stores passed Shell reference.
     * @param shell Interactive shell which uses this instance
     */
    public SetParser(final VoucherShell shell) { super(shell); }

    /**
     * Parse a simple set command, so items set need to be identified.
     */
    @Override
    public boolean parseCommand(final String cmd) {
        if (cmd == null || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        } // else - parse details
        this.m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        m_ErrMsg = "";
        m_Busy = false;
        m_SetObject = new String("");
        m_Issuer = new String("");
        // split command into simple array of words for lenient parsing
        String[] listArgs = m_CommandLine.split("\\s+");
        // Three tokens are required (set, object, value). "set issuer" with no value is rejected.
        if (listArgs.length <= 2) {
            m_ErrMsg = "Usage: set issuer [issuer]";
            m_ParsedOk = false;
            return false;
        } // else - is reasonable set <object> ...
        // The object name is lower-cased, so "Issuer" and "ISSUER" both select issuer.
        String setObj = listArgs[1].toLowerCase();
        if (!setObj.equals("issuer")) {
            m_ErrMsg = "set " + setObj + " not yet supported, sorry";
            m_ParsedOk = false;
            return false;
        } // else - had a valid object to set, check value
        m_SetObject = setObj;
        // The value is upper-cased, so "abc" is stored as "ABC". Single-character values are
        // rejected and tokens after the third are ignored.
        String issuer = listArgs[2].toUpperCase();
        if (issuer.length() <= 1) {
            m_ErrMsg = "Invalid Issuer";
            m_ParsedOk = false;
        } else {
            m_Issuer = issuer;
        }
        return m_ParsedOk;
    } // EOF parseCommand()

    /**
     * Change the setting of the choice passed on the command line.
     */
    @Override
    public synchronized boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed to parse");
            return false;
        } // else -
        // m_Busy is cleared before return on every path past this point.
        m_Busy = true;
        // got a parse, so action command
        boolean ret = true;
        if (m_SetObject.equals("issuer")) {
            VoucherTableModel vtm = m_Shell.getVoucherModel();
            String curIssuer = vtm.getSelectedIssuer();
            // The comparison uses the upper-cased value, so re-setting the same issuer in any case
            // reports it as already set.
            if (curIssuer.equals(m_Issuer)) {
                m_ExecResult = "Issuer " + m_Issuer + " already set.";
            } else { // set issuer in VTM
                // The new issuer is selected first so its voucher set can be examined.
                vtm.selectIssuer(m_Issuer);
                // issuer vouchers will be empty if no vouchers for that Issuer
                Hashtable<XMLVoucher,String> issVouch = vtm.getIssuerVouchers();
                if (issVouch.isEmpty()) {
                    m_ErrMsg = "No vouchers found for Issuer " + m_Issuer + "; do ls vouchers first?";
                    ret = false;
                    // The previous issuer is restored so a failed set leaves the selection
                    // unchanged.
                    vtm.selectIssuer(curIssuer); // restore previous issuer
                } else {
                   m_ExecResult = "Issuer " + m_Issuer + " now set.";
                }
            } // EO setting new Issuer
        } else {
            m_ExecResult = "Not yet implemented, edit ~/.vouchers/.vshrc";
        }
        m_Busy = false;
        return ret;
    }

} // EOF SetParser class
