/*
 * Takes IQ replies from the OFS connection and dispatches each one by opcode. Error replies are
 * mostly logged. Success replies go either to the parsers held by the shell's command processor
 * or, for the network-details reply, through a parse of SDS, DHT and key-server addresses plus
 * asset, unit and token configuration. The listener reaches the connection only through an
 * OrFilter built from a map of per-request packet ID filters, which addFilter and removeFilter
 * maintain before rebuilding the registration. processPacket drops the handled packet's ID on
 * every exit path, so a request's filter must be added before its reply can arrive.
 */
package org.renritro.cli;

import java.net.InetSocketAddress;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.util.StringUtils;
import org.renritro.cli.parser.PaymentParser;
import org.renritro.cli.parser.ProcessCommand;
import org.renritro.cli.parser.RecoverParser;

/**
 * this class processes IQ replies from the OFS
 */
public final class OFSListener implements PacketListener
{
    /**
     * Shell that supplies the logger, the OFS connection, session state, login secrets, token
     * cache, models and command processor used while handling replies.
     */
    private VoucherShell m_Shell;
    /**
     * Awaited packet IDs mapped to their ID filters; its contents alone decide which packets the
     * connection delivers here, and an empty map means the listener is not registered at all.
     */
    private Hashtable<String, PacketIDFilter> m_FilterMap;

    /**
     * Does not register with the connection; registration first happens when addFilter accepts an
     * ID.
     */
    public OFSListener(VoucherShell shell)
    {
        m_Shell = shell;
        m_FilterMap = new Hashtable<String, PacketIDFilter>();
    }

