package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Validate a single encoded Voucher, doesn't redeem a Voucher if is valid.
 * <p>Used to check contents of a code, as well as check signatures.</p>
 *
 */
public final class ValidateParser extends CommandParser {

    /** Standard object constructor */
    public ValidateParser(final VoucherShell shell) { super(shell); }

    /** Parse a simple validate command, and fill in arguments */
    @Override
    public boolean parseCommand(final String cmd) {
        // Any non-empty command parses successfully. Arguments are not examined.
        if (cmd == null || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        } // else - parse details
        this.m_CommandLine = new String(cmd);
        // TODO - return as validation will fail on other OS paths to find file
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
