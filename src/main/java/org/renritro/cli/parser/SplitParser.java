package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Splits vouchers locally.
 * <p>NOT finished or built, clients normally split Vouchers with a GUI,
 *  which includes making QR codes from the Voucher details.</p>
 *  
 *
 */
public final class SplitParser extends CommandParser {

    /** Standard object constructor */
    public SplitParser(final VoucherShell shell) { super(shell); }

    /** Parse a simple split command, and fill in arguments */
    @Override
    public boolean parseCommand(final String cmd) {
        // Any non-empty command parses successfully. Arguments are not examined.
        if (cmd == null || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        } // else - parse details
        this.m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        return m_ParsedOk;
    }

    @Override
    public synchronized boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        } // else -
        // This returns true so the shell shows the message as a result rather than as an error.
        m_ExecResult = "Not yet implemented, use a graphical client.";
        return true;
    }
}
