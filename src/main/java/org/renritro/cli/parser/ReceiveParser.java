package org.renritro.cli.parser;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.NavigableSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.DocumentException;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.DHTMessage;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLPayment;
import org.renritro.cli.XMLPendingPayment;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
  * Command parser and processor for "receive" command.  This is used to check
  * the DHT for messages containing payments, and to accept those payments.
  *
  */

public final class ReceiveParser extends CommandParser {

  private XMLPendingPayment m_PendPayRecord;
  private XMLPayment        m_PaymentRecord;

  private ArrayList<XMLToken>           m_PaymentTokens;
  private ArrayList<XMLPendingPayment>  m_IncomingPayments;

  private ConcurrentHashMap<Integer, String>  m_DHTrecords;
  private ConcurrentHashMap<Integer, String>  m_DecodedDHTRecs;

  private boolean                 m_GotSDSreply;

  private ListParser        m_ListProcessor;
  private BuyTokensParser   m_TokenPurchaser;
  private PickupParser      m_PickupProcessor;
  private LoginParser       m_LoginProcessor;

  private String              m_PayerVS;
  private String              m_SearchBaggageField;
  private String              m_SearchBaggageValue;


  /**
    * Constructor.  Initializes the tables and search criteria used by
    * this class.
    *
    * @param vs  Reference to master shell object
    */

  public ReceiveParser( VoucherShell vs )
  {
    super(vs);

    m_PaymentTokens = new ArrayList<XMLToken>();

    m_IncomingPayments  = new ArrayList<XMLPendingPayment>();

    m_DecodedDHTRecs    = new ConcurrentHashMap<Integer, String>();

    m_DHTrecords = new ConcurrentHashMap<Integer, String>();

    m_SearchBaggageValue   = "";
    m_SearchBaggageField   = "";

    m_PayerVS = "";
  }

  // ======================================================================
  // parseCommand() method is required by abstract parent class.
  // ======================================================================

  public boolean parseCommand( String cmd )
  {
    if (cmd == null || cmd.isEmpty())
      return false;

    m_CommandLine = new String(cmd);
    
    ProcessCommand  cp = m_Shell.getCommandProcessor();
    m_ListProcessor  = cp.getListProcessor();
    m_TokenPurchaser = cp.getBuyTokensProcessor();
    m_PickupProcessor = cp.getPickupProcessor();
    m_LoginProcessor  = cp.getLoginProcessor();

    String[] recArgs = m_CommandLine.split( "\\s+" );

    ArrayList<String> allArgs = new ArrayList<String>( recArgs.length );

    for (int iii = 0; iii < recArgs.length; iii++)
      allArgs.add( recArgs[iii] );

    // Reset the search criteria on every parse so values from an earlier command do not carry
    // over.
    m_SearchBaggageValue   = "";
    m_SearchBaggageField   = "";

    m_PayerVS = "";
    m_ParsedOk = true;

    // Get the payer name if present.

    int flagIdx = allArgs.indexOf( "-v" );

    if (flagIdx != -1)
    {
      try { m_PayerVS = allArgs.get(flagIdx + 1).toLowerCase(); }
      catch (IndexOutOfBoundsException ioobe)
      {
        m_ErrMsg = "-v specified without VS number";
        m_ParsedOk = false;
      }

      // A VS number must contain a hyphen and must not begin with one. This also rejects a
      // following flag, as in "-v -b".
      if (m_ParsedOk &&
            (m_PayerVS.startsWith("-") || m_PayerVS.indexOf('-') == -1))
      {
        m_ErrMsg = "improper VS number, " + m_PayerVS;
        m_ParsedOk = false;
      }

      if (!m_ParsedOk)
        return false;
    }

    // Get the baggage search value if present.

    flagIdx = allArgs.indexOf( "-b" );

    if (flagIdx != -1)
    {
      String baggagePair = "";
      try { baggagePair = allArgs.get(flagIdx + 1); }
      catch (IndexOutOfBoundsException ioobe)
      {
        m_ErrMsg = "-b specified without name:value pair";
        m_ParsedOk = false;
      }

      if (m_ParsedOk)
      {
        String[] pair = baggagePair.split( ":" );

        // Exactly one colon is required. "order:12:3" gives three parts and "order:" gives one,
        // since trailing empty strings are dropped, so both are rejected. ":x" is accepted with an
        // empty name.
        if (pair.length != 2)
        {
          m_ErrMsg = "improper name:value baggage field pair";
          m_ParsedOk = false;
        }
        else
        {
          // Baggage keys carry a "B" prefix, so "-b order:12" searches the key "Border" for a
          // value containing "12".
          m_SearchBaggageField = new String( "B" + pair[0] );
          m_SearchBaggageValue = new String( pair[1] );
        }
      }

      if (!m_ParsedOk)
        return false;
    }

    // Make sure we have something to search for.

    if (m_PayerVS.isEmpty() && m_SearchBaggageField.isEmpty() &&
          m_SearchBaggageValue.isEmpty())
    {
      m_ErrMsg = "no payment search criteria specified";
      m_ParsedOk = false;
    }

    return m_ParsedOk;
  } // parseCommand


