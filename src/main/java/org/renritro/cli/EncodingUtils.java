package org.renritro.cli;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XPP3Reader;
import org.jivesoftware.smack.util.Base64;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Utilities for string encoding and decoding.
 */
public final class EncodingUtils
{
  private static final int M_EncBlockSz= 256 - 11;  // for 2048-bit RSA
  private static final int M_DecBlockSz = 256;
  private static final int M_rfc822Name = 1;
  public static final String M_CertSt  = "-----BEGIN CERTIFICATE-----";
  public static final String M_CertEnd = "-----END CERTIFICATE-----";
  
  /**
   * Turns a Base64-encoded string into an X509 certificate.
   */
  public static X509Certificate getCertFromBase64Str(String b64Str)
  {
    // Super-silly boundary conditions
    if ((null == b64Str) || b64Str.isEmpty())
      return null;

    // Sanitize (if fullblown cert + delimeters then use as is)
    String input = null;
    if (!b64Str.startsWith(M_CertSt))
      input = M_CertSt + "\n" +
              b64Str.trim().replace(' ', '\n') + "\n" +
              M_CertEnd;
    else
      input = b64Str;

    ByteArrayInputStream certInput = new ByteArrayInputStream(input.getBytes());

    // Generate the X.509 cert
    CertificateFactory cf = null;
    X509Certificate cert = null;
    try {
      cf = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate) cf.generateCertificate(certInput);
    }
    catch(CertificateException ce) {
      System.err.println("Could not get X.509 cert factory, or bad cert spec " + ce);
      return(null);
    }

