package org.renritro.cli;

import java.net.InetSocketAddress;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * It is quite unclear whether object synchronization is needed (or wise) here
 * to insure that responses from the PKS are correctly associated with their requests.
 * Still, an obvious drawback is that the caller cannot exit quickly, since it
 * waits for some relatively slow network activity to complete.
 * 
 */

public final class PKSListener implements PacketListener { 
	
	/**
	 * Holds the one outgoing message waiting for the publisher key and the one open key server
	 * connection; a new lookup replaces both.
	 */
	private VoucherShell	m_Shell;
	private OFSMessage	m_PendInitSafe;
	private XMPPConnection	m_PKSConn;

	public PKSListener (VoucherShell shell) {
		m_Shell = shell;
	}

	/**
	 * Handles the reply to the key request sent for a pending message. On REP_pubkey it encrypts
	 * the pending details blob with the returned key and passes the message on to the OFS
	 * connection.
	 */
	public void processPacket(Packet packet) {
		XMPPConnection OFSconn = m_Shell.getOFSConnection();
		if (packet instanceof PKSMessage) {
			PKSMessage thisMsg = (PKSMessage)packet;
			String opcode = thisMsg.getOpcode();
			VsState stateObj = m_Shell.getVsState();
			stateObj.setLastActivity(thisMsg);

			// First all the error opcodes
			if (thisMsg.getType() == IQ.Type.ERROR) {
				m_Shell.log().error(
					"Got an error from PKS: code " + thisMsg.getErrcode() 
					 + ", " + thisMsg.getErrmsg());
				m_PKSConn.removePacketListener(this);
				return;
			}// All the regular (OPCODE messages)

			else if (opcode.equalsIgnoreCase("REP_pubkey")) {
				// The REQ_get_pubkey was sent by obtainVPpubkey().
				PublicKey vpPubkey = 
					EncodingUtils.getPubkeyFromBase64Str(thisMsg.getPublic_key());
				if (vpPubkey == null) {
					m_Shell.log().error("VP pubkey transmitted was not valid");
					m_PKSConn.removePacketListener(this);
					return;
				}// The pending message is awaiting encryption for VP
				// setPendingMsg() must have been called before this reply arrives, since the
				// pending message is used here unchecked.
				String encDetBlob = 
					EncodingUtils.makeBase64PubkeyEncStr(m_PendInitSafe.getDetails_blob(), vpPubkey);
				if (encDetBlob == null) {
					m_Shell.log().error("Could not encrypt details blob for VP");
					m_PKSConn.removePacketListener(this);	
					return;
				}
				m_PendInitSafe.setDetails_blob(encDetBlob);
				// The OFS listener is registered before sending, so a quick reply to this packet
				// ID is not missed.
				PacketIDFilter pFilter = new PacketIDFilter(m_PendInitSafe.getPacketID());
				OFSconn.addPacketListener(m_Shell.getOFSListener(), pFilter);
				OFSconn.sendPacket(m_PendInitSafe);
				m_Shell.log().debug(m_PendInitSafe.getOpcode() 
					+ " sent to voucher publisher " + m_PendInitSafe.getVoucherPublisher());
				m_Shell.getVsState().setLastActivity(m_PendInitSafe);
				// Cleared once sent; the next key reply needs a new pending message set first.
				m_PendInitSafe = null;
			} else // Some sort of pks packet weirdness
				m_Shell.log().error("Unrecognized PKS opcode " + opcode + ", XML: " + packet.toXML());
		} else 
			m_Shell.log().error("Non-PKSMessage packet received, with XML: " + packet.toXML());
		// Detaching after one packet keeps a later reply on this connection from being taken for a
		// message already sent.
		m_PKSConn.removePacketListener(this);
	}
	
	public void setPendingMsg (OFSMessage msg) {
		m_PendInitSafe = msg;
		return;
	}
	
	/**
	 * Only a connected connection is kept; any earlier one is disconnected first. An unconnected
	 * one is ignored and the current connection stays.
	 */
	public void setPKSConnection (XMPPConnection conn) {
		if (conn.isConnected()) {
			if (m_PKSConn != null)
				m_PKSConn.disconnect();
			m_PKSConn = conn;
		}
		return;
	}
	
	/**
	 * Returns null when no key servers are defined. With one domain the random pick is skipped.
	 * With three, nextInt(3) gives index 0, 1 or 2.
	 */
	private String getRandomPKSDomain () {
		VsSecrets secrets = m_Shell.getLoginSecrets();
		HashMap<String, ArrayList<InetSocketAddress>> keyServers = secrets.getKeyServers();
		if (keyServers.isEmpty()) {
			m_Shell.log().error("No key servers defined");
			return null;
		} // Get the defined key servers into a list
		ArrayList<String> pksDomains = new ArrayList<String>(keyServers.keySet());
		// Pick a random respondent
		int numDom = pksDomains.size();
		int domIdx = 0;
		if (numDom > 1) {
			Random rng = new Random();
			domIdx = rng.nextInt(numDom);		
		} // Select for query to key servers
		return pksDomains.get(domIdx);
	}