  // ======================================================================
  // executeCommand() method is required by abstract parent class.
  // ======================================================================

  public synchronized boolean executeCommand()
  {
    if (m_ParsedOk == false)
    {
      m_Shell.log().error("Attempt to execute command which failed to parse");
      return false;
    }

    m_Busy = true;
    m_ErrMsg = "";
    m_ExecResult = "";

    VsSecrets secrets = m_Shell.getLoginSecrets();

    VsState state = m_Shell.getVsState();

    // In webserver mode, a missing login is repaired by running "login -a". Otherwise the command
    // fails.
    if (state.isLoggedIn() == false)
    {
      if (m_Shell.webserverMode() == false)
      {
        m_ErrMsg = "Cannot receive payments unless logged in.";
        m_Busy = false;
        return false;
      }
      else
      {
        String loginCmd = "login -a";

        if (m_LoginProcessor.parseCommand(loginCmd) == false)
        {
          m_ErrMsg = "Parse error: \"" + m_LoginProcessor.getError() + "\"";
          m_Shell.log().error(m_ErrMsg);
          m_Busy = false;
          return false;
        }

        if (m_LoginProcessor.executeCommand() == false)
        {
          m_ErrMsg = "Login error: \"" + m_LoginProcessor.getError() + "\"";
          m_Shell.log().error(m_ErrMsg);
          m_Busy = false;
          return false;
        }
      }
    }

    // Query the DHT for records of incoming payments.

    queryDHTrecords();

    if (m_ErrMsg.isEmpty() == false)
    {
      m_Busy = false;
      return false;
    }

    // If no pending payments found, we're done, with status showing nothing
    // found.

    if (m_IncomingPayments.isEmpty())
    {
      m_Busy = false;
      m_ExecResult = "NOT FOUND";
      return true;
    }

    // Refresh the safe contents and voucher list before choosing an issuer.
    m_ListProcessor.querySafeContents(true);
    m_ListProcessor.rebuildVoucherList(true);

    VoucherTableModel vtm = m_Shell.getVoucherModel();

    String issuer = vtm.getSelectedIssuer();

    // With no issuer selected, select the alphabetically first issuer among held vouchers, if
    // there are any.
    if (issuer.isEmpty())
    {
      TreeSet<String> issuers = new TreeSet<String>();

      Hashtable<XMLVoucher, String> vouchList = vtm.getVoucherList();

      for (XMLVoucher vouch : vouchList.keySet())
        issuers.add( vouch.getIssuer() );

      if (issuers.isEmpty() == false)
        vtm.selectIssuer( issuers.first() );
    }

    // Loop through incoming payments, looking for the one designated to process.

    m_PendPayRecord = null;

    // The first matching payment wins. A payer match and a baggage match are each enough on their
    // own, and the payer is tested first for each payment.
    for (XMLPendingPayment pmt : m_IncomingPayments)
    {
      if (m_PayerVS.isEmpty() == false)
      {
        // This is a substring match against the lowercased -v value, so a partial VS number can
        // select a payment.
        if (pmt.getPayer().contains( m_PayerVS ))
        {
          m_PendPayRecord = pmt;
          break;
        }
      }

      if (m_SearchBaggageField.isEmpty() == false)
      {
        TreeMap<String, String> baggageList = pmt.getBaggageList();

        if (baggageList.containsKey( m_SearchBaggageField ))
        {
          String bagVal = baggageList.get( m_SearchBaggageField );

          if (bagVal.contains( m_SearchBaggageValue ))
          {
            m_PendPayRecord = pmt;
            break;
          }
        }
      }
    }

    // "NOT FOUND" with a true return means the search ran but nothing matched.
    if (m_PendPayRecord == null)
    {
      m_Busy = false;
      m_ExecResult = "NOT FOUND";
      return true;
    }

    // m_Busy is still true when this returns, unless a bad signature ended it with an error. It is
    // cleared by discardPayment() or setNotBusy(), including when the payment waits on a token
    // purchase.
    processIncomingPayment();

    return m_ErrMsg.isEmpty();
  } // executeCommand


