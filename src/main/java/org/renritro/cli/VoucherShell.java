package org.renritro.cli;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.ProviderManager;
import org.renritro.cli.parser.ListParser;
import org.renritro.cli.parser.ProcessCommand;
import org.renritro.cli.parser.ReceiveParser;

/**
 * Application class for the Voucher Safe Command Line client.
 * Intended to be run directly from the jar file as the main class.
 * @version 1.0.2
 */
public final class VoucherShell {

	/** Constant for name of subdirectory for vouchers, used by this class to create string for log file location
	 * @see VoucherShell#m_LogDir */
	public static final String M_VSCSubdir = "vouchers";

	/** name of the runtime configuration file for VSC CLI shell	 */
	public static final String M_RCFileName = ".vshrc";

	/** Default host of the Oblivion File System XMPP server */
	private static final String M_DefaultOFShost = "ofs.wallet-net.example";

	/** Default port of the Oblivion File System XMPP server */
	private static final int M_DefaultOFSport = 5233;

	/** Default XMPP domain of the Oblivion File System */
	private static final String M_DefaultOFSdomain = "ofs.wallet-net.example";

	/** What version is this? */
	public static final String M_VersionString = "1.0.2 21/February/2018";

	/** Top level directory for logs generated during operation
	 * <br>Can be set by external application before calling {@link VoucherShell#initialize(String[])}
	 */
	public File m_LogDir;

	/** Logon data and other sensitive login data */
	private VsSecrets m_LoginSecrets;

	/** Login semaphore, used to prevent multiple simultaneous logins
	 *
	 */
	private VsSemaphore m_LoginSemaphore;

	/** Stores the running state of the application
	 *
	 */
	private VsState m_StateData;

	/** Registry of providers for custom XMPP message types used in VSC payment protocol */
	private ProviderManager m_ProviderManager;

	/** Coordinates XMPP requests on the connection to the Oblivion File System
	 *  and provides error handling for OFS responses.
	 *  @see OFSListener
	 */
	private OFSListener m_OFSListener;

	/** Coordinates XMPP requests on the connection to the Public Key Server
	 * and provides error handling for PKS responses.
	 * @see PKSListener */
	private PKSListener m_PKSListener;

	/** Retrieves payment data refs from the distributed hash table
	 * @see DHTListener
	 */
	private DHTListener m_DHTListener;

	/** Downloads payment record XML bundles from the storage distribution service
	 * @see SDSListener
	 */
	private SDSListener m_SDSListener;

	/** Coordinates XMPP requests on the connection to the VSC web wallet interface
	 * @see WebListener
	 */
	private WebListener m_WebListener;

	/** Recognizes XMPP requests to be processed by the VSC web wallet interface
	 * @see WebListener
	 */
	private PacketFilter m_WebMsgFilter;

	/** Module to track asset prices obtained from the Oblivion File System
	 * @see VPAssetConfig
	 */
	private AssetPriceCache m_PricingModule;

	/** Caches spent tokens obtained in voucher issuance step until we receive signed receipt.
	 * @see SpentTokenCache
	 */
	private SpentTokenCache m_SpentCache;

	/** User-adjustable preferences */
	private VSPreferences m_UserPrefs;

	/** Inactivity timer
	 * @see InactivityTimer
	 */
	private Timer m_InactivityTimer;

	/** Main connection object for the Oblivion File System XMPP server */
	private XMPPConnection m_OFSConnection;

	/** Error log as distinguished from issued vouchers log
	 *
	 */
	private Log m_Log;

	/** Long term inactivity timer handler
	 *
	 */
	private InactivityTimer m_TimerClass;

	/** Connection listener for the Oblivion File System XMPP server */
	private OFSConnListener m_OFSConnectListener;

	/** Hostname in Internet DNS of default XMPP server used as Oblivion File System
	 *
	 */
	private String m_OFShost;

	/** Main port number at m_OFShost for the Oblivion File System XMPP server */
	private int m_OFSport;

	/** DNS name of domain used for default XMPP server for Oblivion File System
	 *
	 */
	private String m_OFSdomain;

	/** Was last OFS login successful via XMPP protocol?
	 *
	 */
	private boolean m_OFSConnectStat;

	/** List of currently supported publishers for logging on to the Oblivion File System */
	private List<String> m_AllPublishers;

	/** Parser for the command line */
	private ProcessCommand m_CommandProcessor;

	/** Batch update table for voucher model
	 *
	 */
	private VoucherTableModel m_VoucherModel;

	/** Batch update table for token model
	 *
	 */
	private TokenTableModel m_TokenModel;

	/** Batch update table for receipt model
	 *
	 */
	private ReceiptTableModel m_ReceiptModel;

	/** Batch update table for recieved payment model
	 *
	 */
	private PaymentTableModel m_PaymentTableModel;

	/** Interactive command line prompt loop terminator control flag */
	private boolean m_ReadyToExit;

	/** Running unattended script mode control flag
	 * True if we are not interactive and print no prompt on system.out */
	private boolean m_ScriptMode;

	/** Running in webserver mode control flag */
	private boolean m_WebserverMode;

	/** Input on which to receive commands to process from the user.
	 * Default is standard input (usually keyboard).
	 */
	private BufferedReader m_Input;

	/** Periodic task which logs the user out after the configured period of inactivity
	 * @see TimerTask
	 */
	protected class InactivityTimer extends TimerTask {

		/**
		 * Constructs an inactivity timer
		 */
		public InactivityTimer() {
		}

		@Override
		public void run() {

			// The timer may still run after shutdown has cleared the state data, so this returns
			// without acting.
			if( m_StateData == null ) {
				m_Log.error( "Inactivity timer has no state data available" );
				return;
			}
			// A session that is not logged in is never expired.
			if( m_StateData.isLoggedIn() == false ) return;

			int inactMin = m_UserPrefs.getInactivity(); // minutes!
			// The preference is in minutes and is converted to seconds here; for example, 15
			// minutes gives 900 seconds.
			if( m_StateData.isExpired( inactMin * 60 ) ) {

				if( m_ScriptMode == false )
					System.out.println( "Auto logout" );
				else
					m_Log.debug( "Auto logout" );
				// The logout goes through the command processor just like a typed command, with
				// parse always before process.
				m_CommandProcessor.parseCommand( "logout" );
				m_CommandProcessor.processCommand( "logout" );
			}
		}
	}

