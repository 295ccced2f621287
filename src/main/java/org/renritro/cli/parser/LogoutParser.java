package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;
import org.renritro.cli.VsState;

/**
 * Parser for the logout command.
 * 
 * @see		org.renritro.cli.VoucherShell
 */

public final class LogoutParser extends CommandParser
{
	/**
	 * Construct a LogoutParser.  No additional work is performed beyond
	 * the base class constructor.
	 * 
	 * @param shell					Reference to VoucherShell main class
	 */
	
	public LogoutParser(VoucherShell shell)
	{
		super(shell);
	}
		
	/**
	 * After checking that a reasonable command string was passed in,
	 * set the parse complete flag and return success.  As no parameters
	 * are allowed on the logout command, nothing else is done.
	 * 
	 * @param cmd					Command string to parse
	 * 
	 * @return						True if parse thinks it succeeded
	 */
	
	@Override
	public boolean parseCommand(final String cmd)
	{
		if (cmd == null || cmd.isEmpty())
		{
			m_ParsedOk = false;
			return false;
		}
		
		// The stored command line is lowercased. Logout takes no parameters, so nothing else is
		// checked.
		m_CommandLine = cmd.toLowerCase();
		
		m_ParsedOk = true;
		return m_ParsedOk;
	}
	
	/**
	 * Execute the logout command.  If currently logged in, hand the
	 * logout to the shell.  If not logged in currently, do nothing other
	 * than set the result message.
	 * 
	 * @return						True unless the parse had failed
	 */
	
	@Override
	public synchronized boolean executeCommand()
	{
		if (!m_ParsedOk)
		{
			m_Shell.log().error("Attempt to execute command which failed parse");
			return false;
		}
		
		m_Busy = true;
		
		VsState stData = m_Shell.getVsState();
		
		// A missing state object is treated the same as not being logged in.
		if (stData != null && stData.isLoggedIn())
		{
			/* Get this before closing the session.
			 */
			
			String vs = m_Shell.getLoginSecrets().getVSnumber();
			
			/* This method handles all the logout stuff.
			 */
			
			m_Shell.doLogout();
			
			// Webserver mode reports a generic merchant message instead of the VS number.
			if (m_Shell.webserverMode())
				m_ExecResult = new String("Logged out of merchant VS");
			else
				m_ExecResult = new String("Logged out of " + vs);
		}
		else
		{
			// Logging out while not logged in still counts as success, so the method returns true.
			m_ExecResult = new String("Not currently logged in");			
		}
		
		m_Busy = false;
		
		// The result is echoed to the debug log only outside script mode.
		if (!m_Shell.scriptMode())
			m_Shell.log().debug(m_ExecResult);
		
		return true;
	}
}