  // ======================================================================
  //
  // queryDHTrecords --
  //
  //    This method retrieves encrypted records from the DHT related to the
  //    current user's incoming payments.  The records are stored in a
  //    table in this class, and are decrypted using the current user's
  //    private key.
  //
  // ======================================================================

  public void queryDHTrecords()
  {
    VsSecrets secrets   = m_Shell.getLoginSecrets();
    VsState   state     = m_Shell.getVsState();

    // Build DHT "get records" message and get the reply.

    if (state.isLoggedIn() == false)
    {
      m_Shell.log().error("Cannot list DHT records while not logged in!");
      return;
    }

    XMPPConnection  dhtConn = m_Shell.getDHTListener().getDHTConnection();

    if (dhtConn == null)
      dhtConn = m_Shell.openDHT();

    if (dhtConn == null)
    {
      m_Shell.log().error("Cannot list DHT records due to no DHT connection");
      m_ErrMsg = "Cannot list DHT records; no DHT connection";
      return;
    }

    DHTMessage  getRecs = new DHTMessage();

    getRecs.setType( IQ.Type.GET );
    getRecs.setFrom( dhtConn.getUser() );
    getRecs.setTo( dhtConn.getServiceName() );
    getRecs.setPacketID( "get_" + state.getNextDHTid() );
    getRecs.setOpcode( "REQ_get_records" );

    MessageDigest md = null;

    try { md = MessageDigest.getInstance( "SHA-1" ); }
    catch (NoSuchAlgorithmException nsae)
    {
      m_Shell.log().error( "Can't build SHA-1 hash", nsae );
    }

    // The recipient hash is the Base64 SHA-1 of our VS number, without line breaks, and selects
    // the DHT records addressed to us.
    md.update( secrets.getVSnumber().getBytes() );
    String hashKey = StringUtils.encodeBase64( md.digest() ,false );
    getRecs.setRecipient_hash( hashKey );

    // Send the DHT record mark hash to the DHT server.

    getRecs.setSecret_hash( new String( secrets.getDHTMarkHash() ) );

    // The collector is created before the packet is sent, so a fast reply cannot be missed.
    PacketIDFilter  pFilter = new PacketIDFilter( getRecs.getPacketID() );

    PacketCollector repColl = dhtConn.createPacketCollector( pFilter );

    dhtConn.sendPacket( getRecs );

    state.setLastActivity( getRecs );

    DHTMessage  rep =
      (DHTMessage)repColl.nextResult(  m_Shell.getTimeout() );
    repColl.cancel();

    // A timeout is turned into an ERROR reply with code 504, so one error path below handles both
    // cases.
    if (rep == null)
    {
      // Timeout doing DHT query.

      rep = new DHTMessage();

      rep.setOpcode( "REP_records" );
      rep.setFrom( getRecs.getTo() );
      rep.setTo( getRecs.getFrom() );
      rep.setPacketID( getRecs.getPacketID() );
      rep.setType( IQ.Type.ERROR );
      rep.setErrcode( 504 );
      rep.setErrmsg( "timed out" );
    }

    if (rep.getType() == IQ.Type.ERROR)
    {
      m_ErrMsg = "Got an error: code " + rep.getErrcode() +
          ", " + rep.getErrmsg();
      m_Shell.log().error( m_ErrMsg );
      return;
    }

    // The local table is replaced wholesale by the server's current list. A failed or timed-out
    // query leaves the previous table untouched.
    m_DHTrecords.clear();
    m_DHTrecords.putAll( rep.getRecordList() );

    updateDHTrecords();
  } // queryDHTrecords


  // ======================================================================
  //
  // updateDHTrecords --
  //
  //    This method tests for changes in the DHT record table.
  //
  // ======================================================================