	/** Listener class for the VSH to receive OFS connection notifications. <br>
	 * Details:  Logs connection problems and logs the user out if reconnection fails.
	 */
	private class OFSConnListener implements ConnectionListener {

		/**
		 * Constructs the connection listener
		 */
		public OFSConnListener() {
		}

		/**
		 * A normal close is ignored; only error closes and failed reconnections are acted on.
		 */
		@Override
		public void connectionClosed() {
		}

		@Override
		public void connectionClosedOnError(Exception excep) {
			m_Log.error( "OFS connection lost - Not ready", excep );
		}

		@Override
		public void reconnectingIn( int secs ) {
			m_Log.debug( "Reconnecting to OFS in " + secs + " seconds" );
		}

		@Override
		public void reconnectionFailed( Exception excep ) {
			m_Log.error("OFS reconnection failed - Not ready", excep );
			if( m_StateData != null ) {
				// A failed reconnection logs the user out only if one is logged in.
				if( m_StateData.isLoggedIn() ) doLogout();
			}
		}

		@Override
		public void reconnectionSuccessful() {

			if( m_StateData == null ) return;
			// Listeners are re-registered only when no user is logged in; a logged-in session is
			// left as it is.
			if( m_StateData.isLoggedIn() == false ) {
				// Can't do anonymous commands again without re-establishing
				// with listeners.
				m_OFSConnection.addPacketListener( m_WebListener, m_WebMsgFilter );
				m_OFSConnection.addConnectionListener( m_OFSConnectListener );
				m_PricingModule.run();
			}
		}
	}

	/**
	 * Constructor for the client application.
	 * @param input input on which to receive commands to process. Default is standard input (keyboard).
	 * @param logfile just the logfile name. filename extension ".log" and file path is added by this constructor
	 * The VSH will place the logfile in the user's home directory under a standard approved location.
	 */
	public VoucherShell( InputStream input, String logfile ) {

		String home = null;
		String os = null;
		try {
			os = System.getProperty( "os.name" );
			home = System.getProperty( "user.home" );
		} catch( SecurityException se ) {
			// last ditch effort
			System.err.println( "Could not look up user home: " + se.getMessage() );
			// If the properties cannot be read, Linux-style paths are assumed.
			os = "Linux";
			home = "$HOME";
		}

		boolean onWin = os.startsWith( "Win" );
		String logDir = null;
		String altLogDir = null;
		if( onWin ) {
			// On Windows, USERPROFILE is tried first and the user.home property is the fallback.
			logDir = System.getenv("USERPROFILE" ) + File.separator + M_VSCSubdir;
			altLogDir = home + File.separator + M_VSCSubdir;
		} else {
			// Elsewhere the directory is hidden under home, for example ~/.vouchers.
			logDir = home + File.separator + "." + M_VSCSubdir;
			altLogDir = logDir; // unused
		}
		File logD = new File( logDir );
		if( logD.exists() == false ) {
			try {
				if( logD.mkdirs() == false ) {
					if( onWin ) {
						// When the Windows fallback is used, m_LogDir points at altLogDir.
						logD = new File( altLogDir );
						if( logD.exists() == false ) {
							if( logD.mkdirs() == false ) {
								System.err.println( "Could not create logfile directory "
										+ logDir + " or " + altLogDir );
							}
						}
					}
					else System.err.println( "Could not create logfile directory " + logDir );
				}
			} catch( SecurityException se ) { System.err.println( "Error creating log dir: " + se.getMessage() ); }
		}

		String logFile = null;
		// A non-empty log name turns on script mode; for example, "batch" gives
		// <logDir>/batch.log.
		if( (logfile != null) && (logfile.isEmpty() == false) ) {
			logFile = logD + File.separator + logfile + ".log";
			m_ScriptMode = true;
		}
		else logFile = logD + File.separator + "errors.log";

		m_Log = new Log( logFile );
		m_Log.Init();
		m_LogDir = logD;
		m_ProviderManager = ProviderManager.getInstance();
		m_TimerClass = new InactivityTimer();
		m_OFSConnectListener = new OFSConnListener();
		m_OFShost = new String( M_DefaultOFShost );
		m_OFSport = M_DefaultOFSport;
		m_OFSdomain = new String( M_DefaultOFSdomain );

		// A null input stream means commands are read from standard input.
		if( input == null ) m_Input = new BufferedReader( new InputStreamReader( System.in ) );
		else m_Input = new BufferedReader( new InputStreamReader( input ) );
	}

	/**
	 * Entry point: creates the shell, initializes it with the command line arguments
	 * and runs the interactive command loop.
	 * @param args command line flags and arguments.
	 */
	public static void main( String[] args ) {

		VoucherShell vscApp = new VoucherShell( null, null );
		vscApp.initialize( args );
		vscApp.mainLoop();
		// The exit ends the process once the loop returns, even if other threads are still
		// running.
		System.exit( 0 );

	}

