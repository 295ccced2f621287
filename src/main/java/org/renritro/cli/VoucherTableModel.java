package org.renritro.cli;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.table.AbstractTableModel;

/**Object to handle the table model for vouchers in the CLI.
 * Supports filtering by issuer, selection, and automatic
 * selection of vouchers.
 * */
public final class VoucherTableModel extends AbstractTableModel
{
	/**Column names for the voucher display.
	 * */
	private String[] m_ColumnNames = {"", "Value - ", "Equivalent - ", "Expiry Date"};

	/**Voucher selection mode: no selection.
	 * */
	public static final int M_SelectNone = 0;

	/**Voucher selection mode: can select multiple vouchers.
	 * */
	public static final int M_SelectMulti = 1;

	/**Voucher selection mode: can select one voucher at a time.
	 * */
	public static final int M_SelectSingle = 2;

	/**The vouchers for table display, mapped to their data files.
	 * */
	private Hashtable<XMLVoucher,String> m_VoucherList;

	/**The signing public key.
	 * */
	private PublicKey m_SigKey;

	/**The owning shell, used for preferences, pricing and logging.
	 * */
	private VoucherShell m_Shell;

	/**List of vouchers committed to the selection set.
	 * */
	private List<XMLVoucher> m_CommittedVouchers;

	/**Current selection mode for vouchers.
	 * */
	private int m_SelectMode;

	/**Currently selected issuer.
	 * */
	private String m_SelectedIssuer;


	/**Default constructor -- takes a hashtable to use for
	 * voucher hold.
	 * */
	public VoucherTableModel(Hashtable<XMLVoucher,String> vouchers, PublicKey pubKey, VoucherShell shell)
	{
		super();

		// The caller's hashtable is kept, not copied, so addVoucher, mergeVouchers and finalize
		// change the caller's table too.
		m_VoucherList = vouchers;
		m_SigKey = pubKey;
		m_Shell = shell;
		m_SelectedIssuer = "";

		// Each single call on the committed list is synchronized, and getCommittedVouchers hands
		// out a copy.
		m_CommittedVouchers = Collections.synchronizedList(new ArrayList<XMLVoucher>(m_VoucherList.size()));
		m_SelectMode = M_SelectNone;
	}

	/**Impl of interface method - display routine
	 * */
	public int getRowCount()
	{
		//this may have just been reset
		if (m_SelectedIssuer.isEmpty())
			return m_VoucherList.size();

		//count the size of the filtered list
		int rowCnt = 0;
		// This filtered count has to match the rows getValueAt and getVoucherAtRow build with the
		// same issuer test.
		for (XMLVoucher vvv : m_VoucherList.keySet())
			if (vvv.getIssuer().equals(m_SelectedIssuer))
				rowCnt++;

		return rowCnt;
	}

	/**Impl of interface method - display routine
	 * */
    public int getColumnCount()
    {
    	return m_ColumnNames.length;
    }

    /**Impl of interface method - display routine
     * */
    public String getColumnName(int col)
    {
    	if (col < 0 || col >= m_ColumnNames.length)
    		return null;

    	return m_ColumnNames[col];
    }

