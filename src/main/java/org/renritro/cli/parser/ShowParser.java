package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Show contents from decompressed files.
 * @see org.renritro.cli.parser.CommandParser
 *  @see org.renritro.cli.VoucherShell
 *
 */
public final class ShowParser extends CommandParser {

    /** Standard object constructor */
    public ShowParser(final VoucherShell shell) { super(shell); }

    /**
     * Parse a simple show command, and fill in arguments.
     */
    @Override
    public boolean parseCommand(final String cmd) {
        // Any non-empty command parses successfully. Arguments are not examined.
        if (cmd == null || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        } // else - parse details
        this.m_CommandLine = new String(cmd);
        // TODO - return as method not finished for usage via filenames
        m_ParsedOk = true;
        return m_ParsedOk;
    }

    @Override
    public boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        } // else -
        // This returns true so the shell shows the message as a result rather than as an error.
        m_ExecResult = "Not yet implemented, edit ~/.vouchers/.vshrc";
        return true;
    }
}
