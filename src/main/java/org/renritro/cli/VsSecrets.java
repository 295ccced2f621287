package org.renritro.cli;

import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** XMPP client at RenriTro 
 *  Secret data storage
 * Secrets encapsulates all data from the login blob, which act
 * as secrets once Login blob is deleted from disk.
**/
public final class VsSecrets 
{
	
	// Voucher Safe certificate and number, plus our keys
	private String m_VSnumber;
	/**
	 * Key pair, certificate and VS number stay unset until initialize() succeeds. setKeys() can
	 * later replace the key pair without touching the certificate.
	 */
	private KeyPair m_KeyPair = null;
	private X509Certificate m_Certificate;
	
	// Login blob contains the following fields:
	//   THESE HOLD THE OBSCURED FIELD VALUES, IN A CHAR-ARRAY
	private char [] m_VoucherIndex;
	private char [] m_VoucherReadCap;
	private char [] m_ReceiptIndex;
	private char [] m_ReceiptRWCap;
	private char [] m_DHTMarkHash;
	private String  m_EncVouchRWCap;
	
	// SDS gateway parameters
	private String m_SDSDomain;
	private final ArrayList <InetSocketAddress > m_SDSGateways = new ArrayList <InetSocketAddress >();
	
	// DHT parameters
	private String m_DHTDomain;
	private final ArrayList <InetSocketAddress > m_DHTNodes = new ArrayList <InetSocketAddress >();
	
	// Key parameters
	private final HashMap <String, ArrayList <InetSocketAddress > > m_KeyServers = 
			new HashMap <String, ArrayList <InetSocketAddress > >();
	
	// And the selected voucher publisher
	// Not in the login blob, but persistent nonetheless
	private String m_SelectedVP;
	
	// The publisher's public key
	private PublicKey m_VPPubKey;
	
	/** This is true only after an initialize() where all the params are valid **/
	private boolean m_IsInitialized;
	
	
	/** Construct with default parameters **/
	public VsSecrets() {
		// The char-array fields start out null, so their getters (which clone) throw
		// NullPointerException until initialize() has succeeded.
		m_VoucherIndex = m_DHTMarkHash = m_ReceiptIndex = m_ReceiptRWCap = m_VoucherReadCap = null;
		m_SelectedVP = m_EncVouchRWCap = m_VSnumber = m_SDSDomain = m_DHTDomain = "";
		m_IsInitialized = false;
	}
	