    /**Impl of interface method - display routine
     * */
    public Object getValueAt(int row, int col)
    {
    	//check row count against current selection
    	if ( row >= m_VoucherList.size() || row < 0 || col < 0)
    		return null;

		//need to build the correct list based off issuer selected
		ArrayList<XMLVoucher> voucherList = null;

		//if there's no selected issuer yet, move on
		if (m_SelectedIssuer.isEmpty())
		{
			// Row order is the hashtable's key order, rebuilt on each call. It stays the same only
			// while the table is not changed.
			voucherList = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
		}
		else
		{
			//this list need only contain the vouchers of the selected issuer
			voucherList = new ArrayList<XMLVoucher>(m_VoucherList.size());
			for (XMLVoucher vvv : m_VoucherList.keySet())
				if (vvv.getIssuer().equals(m_SelectedIssuer))
					voucherList.add(vvv);
		}

		//verify the list
		if (voucherList.isEmpty() || row >= voucherList.size())
			return null;

		//get the voucher
		XMLVoucher vouch = voucherList.get(row);
		if (vouch == null)
			return null;

		double vAmt = vouch.getNPV();

		Object ret = null;

		Float gau = null;
		switch (col)
		{
			case 0:
				//selection column has no value
				break;
			case 1:
				// Narrowing to Float shows the amount at float precision.
				gau = new Float(vAmt);
				ret = gau;
				break;
			case 2:
				//equivalent value in the preferred currency
				String prefCurrency = m_Shell.getUserPreferences().getValueCurrency();

				//look into config unit conversion
				String lookUnits = VPAssetConfig.getPriceLookupUnits(vouch.getAsset(), vouch.getUnits());

				//check the pricing module for the relative price
				AssetPriceCache apc = m_Shell.getPricingModule();
				// A missing price counts as 1.0. For example NPV 2.5 with no price and a
				// conversion of 1000 shows 2500.0.
				Double assetPrice = apc.getRelativePrice(lookUnits, prefCurrency);
					if (assetPrice == null)
						assetPrice = new Double(1.);

				double value = assetPrice * vAmt;
				double convRatio = VPAssetConfig.getBaseUnitConversion(vouch.getAsset(), vouch.getUnits());

				//apply the unit conversion, if any
				if (convRatio != 1.)
					value *= convRatio;

				ret = new Double(value);
				break;
			case 3:
				ret = vouch.getExpiration();
				break;
			default:
				// Any column past 3 is logged and yields null.
				m_Shell.log().error("Impossible voucher column number, "+col);
		}

		return ret;
    }

    /**Get the class of the column for display purposes.
     * */
    public Class getColumnClass(int col)
    {
    	//get the first row's value to get type dynamically
    	Object val = getValueAt(0,col);
    	if (val != null)
    		return val.getClass();

    	return String.class;
    }

    /**Get the entire voucher list for saving.
     * */
    public Hashtable<XMLVoucher,String> getVoucherList()
    {
    	// Hashtable.clone is shallow: it returns a new table holding the same voucher and file
    	// objects.
    	return (Hashtable<XMLVoucher, String>)m_VoucherList.clone();
    }

    /**Get the filtered voucher list for saving.
     * */
    public Hashtable<XMLVoucher,String> getIssuerVouchers()
    {
    	Hashtable<XMLVoucher,String> ret = new Hashtable<XMLVoucher,String>();

    	for (XMLVoucher vouch : m_VoucherList.keySet())
    	{
    		// Unlike getRowCount, an empty selected issuer does not match everything here. Only
    		// vouchers whose issuer equals it are returned.
    		if (vouch.getIssuer().equals(m_SelectedIssuer))
    		{
    			//put it in hashtable
    			String file = m_VoucherList.get(vouch);
    			ret.put(vouch, file);
    		}
    	}

    	return ret;
    }

    /** Get the first voucher found for the selected issuer.
     * */
    public XMLVoucher getFirstVoucher()
    {
    	XMLVoucher retV = null;
    	// "First" means first in hashtable order. The result is null if the issuer has no voucher.
    	for (XMLVoucher vouch : m_VoucherList.keySet())
    	{
    		if (vouch.getIssuer().equals(m_SelectedIssuer))
    		{
    			retV = vouch;
    			break;
    		}
    	}
    	return retV;
    }

    /**Get the voucher shown at the given row.
     * */
    public XMLVoucher getVoucherAtRow(int row)
    {
    	if (row >= m_VoucherList.size() || row < 0)
    		return null;

		//need to build the correct list based off issuer selected
		ArrayList<XMLVoucher> voucherList = null;

		//if there's no selected issuer yet, move on
		if (m_SelectedIssuer.isEmpty())
		{
			voucherList = new ArrayList<XMLVoucher>(m_VoucherList.keySet());
		}
		else
		{
			//this list need only contain the vouchers of the selected issuer
			voucherList = new ArrayList<XMLVoucher>(m_VoucherList.size());
			for (XMLVoucher vvv : m_VoucherList.keySet())
				if (vvv.getIssuer().equals(m_SelectedIssuer))
					voucherList.add(vvv);
		}

		//verify the list
		if (voucherList.isEmpty() || row >= voucherList.size())
    		return null;

		//get the voucher
		return voucherList.get(row);
    }