	/**
	 * Initialize voucher safe client
	 * @param args arguments from command line
	 */
	public void initialize( String[] args ) {

		if( m_ScriptMode == false ) System.out.println( "Welcome to the Voucher Safe Command Line Client" );

		m_StateData = new VsState();
		m_LoginSecrets = new VsSecrets();
		initModels();
		m_LoginSemaphore = new VsSemaphore( this );

		OFSMessageProvider ofsProvider = null;
		// This check uses the script mode set by the constructor, before the arguments are read,
		// so -w or --web has no effect on whether these providers are registered.
		if( m_ScriptMode == false ) {
			ofsProvider = new OFSMessageProvider();
			m_ProviderManager.addIQProvider( "vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs", ofsProvider );
			PKSMessageProvider pksProvider = new PKSMessageProvider();
			m_ProviderManager.addIQProvider( "sys_pks", "jabber:iq:voucher-safe#sys-pks", pksProvider );
			DHTMessageProvider dhtProvider = new DHTMessageProvider();
			m_ProviderManager.addIQProvider( "vsc_dht", "jabber:iq:voucher-safe#vsc-dht", dhtProvider );
			SDSMessageProvider sdsProvider = new SDSMessageProvider();
			m_ProviderManager.addIQProvider( "vsc_sds", "jabber:iq:voucher-safe#vsc-sds", sdsProvider );
			WebMessageProvider webProvider = new WebMessageProvider();
			m_ProviderManager.addExtensionProvider( "web_vsc", "jabber:message:voucher-safe#web-vsc", webProvider );
		}
		m_OFSListener = new OFSListener( this ); // started on login
		m_PKSListener = new PKSListener( this );
		m_DHTListener = new DHTListener( this );
		m_SDSListener = new SDSListener( this );
		m_WebListener = new WebListener( ); // started on login
		// The filter accepts only messages of type normal that carry the web_vsc extension.
		m_WebMsgFilter = new PacketFilter(){
			@Override
			public boolean accept( Packet packet ) {
				if( packet instanceof org.jivesoftware.smack.packet.Message ) {
					Message msg = (Message) packet;
					if( msg.getType() == Message.Type.normal ) {

						// Obtain the extension defined with namespace "jabber:message:voucher-safe#web-vsc"
						PacketExtension vscWebExt = msg.getExtension( "web_vsc", "jabber:message:voucher-safe#web-vsc" );
						if( vscWebExt != null ) return true;
					}
				}
				return false;
			}
		};

		m_PricingModule = new AssetPriceCache( this );

		// Now try to read RC file
		m_UserPrefs = new VSPreferences( this, M_RCFileName );
		m_UserPrefs.load();

		m_CommandProcessor = new ProcessCommand( this );

		String altSTcache = "";
		String bagField = "";
		String bagValue = "";
		String vsNum = "";
		boolean argErr = false;
		// A flag's value is read as args[i+1], or "" after the last argument, without advancing i,
		// so the next pass also tests that value against the flag names.
		for( int i = 0; i < args.length; i++ ) {

			String arg = args[i];
			String next = (i + 1 < args.length) ? args[i+1] : "";
			if( arg.equals( "--version" ) ) {

				m_CommandProcessor.parseCommand( "version" );
				m_CommandProcessor.processCommand( "version" );
				// --version prints the version and exits at once, so any later arguments are never
				// examined.
				System.exit( 0 );
			} else if( arg.equals( "-h" ) ) {

				// set the OFS host
				m_OFShost = next;
			} else if( arg.equals( "-x" ) ) {

				// set the OFS domain
				m_OFSdomain = next;
			} else if( arg.equals( "-p" ) ) {

				// OFS port
				String port = next;
				Integer pnum = null;
				try {

					pnum = Integer.parseInt( port );
					m_OFSport = pnum;
				}
				catch( NumberFormatException nfe ) {

					m_Log.error( "Invalid OFS port " + port, nfe );
					argErr = true;
				}
			}
			else if( arg.equals( "-t" ) ) {

				altSTcache = next;
			} else if( arg.equals( "-w" ) || arg.equals( "--web" ) ) {

				m_WebserverMode = true;
				m_ScriptMode = true;
			} else if( arg.equals( "-v" ) ) {

				// -v and -b are checked at the moment they are seen, so they are accepted only
				// when -w or --web comes earlier on the command line; placed before it they are
				// logged as errors.
				if( m_WebserverMode == false ) {
					m_Log.error( "Cannot specify payer VS# outside webserver mode" );
					argErr = true;
				} else {
					vsNum = next;
					// A payer VS# must be non-empty and contain a '-'.
					if( vsNum.isEmpty() || (vsNum.indexOf( '-' ) == -1) ) {
						m_Log.error( "Improper or missing payer VS# with -v flag" );
						argErr = true;
					}
				}
			} else if( arg.equals( "-b" ) ) {

				if( m_WebserverMode == false ) {
					m_Log.error( "Cannot specify payer VS# outside webserver mode" );
					argErr = true;
				} else {
					String bagPair = next;
					if( bagPair.isEmpty() || (bagPair.indexOf( ':' ) == -1) ) {
						m_Log.error( "Improper or missing field:value with -b flag" );
						argErr = true;
					} else {
						// The split must give exactly two parts; for example, "a:b:c" yields three
						// and is rejected.
						String [] pair = bagPair.split( ":" );
						if( pair.length == 2 ) {
							bagField = pair[0];
							bagValue = pair[1];
						} else {
							m_Log.error( "Parse error on -b flag key:value" );
							argErr = true;
						}
					}
				}
			}
		}

		// Argument errors are only reported; startup carries on with whatever values were parsed.
		if( argErr ) System.err.println( "Error parsing arguments, see log file" );

		m_SpentCache = new SpentTokenCache( this );
		// A spent-token file given with -t that cannot be set is fatal, and the program exits with
		// code 1.
		if( altSTcache.isEmpty() == false ) {
			if( m_SpentCache.specifySaveFile( altSTcache ) == false ) {
				m_Log.error( "Unable to set spent tokens file to " + altSTcache );
				System.exit( 1 );
			}
		}

		// Try to connect to OFS?
		if( m_UserPrefs.getConnectAtStart() || m_WebserverMode ) {
			XMPPConnection ofsConn = openOFS( m_OFShost, m_OFSport, m_OFSdomain );
			if( (ofsConn == null) || (ofsConn.isConnected() == false) )
				m_Log.error( "Unable to open connection to OFS" );
			else {
				setOFSConnection( ofsConn );
				if( m_ScriptMode == false ) {
					System.out.println( "Connected to " + ofsConn.getServiceName() + " at " +
							ofsConn.getHost() + ":" + ofsConn.getPort() );
				}
			}
		}

		// In webserver mode, run a single receive command and exit
		if( m_WebserverMode ) {

			// Webserver mode needs either a VS# or a complete field:value pair; otherwise it
			// disconnects and exits with code 2.
			if( vsNum.isEmpty() && (bagField.isEmpty() || bagValue.isEmpty()) ) {
				m_Log.error( "Missing payment search criteria for webserver mode" );
				m_CommandProcessor.parseCommand( "disconnect" );
				m_CommandProcessor.processCommand( "disconnect" );
				System.exit( 2 );
			}
			StringBuilder receiveCmd = new StringBuilder( 128 );
			receiveCmd.append( "receive " );
			// A resulting command looks like "receive -v <VS#> -b <field>:<value>", and either
			// part may be left out.
			if( vsNum.isEmpty() == false ) receiveCmd.append( "-v " + vsNum + " " );
			if( bagField.isEmpty() == false && bagValue.isEmpty() == false )
				receiveCmd.append( "-b " + bagField + ":" + bagValue );
			String cmd = receiveCmd.toString();

			// There is a one-second pause before the receive command is issued.
			try { Thread.sleep( 1000 ); }
			catch ( InterruptedException e ) { }

			// This cast relies on the receive command being handled by a ReceiveParser.
			ReceiveParser rp = (ReceiveParser) m_CommandProcessor.identifyCommand( cmd );

			// Exit codes are 0 on success, 3 when parsing the receive command fails, 4 when
			// processing fails, and 5 when the receive finishes with an error.
			int errRet = 0;
			if( m_CommandProcessor.parseCommand( cmd ) == false ) {
				System.err.println( rp.getError() );
				errRet = 3;
			} else if( m_CommandProcessor.processCommand( cmd ) == false ) {
				System.err.println( rp.getError() );
				errRet = 4;
			} else {

				// The do-while sleeps at least once, then polls every 2 seconds until the receive
				// is no longer busy.
				do {
					try { Thread.sleep( 2000 ); }
					catch ( InterruptedException e ) { }
				} while( rp.isBusy() );

				String err = rp.getError();
				if( err.isEmpty() == false ) {
					System.err.println( err );
					errRet = 5;
				} else System.out.println( rp.getResult() );
				// Logout and disconnect are issued only on the completed path, but the exit at 575
				// is reached on every path.
				m_CommandProcessor.parseCommand( "logout" );
				m_CommandProcessor.processCommand( "logout" );
				m_CommandProcessor.parseCommand( "disconnect" );
				m_CommandProcessor.processCommand( "disconnect" );
			}
			System.exit( errRet );
		}

		// auto-logout timer running every 1 minute
		m_InactivityTimer = new Timer( "inactivity", true ); // daemon
		// The first check runs 60 seconds after start and then every 60 seconds, so an auto logout
		// can happen up to about a minute after the limit passes.
		m_InactivityTimer.schedule( m_TimerClass, 60000, 60000 );

		m_Log.debug( "Voucher Safe Command Line Client Initialized" );
	}

