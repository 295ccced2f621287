package org.renritro.cli.parser;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.AssetPriceCache;
import org.renritro.cli.EncodingUtils;
import org.renritro.cli.OFSListener;
import org.renritro.cli.OFSMessage;
import org.renritro.cli.SDSMessage;
import org.renritro.cli.SpentTokenCache;
import org.renritro.cli.TokenTableModel;
import org.renritro.cli.VPAssetConfig;
import org.renritro.cli.VoucherRequest;
import org.renritro.cli.VoucherShell;
import org.renritro.cli.VoucherTableModel;
import org.renritro.cli.VsSecrets;
import org.renritro.cli.VsState;
import org.renritro.cli.XMLConfirmPayment;
import org.renritro.cli.XMLPayment;
import org.renritro.cli.XMLToken;
import org.renritro.cli.XMLVoucher;

/**
 * PaymentParser parses and executes the 'pay' command which is used to send a payment to a VS
 */
public final class PaymentParser extends CommandParser
{
	/**
	 * internal storage of a user-approved payment confirmation record
	 */
	private XMLConfirmPayment m_PaymentConf;

	/**
	 * internal storage of a user-approved payment record
	 */
	private XMLPayment m_PaymentRecord;

	/**
	 * ArrayList of tokens to be used for the payment transaction
	 */
	private ArrayList<XMLToken> m_PaymentTokens = new ArrayList<XMLToken>();

	/**
	 * The payee safe number entered into the payment interface
	 */
	private String m_PayeeVS;
	/**
	 * indicates whether the user must be prompted for the payee VS#
	 */
	private boolean m_PromptVS;


	/**
	 * The payment amount (quantity), in units of the payment asset, which the user wants to send
	 */
	private Double m_Amount;
	/**
	 * indicates whether the user must be prompted for the payment amount (quantity)
	 */
	private boolean m_PromptAmt;

	/**
	 * units for payment entered by user
	 */
	private String m_Units;

	/**
	 * asset type for payment entered by user
	 */
	private String m_Asset;

	/**
	 * The payment time-to-live entered by the user
	 */
	private int m_TTL;

	/**
	 * Internal storage of fields to be included in payment
	 */
	private Hashtable<String, String> m_PaymentBaggage;
	
	private HashMap<String,String> m_BaggageFields;

	/**
	 * ArrayList of user-selected Vouchers to  to be used as payment
	 */
	private ArrayList<XMLVoucher> m_PaymentVouchers = new ArrayList<XMLVoucher>();
	
	/**
	 * Store local copy of previously fetched VS public key
	 */
	private String m_VSKeyFetched;
	
	/**
	 * store local copy of previously fetched payee VS public key
	 */
	private PublicKey m_PayeeKey;
	
	/**
	 * Flag indicates whether token table is resync'd before fetching payment token
	 */
	private boolean m_NeedTokenSync;
	
	/**
	 * indicates whether payment is being executed in batch mode
	 */
	private boolean m_BatchMode;
	
	/**
	 * contains the batch payment file name
	 */
	private String m_BatchFile;
	
	/**
	 * Internal storage of batch payments.  The key value is the batch line number, a space and
	 * the payee VS number, the value
	 * is a string encoding of the quantity, units and asset fields in the following format:
	 * "quantity:units:asset"
	 */
	private LinkedHashMap<String, String> m_BatchPayments;


	/**
	 * Constructor for PaymentParser
	 *
	 * @param shell VoucherShell instance
	 */
	public PaymentParser (VoucherShell shell)
	{
		super(shell);
		m_PaymentBaggage = new Hashtable<String, String>();
		m_BaggageFields = new HashMap<String,String>();
		m_BatchPayments = new LinkedHashMap<String,String>();
		m_BatchFile = "";
		m_VSKeyFetched = "";
		m_Asset = "";
		m_Units = "";
		m_PayeeVS = "";
		m_PromptAmt = true;
		m_PromptVS = true;
		m_TTL = 7;
	}

