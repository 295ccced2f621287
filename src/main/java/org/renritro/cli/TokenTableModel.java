package org.renritro.cli;

import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Unconstrained table model for presenting user's bearer token availability (exposes a List of
 * XMLToken instances as a table). TODO make fully threadsafe, per Table Model desciption. Not clear
 * whether any of the methods defined here are ever called concurrently anywhere...
 *
 */
public final class TokenTableModel extends AbstractTableModel
{
    /**
     * Column names.
     */
    private final String[] M_ColumnNames =
        {"Serial no.", "Amount", "Asset", "Issuer", "Valid"};
    
    /**
     * List of tokens exposed by the model
     */
    private List<XMLToken> m_TokenList;
    
    /**
     * Reference to the underlying enclosing plug-in (and functionality) of
     * the model.
     */
    private VoucherShell m_Shell;

    /**
     * List of tokens recently assumed committed for some activity (but not yet expired or spent).
     */
    private List<XMLToken> m_CommittedTokens;
    
    /**
     *  PublicKey instance for confirming signatures on the underlying tokens.
     */
    private PublicKey m_SigKey;
            
    
    /**
     * The incoming list is copied, so later changes to the caller's list do not reach the model.
     * The shell must be non-null, because its login secrets are read here for the signature key.
     */
    public TokenTableModel(ArrayList<XMLToken> tokens, VoucherShell shell) {
        super();

        // Always work with a thread-safe list, even if the intended use is single-threaded
        m_TokenList = Collections.synchronizedList(new ArrayList<XMLToken>(tokens));

        // The committed list always starts empty. Its capacity is sized to the token count only as
        // a hint.
        m_CommittedTokens = Collections.synchronizedList(new ArrayList<XMLToken>(m_TokenList.size()));

        m_Shell = shell;

        // This key validates every row and every token offered by getAvailableTokens until
        // setSigKey replaces it.
        m_SigKey = m_Shell.getLoginSecrets().getVPKey();
    }

    /**
     * Count the number of tokens uncommitted. Assumes there is an operation that has
     * just begun and the list of tokens delivered has not been marked committed yet,
     * for the given issuer. Use <code>null</code> to obtain count across all issuers.
     *
     * @param issuer Issuer/publisher ID for which tokens should be counted
     */
    public int getAvailableCount(String issuer) {
        // With no specific issuer the whole row count is returned, less the committed tokens.
        if ( (issuer == null) || issuer.isEmpty() || issuer.equals("-none-") ) { 
            return getRowCount() - m_CommittedTokens.size();
        }

        int rawCnt = 0;
        for (XMLToken tok:m_TokenList) {
            if (tok.getIssuer().equals(issuer)) {
                rawCnt += 1;
            }
        }

        // Also need to take into account those 'committed'
        int commitCnt = 0;
        for (XMLToken tok:m_CommittedTokens) {
            if (tok.getIssuer().equals(issuer)) {
                commitCnt += 1;
            }
        }

        // Each committed entry for the issuer is subtracted, including repeats added by
        // commitTokens. For example, 5 tokens from one issuer with 2 committed gives 3.
        return (rawCnt - commitCnt);
    }

    /**
     * Returns number of rows in the table display (equal to token count).
     * 
     */
    @Override
    public int getRowCount() {
        return m_TokenList.size();
    }

    @Override
    public int getColumnCount() {
        return M_ColumnNames.length;
    }

    @Override
    public String getColumnName(int col) {
        // A column outside the range gets null instead of an exception.
        if (col < 0 || col >= M_ColumnNames.length) return(null);
        return M_ColumnNames[col];
    }
    
    /**
     * Get information on the table cell at row, col.
     * 
     * @param row table row
     * @param col table column
     */
    @Override
    public Object getValueAt(int row, int col) {

        // Guard against requesting values for rows or columns that do not exist
        if (row >= m_TokenList.size() || row < 0 || col < 0 || col >= M_ColumnNames.length)  {
            return(null);
        }

        XMLToken tok = m_TokenList.get(row);

        Object ret = null;
        // Column order is serial, quantity, asset, issuer, signature validation
        switch(col) {
        case 0: ret = tok.getSerialNumber();
            break;
        // The quantity is boxed as Double, so getColumnClass reports Double for this column when
        // the table has rows.
        case 1: ret = new Double(tok.getQuantity());
            break;
        case 2: ret = tok.getAsset();
            break;
        case 3: ret = tok.getIssuer();
            break;
        case 4: 
            // The signature is checked again each time this cell is read, so each render costs one
            // validation per row.
            if (tok.validateSig(m_SigKey) ) {ret = new Boolean(true);} else {ret = new Boolean(false);}
            break;
        // This branch cannot run after the bounds check above. It is kept only as a log record.
        default: m_Shell.log().error("Impossible column number, " + col);
        }

        return(ret);
    }
    
    /**
     * Return column class information.
     *
     * @param col table column index
     */
    @Override
    public Class getColumnClass(int col) {
        // The column type comes from row 0. In an empty table getValueAt gives null, so every
        // column, including the Valid column, reports String.
        Object val = getValueAt(0,col);

        // Catch case where table is empty
        if (val != null)
            return val.getClass();

        // Return a generic 'medium value'
        return String.class;
    }

    /**
     * @return all the tokens
     */
    public List<XMLToken> getAllTokens() {return m_TokenList;}

