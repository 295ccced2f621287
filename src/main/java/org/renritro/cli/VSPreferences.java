package org.renritro.cli;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Set;

/**
 * Functional wrapper for all shell user-modifiable options, including OFS transaction timeout, inactivity 
 * time, reference fiat currency, token lot size, initial connect, etc.
 *
 */
public class VSPreferences
{

    /**
     * String name of the preferences save file
     */
    private static final String M_PrefFile = "renritro.properties";

    /**
     * Keys used for identifying values in the properties savefile
     */
    private static final String M_TokLotKey = "tokenLotSize";
    /**
     * These strings are the property names in the saved file. Renaming one makes existing files
     * fall back to the default for that setting.
     */
    private static final String M_ValCurrKey = "valueCurrency";
    private static final String M_TimeoutKey = "replyTimeout";
    private static final String M_InactivityKey = "sessionTimeout";
    private static final String M_ConnectKey = "connectAtStart";
    private static final String M_SafeKeys = "showSafeKeys";
    private static final String M_PrefPub = "prefPublisher";
    private static final String M_AutoKey = "autoHousekeeping";
    
    /**
     * String containing number of tokens each lot is set to have [10, 200]
     */
    private String m_TokenLotSize;
    /**
     * String id of a reference fiat currency for all currency values in the system
     */
    private String m_ValueCurrency;
    /**
     * Value for OFS server timeout
     */
    private String m_OFSTimeout;
    /**
     * Time in minutes before session logs off user
     */
    private String m_InactivityTimeout;
    /**
     * True if connecting is attempted at start
     */
    private Boolean m_StartupConnect;
    /**
     * Publisher (if set) to be 'pre-selected' whenever one is required insofar as it is present
     * in the user's safe.
     */
    private String m_LastVP;
    /**
     * True if maintenance operations should occur automatically during logins
     */
    private Boolean m_AutoHousekeeping;
    /**
     * Display key IDs of 'protected' users explicitly when true
     */
    private Boolean m_ShowSafeKeys;

    /**
     * Reference to functionality whose settings are being managed by this class
     * (needed for log, etc.)
     */
    private VoucherShell m_Shell;
    
    /**
     * Saved preferences, as of last refresh or commit
     */
    private File m_PrefFile;
    
    

    /**
     * The file lives in the shell's log directory. A missing file is created empty, and a failure
     * is only logged. Fields start empty or at fixed defaults, so getters return defaults until
     * load runs.
     */
    public VSPreferences(VoucherShell shell, String prefsFile) {

        m_Shell = shell;
        m_OFSTimeout = "";
        m_ValueCurrency = "";
        m_TokenLotSize = "";
        m_LastVP = "";
        m_InactivityTimeout = "";
        m_StartupConnect = new Boolean(true);
        m_AutoHousekeeping = new Boolean(true);
        m_ShowSafeKeys = new Boolean(false);
        
        m_PrefFile = new File(m_Shell.getLogDir(), prefsFile);
        if (!m_PrefFile.exists()) {
            try {
                if (m_PrefFile.createNewFile()) {
                    m_Shell.log().debug("Created preferences save file " + m_PrefFile);
                } else {
                    m_Shell.log().error("Could not create preferences save file " + m_PrefFile);
                }
                
            } catch (IOException ioe) {
                m_Shell.log().error("Error creating preferences save file", ioe);
            }
                        
        }
        
    } // end VSPreferences
    
    
    /**
     * Refresh in-memory settings w/ whatever data is on file.
     */
    public void load() {
        
        // Set up the file I/O structures
        FileInputStream fis = null;
        // If reading fails, the method returns early and leaves the earlier in-memory values
        // unchanged.
        Properties fileProps = new Properties();
        
        try {
            fis = new FileInputStream(m_PrefFile);
            fileProps.load(fis);
            fis.close();
        } // end try
        
        catch (FileNotFoundException fnfe) {
            m_Shell.log().error("Could not find preferences file, " + m_PrefFile, fnfe);
            return;
        } // end catch FNFE
        catch (IOException ioe) {
            m_Shell.log().error("Could not read preferences file", ioe);
            try { fis.close(); } catch (IOException cioe) { }
            return;
        }  // end catch IOEX

        // If we've 'gotten this far', read the properties into local variables
        m_TokenLotSize = fileProps.getProperty(M_TokLotKey, "50");
        m_ValueCurrency = fileProps.getProperty(M_ValCurrKey, "GAU");
        m_OFSTimeout = fileProps.getProperty(M_TimeoutKey, "60");
        m_InactivityTimeout = fileProps.getProperty(M_InactivityKey, "20");
        m_StartupConnect = Boolean.parseBoolean(fileProps.getProperty(M_ConnectKey, "true"));
        m_LastVP = fileProps.getProperty(M_PrefPub, "@publisher.example");
        m_AutoHousekeeping = Boolean.parseBoolean(fileProps.getProperty(M_AutoKey, "true"));
        m_ShowSafeKeys = Boolean.parseBoolean(fileProps.getProperty(M_SafeKeys, "false"));
    }

