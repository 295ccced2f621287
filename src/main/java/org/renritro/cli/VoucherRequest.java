package org.renritro.cli;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

import org.jivesoftware.smack.util.StringUtils;

/**This class represents the voucherRequest block of a voucher based
 * transaction request.
 * */
public final class VoucherRequest implements Cloneable
{
	/**The permitted action types for a voucher request.
	 * */
	private static Vector<String> m_ActionTypes = getActionTypes();

	/**List of value units.
	 * */
	public static Vector<String> m_ValueUnits = new Vector<String>();

	/**The payment cost for validating vouchers.
	 * */
	public static final int M_ValidateCost = 4;

	/**The payment cost for merging vouchers.
	 * */
	public static final int M_MergeCost = 12;

	/**The payment cost for splitting vouchers.
	 * */
	public static final int M_SplitCost = 12;

	/**The payment cost for a combined split and merge.
	 * */
	public static final int M_BothCost = M_MergeCost;

	/**The payment cost of a payment.
	 * */
	public static final int M_PaymentCost = 13;

	/**The payment cost of a close.
	 * */
	public static final int M_CloseCost = 25;

	/**The payment cost of receiving a payment.
	 * */
	public static final int M_ReceiveCost = 6;

	/**The payment cost of a receipt.
	 * */
	public static final int M_ReceiptCost = 1;

	/**The constant specifying the number of digits allowed after the
	 * decimal point in a monetary value.
	 * */
	private static final int M_ValuePrecision = 4;

	/**Builds the list of permitted action types.
	 * */
	private static Vector<String> getActionTypes()
	{
		Vector<String> vActions = new Vector<String>(3);

		vActions.add(new String("validate"));
		vActions.add(new String("split"));
		vActions.add(new String("merge"));

		return vActions;
	}

	/**The action being requested in this request.  If valid,
	 * will be one of the strings stored statically within
	 * this class.
	 * */
	private String m_Action;

	/**String containing all encoded data for this VR.
	 * */
	private String m_Details;

	/**Boolean indicating whether this VR's details are encrypted.
	 * */
	private boolean m_DetailsEncrypted;

	/**The map of data file names and voucher objects for validation
	 * or merge requests.
	 * */
	private HashMap<String,XMLVoucher> m_Vouchers;

	/**The vs_number for the RenriTro account doing the signing.
	 * */
	private String m_SigningVS;

	/**The folder hash included in the signed details.
	 * */
	private String m_FolderHash;

	/**The folder capability included in the signed details.
	 * */
	private String m_FolderCap;

	/**The base 64 encoded signature over all of this stuff.
	 * */
	private String m_Signature;

	/**The array of XMLTokens forming this VR's payment for it.
	 * */
	private ArrayList<XMLToken> m_PaymentTokens;

	/**The buffer for the output value elements included in
	 * split & merge requests.
	 * */
	private StringBuffer m_Values;

	/**The payer's VS number, included for validate actions.
	 * */
	private String m_PayerVS;

	/**Boolean flag indicating whether this VR object has been initialized.
	 * */
	private boolean m_Initialized;

	/**Create an empty voucher request.
	 * */
	public VoucherRequest()
	{
		// Every string starts as "" rather than null, because signDetails concatenates these
		// fields and calls isEmpty on m_PayerVS, and clone passes them to new String(...), which
		// would throw on null.
		m_FolderCap = "";
		m_Signature = "";

		m_FolderHash = "";
		m_Details = "";
		m_Action = "";
		m_PayerVS = "";
		m_SigningVS = "";

		// The collections are created up front, so the add methods and signDetails never check
		// them for null.
		m_Vouchers = new HashMap<String, XMLVoucher>();
		m_PaymentTokens = new ArrayList<XMLToken>(12);
		m_Values = new StringBuffer(1024);
	}

	public String getDetails() {
		return m_Details;
	}

	public boolean isEncrypted() {
		return m_DetailsEncrypted;
	}

	public String getAction() {
		return m_Action;
	}

	public HashMap<String, XMLVoucher> getVouchers() {
		return m_Vouchers;
	}

	public String getSigningVS() {
		return m_SigningVS;
	}

	public String getFolderHash() {
		return m_FolderHash;
	}

	public String getFolderCap() {
		return m_FolderCap;
	}

	public String getSignature() {
		return m_Signature;
	}

	public String getPayerVS()
	{
		return m_PayerVS;
	}

	public boolean isInit()
	{
		return m_Initialized;
	}

	/**Sets the signing VS for this VR.
	 * */
	public void setSigningVS(String vsNum)
	{
		// Null or empty input is ignored and the previous value, initially "", is kept. The same
		// holds for the folder hash, cap and payer setters.
		if (vsNum != null && !vsNum.isEmpty())
			m_SigningVS = new String(vsNum);
	}


