/*
 * Runs the shell's login command in two phases that share this object's fields. parseCommand
 * collects the voucher safe number, PIN, long-phrase and passphrase from a properties file ("-a"),
 * from flags, or from console prompts. executeCommand must follow a successful parse: it logs out
 * any current session and runs two XMPP request/reply exchanges with the OFS. The first reply
 * names three long-phrase positions, and the second, sent with those three characters, returns an
 * encrypted login blob. decodeLoginblob decrypts the blob with the passphrase and loads the result
 * into VsSecrets, after which network endpoints are requested; each exchange filters replies by
 * packet ID and waits at most the shell timeout.
 */
package org.renritro.cli.parser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.VSPreferences;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsSemaphore;
import org.renritro.cli.VsState;

/**
 *  LoginParser  implements the login command, including
 *  prompting for credentials.
 */
public final class LoginParser extends CommandParser {
	
	/**
	 * Name of the properties file, looked up in the shell's log directory, that the "-a" option
	 * reads.
	 */
	private static final String M_LoginProperties = ".vshlogin";
	/**
	 * Property keys read by "-a"; every one of the four must be present or the parse fails.
	 */
	private static final String M_VSNumKey = "vsnum";
	private static final String M_PINKey = "pin";
	private static final String M_LPhraseKey = "longphrase";
	private static final String M_PPhraseKey = "passphrase";
	
	/**
	 *  voucher safe number entered, completed with the publisher
	 *  part after '@'.
	 */
	private String m_EnteredVS;
	/**
	 * Each m_Prompt flag is reset to true by parseCommand and cleared once its value comes from
	 * "-a", a flag or a prompt; executeCommand checks the long-phrase and passphrase flags to
	 * decide whether to prompt.
	 */
	private boolean m_PromptVS;
	
	/**
	 *  PIN digits entered
	 */
	private String m_EnteredPIN = "";
	private boolean m_PromptPIN;
	
	/**
	 *  login long-phrase, whether through argument
	 *  of user interaction.
	 */
	private byte[] m_EnteredLongPhrase;
	private boolean m_PromptLongPhrase;
	
	/**
	 * The three long-phrase bytes sent in REQ_perform_login, either typed directly or taken from
	 * m_EnteredLongPhrase at the challenged 1-based positions.
	 */
	private byte m_LongPhrase1;
	private byte m_LongPhrase2;
	private byte m_LongPhrase3;
	
	/**
	 *  full login passphrase -- second
	 *  input, prompted for after protocol interaction.
	 */
	private byte[] m_EnteredPassphrase;
	private boolean m_PromptPassphrase;
	
	/**
	 * REQ_initiate_login reply, which holds the three positions and the expected long-phrase
	 * length, or an ERROR message (also made locally on timeout).
	 */
	private OFSMessage m_LPchallenge;
	/**
	 * REQ_perform_login reply whose login blob is decrypted by decodeLoginblob.
	 */
	private OFSMessage m_LoginBlob;
	
	/**
	 *  The prompt booleans start out true, so that any credential
	 *  not supplied as an argument is asked for interactively.
	 * @param prnt the owning shell
	 */
	public LoginParser (VoucherShell prnt) {
		super (prnt);
		m_EnteredVS = "";
		m_PromptPassphrase = true;
		m_PromptLongPhrase = true;
		m_PromptPIN = true;
		m_PromptVS = true;
	}

