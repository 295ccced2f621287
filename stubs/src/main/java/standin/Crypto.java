// Stand-in for the voucher network: the protocol's encodings as the client uses them (base64,
// RSA in 245-byte blocks, SHA1withRSA signatures, the 3DES login blob), and the keys and
// certificates it issues, made with the JDK's keytool.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class Crypto
{
  public static String b64(byte[] data) { return Base64.getEncoder().encodeToString(data); }
  public static byte[] unb64(String text) { return Base64.getMimeDecoder().decode(text.trim()); }

  public static String hash(String alg, String... parts) throws Exception
  {
    MessageDigest md = MessageDigest.getInstance(alg);
    for (String part : parts) md.update(part.getBytes(StandardCharsets.UTF_8));
    return b64(md.digest());
  }

  public static String sign(PrivateKey key, String text) throws Exception
  {
    Signature sig = Signature.getInstance("SHA1withRSA");
    sig.initSign(key);
    sig.update(text.getBytes(StandardCharsets.UTF_8));
    return b64(sig.sign());
  }

  public static boolean verify(PublicKey key, String text, String signature)
  {
    try {
      Signature sig = Signature.getInstance("SHA1withRSA");
      sig.initVerify(key);
      sig.update(text.getBytes(StandardCharsets.UTF_8));
      return sig.verify(unb64(signature));
    }
    catch (Exception e) {
      return false;
    }
  }

  /** RSA/ECB/PKCS1Padding over 245-byte blocks, the last one zero-filled. */
  public static String encrypt(PublicKey key, String text) throws Exception
  {
    byte[] plain = text.getBytes(StandardCharsets.UTF_8);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < plain.length; i += 245) {
      rsa.init(Cipher.ENCRYPT_MODE, key);
      out.write(rsa.doFinal(Arrays.copyOfRange(plain, i, i + 245)));
    }
    return b64(out.toByteArray());
  }

  /** The reverse of encrypt; the text ends at the first NUL. */
  public static String decrypt(PrivateKey key, String blob) throws Exception
  {
    byte[] data = unb64(blob);
    Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (int i = 0; i < data.length; i += 256) {
      rsa.init(Cipher.DECRYPT_MODE, key);
      out.write(rsa.doFinal(data, i, 256));
    }
    String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
    int nul = text.indexOf('\0');
    return (nul < 0) ? text : text.substring(0, nul);
  }

  /** DESede/ECB/PKCS5Padding keyed by the passphrase's first 24 bytes, zero-filled. */
  public static String desEncrypt(String passphrase, String text) throws Exception
  {
    Cipher des = Cipher.getInstance("DESede/ECB/PKCS5Padding");
    des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(passphrase.getBytes(StandardCharsets.UTF_8), 24), "DESede"));
    return b64(des.doFinal(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** Make an RSA-2048 key and self-signed certificate with keytool; returns {cert, key}. */
  public static Object[] keytool(File store, String alias, String dname, String san) throws Exception
  {
    String java = System.getProperty("java.home") + "/bin/keytool";
    ProcessBuilder pb = new ProcessBuilder(java, "-genkeypair", "-keyalg", "RSA", "-keysize", "2048",
      "-validity", "3650", "-storetype", "JKS", "-keystore", store.getPath(), "-storepass", "standin",
      "-keypass", "standin", "-alias", alias, "-dname", dname);
    if (san != null) { pb.command().add("-ext"); pb.command().add("SAN=email:" + san); }
    if (pb.inheritIO().start().waitFor() != 0) throw new IllegalStateException("keytool failed for " + alias);
    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(store)) { ks.load(in, "standin".toCharArray()); }
    Certificate cert = ks.getCertificate(alias);
    Key key = ks.getKey(alias, "standin".toCharArray());
    return new Object[] { cert, key };
  }
}