	/**
	 * Shutdown client.
	 */
	public void shutdown() {

		// The timer is cancelled first so that it cannot fire a logout command while teardown is
		// under way.
		if( m_InactivityTimer != null ) {
			m_InactivityTimer.cancel();
			m_InactivityTimer = null;
		}

		// The same condition as in initialize decides whether providers are removed, so the set
		// registered there is the set removed here.
		if( m_ScriptMode == false ) {
			m_ProviderManager.removeIQProvider( "vsc_ofs", "jabber:iq:voucher-safe#vsc-ofs" );
			m_ProviderManager.removeIQProvider( "sys_pks", "jabber:iq:voucher-safe#sys-pks" );
			m_ProviderManager.removeIQProvider( "vsc_dht", "jabber:iq:voucher-safe#vsc-dht" );
			m_ProviderManager.removeIQProvider( "vsc_sds", "jabber:iq:voucher-safe#vsc-sds" );
			m_ProviderManager.removeExtensionProvider( "web_vsc", "jabber:message:voucher-safe#web-vsc" );
		}
		if( m_OFSConnection != null ) {
			m_OFSConnection.removePacketListener( m_OFSListener );
			m_OFSConnection.removePacketListener( m_WebListener );
			m_OFSConnection.removeConnectionListener( m_OFSConnectListener );
			m_OFSConnection.disconnect();
			m_OFSConnection = null;
		}

		m_OFSListener = null;
		m_PKSListener.closePKSConnection();
		m_PKSListener = null;
		m_DHTListener.closeDHTConnection();
		m_DHTListener = null;
		m_SDSListener.closeSDSConnection();
		m_SDSListener = null;
		m_WebListener = null;
		m_WebMsgFilter = null;
		m_ProviderManager = null;
		m_CommandProcessor = null;
		m_StateData = null;
		m_VoucherModel = null;
		m_TokenModel = null;
		// The login lock is released before the semaphore reference is dropped.
		m_LoginSemaphore.releaseLock();
		m_LoginSemaphore = null;

		// Preferences and spent tokens are saved after the connections close, and the log is
		// closed last so earlier steps can still write to it.
		m_UserPrefs.commit();
		if( m_SpentCache != null ) m_SpentCache.syncSpentTokens();
		resetSecrets();
		m_Log.debug( "Voucher Safe Command Line Client De-initialized" );
		m_Log.deInit();
	}

	/**
	 * logout, or logon error. Re-initialize for next time.
	 */
	private void resetSecrets() {

		m_LoginSecrets = new VsSecrets();
	}

	/**
	 * Initialize the batch update tables
	 * <br>called both from initialize() and doLogout()
	 */
	private void initModels() {

		// This takes the VP key from the current m_LoginSecrets, so m_LoginSecrets must already be
		// set before it is called.
		m_VoucherModel = new VoucherTableModel( new Hashtable<>(), m_LoginSecrets.getVPKey(), this );
		m_TokenModel = new TokenTableModel( new ArrayList<>(),  this );
		m_ReceiptModel = new ReceiptTableModel( new Hashtable<>(), this );
		m_PaymentTableModel = new PaymentTableModel( new Hashtable<>() );
	}