	/** Observers **/
	public String getVSnumber() { return m_VSnumber; }
	public PublicKey getPubKey() { return m_KeyPair == null ? null : m_KeyPair.getPublic(); }
	public PrivateKey getPrivKey() { return m_KeyPair==null ? null : m_KeyPair.getPrivate(); }
	public X509Certificate getCertificate() { return m_Certificate; }
	/**
	 * Secret arrays are handed out as copies, so a caller may wipe its copy without disturbing the
	 * stored value. The lists and map below are returned live, so a caller's changes alter the
	 * stored configuration.
	 */
	public char [] getVoucherIndex() { return (char[])m_VoucherIndex.clone(); }
	public char [] getVoucherReadCap() { return (char[])m_VoucherReadCap.clone(); }
	public char [] getReceiptIndex() { return (char[])m_ReceiptIndex.clone(); }
	public char [] getReceiptRWCap() { return (char[])m_ReceiptRWCap.clone(); }
	public char [] getDHTMarkHash() { return (char[])m_DHTMarkHash.clone(); }
	public String getVouchRWCap() { return m_EncVouchRWCap; }
	public String getSDSDomain() { return m_SDSDomain; }
	public ArrayList <InetSocketAddress> getSDSGateways() { return m_SDSGateways; }
	public String getDHTDomain() { return m_DHTDomain; }
	public ArrayList <InetSocketAddress> getDHTNodes() { return m_DHTNodes; }
	public HashMap <String, ArrayList <InetSocketAddress> > getKeyServers() { return m_KeyServers; }
	public String getPublisher() { return m_SelectedVP; }
	public PublicKey getVPKey() { return m_VPPubKey; }
	public boolean isInit() { return m_IsInitialized; }
	
    
    /** Initializer
     * Fills blank instances of Secrets
     * All fields must be not-null on all params, else initialization will fail
     * This is the bare minimum -- we also need the network configuration, but that is separate
     * @param VSnum RenriTro account number for this login blob
     * @param cert RenriTro public key certificate
     * @param privKey RenriTro private key
     * @param vouchIndex (obscured) index pointer to stored vouchers
     * @param vouchReadCap (obscured) SDS index capability for reading vouchers
     * @param receiptIndex (obscured) index pointer to stored receipts
     * @param receiptRWCap (obscured) SDS index capability for reading/writing receipts
     * @param DHThash (obscured) DHT pseudonymous voucher token
     * @param vouchRWCap SDS index capability for new vouchers
     * @return true iff all the data provided was valid, so that we have initialized.
     */
    public boolean initialize(String VSnum, X509Certificate cert, PrivateKey privKey,
            char [] vouchIndex, char [] vouchReadCap, char [] receiptIndex, char [] receiptRWCap,
            char [] DHThash, String vouchRWCap) 
    {
    	// simple validation guards necessary
    	if (cert==null || privKey==null || vouchIndex==null || vouchIndex.length==0 ||
    			vouchReadCap == null || vouchReadCap.length==0 || receiptIndex == null ||
    			receiptIndex.length==0) {
    		// Any null or empty argument returns false before a field is written, so an earlier
    		// successful initialization is left untouched.
    		return false;
    	}
    	if (receiptRWCap == null || receiptRWCap.length==0 || DHThash == null ||
    			DHThash.length==0 || vouchRWCap == null || vouchRWCap.isEmpty() ||
    			VSnum == null || VSnum.isEmpty()) {
    		return false;
    	}
    	
    	m_VSnumber = new String(VSnum);
    	
    	// certificate and corresponding keypair
    	m_Certificate = cert;
    	// The public half comes from the certificate, so the stored pair always carries the
    	// certificate's key; privKey is not checked against it.
    	m_KeyPair = new KeyPair(cert.getPublicKey(), privKey);
    			
		// obscured parameters
    	m_VoucherIndex = vouchIndex.clone();
    	m_VoucherReadCap = vouchReadCap.clone();
    	m_ReceiptIndex = receiptIndex.clone();
    	m_ReceiptRWCap = receiptRWCap.clone();
    	m_DHTMarkHash = DHThash.clone();
    	m_EncVouchRWCap = new String(vouchRWCap);
    	
    	m_IsInitialized = true;
    	
    	return true;
    }

    
    /** Initialize the SDS, DHT, and Key server lists
     * @param SDSdomain SDS domain name
     * @param SDSlist SDS gateway addresses
     * @param DHTdomain DHT domain name
     * @param DHTlist DHT node addresses
     * @param PKSlist key server addresses, by name
     * @return true if all components initialized, else false
     */
    public boolean initNetwork(String SDSdomain, 
    		List <InetSocketAddress> SDSlist, String DHTdomain,
    		List <InetSocketAddress> DHTlist, 
    		HashMap <String, ArrayList <InetSocketAddress>> PKSlist )
    {
    	// This only logs; the network configuration is stored even without a login blob.
    	if (!m_IsInitialized) {
    		System.out.println("Init network conf without login blob");
    	}
    	
    	// Cleared first, so each call replaces the previous configuration rather than appending to
    	// it.
    	m_SDSGateways.clear();
    	m_DHTNodes.clear();
    	m_KeyServers.clear();
    	
    	boolean gotErr = false;
    	
    	m_SDSDomain = new String(SDSdomain);
    	// addAll() returns false for an empty list, so an empty SDS or DHT list reports failure
    	// even though the rest is still stored. A null argument throws NullPointerException.
    	if (!m_SDSGateways.addAll(SDSlist))
    		gotErr = true;

    	m_DHTDomain = new String(DHTdomain);
    	if (!m_DHTNodes.addAll(DHTlist))
    		gotErr = true;
    					
    	// This copies the map's entries only; the inner address lists stay shared with the
    	// caller's map.
    	m_KeyServers.putAll(PKSlist);
    	
    	return !gotErr;
    }
    