	@Override
	public boolean parseCommand (String cmd)
	{
		if (cmd == null || cmd.isEmpty()) {
			m_ParsedOk = false;
			return false;
		}
		// Line is of format:
		//  pay -v <VS#( > -q <amount> -u <units> -a <asset> -t <days> [-b <cnt> <name>:<value>...] <df_ser#>...
		// where -t, -b and Voucher serial number group(s) are optional and can appear in any order
		
		// init default values
		m_CommandLine = new String(cmd);
		m_ParsedOk = true;
		m_Asset = "";
		m_Units = "";
		m_PayeeVS = "";
		m_ErrMsg = "";
		m_Amount = new Double(0.0);
		m_PromptAmt = true;
		m_PromptVS = true;
		m_BaggageFields.clear();
		m_PaymentVouchers.clear();
		m_TTL = 7;

		String[] payArgs = m_CommandLine.split("\\s+");
		ArrayList<String> allArgs = new ArrayList<String>(payArgs.length);
		for (int argIdx = 0; argIdx < payArgs.length; argIdx++) {
			StringBuilder arg = new StringBuilder(128);
			String val = payArgs[argIdx];
			// check if current element starts a string
			int qtIdx = val.indexOf('"');
			if (qtIdx != -1) {
				// check for non-quoted text before the quote
				String stArg = val.substring(0,qtIdx);
				arg.append(stArg);
				// check to see if doublequote closes this token
				int qtIdx2 = val.indexOf('"',qtIdx + 1);
				if (qtIdx2 == -1) {
					// starting but not ending quote, treat as single arg
					arg.append(val.substring(qtIdx + 1) + " ");
					// look for last string token, if any
					for (int nextArgIdx = argIdx + 1; nextArgIdx < payArgs.length; nextArgIdx++) {
						String endArg = payArgs[nextArgIdx];
						argIdx++;
						int qtIdx3 = endArg.lastIndexOf('"');
						if (qtIdx3 != -1) {
							arg.append(endArg.substring(0,qtIdx3));
							// drop out out if - found ending quote
							break;
						} 
						else {
							arg.append(endArg + " ");
						}
					}
				}
				else {
					// ending quote on a single token, extract it
					String endArg = val.substring(qtIdx + 1,qtIdx2);
					arg.append(endArg);
				}
				allArgs.add(arg.toString());
			}
			else {
				// simple arg with no embedded string
				allArgs.add(val);
			}
		}
		
		// look for flags and parse their arguments
		int maxFlagIdx = 0;
		// look for batch file specification
		int flagIdx = allArgs.indexOf("-B");
		if (flagIdx != -1) {
			try {
				m_BatchFile = allArgs.get(flagIdx + 1);
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when batch file was not given
				m_ErrMsg = "-B specified without batch file";
				m_ParsedOk = false;
			}
			// check file exists and can be read
			FileReader fr = null;
			try {
				fr = new FileReader(m_BatchFile);
			}
			catch (FileNotFoundException fnfe) {
				m_ErrMsg = "batch file " + m_BatchFile + " does not exist or cannot be read";
				m_ParsedOk = false;
			}
			// find out if running in script mode
			if (m_Shell.scriptMode()) {
				m_ErrMsg = "cannot use batch payment mode in script mode";
				m_ParsedOk = false;
				try { if (fr != null) fr.close(); } catch(IOException ioe) {};
			}
			if (m_ParsedOk) {
				// attempt to parse batch file
				if (!parseBatchFile(fr)) {
					// batch file did not parse
					try { fr.close();} catch(IOException ioe) {};
					m_ParsedOk = false;
				}				
			}
			if (!m_ParsedOk) {
				return false;
			}
			m_BatchMode = true;
			m_PromptAmt = false;
			m_PromptVS = false;
			if (flagIdx > maxFlagIdx) {
				maxFlagIdx = flagIdx;
			}
		}
		// look for payee VS
		flagIdx = allArgs.indexOf("-v");
		if (flagIdx != -1) {
			try {
				m_PayeeVS = allArgs.get(flagIdx + 1);
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when VS# was not given
				m_ErrMsg = "-v specified without VS number";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				// some simple validation
				if (m_PayeeVS.startsWith("-") || m_PayeeVS.indexOf('-') == -1) {
					m_ErrMsg = "improper VS number, " + m_PayeeVS;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk) {
				return false;
			}
			m_PromptVS = false;
			if (flagIdx > maxFlagIdx) {
				maxFlagIdx = flagIdx;
			}
		}
		// look for payment amount
		flagIdx = allArgs.indexOf("-q");
		if (flagIdx != -1) {
			String txtAmt = "";
			try {
				txtAmt = allArgs.get(flagIdx + 1);
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when quantity was not given
				m_ErrMsg = "-q specified without quantity";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				// parse numeric amount
				DecimalFormat df = new DecimalFormat();
				Number quan = null;
				try {
					quan = df.parse(txtAmt);
					m_Amount = new Double(quan.doubleValue());
				}
				catch (ParseException pe) {
					m_Shell.log().error("Payment quantity parse error", pe);
					m_ErrMsg = "payment quantity did not parse: " + txtAmt;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk) {
				return false;
			}
			m_PromptAmt = false;
			if (flagIdx > maxFlagIdx) { 
				maxFlagIdx = flagIdx;
			}
		}
		// look for units of payment
		flagIdx = allArgs.indexOf("-u");
		if (flagIdx != -1) {
			try {
				m_Units = allArgs.get(flagIdx + 1);
				m_Units = m_Units.toUpperCase();
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when units arg was not given
				m_ErrMsg = "-u specified without units";
				m_ParsedOk = false;
				return false;
			}
			if (m_ParsedOk) {
				// some simple validation
				AssetPriceCache apc = m_Shell.getPricingModule();
				Set<String> fiatUnits = apc.getSupportedCurrencies();
				if (m_Units.startsWith("-") || 
					(!VPAssetConfig.getAllUnits().contains(m_Units)) && 
					(!fiatUnits.contains(m_Units)) && 
					(!m_Units.equalsIgnoreCase("GAU"))) {
					m_ErrMsg = "invalid units, " + m_Units;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk) {
				return false;
			}
			if (flagIdx > maxFlagIdx) { 
				maxFlagIdx = flagIdx;
			}
		}
		// look for specified asset type for payment
		flagIdx = allArgs.indexOf("-a");
		if (flagIdx != -1) {
			try {
				m_Asset = allArgs.get(flagIdx + 1);
				m_Asset = m_Asset.toUpperCase();
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when asset type arg was not given
				m_ErrMsg = "-a specified without asset";
				m_ParsedOk = false;
			}
			if (m_ParsedOk) {
				// some simple validation
				if (m_Asset.startsWith("-") || 
					(!VPAssetConfig.getAllAssets().contains(m_Asset))) {
					m_ErrMsg = "invalid asset type, " + m_Asset;
					m_ParsedOk = false;
				}
			}
			if (!m_ParsedOk) {
				return false;
			}
			if (flagIdx > maxFlagIdx) { 
				maxFlagIdx = flagIdx;
			}
		}
		// look for expiration duration
		flagIdx = allArgs.indexOf("-t");
		if (flagIdx != -1) {
			String ttl = "";
			Integer TTL = null;
			try {
				ttl = allArgs.get(flagIdx + 1);
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when TTL days arg was not given
				m_ErrMsg = "-t specified without number of days";
				m_ParsedOk = false;
				return false;
			}
			// parse days
			try {
				TTL = Integer.parseInt(ttl);
			}
			catch (NumberFormatException nfe) {
				// handle condition where days were not int
				m_Shell.log().error("TTL days did not parse", nfe);
				m_ErrMsg = "payment pickup days did not parse, " + ttl;
				m_ParsedOk = false;
				return false;				
			}
			m_TTL = TTL;
			if (m_TTL < 1 || m_TTL > 7) {
				m_ErrMsg = "payment pickup expiration must be 1-7 days";
				m_ParsedOk = false;
				return false;
			} 
			if (flagIdx > maxFlagIdx) { 
				maxFlagIdx = flagIdx;
			}
		}
		// look for baggage fields to include
		flagIdx = allArgs.indexOf("-b");
		if (flagIdx != -1) {
			String bcnt = null;
			try {
				bcnt = allArgs.get(flagIdx + 1);
			}
			catch (IndexOutOfBoundsException ioobe) {
				// handle condition when baggage count arg was not given
				m_ErrMsg = "-b specified without baggage count";
				m_ParsedOk = false;
			}
			if (flagIdx > maxFlagIdx) { 
				maxFlagIdx = flagIdx;
			}
			if (m_ParsedOk) {
				Integer count = null;
				try {
					count = Integer.parseInt(bcnt);
				}
				catch (NumberFormatException nfe) {
					m_ErrMsg = "Invalid baggage count, " + bcnt;
					m_ParsedOk = false;
					return false;
				}
				int bCnt = count;
				// validate baggage values 
				int end = flagIdx + 2 + bCnt;
				if (end > allArgs.size()) {
					m_ErrMsg = "Baggage count exceeds input name:value pairs";
					m_ParsedOk = false;
					return false;
				}
				if (end - 2 > maxFlagIdx) {
					// serials are read from two past maxFlagIdx: here from end, just after the last pair
					maxFlagIdx = end - 2;
				}
				for (int pairIdx = flagIdx + 2; pairIdx < end; pairIdx++) {
					String bagPair = allArgs.get(pairIdx);
					if (bagPair.indexOf(':') == -1) {
						m_ErrMsg = "bad baggage name:value pair, " + bagPair;
						m_ParsedOk = false;
						break;
					}
					else {
						String[] pair = bagPair.split(":", 2);
						m_BaggageFields.put(pair[0],pair[1]);
					}
				}
			}
			if (!m_ParsedOk) {
				return false;
			}
		}
			
		// Any individual voucher serial numbers(s) will be at end of line
		int sStart = maxFlagIdx + 2;
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		
		for (int serialIdx = sStart; serialIdx < allArgs.size(); serialIdx++) {
			String serial = null;
			try {
				serial = allArgs.get(serialIdx);
			}
			catch (IndexOutOfBoundsException ioobe) {
				// this case should not happen
				m_Shell.log().error("Unexpected array overflow",ioobe);
				m_ParsedOk = false;
				break;
			}
			XMLVoucher vouch = vtm.getVoucherBySerial(serial);
			if (vouch == null) {
				// this design terminates parsing at first nonexistent voucher
				// mutiple voucher serials may be given, which should be assumed
				// to be valid, but if any one is rejected the line is rejected
				m_ParsedOk = false;
				m_ErrMsg = "No such voucher found with serial number " + serial;
				return false;
			}
			m_PaymentVouchers.add(vouch);
		}
		// set up in event payee vs# never given
		BufferedReader inpRdr = m_Shell.getInput();
		if (m_PromptVS) {
			System.out.print("Enter payee voucher safe number: ");
			try {
				m_PayeeVS = inpRdr.readLine();
			}
			catch (IOException ioe) {
				m_ParsedOk = false;
				return false;
			}
			if (m_PayeeVS.isEmpty() || m_PayeeVS.indexOf('-') == -1) {
				// again for simplicity this design just fails on insufficient input
				m_ParsedOk = false;
				m_ErrMsg = "missing payee VS#";
				return false;
			}
			m_PromptVS = false;
		}
		// append publisher domain to payee VS# if not present
		int atIdx = m_PayeeVS.indexOf('@');
		if (atIdx == -1) {
			// no publisher is present so add it
			String pub = m_Shell.getLoginSecrets().getPublisher();
			atIdx =  pub.indexOf('@');
			m_PayeeVS = m_PayeeVS + pub.substring(atIdx);
		}
		// we bag on the notion that uppercase might be legitimate in VS#
		m_PayeeVS = m_PayeeVS.toLowerCase();
		// if still need to get amount from user, do that here before
		// initiating OFS communication
		if (m_PromptAmt) {
			System.out.print("Enter amount: ");
			String txtAmt = "";
			try {
				txtAmt = inpRdr.readLine();
			}
			catch (IOException ioe) {
				m_ParsedOk = false;
				return false;
			}
			if (m_ParsedOk) {
				DecimalFormat df = new DecimalFormat();
				Number quan = null;
				try {
					quan = df.parse(txtAmt);
					m_Amount = new Double(quan.doubleValue());
					m_PromptAmt = false;
				}
				catch (ParseException pe) {
					m_Shell.log().error("Payment quantity parse error", pe);
					m_ErrMsg = "Payment quantity did not parse: " + txtAmt;
					m_ParsedOk = false;
				}
			}
		}
		return m_ParsedOk;
	}


	@Override
	public synchronized boolean executeCommand ()
	{
		if (!m_ParsedOk) {
			m_Shell.log().error("Attempt to execute command which failed parse");
			return false;
		}
		m_Busy = true;
		m_ExecResult = "";
		m_ErrMsg = "";
		
		// trap batch payment mode setting, don't need other init ops here
		if (m_BatchMode) {
			Runnable runBatch = new Runnable()
			{
				public void run ()
				{
					executeBatch();
				}
			};
			// construct payment thread 
			(new Thread(runBatch)).start();
			return true;
		}

		VsSecrets sekrits = m_Shell.getLoginSecrets();
		// see how the payee VS# is formatted:  if the VP domain is already present, 
		// remove it so it can be added back in via uniform process, otherwise leave it
		String vp = sekrits.getPublisher();
		int atIdx = vp.lastIndexOf('@');
		vp = vp.substring(atIdx);
		if (m_PayeeVS.endsWith(vp)) {
			int vpIdx = m_PayeeVS.indexOf(vp);
			m_PayeeVS = m_PayeeVS.substring(0,vpIdx);
		}
		m_PayeeVS = m_PayeeVS.concat(vp);
		// need payee VS public key
		if (!m_VSKeyFetched.equals(m_PayeeVS) || m_PayeeKey == null) {			
			// assume any key fetched locally is current
			m_PayeeKey = m_Shell.getPKSListener().obtainVSpubkey(m_PayeeVS);
			if (m_PayeeKey == null) {
				m_ErrMsg = "Cannot process payment; could not obtain payee safe " + m_PayeeVS + " public key from server";
				m_Busy = false;
				return false;
			}
			m_VSKeyFetched = new String(m_PayeeVS);
		}
		// retrieve current status prior to processing payment
		ListParser lp = m_Shell.getCommandProcessor().getListProcessor();
		lp.querySafeContents(true);
		lp.rebuildVoucherList(true);
		// first: check if we even have any supported vouchers of the given asset type available
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		XMLVoucher firstV = vtm.getFirstAssetVoucher(m_Asset);
		if (firstV == null) {
			m_ErrMsg = "No vouchers found for asset: " + m_Asset;
			m_Busy = false;
			return false;
		}
		vtm.selectIssuer(firstV.getIssuer());
		Hashtable<XMLVoucher,String> issVouchers = vtm.getIssuerVouchers(); 
		ArrayList<XMLVoucher> availVouch = new ArrayList<XMLVoucher>(issVouchers.keySet());			
		// trim selected payment vouchers based on those available now
		if (!m_PaymentVouchers.isEmpty()) {
			m_PaymentVouchers.retainAll(availVouch);
		}
		// see if no vouchers for selected asset type are available 
		// or currently selected payment vouchers are no longer available
		if (!m_Asset.isEmpty()) {
			// only keep vouchers with selected asset type
			Iterator<XMLVoucher> availIt = availVouch.iterator();
			while (availIt.hasNext()) {
				XMLVoucher voucher = availIt.next();
				if (!voucher.getAsset().equals(m_Asset)) {
					issVouchers.remove(voucher);
				}
			}
			// now availVouch contains only vouchers of selected asset type
			availVouch.retainAll(issVouchers.keySet());
		}
		if (availVouch.isEmpty()) {
			m_ErrMsg = "No vouchers available for asset type " + m_Asset + 
					"  Try \"ls vouchers -i <issuer> to select an Issuer " +
					"that supports this asset type.";
			m_Busy = false;
			return false;
		}
			
		XMLVoucher first = null;
		if (!m_PaymentVouchers.isEmpty()) {
			// there are vouchers already selected
			first = m_PaymentVouchers.get(0);
		} else {
			// grab one from array of all available
			first = availVouch.get(0);
		}
		String voucherUnits = first.baseUnits();
		if (m_Units.isEmpty())
		{
			m_Units = new String(voucherUnits);
		}
		// Conversion to voucher base units from user-specified payment units,
		// used to check that the voucher total is at least as great as the
		// payment amount and to determine if a payment split is needed
		// default is that no conversion is needed
		double baseAmount = m_Amount;
		AssetPriceCache apc = m_Shell.getPricingModule();
		Set<String> fiatUnits = apc.getSupportedCurrencies();
		// perform quantity conversion if necessary
		if (!m_Units.equals(voucherUnits))
		{
			// if paying in a fiat currency, use the current relative price
			double convFactor = 1;
			if (fiatUnits.contains(m_Units)) {
				// get latest price of the voucher units in the given currency
				String lookUnits = VPAssetConfig.getPriceLookupUnits(m_Asset, voucherUnits);	
				convFactor = apc.getRelativePrice(lookUnits, m_Units);
			}
			else {
				// get multiplier to enable converting voucher units to base units
				convFactor = VPAssetConfig.getBaseUnitConversion(m_Asset,m_Units);
			}	
			// convert payment quantity back to base units from user specification
			// if needed to compare/split voucher amount
			baseAmount = m_Amount / convFactor;
		}
		// check, in base units, if insufficient total voucher quantity available
		double avail = vtm.getVoucherAssetSum(m_Asset);
		if (avail < baseAmount) {
			m_ErrMsg = "Insufficient quantity of " + m_Asset + " available";
			m_Busy = false;
			return false;
		}
		// user may have specified a payment with number of vouchers
		// but the quantity is non-sufficient
		if (!m_PaymentVouchers.isEmpty()) {
			// the selected vouchers should not be worth less in base
			// units than the payment base amount
			double baseTot = 0d;
			Iterator<XMLVoucher> selVit = m_PaymentVouchers.iterator();
			while (selVit.hasNext()) {
				XMLVoucher voucher = selVit.next();
				baseTot += voucher.getNPV();
			}
			double shortfall = baseAmount - baseTot;
			if (shortfall > 0) {
				m_ErrMsg = "Vouchers selected have insufficient value (" + 
							baseTot + " vs. " + baseAmount + " " + voucherUnits + ")"; 
				m_Shell.log().error(m_ErrMsg);
				m_Busy = false;
				return false;
			}
		}
		else {		
			// let the voucher model pick vouchers covering the amount
			ArrayList<XMLVoucher> selVouchers =  
					vtm.autoSelectVouchers(baseAmount);
			if (selVouchers == null) {
				m_ErrMsg = "Error selecting vouchers of value " + baseAmount;
				m_Shell.log().error(m_ErrMsg);
				m_Busy = false;
				return false;
			}
			m_PaymentVouchers.addAll(selVouchers);
		}
		// now compute how many tokens are needed for transaction and get them
		double vouchTotal = 0;
		for (XMLVoucher voucher: m_PaymentVouchers) {
			vouchTotal += voucher.getNPV();
		}
		String spendTyp = null;
		int tokCost = 1; // minimum of 1 for tip plus whatever
		if (baseAmount == vouchTotal) {
			// exact amount: send a single voucher or merge multiple to make it
			if (m_PaymentVouchers.size() == 1) {
				// validate costs 4 more
				spendTyp = "validate";
				tokCost += VoucherRequest.M_ValidateCost;
			}
			else {
				// merge costs 12 more
				spendTyp = "merge";
				tokCost += VoucherRequest.M_MergeCost;
			}
		}
		else {
			// vouchers sum to more than the amount to send
			if (m_PaymentVouchers.size() == 1) {
				// split costs 12	
				spendTyp = "split";
				tokCost += VoucherRequest.M_SplitCost;
			}
			else {
				// must merge all selected vouchers
				spendTyp = "merge";
				tokCost += VoucherRequest.M_MergeCost;
			}
		}
		// allow 6 more tokens when the voucher total is within ten tokens' value of the amount
		int totTokCost = tokCost;
		BuyTokensParser btp = m_Shell.getCommandProcessor().getBuyTokensProcessor();
		double tenTokens = XMLToken.getValueOfOneToken(m_Asset,voucherUnits) * 10;
		if (vouchTotal <= m_Amount + tenTokens) {
		   totTokCost += 6;		
		}
		if (m_NeedTokenSync) {
			// if last payment failed, resync token table before fetching payment token
			lp.queryTokens(null,true);
			m_NeedTokenSync = false;
		}
		// now attempt to fetch token(s)
		TokenTableModel ttm = m_Shell.getTokenModel();
		m_PaymentTokens = ttm.getAvailableTokens(totTokCost,vtm.getSelectedIssuer());
		if (m_PaymentTokens == null) {
			// if no tokens available for selected issuer, initiate token purchase
			btp.recordInvoker(this);
			if (!m_Shell.scriptMode()) {
				System.out.println("Insufficient tokens available; purchasing tokens to make payment");
			}
			btp.purchaseTokens();
			// clear existing vouchers as purchase will change situation
			m_PaymentVouchers.clear();
			return true;
		}
		
		// assemble payment message and send to server
		String genErr = "Cannot perform payment";
		Signature dSig = null;
		byte[] sig = null;
		boolean ok = false;
		
		try {
			dSig = Signature.getInstance("SHA1withRSA");
			dSig.initSign(sekrits.getPrivKey());
			ok = true;
		}
		catch (NoSuchAlgorithmException nsae) {
			// specified algorithm doesn't exist, should never happen
			m_Shell.log().error("No such signature algorithm",nsae);
			ok = false;
		}
		catch (InvalidKeyException ike) {
			// attempt to init signer with invalid key, should not happen unless keys corrupt
			m_Shell.log().error("Invalid privkey for details signature", ike);
			ok = false;
		}
		if (!ok) {
			m_ErrMsg = genErr + ", unable to init signing with private key";
			System.err.println(m_ErrMsg);
			m_Busy = false;
			return false;
		}

		// supply payer and payee VS#s, time-to-live, the baggage fields are
		// also encrypted
		StringBuilder payDets = new StringBuilder(2048);
		payDets.append("<payer_VS>"+sekrits.getVSnumber()); 
		payDets.append("</payer_VS>");
		payDets.append("<payee_VS>" + m_PayeeVS + "</payee_VS>");
		long ttlMsec = m_TTL * 86400000L;
		payDets.append("<ttl>" + ttlMsec + "</ttl>");

		if (m_BaggageFields.isEmpty()) {
			payDets.append("<baggage_fields></baggage_fields>");
		}
		else {
			StringBuilder baggage = new StringBuilder(1024);
			// construct field name list and format baggage fields
			boolean firstFld = true;
			baggage.append("<field_names>");
			for (String field: m_BaggageFields.keySet()) {
				if (!firstFld) {
					baggage.append(":");
				}
				baggage.append(field);
				firstFld = false;
			}
			baggage.append("</field_names>");

			for (String field: m_BaggageFields.keySet()) {
				String fldVal = m_BaggageFields.get(field);
				// change newlines to spaces in baggage field
				fldVal = fldVal.replace('\n',' ');
				// convert ampersands and angle brackets to safe semicolon sequences
				fldVal = fldVal.replaceAll("&", ";amp;");
				fldVal = fldVal.replaceAll("<", ";lt;");
				fldVal = fldVal.replaceAll(">", ";gt;");
				baggage.append("<"+ field + ">");
				baggage.append(fldVal);
				baggage.append("</"+ field + ">");
			}

			String signedBaggage = baggage.toString();
			// generate signature over dataset:
			try {
				dSig.update(signedBaggage.getBytes());
				sig = dSig.sign();
			}
			catch (SignatureException se)
			{
				m_Shell.log().error("Unable to create baggage fields signature",se);
				m_ErrMsg = genErr + ", error signing baggage field details";
				System.err.println(m_ErrMsg);
				m_Busy = false;
				return false;
			}

			baggage.append("<signature>");
			baggage.append(StringUtils.encodeBase64(sig,false));
			baggage.append("</signature>");
			String encBaggage = EncodingUtils.makeBase64PubkeyEncStr(baggage.toString(), m_PayeeKey);
			if (encBaggage == null || encBaggage.isEmpty()) {
				m_Shell.log().error("could not encrypt baggage fields for payee " + m_PayeeVS);
				m_ErrMsg = genErr + ", unable to encrypt baggage fields to payee";
				System.err.println(m_ErrMsg);
				m_Busy = false;
				return false;
			}

			// enclose the signed, enclosed baggage field 
			payDets.append("<baggage_fields>" + encBaggage);
			payDets.append("</baggage_fields>");

			// store unencrypted baggage fields in pending payment
			// for use in confimation	
			String clearBaggage = "<baggage_fields>" + baggage.toString() +
							"</baggage_fields>";
			m_PaymentBaggage.put(m_PayeeVS, clearBaggage);
		} // end baggage conditional

		// sign and encrypt details of payment
		String signedDets = payDets.toString();
		ok = false;
		try {
			dSig.update(signedDets.getBytes());
			sig = dSig.sign();
			ok = true;
		}
		catch (SignatureException se) {
			m_Shell.log().error("Unable to create payment details signature",se);
		}
		if (!ok) {
			m_ErrMsg = genErr + ", error signing payment details";
			System.err.println(m_ErrMsg);
			m_Busy = false;
			return false;
		}

		payDets.append("<signature>");
		payDets.append(StringUtils.encodeBase64(sig,false));
		payDets.append("</signature>");

		String payDetails = "<payDetails>" + payDets.toString() + "</payDetails>";
		String encPay = EncodingUtils.makeBase64PubkeyEncStr(payDetails, sekrits.getVPKey());
		if (encPay == null || encPay.isEmpty()) {
			m_ErrMsg = genErr +  ", error encrypting payment details for VP";
			System.err.println(m_ErrMsg);
			m_Busy = false;
			return false;
		}

		VoucherRequest vReq = new VoucherRequest();	
		vReq.setAction(spendTyp);
		vReq.setSigningVS(sekrits.getVSnumber());
		vReq.setFolderHash(new String(sekrits.getVoucherIndex()));
		vReq.setFolderCap(sekrits.getVouchRWCap());
		Hashtable<XMLVoucher,String> vouchers = vtm.getVoucherList();
		HashMap<String,XMLVoucher> inpVouchers = vReq.getVouchers();
		for(XMLVoucher v: m_PaymentVouchers) {
			String storeFile = vouchers.get(v);
			inpVouchers.put(storeFile,v);
		}
		// always use base units of the vouchers,
		// which were hand-picked or auto-selected
		vReq.addOutputValue(baseAmount,voucherUnits);
		vReq.setInitialized();
		if (!vReq.signDetails(sekrits.getPrivKey())) {
			m_ErrMsg = genErr + ", error signing voucher request";
			System.err.println(m_ErrMsg);
			m_Busy = false;
			return false;			
		}
		if (!vReq.encryptDetails(sekrits.getVPKey(),false)) {
			m_ErrMsg = genErr + ", error encrypting voucher request";
			System.err.println(m_ErrMsg);
			m_Busy = false;
			return false;						
		}

		int diff = m_PaymentTokens.size() - (tokCost -1);
		// trim allocated payment tokens to amount requested for
		for (int tokIdx = 0; tokIdx < diff; tokIdx++) {
			m_PaymentTokens.remove(m_PaymentTokens.size() - 1);
		}
		for (XMLToken tok: m_PaymentTokens) {
			vReq.addPaymentToken(tok);
		}
		// "commit" purchase token to prevent multiple usage
		ttm.commitTokens(m_PaymentTokens);
		// and for selected vouchers
		vtm.commitVouchers(m_PaymentVouchers);
		
		sendMakePayment(encPay,vReq);
		
		return true;
	}


	/**
	 * Attempt to send make_payment packet to OFS
	 *
	 * @param vReq request object containing encrypted voucher and timestamp information for voucher
	 * @param payDetails String Base64 encoded public key encrypted payment details
	 */
	private void sendMakePayment(String payDetails, VoucherRequest vReq)
	{
		if (payDetails == null || payDetails.isEmpty() || vReq == null ||
			!vReq.isInit()) {
			m_Busy = false;
			return;
		}
		VsState state = m_Shell.getVsState();
		// must be logged in to act
		if (!state.isLoggedIn())
		{
			m_Shell.log().error("Cannot send payments while not logged in!");
			if (!m_Shell.scriptMode())
			{
				System.err.println("Cannot send payments while not logged in.");
			}
			m_Busy = false;
			return;
		}

		// always do payment traffic over OFS connection
		XMPPConnection conn = m_Shell.getOFSConnection();

		OFSMessage pmt = new OFSMessage();
		pmt.setType(IQ.Type.SET);
		pmt.setFrom(conn.getUser());
		pmt.setTo(conn.getServiceName());
		pmt.setPacketID("pmt_" + state.getNextOFSid());
		pmt.setOpcode("REQ_send_payment");

		// provide publisher ID for this VP
		pmt.setVoucher_publisher(m_Shell.getLoginSecrets().getPublisher());
		pmt.setPayDetails(payDetails);
		pmt.setVouchReq(vReq);

		// Create a packet filter to listen for a reply.
		PacketIDFilter pFilter = new PacketIDFilter(pmt.getPacketID());
		PacketCollector repColl = conn.createPacketCollector(pFilter);

		// send payment request
		conn.sendPacket(pmt);
		state.setLastActivity(pmt);

		// block for response
		OFSMessage rep = (OFSMessage) repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		if (rep == null) {
			// no reply received, patch up rep object to act
			// like timeout reply
			rep = new OFSMessage();
			rep.setOpcode("REP_payment_sent");
			rep.setFrom(pmt.getTo());
			rep.setTo(pmt.getFrom());
			rep.setPacketID(pmt.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
			
		}
		OFSListener ofsl = m_Shell.getOFSListener();
		if (ofsl != null) {
			ofsl.processPacket(rep);
		}
	}
	
	/**
	 * Method for processing the payment reply, called by OFSListener
	 * @param pmtRep payment reply OFSMessage
	 */
	public void processPaymentReply(OFSMessage pmtRep)
	{
		if (pmtRep == null || !pmtRep.getOpcode().equalsIgnoreCase("REP_payment_sent")) {
			m_Shell.log().error("Bad payment reply received");
			m_Busy = false;
			return;
		}
		TokenTableModel ttm = m_Shell.getTokenModel();
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		ArrayList<XMLVoucher> usedVouchers = vtm.getCommittedVouchers();
		if (pmtRep.getType() == IQ.Type.ERROR) {
			// failure handling: release tokens and vouchers, show error
			// and set sync flag to avoid redundant payment.
			ttm.uncommitTokens(m_PaymentTokens);
			m_PaymentTokens.clear();
			vtm.uncommitVouchers(usedVouchers);
			m_ErrMsg = "Error processing payment, code " + pmtRep.getErrcode() + 
					": " + pmtRep.getErrmsg();
			m_Shell.log().error(m_ErrMsg);
			if (!m_Shell.scriptMode()) {
				System.err.println(m_ErrMsg);
			}
			m_NeedTokenSync = true;
			m_Busy = false;
			return;
		}
		// remove used tokens from TokenTableModel, which also clears committal flag
		ttm.spendTokens(m_PaymentTokens);
		m_PaymentTokens.clear();
		// remove used vouchers, which also clears committal flag
		vtm.removeVouchers(usedVouchers);
		if (pmtRep.syncPending()) {
			// warn user that payment was successful but queued
			if (!m_Shell.scriptMode()) {
				System.err.println("Warning: payment succeeded but folder updates were queued." +
						"  Wait a few minutes and use fetch to complete your payment.");
			} else {
				m_Shell.log().error("Warning: successful payment with queueing");
			}
			m_Busy = false;
		} else {
			// automatic processing of confirmations and results via fetch
			ProcessCommand pc = m_Shell.getCommandProcessor();
			final FetchParser hkp = pc.getFetchProcessor();

			Runnable invokeHKP = new Runnable()
			{
				public void run ()
				{
					try {
						// brief delay before fetching
						Thread.sleep(2000);
					} catch (InterruptedException ie) {};
					hkp.parseCommand("fetch");
					hkp.setConfirmationMode(true);
					hkp.executeCommand();					
				}
			};
			// construct HouseKeeping thread and start it
			(new Thread(invokeHKP)).start();
		}
		m_ExecResult = "Payment sent; awaiting response."; 
	}
	
	/**
	 * Method for processing the payment confirmation, called by FetchParser
	 * upon fetch of a payment confirmation record
	 * @param pmtConf XMLConfirmPayment record
	 */
	public void processConfirmation(XMLConfirmPayment pmtConf)
	{
		if (pmtConf == null)
		{
			m_Shell.log().error("Missing conf proc record");
			if (!m_Shell.scriptMode())
			{
				System.err.println("cannot process missing payment confirmation");
			}
			m_Busy = false;
			return;
		}
		m_PaymentConf = pmtConf;
		// verify signature integrity before processing!
		VsSecrets sekrits = m_Shell.getLoginSecrets();
		if (!m_PaymentConf.validateSig(sekrits.getVPKey()))
		{
			m_ErrMsg = "Bad signature on payment confirmation object";
			m_Shell.log().error(m_ErrMsg);
			if (!m_Shell.scriptMode())
			{
				System.err.println("Cannot process payment confirmation, publisher signature did not veryfy");
			}
			m_Busy = false;
			return;			
		}
		// we have a pre-parsed confimation which should be valid.
		// Now create and initialize a payment record object,
		// supply information from confirmation object and the stored baggage fields
		m_PaymentRecord = new XMLPayment();
		m_PaymentRecord.setQuantity(m_PaymentConf.getQuantity());
		m_PaymentRecord.setUnits(m_PaymentConf.getUnits());
		m_PaymentRecord.setAsset(m_PaymentConf.getAsset());
		m_PaymentRecord.setSerialNumber(m_PaymentConf.getVoucherSerial());
		m_PaymentRecord.setPayee(m_PaymentConf.getPayee());
		m_PaymentRecord.setIssuer(m_PaymentConf.getIssuer());
		m_PaymentRecord.setTTL(m_PaymentConf.getTTL());
		m_PaymentRecord.setInit();
		// get any baggage fields that were stored and add it to the record
		String bagXML = m_PaymentBaggage.get(m_PaymentConf.getPayee());
		if (bagXML != null && !bagXML.isEmpty())
		{
			// supply baggage to record
			Element bagElt = EncodingUtils.buildElement(bagXML);
			if (bagElt == null)
			{
				m_Shell.log().error("Stored payment baggage did not parse: " + 
						bagXML);
				if (!m_Shell.scriptMode())
				{
					System.err.println("Problem processing payment confirmation, parse error in baggage fields");
				}
			}
			else
			{
				Iterator fldIt = bagElt.elementIterator();
				while (fldIt.hasNext())
				{
					Element fldElt = (Element) fldIt.next();
					String eltNm = fldElt.getName();
					if (eltNm.equalsIgnoreCase("field_names") ||
						eltNm.equalsIgnoreCase("signature"))
					{
						continue;
					}
					// all other elements are baggage fields
					m_PaymentRecord.addBaggageField(eltNm, fldElt.getTextTrim());
				}
			}
			// reclaim memory from used baggage entry
			m_PaymentBaggage.remove(m_PaymentConf.getPayee());
		}

		// must store payment record in sender's receipt folder, so 
		// check if we can already do that, or must purchase token
		TokenTableModel ttm = m_Shell.getTokenModel();
		VoucherTableModel vtm = m_Shell.getVoucherModel();
		m_PaymentTokens = ttm.getAvailableTokens(VoucherRequest.M_ReceiptCost,vtm.getSelectedIssuer());
		if (m_PaymentTokens == null || m_PaymentTokens.isEmpty())
		{
			// need to purchase token
			m_Shell.log().error("Unable to obtain token for storing pendpay");
			if (!m_Shell.scriptMode())
			{
				System.err.println("No tokens available for storing pending , payment, going to purchase some");
			}
			BuyTokensParser btp = m_Shell.getCommandProcessor().getBuyTokensProcessor();
			btp.recordInvoker(this);
			btp.purchaseTokens();
			return;
		}
		// otherwise send pending payment for dispatch to SDS
		sendStorePayment();
	}


	/**
	 * Attempt to store pending XMLPayment record in sender's receipt folder
	 */
	private void sendStorePayment()
	{
		if (m_PaymentRecord == null || !m_PaymentRecord.isInit()) {
			m_Shell.log().error("Missing or uninitialized payment record cannot be stored");
			m_Busy = false;
			return;
		}

		String genErr = "cannot store pending payment";
		VsState state = m_Shell.getVsState();
		// must be logged in to store
		if (!state.isLoggedIn())
		{
			m_Shell.log().error("cannot store pending payments while not logged in!");
			m_Busy = false;
			return;
		}
		XMPPConnection sdsConn = m_Shell.getSDSListener().getSDSConnection();
		if (sdsConn == null) {
			sdsConn = m_Shell.openSDS();
		}
		if (sdsConn == null) {
			// cannot store pending payments without this customer service
			m_Shell.log().error("cannot store pending payment without SDS connection!");
			if (!m_Shell.scriptMode())
			{
				System.err.println("cannot store pending payment, SDS unavailable");
			}
			m_Busy = false;
			return;
		}
		// encrypt XMLPayment object with the safe's public key
		VsSecrets secrets = m_Shell.getLoginSecrets();
		String encPmtRec = m_PaymentRecord.getEncryptedBase64(secrets.getPubKey());
		if (encPmtRec.isEmpty()) {
			// error encrypting record
			m_Shell.log().error("error encrypting XMLPayment record with public key");
			if (!m_Shell.scriptMode())
			{
				System.err.println("cannot store pending payment, encrypt failed");
			}
			m_Busy = false;
			return;
		}
		// now set up store payment SDS message
		SDSMessage storePmt = new SDSMessage();
		storePmt.setType(IQ.Type.SET);
		storePmt.setFrom(sdsConn.getUser());
		storePmt.setTo(sdsConn.getServiceName());
		storePmt.setPacketID("pstore_" + state.getNextSDSid());
		storePmt.setOpcode("REQ_store_pending_pmt");		
		String rIdx = new String(secrets.getReceiptIndex());
		storePmt.setFolder_index(rIdx);
		String rwCap = new String(secrets.getReceiptRWCap());
		storePmt.setReadwritecap(rwCap);
		storePmt.setPayment_blob(encPmtRec);
		// grab a token for SDS processing
		XMLToken pmtTok = m_PaymentTokens.get(0);
		storePmt.addPaymentToken(pmtTok.toXML());

		// Create a packet filter to listen for a reply.
		PacketIDFilter pFilter = new PacketIDFilter(storePmt.getPacketID());
		PacketCollector repColl = sdsConn.createPacketCollector(pFilter);

		// send store payment request
		sdsConn.sendPacket(storePmt);
		state.setLastActivity(storePmt);

		// block for response
		SDSMessage rep = (SDSMessage) repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		if (rep == null) {
			// packet listener disconnect or timeout, patch up rep object to act
			// like timeout reply
			rep = new SDSMessage();
			rep.setOpcode("REP_payment_stored");
			rep.setFrom(storePmt.getTo());
			rep.setTo(storePmt.getFrom());
			rep.setPacketID(storePmt.getPacketID());
			rep.setType(IQ.Type.ERROR);
			rep.setErrcode(504);
			rep.setErrmsg("timed out");
		}
		// go directly to SDS listener bypassing OFS for this reply
		m_Shell.getSDSListener().processPacket(rep);
	}
	
	/**
	 * Method for processing the reply of a pending payment storage action, called from SDSListener
	 * @param storeRep pending payment storage reply from server
	 */
	public void processPmtStoreReply(SDSMessage storeRep) {
		
		if (storeRep == null || !storeRep.getOpcode().equalsIgnoreCase("REP_payment_stored")) {
			m_Shell.log().error("Bad payment store reply received");
			m_Busy = false;
			return;
		}
		TokenTableModel ttm = m_Shell.getTokenModel();
		SpentTokenCache stc = m_Shell.getTokenCache();
		String vsNo = m_Shell.getLoginSecrets().getVSnumber();
		ProcessCommand pc = m_Shell.getCommandProcessor();
		final FetchParser hkp = pc.getFetchProcessor();
		if (storeRep.getType() == IQ.Type.ERROR) {
			// handle error situations
			int ec = storeRep.getErrcode();
			switch (ec) {
			  case 402:
				  // token was rejected; use another token for the same action
				  // note this token, if any, has already been consumed
				  ttm.spendTokens(m_PaymentTokens);
				  if (!m_PaymentTokens.isEmpty()) {
					  stc.recordToken(m_PaymentTokens.get(0),vsNo);
					  m_PaymentTokens.clear();
				  }
				  VoucherTableModel vtm = m_Shell.getVoucherModel();
				  m_PaymentTokens = ttm.getAvailableTokens(VoucherRequest.M_ReceiptCost,vtm.getSelectedIssuer());
				  if (m_PaymentTokens == null || m_PaymentTokens.isEmpty()) {
					  // no substitutes available
					  m_Shell.log().error("No token available for retry on pendpay store");
					  if (!m_Shell.scriptMode()) {
						  System.err.println("Error storing pending payment, token was rejected and substitute token unavailable");
					  }
					  m_Busy = false;
					  hkp.setNotBusy();
					  return;
				  }
				  // retry with new token in an independent thread
				  Runnable retry = new Runnable()
				  {
					  public void run ()
					  {
						  sendStorePayment();
					  }
				  };
				  // construct retry thread and start it
				  (new Thread(retry)).start();
				  break;
			  default:
				  // any other error: release tokens and report
				  ttm.uncommitTokens(m_PaymentTokens);
				  m_PaymentTokens.clear();
				  if (hkp.automating()) {
					  // specify switch to manual mode
					  System.err.println("Error storing pending payment, code " + ec + ": " + 
						  				  storeRep.getErrmsg() + "; switch to manual");					  
				  } else {
					  System.err.println("Error storing pending payment, code " + ec + ": " + 
							  			  storeRep.getErrmsg());
				  }
				  m_Busy = false;
				  hkp.setNotBusy();
				  break;
			} // end switch
			return;
		}
		// sender's pending payment was successfully stored
		ttm.spendTokens(m_PaymentTokens);
		
		if (!m_PaymentTokens.isEmpty())
		{
			stc.recordToken(m_PaymentTokens.get(0),vsNo);
			m_PaymentTokens.clear();
		}
		if (m_PaymentRecord != null)
		{
			Hashtable<XMLPayment,String> pmtTabData = 
				m_Shell.getPaymentModel().getPaymentList();
			if (pmtTabData == null)
			{
				m_Shell.log().error("payment table model data is null");
			}
			else
			{
				pmtTabData.put(m_PaymentRecord,storeRep.getFilename());
				// row added so dispose of the payment record
				m_PaymentRecord = null;
			}
			// remove confirmation from display and mark
			// confirmation record read on the DHT if possible
			hkp.discardConfirmation(m_PaymentConf);
			Integer dhtId = m_PaymentConf.getDHTid();
			if (dhtId != null)
			{
				pc.markReadOnDHT(dhtId);
			}
			else
			{
				m_Shell.log().error("No DHT id found on confirmation record: " + 
					m_PaymentConf.toXML());
				if (!m_Shell.scriptMode())
				{
					System.err.println("Could not mark payment confirmation record read on DHT, no DHT id found");
				}
			}
			m_PaymentConf = null;
			if (!m_Shell.scriptMode())
			{
				System.out.print("Payment completed successfully.\nvsh> ");
			}
			m_Busy = false;
			m_ExecResult = "Payment completed successfully.";			
		}
		else
		{
			m_Shell.log().error("Null confirm payment object, cannot mark read on DHT");
			m_Busy = false;
		}
	}
	
	/**
	 * Method which parses and stores batch payment data.
	 * Each line has the form payee::quantity:units:asset[:message]
	 * @param fileReader points to user-specified batch file
	 * @return true if file parsed and false if not
	 */
	private boolean parseBatchFile(FileReader fileReader)
	{
		if (fileReader == null) {
			return false;
		}
		BufferedReader batchRdr = new BufferedReader(fileReader);
		
		// reset contents of earlier batch payments object
		m_BatchPayments.clear();
		
		String pmtLine = "";
		AssetPriceCache apc = m_Shell.getPricingModule();
		Set<String> fiatUnits = apc.getSupportedCurrencies();
		DecimalFormat df = new DecimalFormat();
		

		int pmtIdx = 1;
		while (true) {
			try {
				pmtLine = batchRdr.readLine();
			}
			catch (IOException ioe) {
				m_Shell.log().error("Error reading batch file " + m_BatchFile,ioe);
				m_ErrMsg = "IO error reading payment batch file";
				return false;
			}
			if (pmtLine == null) {
				break;
			}
			String[] pmtPair = pmtLine.split("::");
			if (pmtPair == null || pmtPair.length != 2) {
				m_ErrMsg = "batch parse error "  + m_BatchFile + " line " + pmtIdx + ": " +
						pmtLine;
				return false;
			}
			String payee = pmtPair[0];
			if (payee.isEmpty() || payee.indexOf('-') == -1) {
				m_ErrMsg = "bad batch payee, line " +  pmtIdx + " : " + payee;
				return false;
			}
			// see if batch payee has a publisher supplied, append ours if not
			int atIdx = payee.indexOf('@');
			if (atIdx == -1) {
				String pub = m_Shell.getLoginSecrets().getPublisher();
				atIdx =  pub.indexOf('@');
				payee = payee + pub.substring(atIdx);
			}
			// convert VS# to lowercase
			payee = payee.toLowerCase();
			String amtSpec = pmtPair[1];
			if (amtSpec.isEmpty() || amtSpec.indexOf(':') == -1) {
				m_ErrMsg = "bad batch amount, line " +  pmtIdx + ": " + amtSpec;
				return false;				
			}
			String[] amtDetails = amtSpec.split(":");
			if (amtDetails == null || (amtDetails.length < 3 || amtDetails.length > 4)) {
				m_ErrMsg = "bad batch amount, line " +  pmtIdx + ": " + amtSpec;
				return false;				
			}
			String amount = amtDetails[0];
			String units = amtDetails[1];
			units = units.toUpperCase();
			String asset = amtDetails[2];
			asset = asset.toUpperCase();
			String message = null;
			if (amtDetails.length == 4) {
				message = amtDetails[3];
			}
			// numeric amount
			Number quan = null;
			try {
				quan = df.parse(amount);
			}
			catch (ParseException pe) {
				m_ErrMsg = "illegal batch payment quantity, line " +  pmtIdx + ": " + amount;
				m_Shell.log().error(m_ErrMsg, pe);
				return false;
			}
			// validate user-supplied payment units for payment
			if (!VPAssetConfig.getAllAssetUnits(asset).contains(units) && 
					!fiatUnits.contains(units) &&
					!(units.equalsIgnoreCase("GAU"))) {
				m_ErrMsg = "invalid batch payment units, line " +  pmtIdx + ": " + units;
				return false;
			}
			// validate user-supplied payment instrument asset type
			if (!VPAssetConfig.getAllAssets().contains(asset)) {
				m_ErrMsg = "invalid batch payment asset, line " +  pmtIdx + ": " + asset;
				return false;
			}
			// add the parsed batch payment record to the container
			if (message == null) {
				m_BatchPayments.put(pmtIdx + " " + payee, amount + ":" + units + ":" + asset);
			} else {
				m_BatchPayments.put(pmtIdx + " " + payee, amount + ":" + units + ":" + asset + ":" + message);
			}
			pmtIdx++;
		}
		try {
			batchRdr.close();
			fileReader.close();
		}
		catch(IOException ioe) {}
		
		return true;
	}

	/**
	 * Executes a batch payment.  Invoked from separate thread created by executeCommand()
	 */
	private void executeBatch ()
	{
		// reset batch mode to allow manual payments
		m_BatchMode = false;
		if (m_BatchPayments.isEmpty()) {
			m_Busy = false;
			m_ExecResult = "No batch payments found, none executed";			
			return;
		}
		int saveTTL = m_TTL;

		int batchIdx = 1;
		int failCnt = 0; // counts payments which didn't complete
		for (String payeeVS: m_BatchPayments.keySet()) {
			String amtDetails = m_BatchPayments.get(payeeVS);
			// the batch key is the line number, a space and the payee
			payeeVS = payeeVS.substring(payeeVS.indexOf(' ') + 1);
			String[] amtInfo = amtDetails.split(":");
			String amount = amtInfo[0];
			String units = amtInfo[1];
			String asset = amtInfo[2];
			String message = null;
			if (amtInfo.length == 4) {
				message = amtInfo[3];
			}
			StringBuilder pmtCmd = new StringBuilder(512);
			pmtCmd.append("pay ");
			pmtCmd.append("-v " + payeeVS + " ");
			pmtCmd.append("-q " + amount + " ");
			pmtCmd.append("-u " + units + " ");
			pmtCmd.append("-a " + asset);
			if (saveTTL != 7) {
				pmtCmd.append(" -t " + saveTTL);
			}
			if (message != null) {
				pmtCmd.append(" -b 1 " + "Message:\"" + message + "\"");
			}
			if (!parseCommand(pmtCmd.toString())) {
				m_ExecResult = "batch pmt " + batchIdx + " parse failure: " + m_ErrMsg;
				m_Shell.log().error(m_ExecResult);
				System.err.println(m_ExecResult);
				m_Busy = false;
				return;
			} else {
				System.out.println("Performing batch payment " + batchIdx + ": " + pmtCmd.toString());
				if (!executeCommand()) {
					m_ExecResult = "batch pmt " + batchIdx + " execution failure: " + getError();
					m_Shell.log().error(m_ExecResult);
					System.err.println(m_ExecResult);
				// count the failure and continue with the next payment
				m_Busy = true;
				batchIdx++;
				failCnt++;
				continue;
				}
			}
			// wait until processing of this payment finishes
			do {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					break;
				}
			}
			while (isBusy()); // wait for result or timeout
			m_Busy = true;
			
			String err = getError();
			if (!err.isEmpty()) {
				// check for likely timeout errors
				if (err.contains("code 504") || err.contains("code 503")) {
					System.err.println("Batch pmt " + batchIdx + " timed out " +
								 "and may not have been executed!");					
					failCnt	++;
				} else {
					// halt payment batch on 'real' errors
					m_ExecResult = "Batch pmt " + batchIdx + " failed: " + 
						    				 err + ", terminating batch!";
					m_Shell.log().error(m_ExecResult);
					System.err.println(m_ExecResult);
					m_Busy = false;
					return;
				}
			}
			System.out.println("Batch payment " + batchIdx + " completed successfully.\n" +
					"vsh> ");
			batchIdx++;
		}
		if (failCnt == 0) {
			// entire batch completed
			m_ExecResult = "Entire batch from " + m_BatchFile + " completed successfully!\n" + 
									"vsh> ";
		} else {
			// batch completed with payment failures or timeouts
			m_ExecResult = "Payment batch from " + m_BatchFile + " completed, " + 
						"with " + failCnt + " problems or timeouts.\n" +
						"vsh> ";
		}
		System.out.println(m_ExecResult);
		m_Busy = false;
	}
}