	/**
	 * Main loop for the command line processor.
	 * In each iteration: reads command from input stream, parses the command, saves the handler found;
	 * if a handler was found for the command, calls the handler to process the parsed command;<br>
	 * writes any output messages to the output stream, if any.
	 */
	public void mainLoop() {

		// The loop ends on setExit, end of input or a read error.
		while( m_ReadyToExit == false ) {

			if( m_ScriptMode == false ) System.out.print ( "vsh> " );
			String cmdLine = null;
			try {
				// with scripts, give one second pause to prevent spin
				if( m_ScriptMode ) {
					// In script mode the input is polled once per second, and an interrupt stops
					// the wait and goes straight to readLine.
					while( m_Input.ready() == false ) {
						try { Thread.sleep( 1000 ); }
						catch ( InterruptedException ie ) { break; }
					}
				}
				cmdLine = m_Input.readLine();
				if( cmdLine != null ) cmdLine = cmdLine.trim();
			} catch( IOException ioe ) {
				m_Log.error( "Input exception reading command input", ioe );
				System.out.println( "Input exception reading command input" );
				break;
			}

			// Lines that are blank after trimming are skipped, while null means end of input.
			if( (cmdLine != null) && (cmdLine.isEmpty()) ) continue; // ignore empty lines
			if( cmdLine == null ) break; // EOF

			// A command is processed only if it parsed successfully; either failure prints the
			// processor's message.
			if( m_CommandProcessor.parseCommand( cmdLine ) == false ) {
				m_Log.error( "Parse error: \"" + m_CommandProcessor.getMessage() + "\"" );
				System.out.println( m_CommandProcessor.getMessage() );
			} else if( m_CommandProcessor.processCommand( cmdLine ) == false ) {
				m_Log.error( "Execution error: \"" + m_CommandProcessor.getMessage() + "\"" );
				System.out.println( m_CommandProcessor.getMessage() );
			}
		}
		try { m_Input.close(); }
		catch ( IOException e ) { }
	}

	/**
	 * Get the state of the voucher Safe session
	 * @return a description of the state of the Voucher Safe session.
	 */
	public VsState getVsState() {

		return m_StateData;
	}

	/**
	 * Get confidential data from the logon session.
	 * @return secrets from the current logon session.
	 */
	public VsSecrets getLoginSecrets() {

		return m_LoginSecrets;
	}

	/**
	 * Get the XMPP protocol message filters for VSC specific message types
	 * as registered by VSC filter classes.
	 * @see WebMessageProvider
	 * @return XMPP protocol message filters for VSC specific message types
	 * as registered by VSC filter classes.
	 */
	public ProviderManager getProviderManager() {

		return m_ProviderManager;
	}

	/**
	 * Get the handler for OFS XMPP responses.
	 * @see OFSListener
	 * @return the handler for OFS XMPP responses.
	 */
	public OFSListener getOFSListener() {

		return m_OFSListener;
	}

	/**
	 * Get the handler for Public Key Server XMPP responses.
	 * @see PKSListener
	 * @return the handler for PKS XMPP responses.
	 */
	public PKSListener getPKSListener() {

		return m_PKSListener;
	}

	/**
	 * Gets the handler for storage distribution service XMPP responses.
	 * @see SDSListener
	 * @return the handler for storage distribution service XMPP responses.
	 */
	public SDSListener getSDSListener() {

		return m_SDSListener;
	}

	/**
	 * Get the handler for distributed hash table XMPP responses.
	 * @see DHTListener
	 * @return the handler for distributed hash table XMPP responses
	 */
	public DHTListener getDHTListener() {

		return m_DHTListener;
	}

	/**
	 * Get the cache of already spent tokens - we cache these till we get the receipt.
	 * @return saved state data for already spent tokens
	 */
	public SpentTokenCache getTokenCache() {

		return m_SpentCache;
	}

	/**
	 * Get the cache for pricing data obtained from the Oblivion File System for asset classes defined therein.
	 * @see AssetPriceCache
	 * @see AssetPriceCache#run()
	 * @return cache for pricing data
	 */
	public AssetPriceCache getPricingModule() {

		return m_PricingModule;
	}

	/**
	 * Gets the current user preferences object (read only!)
	 * @see VoucherShell#initialize(String[])
	 * @return current user preferences object
	 */
	public VSPreferences getUserPreferences() {

		return m_UserPrefs;
	}

	/**
	 * Gets the length of time in milliseconds which we wait for a response from the Oblivion File System, or Public Key Server.
	 * @see VoucherShell#initialize(String[])
	 * @see VSPreferences#getTimeout()
	 * @return length of time in milliseconds which we wait for a response from the Oblivion File System.
	 */
	public long getTimeout() {

		// The value is cast to long before multiplying so the millisecond result is computed in
		// long arithmetic; for example, 30 seconds gives 30000 ms.
		return (( long )m_UserPrefs.getTimeout() * 1000);
	}

	/**
	 * Get connection to the Oblivion File System
	 * @see OFSListener
	 * @return XMPP Smack library connection to the Oblivion File System
	 */
	public XMPPConnection getOFSConnection() {

		return m_OFSConnection;
	}

	/**
	 * Get the XMPP host to which we are connected for the Oblivion File System
	 * @see VoucherShell#getOFSConnection()
	 * @see VoucherShell#m_OFShost
	 * @return the XMPP host to which we are connected for the Oblivion File System
	 */
	public String getOFShost( ) { return m_OFShost; }

	/**
	 * Get the XMPP port at host which we are connected for the Oblivion File System
	 * @see VoucherShell#getOFSConnection()
	 * @see VoucherShell#m_OFSport
	 * @return the XMPP port to which we are connected for the Oblivion File System
	 */
	public int getOFSport( ) { return m_OFSport; }

	/**
	 * Get the XMPP domain at module host to which we are connected for the Oblivion File System
	 * @see VoucherShell#getOFSConnection()
	 * @see VoucherShell#m_OFSdomain
	 * @return the XMPP domain to which we are connected for the Oblivion File System
	 */
	public String getOFSdomain( ) { return m_OFSdomain; }


	/**
	 * Get the input which we will read commands to process from the user
	 * @return input on which we are reading commands to process
	 */
	public BufferedReader getInput() {

		return m_Input;
	}

	/**
	 * Get list of supported publishers. Do NOT modify this list!
	 * @return list of supported publishers.
	 */
	public List< String > getSupportedPubs( ) {

		return m_AllPublishers;
	}

	/**
	 * Get voucher model table contents. Do NOT modify this data structure.
	 * @return contents of the voucher model table
	 */
	public VoucherTableModel getVoucherModel() {

		return m_VoucherModel;
	}