	/*
	 *  (non-Javadoc)
	 * @see org.renritro.cli.parser.CommandParser#parseCommand(java.lang.String)
	 * 
	 *  We try to cope with combinations of argument and interactive prompts
	 *  for VS#, PIN, long-phrase and passphrase.  The arguments assume a UNIX or
	 *  Linux command shell, which handles whitespace according to the characters.
	 *  We assume that the long phrase and passphrase have no interior whitespace
	 *  characters.
	 *  
	 *  The "-a" option allows for automatic login based on a files properties
	 *  -- "vsnum" for vsnumber, "pin" for pin, "longphrase" for long phrase, and
	 *  "passphrase" for the main passphrase.
	 */
	@Override
	public boolean parseCommand(String cmd) {
		int flagIdx;

		// A null or empty command fails before any per-command state is reset.
		if (cmd == null || cmd.isEmpty()) {
			m_ParsedOk = false;
			m_ErrMsg = "Empty command";
			return false;
		}
		
		// All per-command state is reset so values from an earlier login do not carry over. The
		// long-phrase and passphrase arrays are left as they are, but with their prompt flags true
		// they are prompted for or replaced before use.
		m_ErrMsg = "";
		m_CommandLine = new String (cmd);
		m_EnteredPIN = "";
		m_EnteredVS = "";
		m_PromptPassphrase = true;
		m_PromptLongPhrase = true;
		m_PromptPIN = true;
		m_PromptVS = true;
		m_ParsedOk = true;
		
		// Drop replies kept from the previous execution.
		m_LoginBlob = null;
		m_LPchallenge = null;
		
		// Creating the ArrayList for argument searching is
		// unsightly.
		String[] loginArgs = m_CommandLine.split("\\s+");
		ArrayList<String> allArgs = new ArrayList<String>(loginArgs.length);
		for (int iii=0; iii<loginArgs.length; iii++)
			allArgs.add(loginArgs[iii]);

		// The file supplies all four credentials. Each missing key sets m_ErrMsg, so the last
		// missing one is reported, and every key is checked before returning. Flags handled below
		// run afterwards, so they override file values.
		flagIdx = allArgs.indexOf("-a");
		if (flagIdx != -1) {
			File loginPrefs = new File (m_Shell.getLogDir(), M_LoginProperties);
			Properties loginProps = new java.util.Properties();
			FileInputStream fis = null;
			try {
				fis = new FileInputStream (loginPrefs);
				loginProps.load(fis);
				fis.close();
			} catch (FileNotFoundException fnfe) {
				m_ErrMsg = "Could not find login prefs file, " + loginPrefs;
				m_Shell.log().error(m_ErrMsg, fnfe);
				m_ParsedOk = false;
				return false;
			} catch (IOException ioe) {
				m_ErrMsg = "Could not read login preferences";
				m_Shell.log().error(m_ErrMsg, ioe);
				m_ParsedOk = false;
				return false;
			}
			String vsNum = loginProps.getProperty(M_VSNumKey);
			if (vsNum == null) {
				m_ErrMsg = "VS number not specified for auto-login";
				m_ParsedOk = false;
			} else {
				m_EnteredVS = vsNum;
				m_PromptVS = false;
			}
			String pin = loginProps.getProperty(M_PINKey);
			if (pin == null) {
				m_ErrMsg = "PIN not specified for auto-login";
				m_ParsedOk = false;
			} else {
				m_EnteredPIN = pin;
				m_PromptPIN = false;
			}
			String lphrase = loginProps.getProperty(M_LPhraseKey);
			if (lphrase == null) {
				m_ErrMsg = "long-phrase not specified for auto-login";
				m_ParsedOk = false;
			} else {
				m_EnteredLongPhrase = lphrase.getBytes();
				m_PromptLongPhrase = false;
			}
			String pphrase = loginProps.getProperty(M_PPhraseKey);
			if (pphrase == null) {
				m_ErrMsg = "passphrase not specified for auto-login";
				m_ParsedOk = false;
			} else {
				m_EnteredPassphrase = pphrase.getBytes();
				m_PromptPassphrase = false;
			}
			if (!m_ParsedOk)
				return false;
		}
				
		// Do voucher safe number, which must contain a '-' and
		// must not start with one.
		flagIdx = allArgs.indexOf("-v");
		if ( flagIdx != -1) {
			try {
				// The value is the next token; IndexOutOfBoundsException means the flag was the
				// last token.
				m_EnteredVS = allArgs.get(flagIdx+1);
			} catch (IndexOutOfBoundsException ioobe) {
				m_ErrMsg = "-v specified without VS number";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				// A VS number has to contain '-' and must not start with one, so "-v -p 1234"
				// rejects "-p" as the value instead of taking the next flag.
				if (m_EnteredVS.startsWith("-") || 
					m_EnteredVS.indexOf('-') == -1) {
					m_ErrMsg = "improper VS number, " + m_EnteredVS;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk)
				return false;
			m_PromptVS = false;
		}
		
		// Do PIN.
		flagIdx = allArgs.indexOf("-p");
		if (flagIdx != -1) {
			try {
				m_EnteredPIN = allArgs.get(flagIdx+1);
			} catch (IndexOutOfBoundsException ioobe) {
				m_ErrMsg = "-p specified without PIN";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				// Only a leading '-' is rejected here, so a following flag is not mistaken for the
				// PIN; the numeric check happens at the end.
				if (m_EnteredPIN.startsWith("-") ) {
					m_ErrMsg = "improper PIN, " + m_EnteredPIN;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk)
				return false;
			m_PromptPIN = false;
		}

		// Do long-phrase.
		flagIdx = allArgs.indexOf("-l");
		if ( flagIdx != -1) {
			String enteredLP = "";
			try {
				enteredLP = allArgs.get(flagIdx+1);
			} catch (IndexOutOfBoundsException ioobe) {
				m_ErrMsg = "-l specified without long-phrase";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				if (enteredLP.startsWith("-")) {
					m_ErrMsg = "improper long-phrase, " + enteredLP;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk)
				return false;
			m_EnteredLongPhrase = enteredLP.getBytes();
			m_PromptLongPhrase = false;
		}
		
		// Do full passphrase argument.
		flagIdx = allArgs.indexOf("-h");
		// Unlike the other flags, the passphrase value is not checked for a leading '-'.
		if (flagIdx != -1) {
			String enteredPP = "";
			try {
				enteredPP = allArgs.get(flagIdx+1);
			} catch (IndexOutOfBoundsException ioobe) {
				m_ErrMsg = "-h specified without passphrase";
				m_ParsedOk = false;
			}
			if (!m_ParsedOk)
				return false;
			m_EnteredPassphrase = enteredPP.getBytes();
			m_PromptPassphrase = false;
		}

		// Do user prompts, if needed.
		BufferedReader inpRdr = m_Shell.getInput();
		
		// VS#
		if (m_PromptVS) {
			// In script mode nothing is printed or read, so the empty VS number fails the check
			// below.
			if (!m_Shell.scriptMode()) {
				System.out.print("Enter voucher safe number: ");
				try {
					m_EnteredVS = inpRdr.readLine();
				} catch (IOException ioe) {
					m_ParsedOk = false;
					return false;
				}
			}
			// A prompted VS number must be present (readLine gives null at end of input),
			// non-empty, and contain '-'.
			if (m_EnteredVS == null || m_EnteredVS.isEmpty() || m_EnteredVS.indexOf('-') == -1) {
				m_ParsedOk = false;
				m_ErrMsg = "missing VS#";
				return false;
			}
			m_PromptVS = false;
		}
		
		// append the preferred publisher if '@' wasn't present on any entry.
		int atIdx = m_EnteredVS.indexOf('@');
		if (atIdx == -1) {
			m_EnteredVS += m_Shell.getUserPreferences().getPrefPublisher();
		}
		
		// PIN
		if (m_PromptPIN) {
			if (!m_Shell.scriptMode()) {
				System.out.print("Enter PIN: ");
				try {
					m_EnteredPIN = inpRdr.readLine();
				} catch (IOException ioe) {
					m_ParsedOk = false;
					return false;
				}
			}
			// In script mode the PIN stays "" and fails here.
			if (m_EnteredPIN.isEmpty()) {
				m_ParsedOk = false;
				m_ErrMsg = "missing PIN";
				return false;
			}
			m_PromptPIN = false;
		}
		
		// ensure PIN an integer.
		try {
			// The parse only validates, and its value is discarded. "0123" passes, while "12a" or
			// a number beyond int range sets the error.
			Integer.valueOf(Integer.parseInt(m_EnteredPIN));
		} catch (NumberFormatException nfe) {
			m_ErrMsg = "non-numeric PIN, " + m_EnteredPIN;
			m_ParsedOk = false;
		}
		
		// At this point only the PIN check can have made the parse fail.
		return m_ParsedOk;
	}

	/**
	 *  executeCommand sends the OFS login interaction, consisting
	 *  of REQ/REP_initiate_login and REQ/REP_perform_login
	 *  packet/message pairs.  We're synchronzed as we're modifying
	 *  conversation/session state.  If we're not connected to
	 *  the OFS, we go no further.
	 *  
	 *  @see org.renritro.cli.parser.CommandParser#executeCommand()
	 */
	@Override
	public synchronized boolean executeCommand() {
		BufferedReader inpRdr;
		
		// Runs only after parseCommand succeeded, since it uses the fields the parse filled.
		if (!m_ParsedOk) {
			m_Shell.log().error("Attempt to execute command which failed parse");
			return false;
		}
		
		// m_Busy stays true for the whole exchange, and each later return path sets it back to
		// false.
		m_Busy = true;
		m_ErrMsg = "";
		// The current VS number is read before doLogout so the message can name it. The logout
		// happens even if the new login then fails.
		String vs = m_Shell.getLoginSecrets().getVSnumber();
		m_Shell.doLogout();
		if (vs != null && !vs.isEmpty() && !m_Shell.scriptMode())
			System.out.println("Logged out of VS " + vs);
		
		// In webserver mode the login semaphore is set to the new VS number, and login stops if
		// its lock cannot be acquired.
		if (m_Shell.webserverMode()) {
			VsSemaphore sem = m_Shell.getLoginSemaphore();
			sem.configVSnumber(m_EnteredVS);
			if (!sem.acquireLock()) {
				m_ErrMsg = "VS# " + m_EnteredVS + " appears to be already in use";
				m_Busy = false;
				return false;
			}
		}
		
		// Null means there was no connection or no SHA-512, and m_ErrMsg is already set; a timeout
		// comes back as an ERROR message instead.
		m_LPchallenge = sendInitLogin();
		if (m_LPchallenge == null) {
			m_Busy = false;
			return false;
		}
		
		if (m_LPchallenge.getType() == IQ.Type.ERROR) {
			m_ErrMsg = m_LPchallenge.getErrmsg() + ", code " +
				m_LPchallenge.getErrcode();
			m_Busy = false;
			return false;
		}
		
		inpRdr = m_Shell.getInput();
		
		// When prompted, the user types exactly the three challenged characters; for positions 2,
		// 5 and 7 of "abcdefgh" that is "beg".
		if (m_PromptLongPhrase) {
			System.out.print ("Enter long-phrase characters " + 
				m_LPchallenge.getLong_phrase_index1() + ", " +
				m_LPchallenge.getLong_phrase_index2() + ", and " +
				m_LPchallenge.getLong_phrase_index3() + ": ");
			String longphrase = "";
			try {
				longphrase = inpRdr.readLine();
			} catch (IOException ioe) {
				m_Busy = false;
				return false;
			}
			if (longphrase == null || longphrase.length() != 3) {
				m_ErrMsg = "Incorrect long-phrase entry";
				m_Busy = false;
				return false;
			} 
			byte[] lpEntry = longphrase.getBytes();
			m_LongPhrase1 = lpEntry[0];
			m_LongPhrase2 = lpEntry[1];
			m_LongPhrase3 = lpEntry[2];
		} else {
			// The full long-phrase must have the length the server reports, and indices are
			// 1-based: length 8 with positions 2, 5 and 7 on "abcdefgh" yields 'b', 'e' and 'g'.
			if (m_EnteredLongPhrase.length != m_LPchallenge.getLong_phrase_len()) {
				m_ErrMsg = "Incorrect long-phrase entry";
				m_Busy = false;
				return false;
			}
			m_LongPhrase1 = m_EnteredLongPhrase[m_LPchallenge.getLong_phrase_index1()-1];
			m_LongPhrase2 = m_EnteredLongPhrase[m_LPchallenge.getLong_phrase_index2()-1];
			m_LongPhrase3 = m_EnteredLongPhrase[m_LPchallenge.getLong_phrase_index3()-1];
		}
		
		// Sends the three bytes chosen above; only these characters, never the whole long-phrase,
		// go to the server.
		m_LoginBlob = sendPerformLogin();
		if (m_LoginBlob == null) {
			m_Busy = false;
			return false;
		}
		if (m_LoginBlob.getType() == IQ.Type.ERROR) {
			m_ErrMsg = m_LoginBlob.getErrmsg() + ", code " + 
				m_LoginBlob.getErrcode();
			m_Busy = false;
			return false;
		}
		
		// The passphrase is needed only after the server has accepted the long-phrase characters.
		// In script mode it stays "" and fails.
		if (m_PromptPassphrase) {
			String passphrase = "";
			if (!m_Shell.scriptMode()) {
				System.out.print("Enter full passphrase: ");
				try {
					passphrase = inpRdr.readLine();
				} catch (IOException ioe) {
					m_Busy = false;
					return false;
				}
			}
			if (passphrase == null || passphrase.isEmpty()) {
				m_ErrMsg = "missing passphrase";
				m_Busy = false;
				return false;
			}
			m_EnteredPassphrase = passphrase.getBytes();
			m_PromptPassphrase = false;
		}
		
		// decodeLoginblob sets its own m_ErrMsg on failure.
		if (!decodeLoginblob(m_LoginBlob.getLoginblob())) {
			m_Busy = false;
			return false;
		}
		
		// Runs after the secrets are loaded, because the request takes the publisher from
		// VsSecrets.
		if (!retrieveNetworkConfig()) {
			m_ErrMsg = "Timeout obtaining network endpoints, cannot proceed";
			m_Busy = false;
			return false;
		}
		
		m_ExecResult = "Logged into VS " + m_EnteredVS;
		m_Busy = false;
		return true;
	} // ..... end executeCommand.
	
	private OFSMessage sendInitLogin() {
		XMPPConnection conn = m_Shell.getOFSConnection();
		// Without a live connection nothing is built or sent.
		if (conn == null || !conn.isConnected()) {
			m_ErrMsg = "No OFS connection, cannot initiate login";
			return null;
		}
		
		VsState stData = m_Shell.getVsState();
		
		OFSMessage logSt = new OFSMessage();
		logSt.setType(IQ.Type.GET);
		logSt.setFrom(conn.getUser());
		logSt.setTo(conn.getServiceName());
		// The packet ID ("login_" plus the next counter value) is what the collector below filters
		// on to match the reply.
		logSt.setPacketID("login_" + stData.getNextOFSid());
		logSt.setOpcode("REQ_initiate_login");
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException nsae) {
			m_ErrMsg = "Can't build SHA-512 hash";
			m_Shell.log().error(m_ErrMsg, nsae);
			return null;
		}
		// The hash key is SHA-512 over the VS number (with its publisher suffix) and then the PIN,
		// base64-encoded without line breaks. vsNum[1] is the text between the first and second
		// '@'.
		String[] vsNum = m_EnteredVS.split("@");
		md.update(m_EnteredVS.getBytes());
		md.update(m_EnteredPIN.getBytes());
		String hashKey = StringUtils.encodeBase64(md.digest(), false);
		logSt.setHashkey(hashKey);
		String pub = vsNum[1];
		
		// get full name of publisher.
		for (String vPub : m_Shell.getSupportedPubs()) {
			if (vPub.endsWith(pub))
				logSt.setVoucher_publisher(vPub);
		}
		
		// set packet collector and send login packet.
		PacketIDFilter pFilter = new PacketIDFilter(logSt.getPacketID());
		// The collector is created before sending so the reply cannot arrive unseen.
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(logSt);
		// sendPerformLogin later reads this message back through getLastSentOFS so it can reuse
		// the hash key.
		stData.setLastActivity(logSt);

		// gather server response and return.
		Packet trial = repColl.nextResult(m_Shell.getTimeout());
		// Cancelling stops the collector from gathering further packets once the wait is over.
		repColl.cancel();
		
		OFSMessage rep = null;
		if (trial != null) {
			if (!(trial instanceof OFSMessage))
				m_Shell.log().error("Bad OFS reply on lp challenge: " + trial.toXML());
			else
				rep = (OFSMessage) trial;
		}
		// A timeout or a non-OFSMessage reply becomes a locally made ERROR reply (code 504, "timed
		// out") addressed as if from the server, so executeCommand handles every failure the same
		// way.
		if (rep == null) {
			rep = new OFSMessage();
			rep.setOpcode("REP_long-phrase_challenge");
			rep.setFrom(logSt.getTo());
			rep.setTo(logSt.getFrom());
			rep.setPacketID(logSt.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			stData.setLastActivity (rep);
		}
		return rep;
	} // ..... end sendInitLogin.
	
	private OFSMessage sendPerformLogin() {
		// The connection is not checked here; executeCommand only calls this after sendInitLogin
		// returned a non-error reply.
		XMPPConnection conn = m_Shell.getOFSConnection();
		VsState stData = m_Shell.getVsState();
		
		String hashKey = null;
		// The hash key from the preceding REQ_initiate_login is reused when that was the last
		// message sent. Otherwise it is recomputed the same way, which gives the same value for
		// the same VS number and PIN.
		OFSMessage lastToOfs = stData.getLastSentOFS();
		if (lastToOfs != null && 
			lastToOfs.getOpcode().equalsIgnoreCase("REQ_initiate_login"))
			hashKey = lastToOfs.getHashkey();
		else {
			MessageDigest md = null;
			try {
				md = MessageDigest.getInstance("SHA-512");
			} catch (NoSuchAlgorithmException nsae) {
				m_ErrMsg = "Can't build SHA-512 hash";
				m_Shell.log().error(m_ErrMsg, nsae);
				return null;
			}
			md.update(m_EnteredVS.getBytes());
			md.update(m_EnteredPIN.getBytes());
			hashKey = StringUtils.encodeBase64(md.digest(), false);
		}
		
		OFSMessage perfLogin = new OFSMessage();
		perfLogin.setType(IQ.Type.GET);
		perfLogin.setFrom(conn.getUser());
		perfLogin.setTo(conn.getServiceName());
		perfLogin.setPacketID("login_" + stData.getNextOFSid());
		perfLogin.setOpcode("REQ_perform_login");
		perfLogin.setHashkey(hashKey);
		perfLogin.setLong_phrase_char1(m_LongPhrase1);
		perfLogin.setLong_phrase_char2(m_LongPhrase2);
		perfLogin.setLong_phrase_char3(m_LongPhrase3);
		
		PacketIDFilter pFilter = new PacketIDFilter(perfLogin.getPacketID());
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(perfLogin);
		stData.setLastActivity(perfLogin);
		
		Packet trial = repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		OFSMessage rep = null;
		if (trial != null) {
			if (!(trial instanceof OFSMessage))
				m_Shell.log().error("Bad OFS reply performing login: " + trial.toXML());
			else
				rep = (OFSMessage) trial;
		}
		// Timeout handling matches sendInitLogin, except that the made-up reply carries opcode
		// REP_login-blob.
		if (rep == null) {
			rep = new OFSMessage();
			rep.setOpcode("REP_login-blob");
			rep.setFrom(perfLogin.getTo());
			rep.setTo(perfLogin.getFrom());
			rep.setPacketID(perfLogin.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		} else {
			stData.setLastActivity(rep);
		}
		return rep;
	} // .... end sendPerformLogin.
	
	/**
	 * Retrieve configured network endpoints from the OFS and hand the
	 * reply to the shell's OFS listener.
	 * @return false if no reply arrived within the timeout
	 */
	private boolean retrieveNetworkConfig() {
		XMPPConnection conn = m_Shell.getOFSConnection();
		VsState stateData = m_Shell.getVsState();

		OFSMessage netDisco = new OFSMessage();
		netDisco.setType(IQ.Type.GET);
		netDisco.setFrom (conn.getUser());
		netDisco.setTo (conn.getServiceName());
		netDisco.setPacketID("disco_" + stateData.getNextOFSid());
		netDisco.setOpcode("REQ_discover_net");
		// Takes the publisher that decodeLoginblob stored in VsSecrets.
		netDisco.setVoucher_publisher(m_Shell.getLoginSecrets().getPublisher());

		PacketIDFilter pFilter = new PacketIDFilter(netDisco.getPacketID());
		PacketCollector repColl = conn.createPacketCollector(pFilter);
		conn.sendPacket(netDisco);
		stateData.setLastActivity(netDisco);

		Packet trial = repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		// instanceof is also false for null, so both a timeout and an unexpected packet type
		// return false.
		if (!(trial instanceof OFSMessage))
			return false;
		// The listener applies the reply, and true only means a reply arrived, whatever its
		// content.
		m_Shell.getOFSListener().processPacket(trial);
		return true;
	} // ..... end retrieveNetworkConfig.
	
	/**
	 *  decodeLoginblob parses the raw DES-encrypted base64
	 *  submitted by REP_perform_login packet, returning
	 *  false if parsing, loading and parameter setting fails.
	 *  If true, the login secrets are accessible via VsSecrets.
	 *  
	 *  Once decoded and parsed, we generate a hashkey from the
	 *  VS#, PIN and passphrase, which is remembered and
	 *  retrieved via VsSecrets.
	 */
	public boolean decodeLoginblob (String blob) {
		
		// An empty blob is rejected before decryption is attempted.
		if (blob.isEmpty()) {
			m_ErrMsg = "Cannot decode empty login secrets blob";
			return false;
		}
		// The blob is decrypted with the full passphrase as key material, and a null or empty
		// result is treated as a credential mismatch.
		String decode = 
			EncodingUtils.getStrFromBase64DESEnc(blob, m_EnteredPassphrase);
		if (decode == null || decode.isEmpty()) {
			m_ErrMsg = "no match using entered long-phrase and passphrase";
			return false;
		}
		
		// Build a mini-blob to allow dom4j parsing, then parse each element to
		// enable setting of VsSecrets parameters.  Require voucher publisher
		// and cert to be present, and fetch them first.  Note that the caller
		// originally supplied the VS#, which we use to set the VsSecrets VS#.
		String clearBlob = "<secret_details>\n" + decode + "</secret_details>\n";
		Element detElt = EncodingUtils.buildElement(clearBlob);
		if (detElt == null) {
			m_ErrMsg = "Could not parse login blob details";
			return false;
		}
		
		String      publisher = null;
		X509Certificate cert  = null;
		PrivateKey  privKey   = null;
		String vouchIndex     = null;
		String vouchRdStr     = null;
		String receiptIndex   = null;
		String  recRwStr      = null;
		String vtRwStr        = null;
		
		try {
			// Each missing or unparseable required element throws DocumentException so that every
			// failure goes through the single catch below. The index elements may be empty, but
			// the publisher and the capability strings may not.
			Element pubElt = detElt.element("voucher_publisher");
			if (pubElt == null)
				throw new DocumentException ("Missing voucher_publisher element");
			publisher = pubElt.getTextTrim();
			if (publisher.isEmpty())
				throw new DocumentException("Empty voucher_publisher field");

			// the cert arrives without its line breaks, with spaces
			// in their place.
			Element certElt = detElt.element("certificate");
			if (certElt == null)
				throw new DocumentException ("Could not find certificate in login blob");
			// Spaces are turned back into line breaks and BEGIN/END lines are added so the
			// certificate text is in PEM form again.
			String certRawBase64 = certElt.getTextTrim().replace (' ', '\n');
			
			// post-process -- put on the BEGIN/END lines.
			String certStr = 
			    "-----BEGIN CERTIFICATE-----\n" + certRawBase64 + "\n" +
			    "-----END CERTIFICATE-----";

			cert = EncodingUtils.getCertFromBase64Str(certStr);
			if (cert == null)
				throw new DocumentException("Could not parse certificate in login blob");

			Element keyElt =  detElt.element("private_key");
			if (keyElt == null)
				throw new DocumentException("Could not find private key in login blob");
			privKey = EncodingUtils.getPrivkeyFromBase64Str(keyElt.getTextTrim());
			if (privKey == null)
				throw new DocumentException("Could not parse private key in login blob");

			Element vtIdxElt =    detElt.element("voucher_index");
			if (vtIdxElt == null)
				throw new DocumentException("Missing voucher/token index in login blob");
			vouchIndex = vtIdxElt.getTextTrim();

			Element vtReadElt =   detElt.element("voucher_rd_cap");
			if (vtReadElt == null)
				throw new DocumentException("Could not find voucher/token read cap in login blob");
			vouchRdStr = vtReadElt.getTextTrim();
			if (vouchRdStr.isEmpty())
				throw new DocumentException("Empty voucher/token read cap in login blob");

			Element rpIdxElt =    detElt.element("receipts_index");
			if (rpIdxElt == null)
				throw new DocumentException("Missing receipts/payments index in login blob");
			receiptIndex = rpIdxElt.getTextTrim();

			Element rpRwElt =     detElt.element("receipts_rw_cap");
			if (rpRwElt == null)
				throw new DocumentException("Could not find receipts/payments read-write cap in login blob");
			recRwStr = rpRwElt.getTextTrim();
			if (recRwStr.isEmpty())
				throw new DocumentException("Null receipts/payments read-write cap in login blob");

			Element vtRwElt = detElt.element("voucher_rw_cap");
			if (vtRwElt == null)
				throw new DocumentException("Could not find voucher/token read-write cap in login blob");
			vtRwStr = vtRwElt.getTextTrim();
			if (vtRwStr.isEmpty())
				throw new DocumentException("Null voucher/token read-write cap in login blob");

		} catch (DocumentException de) {
			m_ErrMsg = "Login blob parse error";
			m_Shell.log().error(m_ErrMsg, de);
			return false;
		}
		
		// generate hashkey for the login secrets.
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-512");
		} catch (NoSuchAlgorithmException nsae) {
			m_ErrMsg = "Cannot find SHA-512 hash algorithm";
			m_Shell.log().error(m_ErrMsg, nsae);
			return false;
		}
		// Unlike the protocol hash key, this one also covers the passphrase, so it differs from
		// the key sent to the OFS.
		md.reset();
		md.update(m_EnteredVS.getBytes());
		md.update(m_EnteredPIN.getBytes());
		md.update(m_EnteredPassphrase);
		byte[] dhtHash = md.digest();
		String hashStr = StringUtils.encodeBase64(dhtHash, false);
		
		// set up VsSecrets, but *don't* commit.
		VsSecrets secrets = m_Shell.getLoginSecrets();
		if (!secrets.initialize (m_EnteredVS, cert, privKey, 
				vouchIndex.toCharArray(), vouchRdStr.toCharArray(),
				receiptIndex.toCharArray(), recRwStr.toCharArray(), 
				hashStr.toCharArray(), vtRwStr)) {
			m_ErrMsg = "Error initializing login secrets block";
			return false;
		}
		secrets.setPublisher (publisher);
		
		// Store the publisher part from '@' on as the preferred
		// publisher.
		VSPreferences vsp = m_Shell.getUserPreferences();
		// The preference is stored from '@' on, so "name@x" saves "@x", which parseCommand appends
		// to later VS numbers lacking '@'.
		int atIdx = publisher.indexOf('@');
		vsp.setPrefPublisher(publisher.substring(atIdx));
		vsp.commit();
		// The logged-in flag is set only after the secrets and preferences have been stored.
		m_Shell.getVsState().setLoggedIn(true);
		return true;
	} // ..... end decodeLoginblob.
	
	@Override
	protected void finalize() throws Throwable {
		// The byte arrays are overwritten in place; Strings cannot be overwritten, so only their
		// references are dropped. super.finalize runs in the finally block whatever happens here.
		try {
			if (m_EnteredLongPhrase != null)
				Arrays.fill(m_EnteredLongPhrase, (byte) 0);
			if (m_EnteredPassphrase != null)
				Arrays.fill(m_EnteredPassphrase, (byte) 0);
			m_EnteredVS = null;
			m_EnteredPIN = null;
			m_LongPhrase3 = 0;
			m_LongPhrase2 = 0;
			m_LongPhrase1 = 0;
		} finally {
			super.finalize();
		}
	}
	
} // ............ end LoginParser class.
