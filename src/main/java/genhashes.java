/*
 * Prints the SHA-1 digest, Base64-encoded with Smack's StringUtils, of each of seven fixed account
 * strings as "account = hash" lines, then exits with status 0. One MessageDigest instance is
 * reused throughout, because each digest() call returns the hash and also resets the instance, so
 * every account is hashed on its own rather than cumulatively.
 */
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.jivesoftware.smack.util.StringUtils;

class genhashes
{
    public static void main(String args [])
    {
	MessageDigest md = null;
	// If the JVM has no SHA-1 provider, the error goes to stderr and the process exits with status
	// 1, so md is never used while still null.
	try { md = MessageDigest.getInstance("SHA-1"); }
	catch (NoSuchAlgorithmException nsae) { System.err.println ("Can't build SHA-1 hash"); System.exit(1); }

	String account = "holder-a@wallet.example";
	// getBytes() uses the platform default charset, so non-ASCII accounts could hash differently
	// from one machine to another.
	md.update (account.getBytes());
	String hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	account = "holder-b@wallet.example";
	md.update (account.getBytes());
	hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	account = "holder-c@wallet.example";
	md.update (account.getBytes());
	hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	account = "holder-d@wallet.example";
	md.update (account.getBytes());
	hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	account = "holder-e@wallet.example";
	md.update (account.getBytes());
	hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	account = "holder-f@wallet.example";
	md.update (account.getBytes());
	hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	account = "holder-g@wallet.example";
	md.update (account.getBytes());
	hashKey = StringUtils.encodeBase64 (md.digest(), false);
	System.out.println(account+" = "+hashKey);
	
	System.exit(0);
    }
}
