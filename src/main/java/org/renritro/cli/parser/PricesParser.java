package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;


/**
 * Parser for the prices command. Parsing only checks that a command string is present and stores
 * it.
 */
public final class PricesParser extends CommandParser
{    
	
	
	public PricesParser(VoucherShell shell)
	{
		super(shell);
	}
	
	/**
	 * Check that command string is plausible and store it.
	 * 
	 * @param cmd					Command string to parse
	 * 
	 * @return						True if at least got this far
	 */
	
	@Override
	public boolean parseCommand(final String cmd)
	{
		if (cmd == null || cmd.isEmpty())
		{
			m_ParsedOk = false;
			return false;
		}
		
		m_CommandLine = new String(cmd);		
		m_ParsedOk = true;
		
		return m_ParsedOk;
	}
	
	@Override
	public boolean executeCommand()
	{
		if (!m_ParsedOk)
		{
			m_Shell.log().error("Attempt to execute command which failed parse");
			return false;
		}
		
		// Any parsed command returns true with this message, so nothing is queried.
		m_ExecResult = "Not yet implemented, use a graphical client.";
		
		return true;		
	}
	
}
