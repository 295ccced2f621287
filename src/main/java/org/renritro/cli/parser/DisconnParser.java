package org.renritro.cli.parser;

import org.jivesoftware.smack.XMPPConnection;
import org.renritro.cli.VoucherShell;

/**
 * DisconnParser is the CommandParser assigned to the 'disconnect' operator.
 */
public final class DisconnParser extends CommandParser {

	/**
	 * Constructor.
	 * @param shell -- invoking shell program
	 */
	public DisconnParser(VoucherShell shell) {
		super(shell);
	}

	/**
	 * Attempts to parse the command line.
	 * @param cmd - command line after operator 'disconnect'.
	 * @return - resulting status of parse
	 */
	public boolean parseCommand(String cmd) {
		// A null or empty line fails without an error message. Any other text is accepted.
		if ( (null == cmd) || cmd.isEmpty() ) {
			m_ParsedOk = false;
			return m_ParsedOk;
		}
		
		m_CommandLine = cmd.toLowerCase();
		m_ParsedOk = true;
		return m_ParsedOk;
	}

	/**
	 * Logs out VS acct and disconnects from OFS.
	 * @return - result
	 */
	public synchronized boolean executeCommand() {
		if (!m_ParsedOk) {
			m_Shell.log().error(
				"Attempt to execute command which failed to parse");
			return false;
		}
		m_Busy = true;
		
		XMPPConnection curConn = m_Shell.getOFSConnection();
		// Only acts on a live connection. Logout runs before disconnecting.
		if ( (null != curConn) && curConn.isConnected()) {
			// to be polite, log out first
			m_Shell.doLogout();	
			curConn.disconnect();
			m_ExecResult = new String("Disconnected from OFS " +
					curConn.getHost() + ":" + curConn.getPort());
			// The shell's connection is cleared so later commands see no OFS connection.
			m_Shell.setOFSConnection(null);
		} else {
			// no need to grouse about it
			m_ExecResult = "";
		}
		
		m_Busy = false;

		// Returns true even when there was nothing to disconnect.
		return true;
	}
}
