package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * CloseParser processes the command line after the command is entered:  'close'
 */
public final class CloseParser extends CommandParser {

	/**
	 * Constructor.
	 * @param shell -- invoking shell program
	 */
	public CloseParser(VoucherShell shell) {
		super(shell);
	}

	/**
	 * Attempts to parse the command line.
	 * @param cmd - command line after operator 'close'.
	 * @return - resulting status of parse
	 */
	public boolean parseCommand(String cmd) {
		// A null or empty line fails without an error message. Any other text is accepted.
		if ( (null == cmd) || cmd.isEmpty() ) {
			m_ParsedOk = false;
			return m_ParsedOk;
		}
		
		m_CommandLine = new String(cmd);
		m_ParsedOk = true;
				
		return m_ParsedOk;
	}

	/**
	 * Currently an unimplemented stub that only reports so.
	 * @return - result
	 */
	public synchronized boolean executeCommand() {
		// The command must have parsed successfully before it is run.
		if (!m_ParsedOk) {
			m_Shell.log().error(
				"Attempt to execute command which failed to parse");
			return false;
		}
		
		// Reports success even though nothing is done.
		m_ExecResult = "Not yet implemented, use a graphical client.";
		return true;
	}
}