    public double getVoucherSum()
    {
    	double total = 0.;
    	for (XMLVoucher vvv : m_VoucherList.keySet())
    	{
    		if (m_SelectedIssuer.isEmpty() || m_SelectedIssuer.equals(vvv.getIssuer()))
    		{
    			// Expired vouchers are left out. An empty issuer selection sums every issuer.
    			if (!vvv.isExpired())
    				total += vvv.getNPV();
    		}
    	}

    	return total;
    }

    public ArrayList<XMLVoucher> getCommittedVouchers()
    {
    	return new ArrayList<XMLVoucher>(m_CommittedVouchers);
    }

    public int getSelectMode()
    {
    	return m_SelectMode;
    }

    public String getSelectedIssuer()
    {
    	return m_SelectedIssuer;
    }

    public PublicKey getSigKey()
    {
    	return m_SigKey;
    }

    /**Set the signing key.
     * */
    public void setSigKey(PublicKey key)
    {
		if (key != null)
			m_SigKey = key;
    }

    /**Basic routine to add a voucher to the list.
     * */
    public void addVoucher(XMLVoucher voucher, String file)
    {
		// Hashtable throws on a null key or value, so both are screened first. Adding the same
		// voucher again replaces its file.
		if (voucher == null || file == null)
			return;

		String s = m_VoucherList.put(voucher, file);
    }

    /**Replace the existing voucher list with the given list.
     * */
	public void mergeVouchers(Map<XMLVoucher,String> vouchList)
    {
		// Null or empty input leaves the current list in place rather than clearing it. Otherwise
		// the list is replaced, not merged.
		if (vouchList == null || vouchList.isEmpty())
			return;

		m_VoucherList.clear();
		m_VoucherList.putAll(vouchList);
    }

    /**Add all vouchers in this list and commit them to our
     * selection set.
     * */
    public void commitVouchers(ArrayList<XMLVoucher> vouchList)
    {
    	if (vouchList == null || vouchList.isEmpty())
    		return;

		// addAll does not remove duplicates, and removeAll drops every occurrence.
		m_CommittedVouchers.addAll(vouchList);
    }

    /**Remove all vouchers in this list and uncommit them.
     * */
    public void uncommitVouchers(ArrayList<XMLVoucher> vouchList)
    {
    	if (vouchList == null || vouchList.isEmpty())
    		return;

		m_CommittedVouchers.removeAll(vouchList);
    }

    /**Remove all vouchers in this list from our selection set.
     * */
    public void removeVouchers(ArrayList<XMLVoucher> vouchList)
    {
    	if (vouchList == null || vouchList.isEmpty())
    		return;

		m_CommittedVouchers.removeAll(vouchList);
    }

    /**Set the issuer to select vouchers for.
     * */
    public void selectIssuer(String issuer)
    {
    	// Null and "-none-" are ignored, so this method cannot set the selection back to "".
    	if (issuer == null || issuer.equals("-none-"))
    		return;

    	m_SelectedIssuer = issuer;
    }

    /**Set the current voucher selection mode.
     * */
    public void setSelectMode(int mode)
    {
    	// Only modes 0 through 2 are accepted.
    	if (mode < M_SelectNone || mode >= M_SelectSingle + 1)
    	{
    		m_Shell.log().error("Invalid voucher selection mode, "+mode);
    		return;
    	}
    	m_SelectMode = mode;
    }

