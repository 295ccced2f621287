package org.renritro.cli;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Provide configuration information related to units associated with assets. Including conversion
 * factors from one unit to another, mapping price/value lookup strings, etc. TODO make thread-safe?
 */

public final class VPAssetConfig
{
    /**
     * Data members needed for asset configuration (at top level)
     */
    public static final class AssetConfig
    {
        /**
         * String identifying the asset (e.g., GAU)
         */
        public String m_Asset;
        /**
         * List of one or more units accepted for the currency
         */
        public HashMap<String, UnitConfig> m_Units;

        /**
         * Initialize structure to default values
         */
        public AssetConfig() {
            // An empty asset with no units is the starting state until fields are filled in
            // directly.
            m_Asset = "";
            m_Units = new HashMap<String, UnitConfig>();
        }

        /**
         * Configuration of a single unit of an asset
         */
        public final class UnitConfig
        {
            /** Name of asset (defined in unit) that is a suitable key value for getting a current market price, etc.*/
            public String m_Lookup;
            /** Conversion factor to the base unit */
            public double m_Conversion;
            /**
             * Minimum value associated with a token
             */
            public double m_TokenValue;
            /**
             * Label with which to display the asset unit.
             */
            public String m_Display;
            /**
             * Name of the associated asset unit
             */
            public String m_Unit;

            /**
             * UnitConfig is an inner class, so an instance can only be made through an enclosing
             * AssetConfig, as in aConf.new UnitConfig().
             */
            public UnitConfig() {
                m_Lookup = "";
                
                // A zero token value keeps the unit out of getTokenUnits, getAllTokenUnits and
                // getValueOfOneToken.
                m_TokenValue = 0.0;
                
                m_Display = "";
                m_Unit = "";
                // Initialize the conversion factor to identity so if it never gets changed
                // it won't affect numerical values
                m_Conversion = 1.0;
            }
        
        }
    
    }

    /**
     * Translation mapping between the asset identifiers and VPAssetConfig structure
     */
    public static HashMap<String, AssetConfig> m_AssetConfig;

    static  {
        // The registry starts empty, so every lookup returns its default until entries are put
        // into m_AssetConfig.
        m_AssetConfig = new HashMap<String, AssetConfig>();
    }

    /**
     * @param asset string identifier of the asset configuration value requsted
     * @return requested information for asset a
     */
    public static AssetConfig getAssetConfig(String asset) {
        // Null and empty asset names both give null, the same as an unknown asset.
        if ( (asset == null) || asset.isEmpty() ) return null;
        return m_AssetConfig.get(asset);
    }

    /**
     * @param asset asset for which to find base units
     * @return unit used as token value for asset
     */
    public static String getBaseUnits(String asset) {

        String ret = "";

        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return ret;

        // Find the one units entry w/ a '1.0' conversion factor
        for (AssetConfig.UnitConfig uConf:aConf.m_Units.values()) {
            // This is an exact match on 1.0. HashMap iteration order is unspecified, so if several
            // units have a factor of 1.0, any one of them may be returned. If none does, the
            // result is the empty string.
            if (uConf.m_Conversion == 1.0) {
                ret = uConf.m_Unit;
                break;
            }
        }

        return ret;
    }

    /**
     * @param asset asset for which to look up base unit conversion value
     * @param unit unit for which to find conversion factor
     * @return conversion factor to 'base' units, 1.0 if unable to find
     */
    public static double getBaseUnitConversion(String asset, String unit) {

        // The default of 1.0 leaves amounts unchanged for an unknown asset or unit.
        double conv = 1.0;

        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return conv;
        
        if ( (unit == null) || unit.isEmpty() ) return conv;

        // Try to retrieve the conversion factor for the given unit
        AssetConfig.UnitConfig uConf = aConf.m_Units.get(unit);
        if (uConf == null) return conv;
        
        return uConf.m_Conversion;
    }
    
    /**
     * @param asset asset for which to retrieve display units
     * @param unit unit for which to find the display label
     * @return unit to display, unit param value on error
     */
    public static String getDisplayUnits(String asset, String unit) {

        // An unknown asset or a missing unit gives the empty string. An unknown unit of a known
        // asset gives the unit name itself.
        String disp = "";
        
        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return disp;
        
        if ( (unit == null) || unit.isEmpty() ) return disp;

        // Initialize to specified unit, change if match found
        disp = unit;

        // Try to retrieve the display label for the given unit
        AssetConfig.UnitConfig uConf = aConf.m_Units.get(unit);
        if (uConf == null) return disp;
        
        return uConf.m_Display;
    }

    /**
     * @param asset asset for which to retrieve 'price lookup' units 
     * @param unit unit for which to find the price lookup value
     * @return unit to use for price lookup, empty string on error
     */
    public static String getPriceLookupUnits(String asset, String unit) {

        // This uses the same fallbacks as getDisplayUnits: empty for an unknown asset or a missing
        // unit, and the unit name for an unknown unit.
        String look = "";
        
        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return look;
        if ( (unit == null) || unit.isEmpty() ) return look;

        look = unit;

        // Try to retrieve the price lookup value for the given unit
        AssetConfig.UnitConfig uConf = aConf.m_Units.get(unit);
        if (uConf == null) return look;
        
        return uConf.m_Lookup;
    }


    /**
     * @param asset asset for which to find base price lookup units
     * @return base units for price lookup
     */
    public static String getBasePriceLookupUnits(String asset) {

        // If no unit has a factor of 1.0, baseUnits is empty, so the result is also empty.
        String baseUnits = getBaseUnits(asset);

        return getPriceLookupUnits(asset, baseUnits);
    }

