/*
 * A Swing table model that shows a Hashtable of payments with five fixed columns. Each row is one
 * key of the table, taken in the key set's current iteration order. getValueAt and getPaymentAtRow
 * rebuild that key list on every call. A row index therefore names the same payment only while the
 * Hashtable is unchanged.
 */
package org.renritro.cli;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

public final class PaymentTableModel extends AbstractTableModel  {
	
	private final String[] M_ColumnNames   = {"Payee", "Amount", "Serial no.", "Expiration", "Transaction info"};
	/**
	 * The caller's Hashtable is kept by reference, not copied; its String values are never read
	 * here.
	 */
	private Hashtable<XMLPayment, String> m_PaymentList;
	/**
	 * Scratch list, refilled from the key set on each lookup.
	 */
	private ArrayList<XMLPayment> m_Payments;	
	
	public PaymentTableModel (Hashtable<XMLPayment, String> payments) {
		m_PaymentList = payments;
	}
	
	public int getRowCount() {
		return m_PaymentList.size();
	}
	
	public int getColumnCount() {
		return M_ColumnNames.length;
	}
	
	public String getColumnName(int col) {
		if (col < 0 || col >= M_ColumnNames.length)
			return null;
		return M_ColumnNames[col];
	}
	
	public Object getValueAt(int row, int col) {
		// An out-of-range row or column returns null instead of throwing.
		if (row >= m_PaymentList.size() || row < 0 || col < 0 || col >= M_ColumnNames.length)
			return null;
		// Row n is the nth key of the current key-set iteration, so adding or removing a payment
		// can change which payment a row shows.
		m_Payments = new ArrayList<XMLPayment>(m_PaymentList.keySet());
		XMLPayment payment = m_Payments.get(row);
		Object ret = null;
		switch (col) {
			case 0:     // Payee
				ret = payment.getPayee();
				break;
			case 1:     // Amount & description & qualifier
			{
				// For example, quantity 5, units "grams" and asset "gold" give "5 grams of gold".
				String amt = payment.getQuantity() + " " 
					+ payment.getUnits() + " of " + payment.getAsset();
				
				ret = amt;
				break;
			}
			case 2:      // Serial number
				ret = payment.getSerialNumber();
				break;
			case 3:     // Expiration  (TTL actually)
				// The TTL is passed to Date(long), which reads it as milliseconds since the epoch.
				ret = new Date (payment.getTTL());
				break;
			case 4:     // Transaction info
			{
				StringBuilder transInfo = new StringBuilder(512);
				Hashtable<String, String> baggage = payment.getBaggageList();
				if (!baggage.isEmpty()) {
					for (String field : baggage.keySet()) {
						// The "field_names" entry is skipped and every other entry becomes "name:
						// value | "; {memo=rent} gives "memo: rent | ", and empty baggage gives
						// "".
						if (field.equals("field_names"))
							continue;
						transInfo.append(field + ": " + baggage.get(field) + " | ");
					}
				}
				ret = transInfo.toString();	
				break;
			}
			default:
				System.err.println("Impossible Payment column number, " + col);
		}
		return ret;
	}
	
	public Class getColumnClass (int col) {
		// Take the class from the first row, defaulting to String
		Object val = getValueAt(0,col);
		if (val != null)
			return val.getClass();
		else {
			return String.class;
		}
	}
	public Hashtable<XMLPayment, String> getPaymentList() {
		return m_PaymentList;
	}
	
	public XMLPayment getPaymentAtRow (int row) {
		XMLPayment rval;
		if (row >= m_PaymentList.size() || row < 0)
			rval = null;
		else {
			// Uses the same key-set order as getValueAt, so a row selected in the table maps to
			// the payment displayed there.
			m_Payments = new ArrayList<XMLPayment>(m_PaymentList.keySet());
			rval = m_Payments.get(row);
		}
		return rval;
	}
	
	protected void finalize () throws Throwable {
		try {
			// Clears the shared Hashtable, so the caller's table is emptied when this model is
			// finalized.
			if (m_PaymentList != null && !m_PaymentList.isEmpty())
				m_PaymentList.clear();
		} finally {
			super.finalize();
		}
	}
}