    /**Gets a list of unexpired vouchers of the selected issuer whose
     * value reaches at least the given value.
     * */
    public ArrayList<XMLVoucher> autoSelectVouchers(double gauWt)
    {
    	if (gauWt <= 0.)
    	{
    		m_Shell.log().error("Illegal requested voucher total, "+gauWt);
    		return null;
    	}

    	//no issuer selection, no vouchers
    	if (m_SelectedIssuer.isEmpty())
    		return null;

		//find the sum of all the vouchers matching this issuer
		double total = 0.;
		ArrayList<XMLVoucher> candidates = new ArrayList<XMLVoucher>(m_VoucherList.size());
		// Locking the Hashtable's own monitor keeps its synchronized put and remove from running
		// during this loop.
		synchronized(m_VoucherList)
		{
			for (XMLVoucher vouch : m_VoucherList.keySet())
			{
				if (vouch.getIssuer().equals(m_SelectedIssuer) && !vouch.isExpired())
				{
					candidates.add(vouch);
					total += vouch.getNPV();
				}
			}
		}

		//bail if not enough money
		if (total < gauWt)
		{
			m_Shell.log().debug("Too much voucher value requested, "+gauWt+" vs. "+total+" available");
			return null;
		}

		//turn list to array for sorting ease
		XMLVoucher[] vouchers = new XMLVoucher[candidates.size()];
		vouchers = candidates.toArray(vouchers);
		// A null comparator means natural ordering, so XMLVoucher must be Comparable. Vouchers are
		// taken in that order until the target is reached. For example, needing 5 with sorted
		// values 2, 3, 4 picks 2 and 3.
		Arrays.sort(vouchers, null);

		//now loop down the list, picking up vouchers
		//by value until we reach or exceed the value
		ArrayList<XMLVoucher> retList = new ArrayList<XMLVoucher>(candidates.size());
		total = 0.;
		for (int iii = 0; iii < candidates.size(); iii++)
		{
			retList.add(vouchers[iii]);
			total += vouchers[iii].getNPV();

			if (total >= gauWt)
				break;
		}

    	return retList;
    }

    public XMLVoucher getVoucherBySerial(String serial)
    {
    	XMLVoucher retV = null;
    	if (serial == null || serial.isEmpty())
    		return retV;

    	for (XMLVoucher vouch : m_VoucherList.keySet())
    	{
    		// A match needs both the serial and the selected issuer.
    		if (vouch.getSerialNumber().equals(serial) && vouch.getIssuer().equals(m_SelectedIssuer))
    		{
    			retV = vouch;
    			break;
    		}
    	}
    	return retV;
    }

    public double getVoucherAssetSum(String asset)
    {
    	double total = 0.;
    	// The asset must be a configured one. Issuer selection is ignored, and 0 is also returned
    	// for an invalid asset.
    	if (asset == null || !VPAssetConfig.getAllAssets().contains(asset))
    	{
    		m_Shell.log().error("Invalid asset for voucher sum, "+asset);
    		return total;
    	}

    	//find the sum of all unexpired vouchers of this asset
    	for (XMLVoucher vvv : m_VoucherList.keySet())
			if (vvv.getAsset().equals(asset))
				if (!vvv.isExpired())
					total += vvv.getNPV();

    	return total;
    }

    public XMLVoucher getFirstAssetVoucher(String asset)
    {
    	XMLVoucher retV = null;
    	if (asset == null || !VPAssetConfig.getAllAssets().contains(asset))
    	{
    		m_Shell.log().error("Invalid asset for obtaining first voucher, "+asset);
    		return retV;
    	}

    	// Expired vouchers can be returned here, unlike in getVoucherAssetSum.
    	for (XMLVoucher vouch : m_VoucherList.keySet())
    	{
    		if (vouch.getAsset().equals(asset))
    		{
    			retV = vouch;
    			break;
    		}
    	}
    	return retV;
    }

    /**Finalize -- clears the voucher lists.
     * */
	protected void finalize() throws Throwable
	{
		try
		{
			// This clears the table passed to the constructor, which empties it for every other
			// holder too.
			if (m_VoucherList != null && !m_VoucherList.isEmpty())
				m_VoucherList.clear();

			if (m_CommittedVouchers != null && !m_CommittedVouchers.isEmpty())
				m_CommittedVouchers.clear();
		}
		finally
		{
			super.finalize();
		}
	}
}