	/**
	 * Get token model table contents. Do NOT modify this data structure.
	 * @return contents of the token model table
	 */
	public TokenTableModel getTokenModel() {

		return m_TokenModel;
	}


	/**
	 * Get receipt model table contents. Do NOT modify this data structure.
	 * @return contents of the receipt model table
	 */
	public ReceiptTableModel getReceiptModel() {

		return m_ReceiptModel;
	}


	/**
	 * Get payment model table contents. Do NOT modify this data structure.
	 * @return contents of the payment model table
	 */
	public PaymentTableModel getPaymentModel() {

		return m_PaymentTableModel;
	}

	/**
	 * Gets the command processor for root menu (keystrokes and commands)
	 * @return command processor for root menu level
	 */
	public ProcessCommand getCommandProcessor() {

		return m_CommandProcessor;
	}

	/**
	 * Gets the error log produced by this app
	 * @return error log produced by this app
	 */
	public Log log( ) { return m_Log; }

	/**
	 * Gets the directory containing the logfile and our runtime config file
	 * @return directory containing the logfile and our runtime config file
	 */
	public File getLogDir( ) { return m_LogDir; }

	/**
	 * Returns running unattended script mode control flag.
	 * @return true if we are running unattended script mode
	 */
	public boolean scriptMode() {

		return m_ScriptMode;
	}

	/**
	 * Returns running unattended web server to server mode control flag.
	 * @return true if we are running unattended web server to server mode
	 */
	public boolean webserverMode() {

		return m_WebserverMode;
	}

	/**
	 * Gets active login semaphore, no matter who is the owner.
	 * @return active semaphore in use.
	 */
	public VsSemaphore getLoginSemaphore() {

		return m_LoginSemaphore;
	}

	/**
	 * Connect to the Oblivion File System using our XMPP libraries.
	 * <br>Operational Details:
	 * Pings the host on port 80, then connects, logs in anonymously and requires
	 * a TLS connection. The connection attempt runs on a separate thread and is
	 * given up to 30 seconds to complete.
	 * @param OFShost host IP address (as in DNS) to which to connect
	 * @param OFSport port on OFShost to which to connect
	 * @param OFSdomain for example, "ofs.wallet-net.example" -- used for destination address
	 * @return XMPP Smack library connection to the Oblivion File System; or null if connect fails
	 */
	public XMPPConnection openOFS( String OFShost, int OFSport, String OFSdomain ) {

		if( (OFShost == null) || OFShost.isEmpty() ) {

			m_Log.error( "Missing OFS host designation, cannot connect" );
			return null;
		}
		// A port of zero or below is rejected before any network activity.
		if( OFSport <= 0 ) {

			m_Log.error( "Missing OFS port designation, cannot connect" );
			return null;
		}
		if( (OFSdomain == null) || OFSdomain.isEmpty() ) {

			m_Log.error( "Missing OFS XMPP domain designation, cannot connect" );
			return null;
		}

		// The result of the ping is not checked, and the connect attempt goes ahead either way.
		port80KitePing( OFShost ); // pings at port 80 before connect request

		ConnectionConfiguration cc = new ConnectionConfiguration( OFShost, OFSport, OFSdomain );
		// The connection requires TLS, rejects self-signed certificates, uses compression, skips
		// loading the roster and sends no presence.
		cc.setCompressionEnabled( true ); // always enable compression - bandwidth is at a premium
		cc.setNotMatchingDomainCheckEnabled( true );
		cc.setRosterLoadedAtLogin( false );
		cc.setSecurityMode( ConnectionConfiguration.SecurityMode.required );
		cc.setSelfSignedCertificateEnabled( false );
		cc.setSendPresence( false );

		final XMPPConnection ofsConn = new XMPPConnection( cc );
		Runnable ofsConnector = new Runnable() {

			@Override
			public void run() {

				try {
					ofsConn.connect();
					ofsConn.loginAnonymously();
					// Only a TLS session counts as a success; a connection without TLS is dropped
					// and the flag stays as it was.
					if( ofsConn.isUsingTLS() ) m_OFSConnectStat = true;
					else ofsConn.disconnect();
				}
				catch( XMPPException xe ) {

					m_Log.error( "Could not connect to OFS " + OFShost + ":" +
						OFSport + " (" + OFSdomain + ")", xe );
				}
			}
		};
		Thread doConnect = new Thread( ofsConnector );
		doConnect.start();
		try {
			// The connect thread gets at most 30 seconds; after that the result is judged by the
			// flag and isConnected, even if the thread is still running.
			doConnect.join( 30000 );
		}
		catch( InterruptedException ie ) {
			// The thread is interrupted only if the wait itself was interrupted and no TLS login
			// has been recorded yet.
			if( m_OFSConnectStat == false ) doConnect.interrupt();
		}

		// Both the TLS flag and a live connection are needed; otherwise the caller gets null.
		if( (m_OFSConnectStat == false) || ofsConn.isConnected() == false ) {
			return null;
		}
		m_Log.debug( "Successfully connected to OFS " + OFSdomain + " at " + OFShost + ":" + OFSport );

		return ofsConn;
	}

