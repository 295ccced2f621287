package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Just shows which release and version of CLI we are using.
 *
 */
public final class VersionParser extends CommandParser {

    /** Standard constructor */
    public VersionParser(final VoucherShell shell) { super(shell); }

    @Override
    public boolean parseCommand(final String cmd) {
        if (cmd == null || cmd.isEmpty()) {
            m_ParsedOk = false;
            return false;
        } // else - parse details
        // need minimal action here, just remembed the command otherwise
        this.m_CommandLine = cmd.toLowerCase();
        m_ParsedOk = true;
        return m_ParsedOk;
    }

    /**
     * Does nothing significant, just return version details.
     * @return true for ok, false if the command failed to parse.
     */
    @Override
    public boolean executeCommand() {
        // This returns false with no log entry or m_ErrMsg, unlike the other parsers.
        if (!m_ParsedOk) {
            return false;
        } // else -
        // This is fixed text and does not depend on the command line.
        m_ExecResult = new String("Voucher Safe Command Line Interface Client, "
                                  + "rev. " + "1.0.2 21/February/2018");
        return true;
    }

} // EOF VersionParser class
