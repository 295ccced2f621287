/*
 * Caches market prices per currency code, fetched from the OFS server over XMPP as one
 * Base64-encoded XML blob whose root is GoldPrice; GAU itself is always priced at 1.0.
 * getCurrPrice refetches when no successful fetch is recorded or the last one is over three
 * minutes old, then reads m_PriceMap, and run() forces the same refresh so it can be started on a
 * background thread. getRelativePrice first tries unit conversions inside a single asset from
 * VPAssetConfig, and otherwise divides two fetched prices. The maps and the fetch state are
 * shared, and the synchronized methods keep refreshes and reads apart.
 */
package org.renritro.cli;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;

public class AssetPriceCache implements Runnable
{
    private final long M_DataStale = 180000;    // consider data stale after 3 minutes
    private VoucherShell m_Shell;
    private String m_FetchedXML;
    private Date m_LastFetch;
    /**
     * False until a fetch and parse succeed, so the first getCurrPrice call always fetches; it is
     * set false again after any failed fetch.
     */
    private boolean m_FetchStat;
    /**
     * Keyed by the currencycode attribute exactly as fetched, so lookups are case-sensitive,
     * unlike the GAU shortcuts.
     */
    private HashMap<String,Double> m_PriceMap;
    private HashMap<String,String> m_NameMap;
    
    public AssetPriceCache (VoucherShell shell)
    {
	m_Shell = shell;
	m_PriceMap = new HashMap<String,Double>();
	m_NameMap  = new HashMap<String,String>();
	m_FetchedXML = "";
    }

    /**
     * Returns null for a null or empty code and when a needed fetch fails, and also when the
     * fetched data lacks the code.
     */
    public synchronized Double getCurrPrice (String fiatCode)
    {
	if ((fiatCode == null) || (fiatCode.isEmpty())) // test it is a valid currency code
	    return null;
	
	if (fiatCode.equalsIgnoreCase ("GAU"))  // shortcut GAU to its own price
	    return new Double (1.0);

	Date now = new Date();                      // set it to a stale value if no latest data
	Date expTime = null;
	if (m_LastFetch != null) {
	    expTime = new Date (m_LastFetch.getTime() + M_DataStale);
	}
	else {
	    // The epoch is always in the past, so no recorded fetch means stale; with a fetch at time
	    // T, a call at T+179999 ms is served from cache and one at T+180001 ms refetches.
	    expTime = new Date (0);
	}
	    
	if ((!m_FetchStat) || (now.after (expTime))) {     // if no latest data, or if data is stale
	    if (!fetchPrices()) {
		m_FetchStat = false;
		m_Shell.log().error ("No current price available for " + fiatCode);
		return null;
	    }
	    m_FetchStat = true;
	    m_LastFetch = new Date();
	}
	
	// return previously cached price for currency
	return m_PriceMap.get (fiatCode);
    }