	/**
	 * Open connection to the distributed hash table we previously established for this session
	 * using ALL of the IP address:port pairs available until one of them works.<br>
	 * Details: Gets the list of IP address:port pairs where specific Distributed Hash Tables (DHT) can be found from
	 * the user's secrets object from login.<p />
	 * If there is an existing DHT connection in the DHTListener object, returns that connection without opening
	 * a new one; otherwise, connects to the first accessible DHT in the list, retrying once after a port 80 ping
	 * if the first connect attempt fails.<br>
	 * Does NOT try to connect to any other DHT after the first successful connection.<p />
	 * Caches any DHT connection which was established by storing it in the DHTListener as its current DHT.<p />
	 * Uses...<br>&nbsp;&nbsp;&nbsp;&nbsp;{@link org.renritro.cli.VsSecrets#getDHTNodes()}
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;{@link org.renritro.cli.VsSecrets#getDHTDomain()}
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;{@link DHTListener#setDHTConnection(XMPPConnection)}.
	 * @return XMPP connection to any distributed hash table previously established for this session.
	 */
	public XMPPConnection openDHT() {

		// is a DHT connection already active?
		XMPPConnection retConn = m_DHTListener.getDHTConnection();
		if( retConn != null ) return retConn;
		// no? lets get one then

		// get list of DHT gateways in this network
		ArrayList<InetSocketAddress> dhtList = m_LoginSecrets.getDHTNodes();
		// An empty node list returns null without any connect attempt.
		if( dhtList.isEmpty() ) {
			m_Log.error( "No DHTs recorded!" );
			return retConn; // null
		}

		String dhtDomain = m_LoginSecrets.getDHTDomain();

		// we try them in the sequence in which we received them
		Iterator<InetSocketAddress> dhti = dhtList.iterator();
		while( dhti.hasNext() ) {

			// try to connect to each in turn
			InetSocketAddress dhtAddr = dhti.next();
			ConnectionConfiguration cc = new ConnectionConfiguration( dhtAddr.getHostString(),
					dhtAddr.getPort(), dhtDomain );
			cc.setSecurityMode( ConnectionConfiguration.SecurityMode.required );
			XMPPConnection dhtConn = new XMPPConnection( cc );

			try { dhtConn.connect(); }
			catch( XMPPException xe ) {

				m_Log.error( "Could not connect to DHT " + dhtDomain + " at "
					+ dhtAddr.getHostString() + ":" + dhtAddr.getPort() );
				// A failed connect is retried exactly once, and only if the host answers on port
				// 80; otherwise the next node is tried.
				if( port80KitePing( dhtAddr.getHostString() ) ) {
					try { dhtConn.connect(); }
					catch( XMPPException xe1 ) {
						m_Log.error( "Also failed after :80 ping" );
						continue; // no connect
					}
				}
				else continue; // no port 80 ping, give up
			}
			try {
				dhtConn.loginAnonymously();
				retConn = dhtConn; // good to go!
			} catch( XMPPException xe ) { // failed, don't argue, just try next
				m_Log.error( "Could not login anon to DHT " + dhtDomain + " at path "
					+ dhtAddr.getHostString() + ":" + dhtAddr.getPort(), xe );
				// After a failed login the connection is disconnected before moving on to the next
				// node.
				dhtConn.disconnect();
				continue;
			}

			// The loop stops at the first node where both connect and anonymous login succeed, so
			// later nodes are not tried.
			break; // it worked!
		}

		if( retConn == null ) {
			m_Log.error( "Could not get DHT connection to " + dhtDomain );
			return retConn;
		}
		m_Log.debug( "Opened connection to DHT " + dhtDomain + " at " + retConn.getHost() +
				":" + retConn.getPort() );

		// The connection is cached so that the next call returns early at 1042.
		m_DHTListener.setDHTConnection( retConn ); // caches new DHT!

		return retConn;
	}

	/**
	 * Open connection to the storage distribution service we previously established for this session
	 * using ALL of the IP address:port pairs available until one of them works.<br>
	 * Details: Gets the list of IP address:port pairs where specific Storage Distribution Service (SDS)
	 * gateways can be found from the user's secrets object from login.<p />
	 * If there is an existing SDS connection in the SDSListener object, returns that connection without opening
	 * a new one; otherwise, connects to the first accessible SDS gateway in the list, retrying once after a
	 * port 80 ping if the first connect attempt fails.<br>
	 * Does NOT try to connect to any other SDS gateway after the first successful connection.<p />
	 * Caches any SDS gateway connection which was established by storing it in the SDSListener as its current SDS
	 * gateway connection.<p />
	 * Uses...<br>&nbsp;&nbsp;&nbsp;&nbsp;{@link org.renritro.cli.VsSecrets#getSDSGateways()}
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;{@link org.renritro.cli.VsSecrets#getSDSDomain()}
	 * <br>&nbsp;&nbsp;&nbsp;&nbsp;{@link SDSListener#setSDSConnection(XMPPConnection)}.
	 * @return XMPP connection to any storage distribution service we previously established for this session
	 */
	public XMPPConnection openSDS() {

		// is a SDS connection already active?
		XMPPConnection retConn = m_SDSListener.getSDSConnection();
		if( retConn != null ) return retConn;
		// no? lets get one then

		// get list of SDS gateways in this network
		ArrayList<InetSocketAddress> sdsList = m_LoginSecrets.getSDSGateways();
		if( sdsList.isEmpty() ) {
			m_Log.error( "No SDSs recorded!" );
			return retConn; // null
		}
		String sdsDomain = m_LoginSecrets.getSDSDomain();

		// we try them in the sequence in which we received them
		Iterator<InetSocketAddress> sdsi = sdsList.iterator();
		while( sdsi.hasNext() ) {

			// try to connect to each in turn
			InetSocketAddress sdsAddr = sdsi.next();
			ConnectionConfiguration cc = new ConnectionConfiguration( sdsAddr.getHostString(),
					sdsAddr.getPort(), sdsDomain );
			cc.setSecurityMode( ConnectionConfiguration.SecurityMode.required );
			XMPPConnection sdsConn = new XMPPConnection( cc );

			try { sdsConn.connect(); }
			catch( XMPPException xe ) {

				m_Log.error( "Could not connect to SDS " + sdsDomain + " at "
					+ sdsAddr.getHostString() + ":" + sdsAddr.getPort() );
				// A failed connect is retried once, and only if the gateway answers on port 80.
				if( port80KitePing( sdsAddr.getHostString() ) ) {
					try { sdsConn.connect(); }
					catch( XMPPException xe1 ) {
						m_Log.error( "Also failed after :80 ping" );
						continue; // no connect
					}
				}
				else continue; // no port 80 ping, give up
			}
			try {
				sdsConn.loginAnonymously();
				retConn = sdsConn; // good to go!
			} catch( XMPPException xe ) { // failed, don't argue, just try next
				m_Log.error( "Could not login anon to SDS " + sdsDomain + " at path "
					+ sdsAddr.getHostString() + ":" + sdsAddr.getPort(), xe );
				sdsConn.disconnect();
				continue;
			}

			// The loop stops at the first gateway where both connect and anonymous login succeed.
			break; // it worked!
		}

		if( retConn == null ) {
			m_Log.error( "Could not get SDS connection to " + sdsDomain );
			return retConn;
		}
		m_Log.debug( "Opened connection to SDS " + sdsDomain + " at " + retConn.getHost() +
				":" + retConn.getPort() );

		// The connection is cached so that the next call returns early at 1124.
		m_SDSListener.setSDSConnection( retConn ); // caches new SDS gateway!

		return retConn;
	}