	public boolean setAction(String action)
	{
		// The argument is lowercased for the lookup and stored lowercased. On rejection the earlier
		// action is kept and false is returned.
		if (action != null && m_ActionTypes.contains(action.toLowerCase()))
		{
			//can set it
			m_Action = action.toLowerCase();
			return true;
		}

		System.err.println("Illegal voucher request action type, "+action);
		return false;
	}

	public void setFolderHash(String hash)
	{
		if (hash != null && !hash.isEmpty())
			m_FolderHash = new String(hash);
	}

	public void setFolderCap(String cap)
	{
		if (cap != null && !cap.isEmpty())
			m_FolderCap = new String(cap);
	}

	public boolean addOutputValue(double val, String units)
	{
		// Zero and negative amounts are rejected without appending anything.
		if (val <= 0.)
		{
			System.err.println(val+" is an illegal VR output value");
			return false;
		}

		// Units are matched and written upper-cased, so "usd" and "USD" produce the same element.
		if (!VPAssetConfig.getAllUnits().contains(units.toUpperCase()))
		{
			System.err.println(units+" is an illegal VR value unit");
			return false;
		}

		m_Values.append("<value units=\""+units.toUpperCase()+"\">");
		// Locale.US fixes '.' as the decimal separator, exactly four fraction digits are written,
		// and grouping size 0 stops digit grouping. For example 1234.5 "usd" appends <value
		// units="USD">1234.5000</value>. Each call appends, so outputs keep their call order.
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(4);
		df.setMinimumFractionDigits(4);
		df.setGroupingSize(0);
		m_Values.append(df.format(val)+"</value>");

		return true;
	}

	public void addPaymentToken(XMLToken tok)
	{
		// Null tokens are dropped, so toXML never calls toXML on a null entry.
		if (tok == null)
			return;

		m_PaymentTokens.add(tok);
	}

	public void setPayerVS(String vsNum)
	{
		if (vsNum != null && !vsNum.isEmpty())
			m_PayerVS = new String(vsNum);
	}

	public void setInitialized()
	{
		m_Initialized = true;
	}

	public boolean signDetails(PrivateKey privKey)
	{
		// m_Initialized must already be true, set through setInitialized.
		if (!m_Initialized)
		{
			System.err.println("Cannot encrypt details on uninitialized VR block");
			return false;
		}

		// The signed text is input, output, vs_number, sdshash, cap and, for validate, payer_vs,
		// in that order. The signature is appended afterwards, so it covers everything before it
		// but not itself.
		StringBuilder signBuff = new StringBuilder(3072);

		if (m_Vouchers.isEmpty())
		{
			// An empty voucher map yields a self-closing <input/>, and no vouchers are written.
			signBuff.append("<input/>");
		}
		else
		{
			signBuff.append("<input>");
			// HashMap order decides the voucher order. The string that is signed is the same one
			// kept in m_Details, so the sent bytes match the signed bytes whatever that order is.
			Iterator<String> vouchIter = m_Vouchers.keySet().iterator();
			while (vouchIter.hasNext())
			{
				String fname = vouchIter.next();
				XMLVoucher voucher = m_Vouchers.get(fname);
				signBuff.append(voucher.toXML(fname));
			}
			signBuff.append("</input>");
		}

		if (m_Values.toString().isEmpty())
		{
			signBuff.append("<output/>");
		}
		else
		{
			signBuff.append("<output>");
			signBuff.append(m_Values.toString());
			signBuff.append("</output>");
		}

		//signer VS, folder hash and cap, payer VS if necessary
		signBuff.append("<vs_number>"+m_SigningVS+"</vs_number>");
		signBuff.append("<sdshash>"+m_FolderHash+"</sdshash>");
		signBuff.append("<cap>"+m_FolderCap+"</cap>");
		// payer_vs is written only when the action is exactly "validate" and a payer was set.
		if (m_Action.equals("validate") && !m_PayerVS.isEmpty())
			signBuff.append("<payer_vs>"+m_PayerVS+"</payer_vs>");

		//sign it
		Signature dSign = null;
		byte[] sig = null;
		try {
			// SHA1withRSA needs an RSA private key. Any failure returns false and leaves m_Details
			// and m_Signature unchanged.
			dSign = Signature.getInstance("SHA1withRSA");
			dSign.initSign(privKey);
			dSign.update(signBuff.toString().getBytes());
			sig = dSign.sign();
		} catch(NoSuchAlgorithmException nsae) {
			System.err.println("No such sig algorithm "+nsae);
			return false;
		} catch(InvalidKeyException ike) {
			System.err.println("Invalid privkey for signature creation "+ike);
			return false;
		} catch(SignatureException se) {
			System.err.println("Unable to sign voucher request "+se);
			return false;
		}

		//encode as base64
		if (sig == null)
			return false;

		m_Signature = StringUtils.encodeBase64(sig,false);

		//append sig and save signature string for VS use
		signBuff.append("<signature>"+m_Signature+"</signature>");

		// m_Details now holds the plaintext plus signature, which encryptDetails will replace with
		// the encrypted form.
		m_Details = signBuff.toString();
		m_Initialized = true;

		return true;
	}