    /**
     * @return list of all currently define assets
     */
    public static ArrayList<String> getAllAssets() {
        ArrayList<String> aList = new ArrayList<String>();
        // This is a copy of the keys in unspecified order. Changing it does not touch the
        // registry.
        aList.addAll(m_AssetConfig.keySet());
        return aList;
    }

    /**
     * @return list of all currently defined units for asset
     */
    public static ArrayList<String> getAllAssetUnits(String asset) {
        ArrayList<String> uList = new ArrayList<String>();
        
        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return uList;
        
        uList.addAll(aConf.m_Units.keySet());
        return uList;
    }
    
    
    /**
     * @return list of every defined unit across all assets
     */
    public static ArrayList<String> getAllUnits() {

        // A unit name defined under several assets appears once for each asset.
        ArrayList<String> uList = new ArrayList<String>(20);

        for(AssetConfig aConf:m_AssetConfig.values()) {
            uList.addAll(aConf.m_Units.keySet());
        }

        return uList;
    }


    /**
     * @param asset asset bearing the token units desired
     * @return units that have a nonzero token value
     */
    public static ArrayList<String> getTokenUnits(String asset) {
        ArrayList<String> tUnits = new ArrayList<String>();

        AssetConfig aConf = getAssetConfig(asset);
        // An unknown asset gives null here, while the other list getters return an empty list.
        if (aConf == null) return null;

        for (AssetConfig.UnitConfig uConf:aConf.m_Units.values()) {
            if (uConf.m_TokenValue != 0.0) {
                // The unit's m_Unit field is collected, not its map key, so the two must agree for
                // these names to work as lookup keys.
                tUnits.add(uConf.m_Unit);
            }
        }

        return tUnits;
    }

    /**
     * @return list of all the currently defined units which have nonzero token value
     */
    public static ArrayList<String> getAllTokenUnits() {
        ArrayList<String> uList = new ArrayList<String>();

        for (AssetConfig aConf:m_AssetConfig.values()) {
            for (AssetConfig.UnitConfig uConf:aConf.m_Units.values()) {
                if (uConf.m_TokenValue != 0.0) {
                    // Units come from every asset, so the same name can appear more than once.
                    uList.add(uConf.m_Unit);
                }
            }
        }

        return uList;
    }

    /** 
     * Value of 1 token expected to be delivered from the server, given
     * a specified asset and unit combination. Returns zero if the specified
     * asset, unit pair are not known/configured, or the 'token value' cannot
     * be determined. If no unit is given, the first nonzero token value of the
     * asset is used.
     *
     * @param asset ID of the asset expected to be used as token redemption amount
     * @param unit name of the token 'unit' expected
     * @return expected token value, zero if undetermined
     */
    public static double getValueOfOneToken(String asset, String unit) {

        double token = 0.0;

        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return token;

        if ( (unit == null) || unit.isEmpty() ) {
            // "First" follows HashMap iteration order, which is unspecified when several units
            // have a nonzero token value.
            for (AssetConfig.UnitConfig uConf:aConf.m_Units.values()) {
                if (uConf.m_TokenValue != 0.0) {
                    return uConf.m_TokenValue;
                }
            }
            return token;
        }
        
        AssetConfig.UnitConfig uConf = aConf.m_Units.get(unit);
        if (uConf == null) return token;
        
        return (uConf.m_TokenValue);
    }

    /**
     * Functional equivalent of getValueOfOneToken(asset) * n, but since has a clear semantic
     * definition, still worth helping out users.
     *
     * @param asset ID of the token whose value and redemption volume is being disclosed/computed
     * @return 'default' value of n tokens
     */
    public static double get25TokensWorth(String asset) {
        // For example, a token value of 0.1 gives 2.5. An unknown asset gives 0.
        return 25 * getValueOfOneToken(asset, "");
    }

    /**
     * Value is positive and matches that of a token for some asset. For example, prior to 'accepting
     * tokens' it is useful to determine whether their total value is one of the recognized alternative
     * values.
     *
     * @param tokVal numeric token value
     * @return true if value is recognized as being equal to one denomination supported for some currency
     */
    public static boolean isTokenValueRecognized(double tokVal) {
        // The comparison is exact. A total built by adding doubles may miss a configured value,
        // for example 0.1 + 0.2 does not equal 0.3.
        if (tokVal <= 0) return false;

        for (AssetConfig aConf:m_AssetConfig.values()) {
            for (AssetConfig.UnitConfig uConf:aConf.m_Units.values()) {
                if (uConf.m_TokenValue == tokVal) return true;
            } 
        }

        return false;
    }

    /**
     * Return false if value specified is non-positive, or asset is unknown, or specified unit
     * unknown, or token value already set to the value specificed. Return true if updated
     * token value successfully.
     *
     * @param asset string name of asset for which to update unit token value
     * @param unit name of the valid 'redemption value' unit defined for the asset
     * @param tokVal value to replace current value
     * @return true if work done, else false
     */
    public static boolean addTokenDefinition(String asset, String unit, double tokVal) {

        // This only updates a unit that already exists. It never creates an asset or a unit.
        if ( (asset == null) || asset.isEmpty() || (unit == null) 
             || unit.isEmpty() || (tokVal <= 0) ) return false;

        // See if we already have a defined value for the asset, unit
        // if nope, do not proceed

        AssetConfig aConf = getAssetConfig(asset);
        if (aConf == null) return false;

        AssetConfig.UnitConfig uConf = aConf.m_Units.get(unit);
        if (uConf == null) return false;

        // Setting the same value again returns false, so false does not always mean a failure.
        if (uConf.m_TokenValue == tokVal) return false;

        // Update the local value

        uConf.m_TokenValue = tokVal;

        return true;
    }
}
