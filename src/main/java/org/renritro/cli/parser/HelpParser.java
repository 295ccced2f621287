package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * HelpParser is the CommandParser assigned to the 'help' command.
 */
public final class HelpParser extends CommandParser {

	/**
	 * Constructor.
	 * @param shell -- invoking shell program
	 */
	public HelpParser(VoucherShell shell) {
		super(shell);
	}

	/**
	 * Attempts to parse the command line.
	 * @param cmd - command line after operator 'help'.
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
	 * Currently only points the user to the manual.
	 */
	public boolean executeCommand() {
		if (!m_ParsedOk) {
			m_Shell.log().error(
				"Attempt to execute command which failed parse");
			return false;
		}

		// Only refers the user to the manual. It never reports failure once parsed.
		m_ExecResult = "Not yet implemented, see vsh-manual.txt (in .jar).";
		return true;
	}
}