	/**
	 * Blocks until the publisher key arrives or the timeout passes. Returns true only once a
	 * parsed key has been stored in the login secrets.
	 */
	public boolean obtainVPpubkey() {
		VsState vsState = m_Shell.getVsState();
		VsSecrets secrets = m_Shell.getLoginSecrets();
		
		String pksDomain = getRandomPKSDomain();
		if (pksDomain == null) {
			m_Shell.log().error("Cannot look up VP key, no key servers defined");
			return false;
		}// Constructing REQ_get_pubkey for sending to randomly chosen PKS.
		 // Prepare the XMPP message
		PKSMessage getVPkey = new PKSMessage();
		getVPkey.setType(IQ.Type.GET);
		getVPkey.setTo(pksDomain);
		getVPkey.setOpcode("REQ_get_pubkey");
		getVPkey.setUser_id(secrets.getPublisher());
		// The sequence number keeps IDs unique, e.g. "get_7", so the collector below matches only
		// this reply.
		getVPkey.setPacketID("get_" + vsState.getNextPKSid());	
		// Reuse the existing connection only if it goes to the chosen domain
		boolean needNewConn = true;
		if (m_PKSConn != null && m_PKSConn.isConnected() 
				&& m_PKSConn.getServiceName().equals(pksDomain))
			needNewConn = false;
		if (needNewConn) {
			if (m_PKSConn != null && m_PKSConn.isConnected())
				closePKSConnection();
			// Try each server of the domain until one connects and logs in
			ArrayList<InetSocketAddress> paths = secrets.getKeyServers().get(pksDomain);
			// Servers are tried in order; the first one that connects and logs in is kept. A
			// failed connect gets one more try, but only if the port 80 ping succeeds.
			for (InetSocketAddress keyServ : paths) {
				ConnectionConfiguration cc = 
						new ConnectionConfiguration(keyServ.getHostName(), keyServ.getPort(), pksDomain);
				// Plain-text connections are refused; TLS is required.
				cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				XMPPConnection pksConn = new XMPPConnection(cc);
				try {
					pksConn.connect();
				} catch (XMPPException xe) {
					m_Shell.log().error("Could not connect to PKS " 
						+ pksDomain + " at " + keyServ.getHostName() + ":" + keyServ.getPort());
					// Last resort, port 80 scan announcement
					if (!m_Shell.port80KitePing(keyServ.getHostName()))
						continue;
					try {
						pksConn.connect();
					} catch (XMPPException xe2) {
						m_Shell.log().error("Also failed after :80 ping");
						continue;
					}									
				}
				try {
					pksConn.loginAnonymously();
					// Saving the connection obj from context in closePKSConnection()
					setPKSConnection(pksConn);
				} catch (XMPPException xe) {
					m_Shell.log().error("Could not login anon to PKS", xe);
					pksConn.disconnect();
					continue;
				}
				break;	
			} if (m_PKSConn == null || !m_PKSConn.isConnected()) {
				m_Shell.log().error("Unable to fetch publisher pubkey from key server; PKS connect failed");
				return false;
			}
		}
		// Wait on the filtered response
		PacketIDFilter pksFilt = new PacketIDFilter(getVPkey.getPacketID());
		// The collector is created before sending, so a reply that comes back at once is still
		// caught.
		PacketCollector repColl = m_PKSConn.createPacketCollector(pksFilt);
		getVPkey.setFrom(m_PKSConn.getUser());
		m_PKSConn.sendPacket(getVPkey);
		vsState.setLastActivity(getVPkey);
		// nextResult() gives null on timeout, and the connection is then closed so the next lookup
		// starts fresh.
		Packet pksRep = repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		if (pksRep == null) {
			m_Shell.log().error("PKS not responding; could not fetch VP key");
			closePKSConnection();
			return false;
		}// See that the response is a PKS message of sorts
		 // The pksListener will get notified itself of the received IQ
		if (!(pksRep instanceof PKSMessage)) {
			m_Shell.log().error("Weird non-PKSMessage IQ received from PKS: " + pksRep.toXML());
			return false;
		}
		PKSMessage ksRep = (PKSMessage)pksRep;
		String pksOp = ksRep.getOpcode();
		vsState.setLastActivity(ksRep);
		if (ksRep.getType() == IQ.Type.ERROR) {
			m_Shell.log().error(
				"Got an error fetching VP key: code " + ksRep.getErrcode() 
				 + ", " + ksRep.getErrmsg());
			return false;
		} if (pksOp.equalsIgnoreCase("REP_pubkey")) {
			PublicKey vsPubkey = EncodingUtils.getPubkeyFromBase64Str(ksRep.getPublic_key());
			if (vsPubkey != null) {
				secrets.setVPKey(vsPubkey);
				return true;
			} else {
				m_Shell.log().error("Null VP key after parsing");
				return false;
			}
		} else {
			m_Shell.log().error("Aberrant opcode " + pksOp + " on PKS reply");
			return false;
		}
	}
	
