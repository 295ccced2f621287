package org.renritro.cli.parser;

import org.jivesoftware.smack.XMPPConnection;
import org.renritro.cli.VoucherShell;

/**
 * ConnectParser processes the command line after the command is entered:
 * connect <host> <port> <xmppservice>
 */
public final class ConnectParser extends CommandParser {
	
	private String m_OFShost;
	
	private int m_OFSport;
	
	private String m_OFSdomain;
	
	/**
	 * Constructor.
	 * @param shell -- invoking shell program
	 */
	public ConnectParser(VoucherShell shell) {
		super(shell);
		// Defaults come from the shell. They persist across parses, so omitted arguments keep
		// their last values.
		m_OFShost = m_Shell.getOFShost();
		m_OFSport = m_Shell.getOFSport();
		m_OFSdomain = m_Shell.getOFSdomain();
	}

	/**
	 * Attempts to parse the command line.
	 * @param cmd - command line after operator 'connect'.
	 * @return - status; if unsuccessful, there is a reason in m_ErrMsg
	 */
	public boolean parseCommand(String cmd) {
		if ( (null == cmd) || cmd.isEmpty() ) {
			m_ParsedOk = false;
			m_ErrMsg = "Empty command";
			return m_ParsedOk;
		}
		m_ErrMsg = "";
		// The whole line is lowercased, including the host and XMPP domain.
		m_CommandLine = cmd.toLowerCase();
		String[] conArgs = m_CommandLine.split(M_Whitespace);
		m_ParsedOk = true;
		// The count includes the operator: conArgs[0] is "connect", so a length of 1 means no
		// arguments.
		switch (conArgs.length) {
		case 1:
			 // use last default, maybe from command line
			 break;
		case 2:
			 // user supplied host
			 m_OFShost = conArgs[1];
			 break;
		case 3:
			 // user specified host, port
			 m_OFShost = conArgs[1];
			 Integer port = null;
			 try {
				 port = Integer.parseInt(conArgs[2]);
			 } catch (NumberFormatException nfe) {
				 m_ErrMsg = new String("connect: non-numeric port number, " +
						 conArgs[2]);
				 m_ParsedOk = false;
				 break;
			 }
			 m_OFSport = port.intValue();
			 break;
		case 4:
			m_OFShost = conArgs[1];
			// Reuses the port variable declared in case 3, since the switch cases share one scope.
			port = null;
			try {
				 port = Integer.parseInt(conArgs[2]);
			 } catch (NumberFormatException nfe) {
				 m_ErrMsg = new String("connect: non-numeric port number, " +
						 conArgs[2]);
				 m_ParsedOk = false;
				 break;
			 }
			m_OFSport = port.intValue();
			m_OFSdomain = conArgs[3];
			break;
		default:
			m_ErrMsg = new String(
					"Usage: connect <host> <port> <xmppdomain>");
			m_ParsedOk = false;
		}
		
		return m_ParsedOk;
	}

	/**
	 * Attempts connection to OFS.
	 * @return - status of connection request
	 */
	public synchronized boolean executeCommand() {
		m_ErrMsg = "";
		if (!m_ParsedOk) {
			m_Shell.log().error(
				"Attempt to execute command which failed to parse");
			return false;
		}
		m_Busy = true;

		// check active connection and if different from any of the
		// specified [host, port, xmpp domain], disconnect before proceeding.
		// Do nothing (connected) if current OFS matches connect params.
		
		boolean needConnect = false;
		XMPPConnection curConn = m_Shell.getOFSConnection(); 
		if ( (null == curConn) || !curConn.isConnected() ) {
			needConnect = true;
		} else {
			String curHost = curConn.getHost();
			int curPort = curConn.getPort();
			String curXmpp = curConn.getServiceName();
			// Any mismatch in host, port or service name drops the current connection before
			// reconnecting.
			if ( (!(m_OFShost.equals(curHost))) || (curPort != m_OFSport) ||
				 !(m_OFSdomain.equals(curXmpp)) ) {
				curConn.disconnect();
				m_Shell.log().debug("Disconnected from OFS " + curXmpp +
						" at " + curHost + ":" + curPort);
				if (!m_Shell.scriptMode()) {
					System.out.println("Disconnected from OFS " + curXmpp +
							" at " + curHost + ":" + curPort);
				}
				needConnect = true;
			}
		}
		
		if (needConnect) {
			// A null return means the connection attempt failed. The stored connection is then
			// left unchanged.
			XMPPConnection newConn = m_Shell.openOFS(m_OFShost,
							m_OFSport, m_OFSdomain);
			if (null == newConn) {
				m_ErrMsg = new String("Error connecting to " +
						m_OFSdomain +
						" at " + m_OFShost + ":" + m_OFSport);
				m_Busy = false;
				return false;
			} else {
				m_Shell.setOFSConnection(newConn);
			}
			
			m_ExecResult = new String("Connected to OFS " + m_OFSdomain
					+ " at " + m_OFShost + ":" + m_OFSport);
		} else {
			// Nothing is reopened when the current connection already matches all three
			// parameters.
			m_ExecResult = new String("Already connected to OFS " +
					m_OFSdomain +
					" at " + m_OFShost + ":" + m_OFSport);
		}

		m_Busy = false;
		return true;
	}
}