    return cert;
  } // end getCertFromBase64Str()

  /**
   * Extracts the public key from a Base64-encoded string.
   */
  public static PublicKey getPubkeyFromBase64Str(String b64Str)
  {
    if ((null == b64Str) || b64Str.isEmpty())
      return null;

    // Decode to byte array {more or less X.509 pubkey spec}
    byte[] pubKeyBytes = Base64.decode(b64Str);

    // Generate a pubkey from it
    X509EncodedKeySpec eks = new X509EncodedKeySpec(pubKeyBytes);
    PublicKey pubKey = null;
    KeyFactory keyFactory = null;

    try {
      keyFactory = KeyFactory.getInstance("RSA");
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("Bad key factory algorithm " + nsae);
      return null;
    }

    try {
      pubKey = keyFactory.generatePublic(eks);
    }
    catch (InvalidKeySpecException ikse) {
      System.err.println("Bad pubkey specification " + ikse);
      return null;
    }

    return(pubKey);
  } // end getPubkeyFromBase64Str()

  /**
   * Extracts a private key from a Base64-encoded string.
   */
  public static PrivateKey getPrivkeyFromBase64Str(String b64Str)
  {
    if ((null == b64Str) || b64Str.isEmpty())
      return null;

    // Decode to byte array {more or less PKCS#8 privkey-type spec}
    byte[] privKeyBytes = Base64.decode(b64Str);

    // Generate a privkey from it
    PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec(privKeyBytes);
    PrivateKey privKey = null;
    KeyFactory keyFactory = null;

    try {
      keyFactory = KeyFactory.getInstance("RSA");
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("Bad key factory algorithm " + nsae);
      return null;
    }

    try {
      privKey = keyFactory.generatePrivate(eks);
    }
    catch (InvalidKeySpecException ikse) {
      System.err.println("Bad privkey specification " + ikse);
      return null;
    }

    return(privKey);
  } // end getPrivkeyFromBase64Str()

  /**
   * Gets the RenriTro number from the RFC822 subject alternative name of a certificate.
   */
  public static String getVSNumFromCert(X509Certificate cert)
  {
    Collection<List<?>> nameExts = null;
    try {
      nameExts = cert.getSubjectAlternativeNames();
    }
    catch (CertificateParsingException cpe) {
      System.err.println("error getting VS# from cert " + cpe);
      return(null);
    }
    // No subject alternative names at all
    if (null == nameExts) {
      System.err.println("VS# not found in certificate");
      return(null);
    }
    Iterator<List<?>> nameIt = nameExts.iterator();
    String vsNum = null;
    while (nameIt.hasNext()) {
      List<?> nameExt = nameIt.next();
      Integer nameType = (Integer) nameExt.get(0);
      if (nameType.intValue() == M_rfc822Name) {
        vsNum = (String) nameExt.get(1);
        break;
      }
    }

    if (null == vsNum) System.err.println("VS# not found in certificate");

    return(vsNum);
  } // end getVSNumFromCert()

  /**
   * Takes a simple string (no spaces, etc), and encrypts it to a Base64 equivalent.
   * This uses an ECB-mode RSA cipher with PKCS1 padding (same as with JCE's 
   * Cipher.getInstance("RSA/ECB/PKCS1Padding")).  On encrypt the cipher is
   * initialized with the pubkey of the receiver.
   * The input is encrypted in blocks; the last block is right-padded with zeros.
   * @param data Is the message to be encrypted.
   * @param key Is the public key.
   */
  public static String makeBase64PubkeyEncStr(String data, PublicKey key)
  {
    if ((null == data) || data.isEmpty() || (null == key)) return null;

    Cipher pubkeyCipher = null;
    boolean gotErr = false;

    KeyFactory keyFactory = null;
    try {
      keyFactory = KeyFactory.getInstance("RSA");
      pubkeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      pubkeyCipher.init(Cipher.ENCRYPT_MODE, key);
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("Unable to encrypt string with pubkey " + nsae);
      gotErr = true;
    }
    catch (NoSuchPaddingException nspe) {
      System.err.println("Unable to encrypt string with pubkey " + nspe);
      gotErr = true;
    }
    catch (InvalidKeyException ike) {
      System.err.println("Bad pubkey for encrypting string " + ike);
      gotErr = true;
    }
    if (gotErr) return null;

    // Encrypt the input in blocks
    ByteArrayInputStream encInput = new ByteArrayInputStream(data.getBytes());
    ByteArrayOutputStream encOutput = new ByteArrayOutputStream(1024);
    byte[] ibuff = new byte[M_EncBlockSz];
    for (int cnt = encInput.read(ibuff, 0, M_EncBlockSz); cnt != -1; cnt = encInput.read(ibuff, 0, M_EncBlockSz)) {
      byte[] obuff = null;

      gotErr = false;
      try {
        obuff = pubkeyCipher.doFinal(ibuff);
      }
      catch (IllegalBlockSizeException ibse) {
        System.err.println("Bad block size encrypting string " + ibse);
        gotErr = true;
      }
      catch (BadPaddingException bpe) {
        System.err.println("Bad padding encrypting string " + bpe);
        gotErr = true;
      }
      if (gotErr) return null;

      encOutput.write(obuff, 0, obuff.length);
      ibuff = new byte[M_EncBlockSz];  // fresh zeroed buffer for the next block
    }
    byte[] encBlob = encOutput.toByteArray();

    // Encode to Base64 string and return
    return(Base64.encodeBytes(encBlob, Base64.DONT_BREAK_LINES));
  } // end makeBase64PubkeyEncStr()

  /**
   * Takes a simple string (no spaces, etc), and encrypts it to a Base64 equivalent.
   * This uses an ECB-mode DES_EDE (aka 3DES) cipher with PKCS5 padding.
   * @param encData Is the message to be encrypted.
   * @param secKey Must be more or less 192 bits of raw key data.
   */
  public static String makeBase64DESkeyEncStr(String encData, byte[] secKey)
  {
    if ((null == encData) || encData.isEmpty() || 
        (null == secKey)  || (0 == secKey.length)) return null;

    // The 3DES key is the first 24 bytes of secKey (zero-filled if shorter)
    byte[] encKey = new byte[24];
    int len = (secKey.length > 24) ? 24 : secKey.length;
    System.arraycopy(secKey, 0, encKey, 0, len);
    SecretKeySpec key = new SecretKeySpec(encKey, "DESede");

    // Encrypt the input in one go
    Cipher passphraseCipher = null;
    boolean gotErr = false;
    try {
      passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      passphraseCipher.init(Cipher.ENCRYPT_MODE, key);
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("Unable to encrypt string with 3DES " + nsae);
      gotErr = true;
    }
    catch (NoSuchPaddingException nspe) {
      System.err.println("Unable to encrypt string with 3DES " + nspe);
      gotErr = true;
    }
    catch (InvalidKeyException ike) {
      System.err.println("Bad key for encrypting string with 3DES " + ike);
      gotErr = true;
    }
    if (gotErr) return null;

    // Encrypt the data and encode the results
    byte[] encBlob = null;

    gotErr = false;
    try {
      encBlob = passphraseCipher.doFinal(encData.getBytes());
    }
    catch (IllegalBlockSizeException ibse) {
      System.err.println("Bad block size 3DES encrypting string " + ibse);
      gotErr = true;
    }
    catch (BadPaddingException bpe) {
      System.err.println("Bad padding 3DES encrypting string " + bpe);
      gotErr = true;
    }
    if (gotErr) return null;

    return(Base64.encodeBytes(encBlob, Base64.DONT_BREAK_LINES));
  } // end makeBase64DESkeyEncStr()


  /**
   * Takes a simple string (no spaces, etc), and encrypts it to a Base64 equivalent.
   * This uses an ECB-mode DES_EDE (aka 3DES) cipher with PKCS5 padding.
   * @param encData Is the message to be encrypted.
   * @param secKey Must be more or less 192 bits of Base64 raw key data.
   */
  public static String makeBase64DESkeyEncStr(String encData, String secKey)
  {
    if ((null == encData) || encData.isEmpty() || 
        (null == secKey)  || (secKey.isEmpty()))
      return null;
    else
      return(makeBase64DESkeyEncStr(encData, Base64.decode(secKey)));
  } // end makeBase64DESkeyEncStr()

  /**
   * Takes a Base64-encoded 3DES (aka DES-EDE) encrypted message and decrypts it to 
   * a plain message.
   * @param encData Base64 encoded data to be decrypted.
   * @param secKey Must be more or less 192 bits of raw key data.
   */
  public static String getStrFromBase64DESEnc(String encData, byte[] secKey)
  {
    if ((null == encData) || encData.isEmpty() || 
        (null == secKey)  || (0 == secKey.length)) return null;

    // See note in makeBase64DESkeyEncStr()...
    byte[] decKey = new byte[24];
    int len = (secKey.length > 24) ? 24 : secKey.length;
    System.arraycopy(secKey, 0, decKey, 0, len);
    SecretKeySpec key = new SecretKeySpec(decKey, "DESede");

    // Decrypt the input in one go
    Cipher passphraseCipher = null;
    boolean gotErr = false;
    try {
      passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      passphraseCipher.init(Cipher.DECRYPT_MODE, key);
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("Unable to decrypt string with 3DES " + nsae);
      gotErr = true;
    }
    catch (NoSuchPaddingException nspe) {
      System.err.println("Unable to decrypt string with 3DES " + nspe);
      gotErr = true;
    }
    catch (InvalidKeyException ike) {
      System.err.println("Bad key for decrypting string with 3DES " + ike);
      gotErr = true;
    }
    if (gotErr) return null;

    // Decrypt the data and return
    byte[] clearBlob = null;

    gotErr = false;
    try {
      clearBlob = passphraseCipher.doFinal(Base64.decode(encData));
    }
    catch (IllegalBlockSizeException ibse) {
      System.err.println("Bad block size 3DES decrypting string " + ibse);
      gotErr = true;
    }
    catch (BadPaddingException bpe) {
      gotErr = true;
    }
    if (gotErr) return null;

    return(new String(clearBlob));
  } // end getStrFromBase64DESEnc()


  /**
   * Takes a Base64-encoded 3DES (aka DES-EDE) encrypted message and decrypts it to 
   * a plain message.
   * @param encData Base64 encoded data to be decrypted.
   * @param secKey Must be more or less 192 bits of Base64 raw key data.
   */
  public static String getStrFromBase64DESEnc(String encData, String secKey)
  {
    if ((null == encData) || encData.isEmpty() || 
        (null == secKey)  || (secKey.isEmpty()))
      return null;
    else
      return(getStrFromBase64DESEnc(encData, Base64.decode(secKey)));
  } // end getStrFromBase64DESEnc()

  /**
   * Takes a Base64-encoded RSA (with public/privkey) encrypted message and decrypts 
   * it to a plain message.  This is the counterpart of makeBase64PubkeyEncStr() above.
   * @param encData Base64 encoded data to be decrypted.
   * @param privKey Is the privkey for decryption.
   */
  public static String getStrFromBase64PubkeyEnc(String encData, PrivateKey privKey)
  {
    if ((null == encData) || encData.isEmpty() || (null == privKey))
      return null;

    Cipher privkeyCipher = null;

    // Set up an RSA cipher for decrypting with the private key
    try {
      privkeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      privkeyCipher.init(Cipher.DECRYPT_MODE, privKey);
    }
    catch (NoSuchAlgorithmException nsae) {
      System.err.println("Unable to decrypt string with private key " + nsae);
      return null;
    }
    catch (NoSuchPaddingException nspe) {
      System.err.println("Unable to decrypt string with private key " + nspe);
      return null;
    }
    catch (InvalidKeyException ike) {
      System.err.println("Bad private key for decrypting string " + ike);
      return null;
    }

    // Decrypt the encoded messaged one block-sized chunk at a time
    byte[] encDataBytes = Base64.decode(encData);
    if (null == encDataBytes) return null;
    ByteArrayInputStream decInput = new ByteArrayInputStream(encDataBytes);
    ByteArrayOutputStream decOutput = new ByteArrayOutputStream(encDataBytes.length/2);
    byte[] ibuff = new byte[M_DecBlockSz];
    for (int cnt = decInput.read(ibuff, 0, M_DecBlockSz); cnt != -1; cnt = decInput.read(ibuff, 0, M_DecBlockSz)) 
    {
      byte[] obuff = null;
      try {
        obuff = privkeyCipher.doFinal(ibuff);
      }
      catch (IllegalBlockSizeException ibse) {
        System.err.println("Bad block size decrypting with privkey " + ibse);
        return null;
      }
      catch (BadPaddingException bpe) {
        System.err.println("Bad padding decrypting with privkey " + bpe);
        return null;
      }
      decOutput.write(obuff, 0, obuff.length);
      ibuff = new byte[M_DecBlockSz];  // fresh zeroed buffer for the next block
    }

    // Put the decrypted input into return type
    byte[] decBytes = decOutput.toByteArray();
    String rawDecStr = new String(decBytes);

    // The last block is right-padded with zeros; trim at the first zero
    int trailIdx = rawDecStr.indexOf(0);
    if (-1 != trailIdx)
      return(rawDecStr.substring(0,trailIdx));
    else
      return(rawDecStr);
  } // end getStrFromBase64PubkeyEnc()


  /**
   * Converts an XML string into an Element object
   * @param xmlStr Is the XML string
   * @return the top level Element object in the tree (else null for an error)
   */
  public static final Element buildElement(String xmlStr)
  {
    if ((null == xmlStr) || xmlStr.isEmpty())
      return(null);

    boolean builtOk = true;
    XPP3Reader reader = new XPP3Reader();
    Document doc = null;

    try {
      doc = reader.read(xmlStr.toCharArray());
    }
    catch (DocumentException de) {
      System.err.println("parse error " + de);
      builtOk = false;
    }
    catch (IOException ioe) {
      System.err.println("parse error " + ioe);
      builtOk = false;
    }
    catch (XmlPullParserException xppe) {
      System.err.println("parse error " + xppe);
      builtOk = false;
    }

    if (builtOk)
      return(doc.getRootElement());
    else
      return(null);
  } // end buildElement()

} // end EncodingUtils.java