	/**Checks that the payment tokens are sufficient to pay for the
	 * action specified.
	 * */
	private boolean checkTokens()
	{
		// Only the number of tokens is checked, not their values. The minimums are 4 for validate
		// and 12 for merge or split, and an empty action fails.
		if (!m_Action.isEmpty() && m_ActionTypes.contains(m_Action))
		{
			//verify we have enough tokens for our needs
			if (m_Action.equals("validate"))
			{
				if (m_PaymentTokens.size() < M_ValidateCost)
				{
					System.err.println("Insufficient tokens ("+m_PaymentTokens.size()+") provided for "+m_Action);
					return false;
				}
			}
			else if (m_Action.equals("merge"))
			{
				if (m_PaymentTokens.size() < M_MergeCost)
				{
					System.err.println("Insufficient tokens ("+m_PaymentTokens.size()+") provided for "+m_Action);
					return false;
				}
			}
			else if (m_Action.equals("split"))
			{
				if (m_PaymentTokens.size() < M_SplitCost)
				{
					System.err.println("Insufficient tokens ("+m_PaymentTokens.size()+") provided for "+m_Action);
					return false;
				}
			}
			return true;
		}

		System.err.println("action type not valid; cannot check token sufficiency");
		return false;
	}

	/** If all parameters have been set, encrypt the VR details for transmission
	 * to the server.
	 * */
	public boolean encryptDetails(PublicKey vpPub, boolean payReq)
	{
		if (!m_Initialized)
		{
			System.err.println("Cannot encrypt details on uninitialized VR block");
			return false;
		}

		//should not already be encrypted
		if (m_DetailsEncrypted)
		{
			// A second call returns true without encrypting again, so the details are never
			// encrypted twice.
			System.out.println("Repeat call to VoucherRequest.encryptDetails()");
			return true;
		}

		//check for token sufficiency
		if (payReq && !checkTokens())
		{
			System.err.println("Could not validate payment tokens for VR action");
			return false;
		}

		String encDet = EncodingUtils.makeBase64PubkeyEncStr(m_Details,vpPub);

		// On failure the plaintext and the flag stay as they were, so the call can be repeated.
		if (encDet == null)
		{
			System.err.println("Unable to encrypt <details/> blob in <voucherRequest/>");
			return false;
		}

		m_Details = encDet;
		m_DetailsEncrypted = true;

		return true;
	}

	public String toXML()
	{
		// Until encryptDetails succeeds this returns "", so callers must check for an empty
		// result.
		if (!m_DetailsEncrypted)
		{
			System.err.println("VR not prepared for emitting as XML");
			return "";
		}

		StringBuilder xml = new StringBuilder(10240);
		xml.append("<voucherRequest>");
		xml.append("<action>"+m_Action+"</action>");

		//add the details
		xml.append("<details>"+m_Details+"</details>");

		//add the payment tokens
		xml.append("<payment>");

		// Tokens are written in the order they were added.
		Iterator<XMLToken> tokIter = m_PaymentTokens.iterator();
		while (tokIter.hasNext())
			xml.append(tokIter.next().toXML());

		xml.append("</payment>");
		xml.append("</voucherRequest>");

		return xml.toString();
	}

	//impl of cloning interface
	public Object clone()
	{
		try
		{
			//copy every string and collection
			VoucherRequest nReq = (VoucherRequest)super.clone();
			nReq.m_Details = new String(m_Details);
			nReq.m_FolderHash = new String(m_FolderHash);
			nReq.m_FolderCap = new String(m_FolderCap);
			nReq.m_Signature = new String(m_Signature);
			nReq.m_Vouchers = (HashMap<String, XMLVoucher>)m_Vouchers.clone();
			nReq.m_Values = new StringBuffer(m_Values);
			nReq.m_PaymentTokens = (ArrayList<XMLToken>)m_PaymentTokens.clone();

			return nReq;
		}
		catch (CloneNotSupportedException cnse)
		{
			//Object throws this; should never happen
			throw new InternalError(cnse.toString());
		}
	}
} /*VoucherRequest*/
