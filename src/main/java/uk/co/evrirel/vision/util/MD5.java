/*
 * Turns a string into the uppercase hexadecimal MD5 digest of its bytes, taken in the platform's
 * default charset.
 */
package uk.co.evrirel.vision.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {
	
	public static String encode(String arg) throws NoSuchAlgorithmException {
        MessageDigest digest=java.security.MessageDigest.getInstance("MD5");
        digest.update(arg.getBytes());
        byte messageDigest[]=digest.digest();

        // Create Hex String
        StringBuffer hexString=new StringBuffer();
        for (int i=0; i<messageDigest.length; i++) {
            // Masking with 0xFF makes a negative byte such as -1 come out as ff rather than a
            // sign-extended ffffffff.
            String hex=Integer.toHexString(0xFF & messageDigest[i]);
            // One-digit values get a leading zero, so 0x0A becomes 0a, each byte gives two
            // characters and the result has 32.
            if(hex.length()==1)
                hexString.append("0"+hex);
            else
                hexString.append(hex);
        }
        return hexString.toString().toUpperCase();
    }
	
}
