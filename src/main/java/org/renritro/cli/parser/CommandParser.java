package org.renritro.cli.parser;

import org.renritro.cli.VoucherShell;

/**
 * CommandParser is the abstract base class of CLI command line parsers that
 * are invoked by VoucherShell.  To concentrate communications code, the 
 * concrete parsers are also built to perform the operation after successful
 * parse of the command line, which is initially screened for the operator
 * (connect, login, etc).
 */
public abstract class CommandParser {
	
	/**
	 * Regex of whitespace used to split command lines.
	 */
    protected final String M_Whitespace = "\\s+";
        
    /**
     * Untouched command line holder.
     */
    protected String m_CommandLine;
    
    /**
     * Boolean of command line parse success.
     */
    protected boolean m_ParsedOk;
    
    /**
     * Invoking shell program.
     */
    protected VoucherShell m_Shell;
    
    /**
     * Error message from parsing command line.
     */
    protected String m_ErrMsg;
    
    /**
     * Execution result; varies by the actual parser.
     */
    protected String m_ExecResult;
    
    /**
     * True while a command's work is in progress. Commands that set it are responsible for
     * clearing it.
     */
    protected boolean m_Busy;
    
    /**
     * Constructor.
     * @param shell -- invoking shell program
     */
    public CommandParser(VoucherShell shell) {
    	// The error and result messages start as empty strings rather than null.
    	m_Shell = shell;
    	m_ErrMsg = "";
    	m_ExecResult = "";
    }
    
    /**
     * Attempts to parse the command line.
     * @param cmd - command line after operator has parsed
     * @return - resulting status of parse
     */
    abstract boolean parseCommand(String cmd);
    
    /**
     * Executes a command once it has been parsed by Shell CommandProcessor.
     * @return - result, usually a success tale
     */
    abstract boolean executeCommand();
    
    /**
     * Gets the last error message set by a parser.
     * @return the m_ErrMsg
     */
    public String getError() {
		// Holds the reason for the most recent failed parse. Not every parser sets one.
		return m_ErrMsg;
	}

    /**
     * Get the execution result.
     * @return - 'result' of performing the command...
     */
    public String getResult() {
    	return m_ExecResult;
    }

    /**
     * @return the m_Busy
     */
    public boolean isBusy() {
		// Lets callers see whether an operation, such as a token purchase awaiting its reply, is
		// still in progress.
		return m_Busy;
	}
}