    /**
     * Yields value2 / value1 from the GAU-based prices, for example 6.0 / 2.0 = 3.0. Invalid codes
     * give null, but a missing fetched price gives 0.0. Equal codes compare case-sensitively,
     * while GAU matches in any case.
     */
    public Double getRelativePrice (String curr1, String curr2)
    {
	if ((curr1 == null) || (curr1.isEmpty()) ||
	    (curr2 == null) || (curr2.isEmpty()))
	    return null;
	
	if (curr1.equals (curr2))
	    return new Double (1.0);

	if (curr1.equalsIgnoreCase ("GAU"))  // shortcut GAU to its own price
	    return getCurrPrice (curr2);

	if (curr2.equalsIgnoreCase ("GAU"))  // shortcut GAU to its own price
	{
	    Double cpr = getCurrPrice (curr1);
	    // Inverts the GAU price, for example 4.0 becomes 0.25.
	    return (cpr == null) ? null : new Double (1.0 / cpr.doubleValue());   // return reciprocal
	}
	
	// first try the asset configs for a unit conversion between both currencies
	// if not found locally, will use the fetched prices
	VPAssetConfig.AssetConfig.UnitConfig curr1Unit = null;
	VPAssetConfig.AssetConfig.UnitConfig curr2Unit = null;
	
	 ArrayList<String> allAssets = VPAssetConfig.getAllAssets();
	 String curr1Asset = null;
	 String curr2Asset = null;
	 // Scans every unit of every asset; curr1Unit ends as the last unit matching curr1, while
	 // curr1Asset stays the first asset that had a match, and likewise for curr2.
	 for (String asset : allAssets) {
	     VPAssetConfig.AssetConfig aConf = VPAssetConfig.getAssetConfig (asset);
	     ArrayList<VPAssetConfig.AssetConfig.UnitConfig> unitConfigs = new ArrayList<VPAssetConfig.AssetConfig.UnitConfig> (aConf.m_Units.values());
	     for (VPAssetConfig.AssetConfig.UnitConfig uConf : unitConfigs) {
		 if (uConf.m_Lookup.equals (curr1)) {
		     curr1Unit = uConf;
		     if (curr1Asset == null)
			 curr1Asset = asset;
		 }
		 else if (uConf.m_Lookup.equals (curr2)) {
		     curr2Unit = uConf;
		     if (curr2Asset == null)
			 curr2Asset = asset;
		 }
	     }
	 }

	 // Each branch gives curr2Unit.m_Conversion / curr1Unit.m_Conversion, for example 1000 / 10 =
	 // 100 units of curr2 per unit of curr1, and a base-unit factor of 1.0 leaves the other factor
	 // or its reciprocal.
	 if ((curr1Unit != null) && (curr2Unit != null) && (curr1Asset.equals (curr2Asset)))
	 {
	     double ratio = 0.0;
	     if (curr1Unit.m_Conversion == 1.0)         // curr1 is base unit
		 ratio = curr2Unit.m_Conversion;
	     else if (curr2Unit.m_Conversion == 1.0)    // curr2 is base unit
		 ratio = 1.0 / curr1Unit.m_Conversion;
	     else ratio = curr2Unit.m_Conversion / curr1Unit.m_Conversion;
	     return new Double (ratio);
	 }

	// Each call may trigger a fetch, but a fresh fetch here lets the second lookup be served from
	// cache.
	Double value1 = getCurrPrice (curr1);
	if (value1 == null) {
	    m_Shell.log().error ("Could not obtain " + curr1 + " price data");
	    return new Double (0.0);
	}

	Double value2 = getCurrPrice (curr2);
	if (value2 == null) {
	    m_Shell.log().error ("Could not obtain " + curr2 + " price data");
	    return new Double (0.0);
	}
	
	// return the ratio of their respective values in GAU
	return new Double (value2.doubleValue() / value1.doubleValue());
    }

    // assumes it has decided to re-fetch
    private boolean fetchPrices()
    {
	VsState state = m_Shell.getVsState();
	XMPPConnection conn = m_Shell.getOFSConnection();
	OFSMessage rep = null;
	if ((conn != null) && (conn.isConnected()))
	{
	    // get price blob from OFS
	    OFSMessage fetch = new OFSMessage();
	    fetch.setType (IQ.Type.GET);
	    fetch.setFrom (conn.getUser()); fetch.setTo (conn.getServiceName());
	    // The ID comes from the shared OFS counter, and the PacketIDFilter below matches only the
	    // reply carrying this same ID.
	    fetch.setPacketID ("prices_" + state.getNextOFSid());
	    fetch.setOpcode ("REQ_lookup_prices");
	    
	    PacketIDFilter pFilter = new PacketIDFilter (fetch.getPacketID());
	    // The collector is registered before sending, so a reply that arrives at once is not
	    // missed.
	    PacketCollector repColl = conn.createPacketCollector (pFilter);
	    conn.sendPacket (fetch);
	    state.setLastActivity (fetch);
	    // Waits up to the shell timeout and yields null if nothing arrives; cancel() then detaches
	    // the collector from the connection.
	    rep = (OFSMessage) repColl.nextResult (m_Shell.getTimeout());
	    repColl.cancel();
	    if (rep == null)
	    {
		// A timeout becomes a synthetic 504 error reply, so one error path below handles both the
		// server errors and the silence.
		rep = new OFSMessage();
		rep.setOpcode ("REP_price_data"); rep.setFrom (fetch.getTo()); rep.setTo (fetch.getFrom());
		rep.setPacketID (fetch.getPacketID()); rep.setType (IQ.Type.ERROR);
		rep.setErrcode (504); rep.setErrmsg ("market price data temporarily unavailable");
	    }
	    if (rep.getType() == IQ.Type.ERROR)
	    {
		m_Shell.log().error ("Unable to obtain market asset price data, code " + rep.getErrcode() + ", error: " + rep.getErrmsg());
		return false;
	    }
	    
	    // decode the encoded price blob
	    String priceData = rep.getPriceData();
	    m_FetchedXML = new String (StringUtils.decodeBase64 (priceData));
	}
	else {
	    m_Shell.log().error ("Cannot download asset prices without OFS connection");
	    return false;
	}
	
	Element pricesElt = EncodingUtils.buildElement (m_FetchedXML);
	// The root must be named GoldPrice, in any case; m_FetchedXML keeps the last blob even when it
	// fails to parse.
	if ((pricesElt == null) || (!pricesElt.getName().equalsIgnoreCase ("GoldPrice")))
	{
	    m_Shell.log().error ("fetched prices would not parse as XML");
	    return false;
	}

	// parsePrices returns true in every case, so a readable GoldPrice root counts as success even
	// if no Price child was stored.
	return parsePrices (pricesElt);
    }
    
