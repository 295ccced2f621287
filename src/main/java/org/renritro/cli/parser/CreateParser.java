package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * CreateParser is the CommandParser assigned to the 'create' operator.
 */
public final class CreateParser extends CommandParser {

	/**
	 * Constructor.
	 * @param shell -- invoking shell program
	 */
	public CreateParser(VoucherShell shell) {
		super(shell);
	}

	/**
	 * Attempts to parse the command line.
	 * @param cmd - command line after operator 'create'.
	 * @return - resulting status of parse
	 */
	public boolean parseCommand(String cmd) {
		// Only a null or empty line fails. Any other text is accepted.
		if ( (null == cmd) || cmd.isEmpty() ) {
			m_ParsedOk = false;
			return m_ParsedOk;
		}
		
		m_CommandLine = new String(cmd);
		m_ParsedOk = true;
				
		return m_ParsedOk;
	}

	/**
	 * Currently an unimplemented stub that will do nothing but grouse.
	 * @return - result
	 */
	public synchronized boolean executeCommand() {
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
