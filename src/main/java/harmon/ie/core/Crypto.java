/*
 * Provides a reversible text encoding pair and an MD5 hex digest. encrypt Base64-encodes the text
 * bytes and then Base64-encodes that output again, both without line wraps. decrypt removes the
 * two layers in reverse order. md5 stands alone.
 */
package harmon.ie.core;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypto {
	public static String encrypt(String seed, String cleartext) throws Exception {
		return Base64.encodeToString(Base64.encodeToString(cleartext.getBytes(),Base64.NO_WRAP).getBytes(), Base64.NO_WRAP);
    }

    public static String decrypt(String seed, String encrypted) throws Exception {
    	// Decodes the outer layer first; input that is not valid Base64 makes Base64.decode throw
    	// IllegalArgumentException.
    	return new String(Base64.decode(Base64.decode(encrypted, Base64.NO_WRAP),Base64.NO_WRAP));
    }

    @SuppressWarnings("unused")
	private static byte[] getRawKey(byte[] seed) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed);
        byte[] raw = new SecretKeySpec(digest, "AES").getEncoded();
        return raw;
    }


    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
    	try{
	        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
	        Cipher cipher = Cipher.getInstance("AES");
	        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	        byte[] decrypted = cipher.doFinal(encrypted);
	        return decrypted;
    	} catch (Exception exception){
    		throw new Exception("Can't decrypt. check the key.");
    	}
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns lowercase hex, so the
     * 16-byte MD5 digest always becomes 32 characters.
     */
    final public static String md5(String s) throws Exception {
        String MD5 = "MD5"; 
        MessageDigest digest = MessageDigest.getInstance(MD5);
        digest.update(s.getBytes());
        byte messageDigest[] = digest.digest();
            
        // Create Hex String
        StringBuffer hexString = new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
            // Masking with 0xFF turns a negative byte such as -1 into 255, giving ff rather than
            // the sign-extended ffffffff.
            String h = Integer.toHexString(0xFF & messageDigest[i]);
            // Pads single-digit values: byte 0x0A gives a, padded to 0a, so every byte takes
            // exactly two characters.
            while (h.length() < 2)
                h = "0" + h;
            
            hexString.append(h);
        }
        return hexString.toString();
    }
}