    // inputs a root element name "GoldPrice"
    private boolean parsePrices (Element pricesElt)
    {
	// find and store price based on currency name in a hash
	if (! m_PriceMap.isEmpty())
	    m_PriceMap.clear();
	// Both maps are emptied before refilling, so a currency absent from the new blob stops being
	// offered.
	if (! m_NameMap.isEmpty())
	    m_NameMap.clear();
	
	Double price = null;
	String curr = null; String name = null;
	Iterator priceIt = pricesElt.elementIterator();
	while (priceIt.hasNext())
	{
	    Element prElt = (Element) priceIt.next();
	    // Each child gets its own try block, so a bad element is logged and skipped while the
	    // remaining prices are still stored.
	    try
	    {
		if (prElt.getName().equalsIgnoreCase ("Price"))
		{
		    curr = prElt.attributeValue ("currencycode");
		    if ((curr == null) || (curr.isEmpty()))
			throw new DocumentException ("missing currencycode attribute");
		    
		    name = prElt.attributeValue ("currencyname");
		    if ((name == null) || (name.isEmpty()))
			throw new DocumentException ("missing currencyname attribute");
		    
		    // The attributes are checked first, so a non-numeric text leaves neither map with an
		    // entry for that code.
		    price = Double.parseDouble (prElt.getText());
		    
		    // store these in the price cache
		    m_PriceMap.put (curr, price);
		    // A repeated currency code overwrites the earlier price and name.
		    m_NameMap.put (curr, name);
		}
		else throw new DocumentException ("non-price element seen"); 
	    }
	    catch (DocumentException de) {
		m_Shell.log().error ("error parsing fetched price", de);
	    }
	    catch (NumberFormatException nfe) {
		m_Shell.log().error ("error parsing price value", nfe);
	    }
	}
	return true; 
    }
    
    /**
     * Reads only what the last fetch stored and never fetches itself, so it returns null until
     * some price fetch has succeeded.
     */
    public synchronized String getCurrencyName (String fiatCode)
    {
	if ((fiatCode != null) && (!fiatCode.isEmpty()))
	    return m_NameMap.get (fiatCode);
	return null;
    }

    public Set<String> getSupportedCurrencies()
    {
	// Returns the map's live key view without locking; each fetch clears and refills it underneath
	// callers.
	return m_PriceMap.keySet();
    }
    
  @Override
  public synchronized void run ()
  // refresh cache, so that it can be launched in the background
  {
    // Unlike getCurrPrice, this refetches whatever the age of the cached data.
    m_FetchStat = fetchPrices();
    if (!m_FetchStat)
    {
	m_Shell.log().error ("Market prices fetch failed from OFS");
    }
    else m_LastFetch = new Date();
	  
    return;
  }
}
