package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Verifier command, only gives option of calling verifier standalone program.
 * <p>Not at all intended that the CLI be used to complete validation, use the
 *  other programs for verification tasks.</p>
 *
 */
public final class VerifyParser extends CommandParser {

    /** Standard constructor */
    public VerifyParser(final VoucherShell shell) { super(shell); }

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
    public boolean executeCommand() {
        if (!m_ParsedOk) {
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        } // else -
        // This returns true so the shell shows the message as a result rather than as an error.
        m_ExecResult = "Not yet implemented, use verifier standalone program.";
        return true;
    }
}