  private void updateDHTrecords()
  {
    VsSecrets  secrets = m_Shell.getLoginSecrets();


    // Decrypt any records not yet decoded.

    if (m_DHTrecords.isEmpty() == false)
    {
      if (m_Shell.scriptMode() == false)
        System.out.print( "Decoding " + m_DHTrecords.size() +
                            " records from DHT, please wait" );

      for (Integer dhtId : m_DHTrecords.keySet())
      {
        if (m_Shell.scriptMode() == false)
          System.out.print( "." );

        // Already decoded ids are skipped. Each DHT record therefore adds at most one entry to
        // m_IncomingPayments while its id stays in m_DecodedDHTRecs.
        if (m_DecodedDHTRecs.containsKey(dhtId))
          continue;

        // Decrypt the new record.

        String encRec = m_DHTrecords.get( dhtId );

        String decRec = EncodingUtils.getStrFromBase64PubkeyEnc( encRec,
                                                  secrets.getPrivKey() );


        if (decRec == null || decRec.isEmpty())
        {
          // This error can occur for DHT entries put there prior to a new log in,
          // where the current private key is not the one needed to decrypt
          // the entries.

          m_Shell.log().error(
              "Could not decrypt a DHT record, id " + dhtId + ", raw = " +
                encRec);
          continue;
        }

        // The record is marked decoded before parsing, so a payment that fails to parse is not
        // retried on later queries. A record that fails to decrypt is not marked, so it is tried
        // again on every query.
        m_DecodedDHTRecs.put( dhtId, decRec );

        XMLPendingPayment pendPay = null;

        if (decRec.startsWith( "<payment" ) == true)
        {
          try { pendPay =
              XMLPendingPayment.getPaymentRep( decRec, secrets.getPrivKey(),
                                                      m_Shell.getPKSListener() ); }

          catch (DocumentException de)
          {
            m_Shell.log().error( "Unable to parse pending payment", de );
            continue;
          }

          // Record the DHT id so that discardPayment() can remove this record from both tables.
          pendPay.setDHTid( dhtId );

          m_IncomingPayments.add( pendPay );
        }
      }  // for each DHT record

      if (m_Shell.scriptMode() == false)
        System.out.println( "" );

    } // if DHT record table is not empty

    // Look for any records removed from DHT.

    ArrayList<Integer>  loopingIdx =
        new ArrayList<Integer>( m_DecodedDHTRecs.keySet() );

    // Drop decoded ids no longer on the server, and their payments, so that a reused id will be
    // decoded again. The loop iterates over a snapshot of the keys.
    for (Integer dhtId : loopingIdx)
    {
      if (m_DHTrecords.containsKey(dhtId) == false)
      {
        m_DecodedDHTRecs.remove( dhtId );
        for (XMLPendingPayment pmt : new ArrayList<XMLPendingPayment>( m_IncomingPayments ))
          if (dhtId.equals( pmt.getDHTid() ))
            m_IncomingPayments.remove( pmt );
      }
    }

  } // updateDHTrecords


  // ======================================================================
  //
  // processIncomingPayment --
  //
  //    This method performs the needed background actions to accept a payment
  //    sent to us by a payer.
  //
  // ======================================================================

