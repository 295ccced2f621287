package org.renritro.cli;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.table.AbstractTableModel;

/**
 * Shows the keys of the receipt hashtable (receipt to SDS filename) as rows. Row n is the nth key
 * in the hashtable's current iteration order, the same order in which getReceiptList() is walked.
 */
public final class ReceiptTableModel extends AbstractTableModel  {

	private final String[] M_ColumnNames   = {"Amount", "Type", "Counterparty", "Timestamp", "Serial no."};
	private Hashtable<XMLReceipt, String> m_ReceiptList;
	private VoucherShell m_Shell;

	public ReceiptTableModel (Hashtable<XMLReceipt, String> receipts, VoucherShell shell) {
		m_ReceiptList = receipts;
		m_Shell = shell;
	}

	public int getRowCount() {
		return m_ReceiptList.size();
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
		if (row >= m_ReceiptList.size() || row < 0 || col < 0 || col >= M_ColumnNames.length)
			return null;
		XMLReceipt receipt = new ArrayList<XMLReceipt>(m_ReceiptList.keySet()).get(row);
		// A receipt whose payer is this safe records a payment made; any other, one received.
		boolean paid = receipt.getPayer().equals(m_Shell.getLoginSecrets().getVSnumber());
		switch (col) {
			case 0:
				return receipt.getQuantity();
			case 1:
				return paid ? "Paid" : "Received";
			case 2:
				return paid ? receipt.getPayee() : receipt.getPayer();
			case 3:
				// Receipt timestamps are in seconds.
				return new Date(receipt.getTimestamp() * 1000L);
			default:
				return receipt.getVoucherSerial();
		}
	}

	/**
	 * A copy, so that callers may remove receipts while walking it.
	 */
	public Hashtable<XMLReceipt, String> getReceiptList() {
		return (Hashtable<XMLReceipt, String>) m_ReceiptList.clone();
	}

	public void addReceipt(XMLReceipt receipt, String filename) {
		if ((receipt != null) && (filename != null))
			m_ReceiptList.put(receipt, filename);
	}

	/**
	 * Adds newly decoded receipts to those already held.
	 */
	public void mergeReceipts(Hashtable<XMLReceipt, String> receipts) {
		if (receipts != null)
			m_ReceiptList.putAll(receipts);
	}

	public void removeReceipt(XMLReceipt receipt) {
		if (receipt != null)
			m_ReceiptList.remove(receipt);
	}
}
