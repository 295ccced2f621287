package org.renritro.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Holds an exclusive OS file lock on a per-account file in the log directory, keeping two holders
 * of the same VS number apart.
 */
public class VsSemaphore implements Runnable
{
	
	
	private final String M_SemaphoreFile = "webLogin.sem";

	private VoucherShell m_Shell;
	
	private File m_SemFile;
	private FileOutputStream m_SemFOS;
	private FileLock m_SemLock;
	
	/** Constructor -- need the parent shell, since we log our activity there **/
	public VsSemaphore(VoucherShell shell)
	{
		m_Shell = shell;
	}
	
	
	/** Config the semaphore name from the RenriTro number, so that we can
	 * duplicate multiple Voucher Safe accounts on a single system.
	 * We then make this unique by computing the SHA-1 hash of the RenriTro number
	 * and append ".sem" to make the file unique in the log directory
	 * @param vsNumber RenriTro number (site-wide)
	 */
	public void configVSnumber(String vsNumber)
	{
		// The file may not be changed while it is locked, or the held lock would no longer match
		// m_SemFile.
		if (m_SemLock != null) {
			m_Shell.log().error("Cannot configure VS# in semaphore while locked");
			return;
		}

		String hashSrc = "";
		// A null or empty VS number hashes the fixed file name instead, so every such instance
		// contends for the same file.
		if (vsNumber==null || vsNumber.isEmpty())
			hashSrc = M_SemaphoreFile;
		else
			hashSrc = vsNumber;
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		}
		catch (NoSuchAlgorithmException nsae) {
			m_Shell.log().error("Can't build SHA-1 hash", nsae);
		}
		md.update( hashSrc.getBytes() );
		// A 20-byte SHA-1 digest becomes 40 hex characters, giving a 44-character name with
		// ".sem".
		String fileHash = StringUtils.encodeHex(md.digest())+".sem";
		
		m_SemFile = new File(m_Shell.getLogDir(), fileHash);
	}
	
	
	/** Get the semaphore
	 * @return true if we got the semaphore, else false **/
	public synchronized boolean acquireLock()
	{
		try {
			m_SemFOS =  new FileOutputStream(m_SemFile);
		}
		catch (IOException ioe) {
			m_Shell.log().error("Exception on getting semaphore file "+m_SemFile, ioe);
			return false;
		}
		
		//  we want to lock it, with a blocking operation that we can abort, so
		// run in the background and check back via separate-threaded status
		Thread locker = new Thread(this);
		// The lock is taken on a separate thread in run(), so the wait below can be bounded.
		locker.start();
		try {
			// 30*1000 ms is 30 seconds. If the join times out, m_SemLock is still null.
			locker.join( 30*1000 );   // wait up to 30 sec
		}
		catch (InterruptedException ie) {
			m_Shell.log().error("Interrupt joining semaphore lock thread", ie);
		}
		if (m_SemLock==null) {
			m_Shell.log().error("Unable to acquire semaphore, giving up");
			// Interrupting a thread blocked in FileChannel.lock() closes the channel and ends the
			// wait. Closing the stream releases the file.
			locker.interrupt();
			try { m_SemFOS.close(); } catch (IOException ioe) { };
			m_SemFOS = null;
			return false;
		}
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run()
	{
		// in case another thread stomped this while we were waiting..
		m_SemLock = null;
		if (m_SemFOS==null) {
			m_Shell.log().error("No FileChannel to get FileLock from");
			return;
		}
		
		FileChannel fChan =  m_SemFOS.getChannel();
		try {
			m_SemLock =  fChan.lock();				
		}
		catch (NullPointerException npe) {}
		catch (IOException ioe) {
			m_Shell.log().error("Got exception attempting lock on semaphore", ioe );
		}
	}
	
	
	/** Release lock when done
	 * release UNLOCKS THE FILE.
	 */
	public void releaseLock()
	{
		// This does nothing when no lock is held. The stream is closed only after the lock is
		// released.
		if (m_SemLock != null)  
		{
			try {
				m_SemLock.release();
				if (m_SemFOS!=null)
					m_SemFOS.close();
				m_SemLock = null;
				m_SemFOS = null;
			}
			catch (IOException ioe) {
				m_Shell.log().error("Exception releasing semaphore lock", ioe);
			}
		}
	}

}