  public synchronized void processIncomingPayment()
  {
    if (m_PendPayRecord == null)
      return;

    if (m_Shell.scriptMode() == false)
      System.out.println( "Processing incoming payment..." );

    // Verify publisher signature on this incoming payment message and on
    // the voucher it contains.

    PublicKey  vpKey = m_Shell.getLoginSecrets().getVPKey();

    // Both the payment message and its voucher must carry a valid publisher signature before any
    // tokens are fetched or bought.
    if (m_PendPayRecord.validateSig( vpKey ) == false)
    {
      m_Shell.log().error("Bad signature on pending payment object");
      if (m_Shell.scriptMode() == false)
        System.err.println( "Bad publisher signature on incoming payment" );
      m_ErrMsg = "Bad publisher signature on incoming payment";
      m_IncomingPayments.remove( m_PendPayRecord );
      m_Busy = false;
      return;
    }

    XMLVoucher  incVouch = m_PendPayRecord.getVoucher();

    if (incVouch.validateSig( vpKey ) == false)
    {
      m_Shell.log().error("Bad signature on pending payment voucher");
      if (m_Shell.scriptMode() == false)
        System.err.println( "Bad publisher signature on incoming voucher" );
      m_ErrMsg = "Bad publisher signature on incoming voucher";
      m_IncomingPayments.remove( m_PendPayRecord );
      m_Busy = false;
      return;
    }

    VoucherTableModel vtm = m_Shell.getVoucherModel();

    String issuer = incVouch.getIssuer();
    vtm.selectIssuer( issuer );

    // If we hold vouchers from this issuer, use tokens in the processing.
    // Otherwise, do without them.

    int tokCost = 0;

    boolean useTokens = true;

    // Tokens are used only when we already hold vouchers from the incoming voucher's issuer.
    // Otherwise an empty token list is sent.
    if (vtm.getRowCount() > 0)
    {
      Hashtable<XMLVoucher, String>  issVouchers = vtm.getIssuerVouchers();
      useTokens = !issVouchers.isEmpty();
    }
    else
    { useTokens = false; }

    if (useTokens)
      tokCost = VoucherRequest.M_ReceiveCost;

    // If we need tokens, check our token table for available tokens.

    if (tokCost > 0)
    {
      ListParser  lp = m_Shell.getCommandProcessor().getListProcessor();
      lp.queryTokens( null, true );

      TokenTableModel  ttm = m_Shell.getTokenModel();

      // A null result means too few tokens are available. Register this parser with the purchaser
      // and return without sending the pickup request.
      m_PaymentTokens =
        ttm.getAvailableTokens( tokCost, vtm.getSelectedIssuer() );

      // If there are no tokens available, purchase some.

      if (m_PaymentTokens == null)
      {
        m_TokenPurchaser.recordInvoker( this );
        m_TokenPurchaser.purchaseTokens();
        return;
      }

      // Remove any excess tokens.

      else
      {
        // Trim the list toward four tokens.
        int diff = m_PaymentTokens.size() - 4;

        for (int ttt = 0; ttt < diff; ttt++)
          m_PaymentTokens.remove( ttt );
      }
    }

    else
    { m_PaymentTokens.clear(); }

    // Send the pickup payment request.

    m_PickupProcessor.sendPickupPayment( m_PendPayRecord, m_PaymentTokens );

  } // processIncomingPayment


  // ======================================================================
  //
  // discardPayment --
  //
  //    This method is called after the current payment has been accepted.
  //    This method also cleans up the local state, so incoming payments
  //    can be processed.
  //
  // ======================================================================

