package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * Recovery command; not implemented in this client.
 */
public final class RecoveryParser extends CommandParser
{
    /**
     * Just invokes the superclass constructor.
     */
    public RecoveryParser(VoucherShell shell)
    {
        super(shell);
    }

    /**
     * Ensures that the command line isn't empty.
     */
    @Override
    public boolean parseCommand(String cmd)
    {
        if (null == cmd || cmd.isEmpty())
        {
            // No can do, command line was empty.
            m_ParsedOk = false;
            return false;
        }
        
        m_CommandLine = new String(cmd);
        m_ParsedOk = true;
        return m_ParsedOk;
    }

    /**
     * Reports that the command is not implemented.
     */
    @Override
    public synchronized boolean executeCommand()
    {
        if (!m_ParsedOk)
        {
            // This method is being called even though parsing failed.
            m_Shell.log().error("Attempt to execute command which failed parse");
            return false;
        }
        
        m_ExecResult = "Not yet implemented, use a graphical client.";
        return true;
    }
}