    /** All clear of login blob and network param fields **/
    public void deinitialize() {
    	// Nothing is wiped unless initialize() succeeded, and that includes network settings
    	// stored through initNetwork().
    	if (!m_IsInitialized)
    		return;
    	
    	m_KeyPair = null;
    	m_VPPubKey = null;
		// The arrays are overwritten before their references are dropped, so the secret characters
		// do not linger in memory that is still reachable.
		Arrays.fill(m_VoucherIndex, ' ');
		Arrays.fill(m_VoucherReadCap, ' ');
		Arrays.fill(m_ReceiptIndex, ' ');
		Arrays.fill(m_ReceiptRWCap, ' ');
		Arrays.fill(m_DHTMarkHash, ' ');

    	m_DHTMarkHash = m_ReceiptRWCap = m_VoucherReadCap = null;
		
		m_SDSDomain = m_DHTDomain = "";
		m_SelectedVP = m_EncVouchRWCap =  "";
		
		m_IsInitialized = false;
    	m_SDSGateways.clear();
    	m_DHTNodes.clear();
    	m_KeyServers.clear();
    }
    
    
    /** Set the publisher on the new voucher
     * @param publisher XMPP domain of the publisher
     */
    public void setPublisher(String publisher) {
    	// A null publisher is ignored and the previous value is kept.
    	if (publisher!=null)
    		m_SelectedVP = new String( publisher );
    }
	
    /** Set the publisher's public key
     * @param vpKey remote side public key
     */
    public void setVPKey(PublicKey vpKey) {
    	if (vpKey != null)
    		m_VPPubKey = vpKey;
    }
    
    
    /** so we can set new keys (and hence new VSnumber) in-band **/
    public void setKeys(KeyPair kp) {
    	// An incomplete pair is silently ignored and the current keys are kept.
    	if (kp==null || kp.getPrivate()==null || kp.getPublic()==null)
    		return;
    	m_KeyPair = kp;
    }
    
    /** and if ever we mint new secret token components, set them here **/
    public void setDHThash(String hash) {
    	// A null or empty hash keeps the previous value.
    	if (hash !=null && !hash.isEmpty())
    		m_DHTMarkHash = hash.toCharArray();
    }

    
    /** Finalizer
     * KILL any remaining log-on credentials when we de-allocate
     */
	@Override
	protected void finalize() throws Throwable
	{
		// Finalization runs only at garbage collection, if at all. The wipe happens here only when
		// deinitialize() has not already run.
		if (m_IsInitialized) {
			try {
				Arrays.fill(m_VoucherIndex, ' ');
				Arrays.fill(m_VoucherReadCap, ' ');
				Arrays.fill(m_ReceiptIndex, ' ');
				Arrays.fill(m_ReceiptRWCap, ' ');
				Arrays.fill(m_DHTMarkHash, ' ');
			
				// now once we've cleared out the arrays, remove the references
				m_DHTMarkHash = m_ReceiptRWCap = m_VoucherReadCap = null;
				
				m_SDSDomain = m_DHTDomain = "";
				m_SelectedVP = m_EncVouchRWCap =  "";
			
    			m_SDSGateways.clear();
    			m_DHTNodes.clear();
    			m_KeyServers.clear();				
			}
			finally {
				// The finally block resets the flag and chains to super.finalize() even if a fill
				// throws.
				m_IsInitialized = false;
				super.finalize();
			}
		}
		else {
			super.finalize();
		}
	}
    	

}