  public void discardPayment( XMLPendingPayment payment )
  {
    // A mismatch is only logged. Cleanup still proceeds for the payment passed in.
    if (payment != m_PendPayRecord)
      m_Shell.log().error( "Pendpay being deleted is not the one being worked on" );

    if (m_Shell.scriptMode() == false)
      m_ExecResult = "Selected incoming payment received.";
    else
    {
      // In script mode, the payment is reported as JSON.  First, if the
      // issuer's vouchers number 10 or more, they are all merged.

      m_Shell.getTokenCache().purgeSpentTokens();

      VoucherTableModel  vtm = m_Shell.getVoucherModel();
      Hashtable<XMLVoucher, String>  issVouchers = vtm.getIssuerVouchers();

      // With 10 or more vouchers from the selected issuer, all of them are merged before the
      // result is reported.
      if (issVouchers.size() >= 10)
      {
        // Build and execute a merge command to compress duplicates.

        StringBuilder  mergeCmd = new StringBuilder( 512 );
        mergeCmd.append( "merge -i " + vtm.getSelectedIssuer() + " " );
        for (XMLVoucher vouch : issVouchers.keySet())
          mergeCmd.append( vouch.getSerialNumber() + " " );

        ProcessCommand  cp = m_Shell.getCommandProcessor();
        MergeParser     mp = cp.getMergeProcessor();

        boolean mergeStat = true;

        if (mp.parseCommand( mergeCmd.toString() ) == false)
          m_Shell.log().error( "Parse error on forced voucher merge: \"" +
                                  mp.getError() + "\"" );
        else
        {
          mergeStat = mp.executeCommand();

          // Wait for merge to finish.

          while (mp.isBusy())
          {
            try { Thread.sleep( 2000 ); }
            catch (InterruptedException ex) {}
          }

          if (mergeStat == false)
            m_Shell.log().error( "Merge error: \"" +
                                  mp.getError() + "\"" );
          else
            m_Shell.log().debug( "Performed forced voucher merge" );
        }
      }

      XMLVoucher vouch = payment.getVoucher();

      // Build up a JSON response describing the payment.

      NumberFormat  nf = NumberFormat.getInstance( Locale.US );

      // Four fixed decimals with no grouping and a period decimal separator: 1234.5 prints as
      // "1234.5000".
      nf.setMinimumFractionDigits( 4 );
      nf.setMaximumFractionDigits( 4 );
      nf.setGroupingUsed( false );

      StringBuilder json = new StringBuilder( 1024 );

      json.append( "{ \"PAYER\":\"" + jsonEscape( payment.getPayer() ) + "\", " );
      json.append( "\"AMOUNT\":" + nf.format( vouch.getQuantity() ) + ", " );
      json.append( "\"UNITS\":\"" + jsonEscape( vouch.getUnits() ) + "\", " );
      json.append( "\"ASSET\":\"" + jsonEscape( vouch.getAsset() ) + "\", " );
      json.append( "\"ISSUER\":\"" + jsonEscape( vouch.getIssuer() ) + "\"" );

      TreeMap<String, String> bagList = payment.getBaggageList();

      if (bagList.isEmpty() == false)
      {
        json.append( ", " );

        NavigableSet<String> bagSet = bagList.navigableKeySet();

        // The navigable key set is a view, so this removal also drops "field_names" from the map
        // returned by getBaggageList. The lastKey() test below therefore sees only the remaining
        // fields.
        bagSet.remove( "field_names" );

        for (String bagFld : bagSet)
        {
          String bagVal = bagList.get( bagFld );

          String dispFld = bagFld;

          // Strip the "B" prefix added to baggage keys: "Border" is shown as "order". "Message"
          // has no prefix.
          if (bagFld.equals( "Message" ) == false)
            dispFld = bagFld.substring(1);

          Number nnn = null;

          ParsePosition  pp = new ParsePosition( 0 );

          if (bagVal != null)
            nnn = nf.parse( bagVal, pp );

          // The value is emitted unquoted only if the whole string parses as a number written as
          // JSON writes one. "12.5" is unquoted, while "12abc", "007" and "12." are quoted.
          if (nnn != null && pp.getIndex() == bagVal.length() &&
              bagVal.matches( "-?(0|[1-9][0-9]*)(\\.[0-9]+)?" ))
          {
            json.append( "\"" + jsonEscape( dispFld ) + "\":" + bagVal );
          }
          else
          {
            json.append( "\"" + jsonEscape( dispFld ) + "\":\"" +
                           jsonEscape( bagVal ) + "\"" );
          }

          if (bagFld.equals( bagList.lastKey() ) == false)
            json.append( ", " );
        }
      }

      json.append( " }" );

      m_ExecResult = json.toString();
    }

    // Forget the payment and its DHT id. If the record is still on the DHT, the next query decodes
    // it and lists it again.
    m_PendPayRecord = null;

    m_IncomingPayments.remove( payment );

    Integer dhtId = payment.getDHTid();

    if (dhtId != null)
    {
      m_DHTrecords.remove( dhtId );
      m_DecodedDHTRecs.remove( dhtId );
    }

    m_Busy = false;
  } // discardPayment


  // ======================================================================
  //
  // setNotBusy --
  //
  //    This method sets busy to false.
  //
  // ======================================================================

  public void setNotBusy()
  {
    m_Busy = false;
  }


  private static String jsonEscape( String str )
  {
    if (str == null)
      return "null";

    StringBuilder sb = new StringBuilder( str.length() + 16 );

    for (int iii = 0; iii < str.length(); iii++)
    {
      char ch = str.charAt( iii );

      switch (ch)
      {
        case '"':  sb.append( "\\\"" ); break;
        case '\\': sb.append( "\\\\" ); break;
        case '\n': sb.append( "\\n" );  break;
        case '\r': sb.append( "\\r" );  break;
        case '\t': sb.append( "\\t" );  break;
        default:
          if (ch < 0x20 || ch == '\u2028' || ch == '\u2029')
            sb.append( String.format( "\\u%04x", (int) ch ) );
          else
            sb.append( ch );
      }
    }

    return sb.toString();
  }


}  // ReceiveParser
