package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
*
* Handles the quit/bye/exit commands by shutting down the shell
* and flagging it to exit.
*
*/

public final class QuitParser extends CommandParser
{
	public QuitParser(VoucherShell shell)
	{
		super(shell);
	}

	@Override
	public boolean parseCommand(String cmd)
	{
		// An empty or null line marks the parse as failed, so executeCommand() refuses to run.
		if (cmd == null || cmd.isEmpty())
		{
			m_ParsedOk = false;
			return false;
		}

		m_CommandLine = cmd.toLowerCase();

		m_ParsedOk = true;
		return m_ParsedOk;

	}		//	parseCommand()

	@Override
	public synchronized boolean executeCommand()
	{
		if (m_ParsedOk == false)
		{
			m_Shell.log().error("Attempt to execute command which failed parse");
			return false;
		}

		m_Busy = true;

		// Shutdown runs before the exit flag is set, so the shell is shut down by the time
		// anything acts on that flag.
		m_Shell.shutdown();
		m_Shell.setExit();
		m_ExecResult = new String("Exiting.");

		m_Busy = false;
		return true;

	}		//	executeCommand()

}		//	Class QuitParser