    /**
     * Write current in-memory settings to preferences file.
     */
    public void commit() {

        // Place the current key=>value mappings into the properties file
        Properties saveProps = new Properties();

        // The getters' checked values are saved, not the raw strings, so a malformed or
        // out-of-range stored value is rewritten as its default.
        Integer tokLot = new Integer(getTokenLotSize());
        saveProps.setProperty(M_TokLotKey, tokLot.toString());
        
        saveProps.setProperty(M_ValCurrKey, getValueCurrency());
        
        Long tmOut = new Long(getTimeout());
        saveProps.setProperty(M_TimeoutKey, tmOut.toString());

        Integer inact = new Integer(getInactivity());
        saveProps.setProperty(M_InactivityKey, inact.toString());
        Boolean connect = new Boolean(getConnectAtStart());
        saveProps.setProperty(M_ConnectKey, connect.toString());
        Boolean showKeys = new Boolean(getSafeKeysDisp());
        saveProps.setProperty(M_SafeKeys, showKeys.toString());
        saveProps.setProperty(M_PrefPub, getPrefPublisher());
        Boolean autoH = new Boolean(getAutoHousekeeping());
        saveProps.setProperty(M_AutoKey, autoH.toString());

        // Write the shiny new settings out to disk
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(m_PrefFile);
            // store replaces the whole file, so every key is written each time.
            saveProps.store(fos, "Voucher-Safe CLI preferences settings");
            fos.close();
        } catch (FileNotFoundException fnfe) {
            m_Shell.log().error("Could not write to preferences file, " + m_PrefFile, fnfe);
        } catch (IOException ioe) {
            m_Shell.log().error("Could not write preferences file", ioe);
            try { fos.close(); } catch (IOException cioe) { }
        }        
    }
    
    /**
     * @return integer value describing number of tokens in 'lot'
     */
    public int getTokenLotSize() {

        String tokLot = m_TokenLotSize;

        // Empty gives 50. An unparsable value, or one outside [10, 200], also gives 50.
        if (tokLot.isEmpty()) return 50;

        Integer lotSz = null;
        try {
            lotSz = Integer.parseInt(tokLot);
        } catch (NumberFormatException nfe) {
            m_Shell.log().error("Invalid format for token lot size, " + tokLot);
            lotSz = new Integer(50);
        }

        int tokens = lotSz.intValue();
        if ( (tokens < 10) || (tokens > 200) ) {
            m_Shell.log().debug("Invalid token lot size, " + tokens 
                                 + ", must be between 10 and 200");
            lotSz = new Integer(50);
        }

        return lotSz.intValue();
    }
    
    public String getValueCurrency() {

        String codeVal = m_ValueCurrency;

        if (codeVal.isEmpty()) {
            // An empty code falls back to "GAU", the same default that load uses.
            return "GAU";
        }

        return codeVal;
    }

    /**
     * @return Transaction timeout, in seconds
     */
    public long getTimeout() {

        String tOut = m_OFSTimeout;

        // Empty gives 60. An unparsable value, or one outside [10, 120] seconds, also gives 60.
        if (tOut.isEmpty()) return 60;

        Long timeout = null;
        try {
            timeout = Long.parseLong(tOut);
        } catch (NumberFormatException nfe) {
            m_Shell.log().error("Invalid format for timeout value, " + tOut);
            timeout = new Long(60);
        }

        long seconds = timeout.longValue();
        if ( (seconds < 10) || (seconds > 120) ) {
            m_Shell.log().debug("Invalid timeout value, " + seconds 
                                 + ", must be between 10 and 120 seconds");
            timeout = new Long(60);
        }

        return timeout.longValue();
        
    }

    /**
     * @return Inactivity period, in minutes
     */
    public int getInactivity() {

        String inac = m_InactivityTimeout;

        // Empty gives 10, while an unparsable value, or one outside [5, 60] minutes, gives 20.
        if (inac.isEmpty()) return 10;

        Integer inactivity = null;
        try {
            inactivity = Integer.parseInt(inac);
        } catch (NumberFormatException nfe) {
            m_Shell.log().error("Invalid format for inactivity value, " + inac);
            inactivity = new Integer(20);
        }

        int minutes = inactivity.intValue();
        if ( (minutes < 5) || (minutes > 60) ) {
            m_Shell.log().debug("Invalid inactivity value, " + minutes
                                 + ", must be between 5 and 60 minutes");
            inactivity = new Integer(20);
        }

        return inactivity.intValue();
    }

    public boolean getConnectAtStart() {
        return m_StartupConnect.booleanValue();
    }

    public boolean getSafeKeysDisp() {
        return m_ShowSafeKeys.booleanValue();
    }

    /**
     * @return ID of the publisher whose tokens were most recently used
     */
    public String getPrefPublisher() {return m_LastVP;}

    /**
     * @return true if maintenance operations should occur automatically
     */
    public boolean getAutoHousekeeping() {return m_AutoHousekeeping.booleanValue();}
    
    // SETTERS -- manage in memory
    
    
    /**
     * Set lot size to default of 50 if it is malformed or outside of inclusive range [10,200].
     * Accept and set otherwise.
     * 
     * @param lotSize number of tokens in a lot
     */
    public void setTokenLotSize(String lotSize) {
        // A null argument also throws NumberFormatException from parseInt, so it becomes "50". A
        // valid argument is stored as the caller's text, for example "+30", and commit later
        // writes it as 30.
        Integer lot = null;
        
        try {
            lot = Integer.parseInt(lotSize);
        } catch (NumberFormatException nfe) {
            m_Shell.log().debug("Invalid token lot size, " + lotSize);
            lotSize = "50";
            lot = 50;
        }
        
        int tokens = lot.intValue();
        if ( (tokens < 10) || (tokens > 200) ) {
            m_Shell.log().debug("Invalid token lot size, " + tokens 
                                 + ", must be between 10 and 200");
            lotSize = "50";
        }
        
        m_TokenLotSize = new String(lotSize);
    }
    
    /**
     * Take in value and fall back to "GAU" if it is not recognized as a supported
     * currency string id, e.g., "USD".
     */
    public void setValueCurrency(String cCode) {
        // Any code not in the pricing module's supported set falls back to "GAU".
        AssetPriceCache priceCache = m_Shell.getPricingModule();
        Set<String> fiatCurrCodes = priceCache.getSupportedCurrencies();

        if (fiatCurrCodes.contains(cCode)) {
            m_ValueCurrency = new String(cCode);
        } else {
            m_ValueCurrency = "GAU";
        }
    }

    
    /**
     * Update session-scope in-memory timeout value, or default of 60 if the parameter value
     * is not a recognized integer or outside inclusive seconds [10,120].
     * Writing to file is postponed until commit.
     */
    public void setTimeout(String timeout) {
        Integer tout = null;

        // Catch malformed inputs and set user's setting to default

        try {
            // The value is parsed as an int here, while getTimeout parses a long. The range check
            // keeps both in [10, 120].
            tout = Integer.parseInt(timeout);
        } catch (NumberFormatException nfe) {
            m_Shell.log().debug("Invalid timeout value, " + timeout);
            timeout = "60";
            tout = 60;
        }

        int seconds = tout.intValue();
        if ( (seconds < 10) || (seconds > 120) ) {
            m_Shell.log().debug("Invalid timeout value, " + seconds 
                                 + ", must be between 10 and 120 seconds");
            timeout = "60";
        }

        // Update the in-memory value, postpone writing to disk until user commits
        
        m_OFSTimeout = new String(timeout);
    }
    
    /**
     * Update session-scope in-memory inactivity value, or default of 10 if the parameter value
     * is not a recognized integer or outside inclusive minutes [5,60].
     * Writing to file is postponed until commit.
     */
    public void setInactivity(String inactive) {

        Integer inact = null;
        
        // Catch malformed inputs and set user's setting to default
        try {
            inact = Integer.parseInt(inactive);
        } catch (NumberFormatException nfe) {
            m_Shell.log().debug("Invalid inactivity value, " + inactive);
            // An invalid input stores "10", so getInactivity returns 10. A value that fails inside
            // the getter returns 20.
            inactive = "10";
            inact = 10;
        }
        
        int minutes = inact.intValue();
        if ( (minutes < 5) || (minutes > 60) ) {
            m_Shell.log().debug("Invalid inactivity value, " + minutes
                                 + ", must be between 5 and 60 minutes");
            inactive = "10";
        }

        // Update the in-memory timeout value, postpone writing to disk until user commits
        
        m_InactivityTimeout= new String(inactive);

    }

    public void setConnectAtStart(String connect) {
        // parseBoolean gives true only for "true", in any letter case. Null and any other text
        // give false.
        m_StartupConnect = Boolean.parseBoolean(connect);
    }

    public void setSafeKeysDisp(String display) {
        m_ShowSafeKeys = Boolean.parseBoolean(display);
    }

    /**
     * @param pub ID of the publisher whose tokens were most recently used
     */
    public void setPrefPublisher(String pub) {
        // The String copy constructor throws NullPointerException for null, so pub must be
        // non-null.
        m_LastVP = new String(pub);
    }

    /**
     * @param automate true if maintenance operations should occur automatically
     */
    public void setAutoHousekeeping(String automate) {
        // As with the other flags, anything except "true" in any letter case, including null,
        // gives false.
        m_AutoHousekeeping = Boolean.parseBoolean(automate);
    }
    
}