    /**
     * Add list of tokens to the internal 'committed tokens' list.
     *
     * @param tokList list of tokens to commit
     */
    public void commitTokens(ArrayList<XMLToken> tokList) {

        if ( (tokList == null) || tokList.isEmpty() ) return;

        // Tokens are appended without checks for duplicates or for membership in the token list.
        m_CommittedTokens.addAll(tokList);
    }

    /**
     * Get a list of all tokens the model knows to be committed for some process (or spent).
     *
     * @return current tokens committed for some process
     */
    public ArrayList<XMLToken> getCommittedTokens() {
        // This returns a copy, so the caller can change it without changing the model's committed
        // state.
        return (new ArrayList<XMLToken>(m_CommittedTokens));
    }

    /**
     * Define public signing key to be used for sig. validation operations.
     */
    public void setSigKey(PublicKey key) {
        // A null key is ignored and the previous key stays in use.
        if (key != null) m_SigKey = key;
    }

    /**
     * Function for removing tokens from the 'committed' state for a previously considered/scope-limited
     * transaction.
     *
     * @param tokList list of tokens to uncommit
     */
    public void uncommitTokens(ArrayList<XMLToken> tokList) {
        if ( (tokList == null) || tokList.isEmpty() ) return;

        // removeAll drops every equal entry, including duplicates from repeated commits.
        m_CommittedTokens.removeAll(tokList);
    }

    /**
     * Get a list of uncommitted, unspent (for the local uesr's key) valid tokens
     * (of count and issuer specified in the parameters). If the quantity requested cannot be
     * met for the issuer, null is returned.
     *
     * @param count number of tokens to include in the returned list
     * @param issuer string ID of the token issuer to scope the request to
     * @return null if count tokens cannot be found, otherwise a list of the tokens
     */
    public synchronized ArrayList<XMLToken> getAvailableTokens(int count, String issuer) {

        // This null result looks the same as a shortage, so callers cannot tell a bad argument
        // from too few tokens.
        if ( (count <= 0 ) || (issuer == null) || issuer.isEmpty() || issuer.equals("-none-") ) {
            return null;
        }

        // Get list of all tokens, and then removing the ones already committed/scope
        // limited

        ArrayList<XMLToken> availToks = new ArrayList<XMLToken>(m_TokenList);
        // This works on a snapshot with committed tokens removed by equals, so the stored lists
        // are not changed here.
        availToks.removeAll(m_CommittedTokens);

        ArrayList<XMLToken> retToks =  new ArrayList<XMLToken>(count);

        int validCnt = 0;
        // Tokens are taken in list order, so the earliest matching tokens are returned first. The
        // conditions short-circuit: a token from another issuer skips the spent-cache lookup and
        // the signature check.
        for (XMLToken tok:availToks) {

            // Check Issuer first, since no need to validate signatures on other
            // tokens

            // Only consider 'first rate' tokens
            //  * Correct issuer
            //  * Unspent
            //  * Correct signatures
            if ( !(tok.getIssuer().equals(issuer)) 
                 || m_Shell.getTokenCache().spentBefore(tok)
                 || !(tok.validateSig(m_SigKey)) ) continue;

            retToks.add(tok);
            validCnt += 1;
            // The loop stops once enough tokens are found, so later tokens are never validated.
            if (validCnt >= count) break;
        }

        // Not all token quantities requested identified
        if (retToks.size() < count) {
            // The result is all or nothing, and a partial list is discarded. Returned tokens are
            // not marked committed here. A caller must pass them to commitTokens, or the same
            // tokens can be returned again.
            return null;
        }
        
        return(retToks);
    }

    /**
     * Spend list of tokens by removing them from the model. Synchronized so that
     * concurrent callers see a consistent state.
     *
     * @param spentList list of tokens to be spent
     */
    public synchronized void spendTokens(ArrayList<XMLToken> spentList) {

        // If spend list not specified, assume we spent what was 'earmarked',
        // else, remove the spend list from the committed and token lists
        if ( (spentList == null) || spentList.isEmpty() ) {
            // With a null or empty list, every committed token counts as spent and leaves the
            // token list.
            m_TokenList.removeAll(m_CommittedTokens);
            // The committed list is replaced by a new empty synchronized list, not cleared in
            // place.
            m_CommittedTokens = Collections.synchronizedList(new ArrayList<XMLToken>(m_TokenList.size()));
        }
        else {
            // Only the named tokens are removed. Other committed tokens stay committed.
            m_CommittedTokens.removeAll(spentList);
            m_TokenList.removeAll(spentList);
        }
    }
                
    /**
     * @return true if the token in the row is neither committed nor spent before
     */
    public boolean isAvailable(int row) {
        // Unlike getValueAt, an out-of-range row is not guarded here, and the list's get throws.
        XMLToken tok = m_TokenList.get(row);

        if ( m_CommittedTokens.contains(tok) || m_Shell.getTokenCache().spentBefore(tok) ) 
            return(false);
        
        return(true);
    }

    /**
     * Finalizer--help clean up memory issues
     *
     */
    @Override
    protected void finalize() throws Throwable {
        // Both lists are emptied before the superclass finalizer runs. The finally block makes
        // sure that superclass call always happens.
        try {
            if (m_TokenList != null && !m_TokenList.isEmpty()) {
                m_TokenList.clear();
            }
            if (m_CommittedTokens != null && !m_CommittedTokens.isEmpty()) {
                m_CommittedTokens.clear();
            }
        }
        finally {
            super.finalize();
        }
    }

    
}