	/**
	 * Same steps as obtainVPpubkey(), but asks for the certificate of vsNum. Returns its public
	 * key, or null on any failure.
	 */
	public PublicKey obtainVSpubkey (String vsNum) {
		VsState vsState = m_Shell.getVsState();
		VsSecrets secrets = m_Shell.getLoginSecrets();
		String pksDomain = getRandomPKSDomain();
		if (pksDomain == null) {
			m_Shell.log().error("Cannot look up VS key, no key servers defined");
			return null;
		}			
		// Constructing REQ_get_cert for sending to randomly chosen PKS.
		// Prepare the XMPP message
		PKSMessage getCert = new PKSMessage();
		getCert.setType(IQ.Type.GET);
		getCert.setTo(pksDomain);
		// The sequence number keeps replies matched to their requests
		getCert.setPacketID("get_" + vsState.getNextPKSid());
		getCert.setOpcode("REQ_get_cert");
		getCert.setUser_id(vsNum);
		// Reuse the existing connection only if it goes to the chosen domain
		boolean needNewConn = true;
		if (m_PKSConn != null && m_PKSConn.isConnected()
				&& m_PKSConn.getServiceName().equals(pksDomain))
			needNewConn = false;
		if (needNewConn) {
			if (m_PKSConn != null && m_PKSConn.isConnected())
				closePKSConnection();
			// Try each server of the domain until one connects and logs in
			ArrayList<InetSocketAddress> paths = secrets.getKeyServers().get(pksDomain);
			for (InetSocketAddress keyServ : paths) {
				ConnectionConfiguration cc = 
					new ConnectionConfiguration(keyServ.getHostName(), keyServ.getPort(), pksDomain);
				cc.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
				XMPPConnection pksConn = new XMPPConnection(cc);
				try {
					pksConn.connect();
				} catch (XMPPException xe) {
					m_Shell.log().error("Could not connect to PKS "
					 + pksDomain + " at " + keyServ.getHostName() + ":" + keyServ.getPort());
					// Last resort, port 80 scan announcement
					if (!m_Shell.port80KitePing(keyServ.getHostName()))
						continue;
					try {
						pksConn.connect();
					} catch (XMPPException xe2) {
						m_Shell.log().error("Also failed after :80 ping");
						continue;
					}
				}
				try {
					pksConn.loginAnonymously();
					// Saving the connection obj from context in closePKSConnection()
					setPKSConnection(pksConn);
				} catch (XMPPException xe) {
					m_Shell.log().error("Could not login anon to PKS", xe);
					pksConn.disconnect();
					continue;
				}
				break;	
			} if (m_PKSConn == null || !m_PKSConn.isConnected()) {
				m_Shell.log().error("Unable to fetch VS# " + vsNum + " pubkey from key server; PKS connect failed");
				return null;
			}
		}
		// Wait on the filtered response
		PacketIDFilter pksFilt = new PacketIDFilter(getCert.getPacketID());
		PacketCollector repColl = m_PKSConn.createPacketCollector(pksFilt);
		getCert.setFrom(m_PKSConn.getUser());
		m_PKSConn.sendPacket(getCert);
		vsState.setLastActivity(getCert);
		Packet pksRep = repColl.nextResult(m_Shell.getTimeout());
		repColl.cancel();
		if (pksRep == null) {
			m_Shell.log().error("PKS not responding; could not fetch VS key");
			closePKSConnection();
			return null;
		}// See that the response is a PKS message of sorts
		// The pksListener will get notified itself of the received IQ
		if (!(pksRep instanceof PKSMessage)) {
			m_Shell.log().error("Weird non-PKSMessage IQ received from PKS: " + pksRep.toXML());
			return null;
		}
		PKSMessage ksRep = (PKSMessage)pksRep;
		String pksOp = ksRep.getOpcode();
		vsState.setLastActivity(ksRep);
		if (ksRep.getType() == IQ.Type.ERROR) {
			m_Shell.log().error(
				"Got a key fetch error: code " + ksRep.getErrcode() 
				 + ", " + ksRep.getErrmsg());
			return null;
		}	
		PublicKey vsPubKey = null;
		if (pksOp.equalsIgnoreCase("REP_cert")) {
			X509Certificate vsCert = 
				EncodingUtils.getCertFromBase64Str(ksRep.getCertificate());
			if (vsCert != null) {
				vsPubKey = vsCert.getPublicKey();
				return vsPubKey;
			} else {
				m_Shell.log().error("Null VS cert after parsing");
				return null;
			}
		} else {
			m_Shell.log().error("Aberrant opcode " + pksOp + " on PKS reply");
			return null;
		}
	}
	
	/**
	 * Setting the field to null makes the next lookup build a new connection.
	 */
	public void closePKSConnection () {
		if (m_PKSConn != null) {
			m_PKSConn.disconnect();
			m_PKSConn = null;
		}
		return;
	}
}