	/**
     * Request the list of supported voucher publishers from the Oblivion File System.
     * <br>Registers a packet ID filter for the request with
     * {@link OFSListener#addFilter(String, PacketFilter)}, sends the request and records
     * it as the last activity in the state data.
     * <br>Logs an error and returns if there is no OFS connection.
     */
    public void getPublisherList() {

        // Without a live OFS connection, no request is sent.
        if( (m_OFSConnection == null) || (m_OFSConnection.isConnected() == false) ) {

            m_Log.error( "No OFS connection, cannot get voucher publisher list" );
            return;
        }

        VsState stData = getVsState();

        OFSMessage getVPs = new OFSMessage();
        getVPs.setType( IQ.Type.GET );
        getVPs.setFrom( m_OFSConnection.getUser() );
        getVPs.setTo( m_OFSConnection.getServiceName() );
        // The packet ID is "create_" plus the next OFS id, for example "create_7".
        getVPs.setPacketID( "create_" + stData.getNextOFSid() );
        getVPs.setOpcode( "REQ_create_safe" );

        PacketIDFilter pFilter = new PacketIDFilter( getVPs.getPacketID() );
        // The ID filter is registered before the packet is sent so that the reply can be matched
        // to this request.
        m_OFSListener.addFilter( getVPs.getPacketID(), pFilter );

        m_OFSConnection.sendPacket( getVPs );
        // The request is recorded as the last activity only after it has been sent.
        stData.setLastActivity( getVPs );
    }


	/**
     * Log out the current user, if logged in. Purges spent tokens, drops the connections
     * to DHT, SDS and PKS, releases the login lock, and resets secrets, asset
     * configuration and table models back to pristine.
     * @see VsState#setLoggedIn(boolean)
     * @see DHTListener#closeDHTConnection()
     * @see SDSListener#closeSDSConnection()
     */
    public void doLogout() {

        if( (m_StateData != null) && (m_StateData.isLoggedIn()) ) {
            // Spent tokens are purged while the session still counts as logged in, before the flag
            // is cleared.
            m_SpentCache.purgeSpentTokens( );
            m_StateData.setLoggedIn( false );
            m_DHTListener.closeDHTConnection();
            m_DHTListener.getDHTrecs().clear();
            m_SDSListener.closeSDSConnection();
            m_PKSListener.closePKSConnection();
            m_LoginSemaphore.releaseLock();
            resetSecrets();
            // This is a static table, so clearing it affects every user of VPAssetConfig.
            VPAssetConfig.m_AssetConfig.clear();
            // Secrets are reset first so that initModels builds the voucher model with the fresh
            // secrets' VP key.
            initModels();
            ListParser lparse = m_CommandProcessor.getListProcessor();
            lparse.resetIssuer();
        }
        // Garbage collection is requested on every call, whether or not a logout took place.
        System.gc();
    }


	/**
	 * Set the connection to the Oblivion File System
	 * <br>Records its host, port and domain, registers the web and connection listeners,
	 * and requests the publisher list and pricing data.
	 * @see OFSListener
	 * @param OFSconn XMPP Smack library connection to the Oblivion File System
	 */
	public void setOFSConnection( XMPPConnection OFSconn ) {

		m_OFSConnection = OFSconn;

		// Passing null clears the connection but keeps the stored host, port and domain.
		if( OFSconn != null ) {
			m_OFShost = OFSconn.getHost();
			m_OFSport = OFSconn.getPort();
			m_OFSdomain = OFSconn.getServiceName();
			// The web listener and connection listener are registered before the publisher request
			// goes out.
			OFSconn.addPacketListener( m_WebListener, m_WebMsgFilter );
			OFSconn.addConnectionListener( m_OFSConnectListener );
			getPublisherList();
			m_PricingModule.run();
		}
	}

	/**
	 * Set the exit flag so that we will terminate the command loop
	 * @see VoucherShell#mainLoop()
	 */
	public void setExit() {

		m_ReadyToExit = true;
	}

	/**
	 * Populate the member variable of this class which holds this list.
	 * @param publishers the list that we want to have be the value of that member variable
	 * @return true if the member variable was set, false if list is null or no publishers found in list
	 */
	public boolean setPubList( List< String > publishers ) {

		// A null or empty list is rejected and the previous list is kept; an accepted list is
		// stored as given.
		if( (publishers != null) && (publishers.isEmpty() == false) ) {
			 m_AllPublishers = publishers;
			 return true;
		}
		return false;
	}

	/**
	 * Do a "pre-connect" ping on port 80 for the given host.
	 * @param xmppHost the domain name of the host to ping
	 * @return true on success, false on failure
	 */
	public boolean port80KitePing( String xmppHost ) {

		boolean ret = false;

		try {
			// This is a plain HTTP GET on port 80 to the path "/".
			URL pkURL = new URL( "http", xmppHost, 80, "/" );
			URLConnection pkConn = pkURL.openConnection();
			HttpURLConnection preConn = (HttpURLConnection) pkConn;
			preConn.setRequestMethod( "GET" );
			preConn.setAllowUserInteraction( false );
			preConn.setDoOutput( true );
			// With a 10-second connect timeout and a 10-second read timeout, one ping can take
			// about 20 seconds at most.
			preConn.setConnectTimeout( 10000 ); // ten seconds
			preConn.setReadTimeout( 10000 ); // ten seconds
			preConn.connect();
			// The response body is read, and any failure up to this point makes the method return
			// false.
			preConn.getContent();
			preConn.disconnect();
			ret = true;
		} catch( MalformedURLException mue ) {
			m_Log.error( "Could not construct URL for pre-connect step", mue );
		} catch( ProtocolException pe ) {
			m_Log.error( "Could not connect to URL for pre-connect step", pe );
		} catch( IOException ioe ) {
			m_Log.error( "Could not connect to URL for pre-connect step", ioe );
		}

		return ret;
	}
}