    /**
     * Handles one delivered reply: records it as the last activity, branches on the IQ type and
     * then on the opcode (matched case-insensitively), and finally drops the packet's ID from the
     * filter map.
     */
    @Override
    public void processPacket(Packet packet) 
    {
        // Anything that is not an OFSMessage skips all dispatch and is only logged with its raw
        // XML.
        if ( packet instanceof OFSMessage ) {
            OFSMessage thisMsg = (OFSMessage)packet;
            String opcode = thisMsg.getOpcode();
            m_Shell.log().debug("Listener got OFS message opcode " + opcode);
            ProcessCommand pc = m_Shell.getCommandProcessor();
            VsState stateObj = m_Shell.getVsState();
            // Recorded before any branch, so error replies and unsupported opcodes also count as
            // activity.
            stateObj.setLastActivity(thisMsg);
            if ( thisMsg.getType() == IQ.Type.ERROR ) {
                if ( opcode.equalsIgnoreCase("REP_long-phrase_challenge") ) {
                    m_Shell.log().error("no match using entered voucher safe number and PIN: " 
                            + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_login-blob") ) {
                    m_Shell.log().error("could not log in: " + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_publisher_list") ) {
                    m_Shell.log().error("could not obtain publisher list");
                } else if ( opcode.equalsIgnoreCase("REP_key_params") ) {
                    m_Shell.log().error("could not obtain publisher's key parameters: " 
                            + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_safe_data") ) {
                    m_Shell.log().error("could not obtain new safe data: " + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_safe_init") ) {
                    m_Shell.log().error("error on init safe: " + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_network_details") ) {
                    m_Shell.log().error("network details unavailable: " + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_questions") ) {
                    m_Shell.log().error("cannot recover safe data, publisher list unavailable: " 
                            + thisMsg.getErrmsg());
                } else if ( opcode.equalsIgnoreCase("REP_recovery_blob") ) {
                    // Error code 504 logs the server's own message; any other code on this opcode
                    // is reported as wrong answers to the recovery questions.
                    if ( thisMsg.getErrcode() == 504 ) {
                        m_Shell.log().error("cannot recover safe data: " + thisMsg.getErrmsg());
                    } else {
                        m_Shell.log().error("sorry, cannot recover safe data; " +
                            "incorrect answers to recovery questions, please try again");
                    }
                } else if ( opcode.equalsIgnoreCase("REP_safe_closed") ) {
                    ; // ignore unconditionally for now
                } else if ( opcode.equalsIgnoreCase("REP_payment_sent") ) {
                    // The same parser calls appear in the success branch, so each parser receives
                    // both outcomes and has to read the type from the message itself.
                    PaymentParser pp = pc.getPaymentProcessor();
                    pp.processPaymentReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_payment_confirmed") ) {
                    // The pickup parser is given the reply with both of its other arguments null.
                    pc.getPickupProcessor().processPickupReply(thisMsg, null, null);
                } else if ( opcode.equalsIgnoreCase("REP_validation") ) {
                    pc.processValidateReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_payment_reverted") ) {
                    RecoverParser rp = pc.getRecoverProcessor();
                    rp.processReclaimReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_tokens_purged") ) {
                    // A purge reply is logged as out of place in both the error and the success
                    // branch.
                    m_Shell.log().error("Inappropriate opcode: " + opcode);
                } else if ( opcode.equalsIgnoreCase("REP_tokens_purchased") ) {
                    pc.getBuyTokensProcessor().processPurchTokenReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_voucher_redeemed") ) {
                    pc.getRedeemProcessor().processRedeemReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_voucher_deleted") ) {
                    pc.getRemoveProcessor().processDeleteReply(thisMsg);
                } else {
                    // Error replies with an unmatched opcode are logged and then fall through to
                    // the final removeFilter.
                    m_Shell.log().error("Error on unsupported opcode: " + opcode);
                }
            } else {
                if ( opcode.equalsIgnoreCase("REP_long-phrase_challenge") ) {
                    // ignore unconditionally
                } else if ( opcode.equalsIgnoreCase("REP_login-blob") ) {
                    // ignore unconditionally
                } else if ( opcode.equalsIgnoreCase("REP_publisher_list") ) {
                    // A false return from setPubList is reported as an empty publisher list;
                    // processing continues either way.
                    List<String> pubs = thisMsg.getVoucherPublishers();
                    if ( !m_Shell.setPubList(pubs) ) {
                        m_Shell.log().error("Voucher publisher list was empty!");
                    }
                } else if ( opcode.equalsIgnoreCase("REP_key_params") ) {
                    // The algorithm and minimum length are only checked in this branch, not
                    // stored; an empty algorithm or a zero length ends the handling early.
                    String encAlgo = thisMsg.getAlgorithm();
                    if ( encAlgo.isEmpty() ) {
                        m_Shell.log().error("Key algorithm for VP missing!");
                        // The early return skips the removeFilter at the end of the method, so the
                        // ID is dropped here instead.
                        removeFilter(packet.getPacketID());
                        return;
                    }
                    int keyLen = thisMsg.getMin_length();
                    if ( keyLen == 0 ) {
                        m_Shell.log().error("Key length for VP missing!");
                        removeFilter(packet.getPacketID());
                        return;    
                    }
                } else if ( opcode.equalsIgnoreCase("REP_safe_data") ) {
                    ; // ignore
                } else if ( opcode.equalsIgnoreCase("REP_safe_init") ) {
                    m_Shell.log().debug("Successful REP_safe_init with status message: \"" + 
                        thisMsg.getStatus_msg() + "\"");
                } else if ( opcode.equalsIgnoreCase("REP_network_details") ) {
                    // decode, decompose, and validate the network configuration blob,
                    // and if successful record it to the login secrets object.
                    String encNetBlob = thisMsg.getNetwork_conf_blob();
                    // The blob is Base64 text; the decoded bytes become a String using the
                    // platform default charset before XML parsing.
                    byte[] netBlob = StringUtils.decodeBase64(encNetBlob);
                    String netConf = new String(netBlob);
                    // Addresses and domains collect in locals and reach the login secrets only
                    // after every check below passes, whereas VPAssetConfig entries are written
                    // while parsing proceeds.
                    List<InetSocketAddress> sdsList = new ArrayList<InetSocketAddress>();
                    List<InetSocketAddress> dhtList = new ArrayList<InetSocketAddress>();
                    HashMap<String, ArrayList<InetSocketAddress>> pksList =
                        new HashMap<String, ArrayList<InetSocketAddress>>();
                    List<String> assetList = new ArrayList<String>();
                    List<String> vUnitList = new ArrayList<String>();
                    List<String> tUnitList = new ArrayList<String>();
                    InetSocketAddress isa = null;
                    String sdsDomain = "";
                    String dhtDomain = "";
                    // Host name of the OFS connection, compared exactly against each parsed host
                    // to decide which addresses go to the front of their list.
                    String ofsDomain = m_Shell.getOFSConnection().getHost();
                    try {
                        // A null result from buildElement is treated as a parse error, like the
                        // checks that follow.
                        Element netConfElt = EncodingUtils.buildElement(netConf);
                        if ( netConfElt == null )
                            throw new DocumentException("<network_conf/> parse error");
                        Element sdsListElt = netConfElt.element("sds-gateway-list");
                        if ( sdsListElt == null )
                            throw new DocumentException("Missing <sds-gateway-list>");
                        Iterator sdsElts = sdsListElt.elementIterator("sds_gateway");
                        String addr = null;
                        while ( sdsElts.hasNext() ) {
                            Element sdsGtwyElt = (Element)sdsElts.next();
                            // validate the element 
                            addr = sdsGtwyElt.getTextTrim();
                            if ( (addr == null) || addr.isEmpty() )
                                throw new DocumentException("Null SDS address");
                            // Each entry must be exactly host:port, for example "gw:5222" splits
                            // into "gw" and 5222; text with more colons, such as an IPv6 literal,
                            // fails the length check.
                            String[] address = addr.split(":");
                            if ( address.length != 2 )
                                throw new DocumentException("Improper SDS address: " + addr);
                            // A non-numeric port throws NumberFormatException and an out-of-range
                            // port throws IllegalArgumentException; both are caught at the end of
                            // the parse. With ofsDomain "a" and entries b, a, c the list becomes
                            // [a, b, c], and a later matching entry goes in front of an earlier
                            // one.
                            isa = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
                            // If the SDS host is the same as the front-end OFS host,
                            // put that SDS at the front of the list (otherwise append
                            // it to the end).
                            if ( isa.getHostString().equals(ofsDomain) )
                                sdsList.add(0, isa);
                            else
                                sdsList.add(isa);
                            // Every entry needs a domain attribute. The first one seen becomes
                            // sdsDomain, and a later mismatch is only logged, so the first domain
                            // is kept.
                            String domain = sdsGtwyElt.attributeValue("domain");
                            if ( (domain == null) || domain.isEmpty() )
                                throw new DocumentException("Missing SDS domain");
                            if ( sdsDomain.isEmpty() )
                                sdsDomain = domain;
                            else if ( !sdsDomain.equals(domain) )
                                m_Shell.log().error("Inconsistent SDS XMPP domain: " + domain);
                        } 
                        // DHT nodes are parsed with the same rules as SDS gateways: host:port
                        // text, front placement for the OFS host, and a required domain where the
                        // first one wins.
                        Element dhtListElt = netConfElt.element("dht-node-list");
                        if ( dhtListElt == null )
                            throw new DocumentException("Missing <dht-node-list>");
                        Iterator dhtElts = dhtListElt.elementIterator("dht_node");
                        while ( dhtElts.hasNext() ) {
                            Element dhtNodeElt = (Element)dhtElts.next();
                            // validate the element 
                            addr = dhtNodeElt.getTextTrim();
                            if ( (addr == null) || addr.isEmpty() )
                                throw new DocumentException("Null DHT address");
                            String[] address = addr.split(":");
                            if ( address.length != 2 )
                                throw new DocumentException("Improper DHT address: " + addr);
                            isa = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
                            // same ordering as for the SDS entries
                            if ( isa.getHostString().equals(ofsDomain) )
                                dhtList.add(0, isa);
                            else
                                dhtList.add(isa);
                            // Same first-domain-wins rule as for SDS, applied to dhtDomain.
                            String domain = dhtNodeElt.attributeValue("domain");
                            if ( (domain == null) || domain.isEmpty() )
                                throw new DocumentException("Missing DHT domain");
                            if ( dhtDomain.isEmpty() )
                                dhtDomain = domain;
                            else if ( !dhtDomain.equals(domain) )
                                m_Shell.log().error("Inconsistent DHT XMPP domain: " + domain);
                        } 
                        // the key server list can be composed of multiple sets, each
                        // for a different XMPP domain. Each set is comprised of
                        // entries separated by "::"
                        Element pksListElt = netConfElt.element("key-server-list");
                        if ( pksListElt == null )
                            throw new DocumentException("Missing <key-server-list>");
                        // Key-server elements that share a domain attribute add to one list in
                        // pksList rather than replacing it.
                        Iterator pksElts = pksListElt.elementIterator("key_server");
                        while ( pksElts.hasNext() ) {
                            Element pksElt = (Element)pksElts.next();
                            String pksXMPP = pksElt.attributeValue("domain");
                            if ( (pksXMPP == null) || pksXMPP.isEmpty() )
                                throw new DocumentException("Missing PKS domain");
                            // extract the XMPP-specific elements of the list,
                            // validating each
                            addr = pksElt.getTextTrim();
                            // "h1:1000::h2:2000" splits into "h1:1000" and "h2:2000", each parsed
                            // as host:port. Empty text splits into a single empty string and is
                            // rejected as a null address.
                            String[] pksPaths = addr.split("::");
                            for ( int ppp = 0; ppp < pksPaths.length; ppp++ ) {
                                String path = pksPaths[ppp];
                                if ( (path == null) || path.isEmpty() )
                                    throw new DocumentException("Null PKS address");
                                String[] address = path.split(":");
                                if ( address.length != 2 )
                                    throw new DocumentException("Improper PKS address: " + path);
                                isa = new InetSocketAddress(address[0], Integer.parseInt(address[1]));
                                // same ordering as for the SDS entries
                                ArrayList<InetSocketAddress> paths = pksList.get(pksXMPP);
                                // Each domain's list is created the first time one of its
                                // addresses is parsed.
                                if ( paths == null ) {
                                    paths = new ArrayList<InetSocketAddress>();
                                    pksList.put(pksXMPP, paths);
                                } 
                                if ( isa.getHostString().equals(ofsDomain) )
                                    paths.add(0, isa);
                                else
                                    paths.add(isa);
                            }
                        }
                        // ***** construct and validate the voucher asset list
                        Element assetsElt = netConfElt.element("VoucherAssets");
                        if ( assetsElt == null )
                            throw new DocumentException("Missing <VoucherAssets>");
                        // The assets text must be non-empty, and its colon-separated names are
                        // kept in order; duplicate names are not removed here, unlike the units.
                        String assets = assetsElt.getTextTrim();
                        if ( assets.isEmpty() )
                            throw new DocumentException("Empty voucher asset list");
                        String[] allAssets = assets.split(":");
                        for ( int iii = 0; iii < allAssets.length; iii++ )
                            assetList.add(allAssets[iii]);
                        // ***** construct and validate the voucher units list
                        // (optional; a missing or empty list only gets a warning)
                        Element unitsElt = netConfElt.element("VoucherUnits");
                        // The unit list is optional; a missing element is treated as empty text.
                        if ( unitsElt == null )
                            m_Shell.log().warning("Missing <VoucherUnits/>");
                        String units = (unitsElt == null) ? "" : unitsElt.getTextTrim();
                        if ( units.isEmpty() )
                            m_Shell.log().warning("Empty voucher unit list");
                        else {
                            String[] allUnits = units.split(":");
                            for ( int jjj = 0; jjj < allUnits.length; jjj++ ) {
                                // Duplicate unit names are dropped, so "X:Y:X" yields [X, Y].
                                if ( !vUnitList.contains(allUnits[jjj]) ) {
                                    vUnitList.add(allUnits[jjj]);
                                } // else silently ignore duplicate
                            }
                        }
                        // ***** construct and validate the per asset/unit conversions
                        for ( String vAsset : assetList ) {
                            Element assetElt = netConfElt.element(vAsset);
                            if ( assetElt == null )
                                throw new DocumentException("Missing <" + vAsset + "/>");
                            VPAssetConfig.AssetConfig aConf = new VPAssetConfig.AssetConfig();
                            aConf.m_Asset = new String(vAsset);
                            Iterator unitIt = assetElt.elementIterator();
                            while ( unitIt.hasNext() ) {
                                Element unitElt = (Element)unitIt.next();
                                String unit = unitElt.getName();
                                Element convElt = unitElt.element("conversion");
                                if ( convElt == null )
                                    throw new DocumentException("Missing <conversion/> in "
                                        + " for <" + vAsset + "><" + unit + ">");
                                Double baseConv = null;
                                try {
                                    // The text is not trimmed here, but parseDouble ignores
                                    // surrounding whitespace itself; a bad number becomes a
                                    // DocumentException naming the asset and unit.
                                    baseConv = Double.parseDouble(convElt.getText());                                
                                } catch ( NumberFormatException nfe ) {
                                    throw new DocumentException("Invalid conversion " +
                                        "value  for <" + vAsset + "><" + unit + ">");
                                }
                                Element dispElt = unitElt.element("display");
                                if ( dispElt == null )
                                    throw new DocumentException("Missing <display/> in <" + 
                                        vAsset + "><" + unit + ">");
                                String disp = dispElt.getTextTrim();
                                Element lookElt = unitElt.element("lookup");
                                if ( lookElt == null )
                                    throw new DocumentException("Missing <lookup/> in <" + 
                                        vAsset + "><" + unit + ">");
                                String lookup = lookElt.getTextTrim();
                                // UnitConfig is an inner class, so it is created through the
                                // asset's AssetConfig instance.
                                VPAssetConfig.AssetConfig.UnitConfig uConf = aConf.new UnitConfig();
                                uConf.m_Unit = new String(unit);
                                uConf.m_Conversion = baseConv;
                                uConf.m_Display = disp;
                                uConf.m_Lookup = lookup;
                                // A repeated unit element under the same asset replaces the
                                // earlier entry under that unit name.
                                aConf.m_Units.put(unit, uConf);
                            }
                            // Written to the shared static map immediately, replacing any earlier
                            // config for the asset, even if a later check in this parse then
                            // fails.
                            VPAssetConfig.m_AssetConfig.put(vAsset, aConf);
                        }
                        // ***** construct and validate the token values per asset/unit
                        Element tokListElt = netConfElt.element("TokenValues");
                        if ( tokListElt == null )
                            throw new DocumentException("Missing <TokenValues>");
                        for ( String vAsset : assetList ) {
                            // Token definitions are read from the TokenValues children named after
                            // each asset, and every asset needs at least one of them.
                            Iterator tokUnitIt = tokListElt.elementIterator(vAsset);
                            if ( (tokUnitIt == null) || !tokUnitIt.hasNext() )
                                throw new DocumentException("Missing token definition for " 
                                    + vAsset);
                            while ( tokUnitIt.hasNext() ) {
                                Element tokDefElt = (Element)tokUnitIt.next();
                                String defn = tokDefElt.getTextTrim();
                                if ( (defn == null) || defn.isEmpty() )
                                    throw new DocumentException("Empty token value " +
                                        "spec for " + vAsset);
                                // Each definition is value:unit, so "1.25:X" yields the value
                                // "1.25" and the unit "X".
                                String[] tokVal = defn.split(":");
                                if ( tokVal.length != 2 )
                                    throw new DocumentException("Illegal token value " + 
                                        "specification, " + defn);
                                String val = tokVal[0];
                                String unit = tokVal[1];
                                // Every token unit is collected, repeats included; the list is
                                // used only for the emptiness check after the loops.
                                tUnitList.add(unit);
                                // The US locale fixes '.' as the decimal separator. The four-digit
                                // fraction settings shape the formatted value in the error message
                                // (2.5 shows as "2.5000") rather than parsing.
                                NumberFormat nf = NumberFormat.getInstance(Locale.US);
                                nf.setMinimumFractionDigits(4);
                                nf.setMaximumFractionDigits(4);
                                Number value = null;
                                try {
                                    // parse reads the longest valid leading number and throws only
                                    // when the text does not begin with one.
                                    value = nf.parse(val);
                                } catch ( ParseException pe ) {
                                    throw new DocumentException("Illegal token value, " + val, pe);
                                }
                                // A rejected token definition is logged, but parsing carries on
                                // with the next one.
                                if ( !VPAssetConfig.addTokenDefinition(vAsset, unit, value.doubleValue()) ) {
                                    m_Shell.log().error("Error adding token value " +
                                        nf.format(value.doubleValue()) + " for " + vAsset + 
                                        ":" + unit);
                                }
                            }
                        }
                        // Non-empty asset text can still yield no names, for example ":" splits
                        // into zero elements, so the list is checked again here.
                        if ( assetList.isEmpty() )
                            throw new DocumentException("Empty voucher asset list");
                        // an empty voucher unit list is tolerated
                        if ( vUnitList.isEmpty() )
                            m_Shell.log().debug("Empty voucher unit list");
                        if ( tUnitList.isEmpty() )
                            throw new DocumentException("Empty token unit list");                
                    } catch ( DocumentException | IllegalArgumentException de ) {
                        m_Shell.log().error("Could not initialize publisher network; " + 
                            "error in VP network configuration details", de);
                        // Early return, so the ID is dropped here rather than at the end of the
                        // method.
                        removeFilter(packet.getPacketID());
                        return;
                    }
                    // The network is recorded only after the whole blob has parsed without a parse
                    // error.
                    VsSecrets secrets = m_Shell.getLoginSecrets();
                    // Receives the two domains, the ordered SDS and DHT lists and the per-domain
                    // key-server lists built above.
                    if ( !secrets.initNetwork(sdsDomain, sdsList, dhtDomain, 
                                              dhtList, pksList) ) {
                        m_Shell.log().error("Error recording <network_conf_blob/>");
                        removeFilter(packet.getPacketID());
                        return;
                    } 
                    // Runs only after the network is recorded; failing to load the spent tokens
                    // logs the user out.
                    if ( !m_Shell.getTokenCache().initSpentTokens() ) {
                        m_Shell.log().error("Unable to initialize saved spent tokens from file");
                        m_Shell.doLogout();
                        removeFilter(packet.getPacketID());
                        return;
                    }

                    // Fetching the VP public key comes after both network recording and token
                    // loading, and its failure also logs the user out.
                    if ( !m_Shell.getPKSListener().obtainVPpubkey() ) {
                        m_Shell.log().error("Could not get public key for VP following network discovery");
                        m_Shell.doLogout();
                        removeFilter(packet.getPacketID());
                        return;
                    }
                    
                    // inject the VP signature key into the existing models
                    m_Shell.getVoucherModel().setSigKey(secrets.getVPKey());
                    m_Shell.getTokenModel().setSigKey(secrets.getVPKey());

                } else if ( (opcode.equalsIgnoreCase("REP_questions")) ||
                            (opcode.equalsIgnoreCase("REP_recovery_blob")) ) {
                    // Successful question and recovery replies need no handling here beyond the
                    // final filter removal.
                    ; // ignore
                } else if ( opcode.equalsIgnoreCase("REP_safe_closed") ) {
                    ; // ignore unconditionally for now
                } else if ( opcode.equalsIgnoreCase("REP_payment_sent") ) {
                    PaymentParser pp = pc.getPaymentProcessor();
                    pp.processPaymentReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_payment_confirmed") ) {
                    pc.getPickupProcessor().processPickupReply(thisMsg, null, null);
                } else if ( opcode.equalsIgnoreCase("REP_validation") ) {
                    pc.processValidateReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_payment_reverted") ) {
                    RecoverParser rp = pc.getRecoverProcessor();
                    rp.processReclaimReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_tokens_purged") ) {
                    m_Shell.log().error("Inappropriate opcode: " + opcode);
                } else if ( opcode.equalsIgnoreCase("REP_tokens_purchased") ) {
                    pc.getBuyTokensProcessor().processPurchTokenReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_voucher_redeemed") ) {
                    pc.getRedeemProcessor().processRedeemReply(thisMsg);
                } else if ( opcode.equalsIgnoreCase("REP_voucher_deleted") ) {
                    pc.getRemoveProcessor().processDeleteReply(thisMsg);
                } else {
                    // Unsupported success opcodes are logged with the full packet XML, unlike the
                    // error branch, which logs only the opcode.
                    m_Shell.log().error("Unsupported OFS reply opcode " + opcode + 
                        ", XML: " + packet.toXML());
                }
            }
        } else {
            // The packet ID is still dropped below, so a non-OFS reply to an awaited ID also ends
            // that wait.
            m_Shell.log().error("Non-OFSMessage packet received, with XML: " + packet.toXML());
        }
        // Dropping the ID, here or before an early return, rebuilds the connection filter, so no
        // more replies with this ID reach this listener.
        removeFilter(packet.getPacketID());
    }

    /**
     * Ignores a null or empty ID or a null filter. A second add for an existing ID keeps the first
     * filter and skips the rebuild; each accepted ID rebuilds the connection registration.
     */
    public void addFilter(String ID, PacketIDFilter filter)
    {
        if ( (ID == null) || ID.isEmpty() || (filter == null) )
            return;
        if ( m_FilterMap.containsKey(ID) ) 
            return;
        m_FilterMap.put(ID, filter);
        resetConnFilter();
    }

    /**
     * Unknown, null or empty IDs are no-ops, so calling this again for an ID already removed, as
     * the early returns in processPacket can lead to, changes nothing.
     */
    public void removeFilter(String ID)
    {
        if ( (ID == null) || ID.isEmpty() )
            return;
        if ( !m_FilterMap.containsKey(ID) ) 
            return;
        m_FilterMap.remove(ID);
        resetConnFilter();
    }

    /**
     * Replaces this listener's registration on the OFS connection with one matching the current
     * set of awaited IDs.
     */
    private synchronized void resetConnFilter()
    {
        // A packet matching any single awaited ID passes the OrFilter; with IDs a and b
        // registered, removing a leaves a filter that matches only b.
        OrFilter of = new OrFilter();
        for ( String packetId : m_FilterMap.keySet() ) {
            PacketIDFilter filt = m_FilterMap.get(packetId);
            of.addFilter(filt);        
        }
        XMPPConnection conn = m_Shell.getOFSConnection();
        // Removing before adding replaces any earlier filter for this listener instead of leaving
        // two registrations.
        conn.removePacketListener(this);
        // With no IDs left the listener stays unregistered, and the next accepted addFilter
        // registers it again.
        if ( !m_FilterMap.isEmpty() ) {
            conn.addPacketListener(this, of);
        }
    }
}
