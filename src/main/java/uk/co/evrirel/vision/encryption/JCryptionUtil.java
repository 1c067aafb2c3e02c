/*
 * Encrypts a string with RSA using a key supplied by the caller and returns the ciphertext as hex
 * text. The input gets two spaces added and is reversed, then cut into 128-byte blocks. Each block
 * is filled with spaces up to 128 bytes, encrypted on its own and hex-encoded. The blocks appear
 * in the output from last to first, each followed by one space.
 */
package uk.co.evrirel.vision.encryption;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

public class JCryptionUtil {
    private static final String ALGORITHM = "RSA/NONE/NOPADDING";

    public static String encrypt(String clearString, PublicKey pub) {
    	
    	Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, pub);
            
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("RSA algorithm not supported", e);
        }
        
       
        // Two spaces are placed in front before reversing, so after reverse() they sit at the end;
        // for example "ab" becomes "  ab" and then "ba  ".
        StringBuffer reversed = new StringBuffer("  ");
        reversed.append(clearString);
        reversed.reverse();
       
  
        // getBytes() uses the platform default charset, so a non-ASCII character can take more
        // than one byte. For example 130 bytes give 130 / 128 + 1 = 2 blocks: bytes 0-127 and
        // bytes 128-129.
        byte[] array = reversed.toString().getBytes();
        int numBlocks = array.length / 128 + 1;
        byte[][] blocks = new byte[numBlocks][];
      
        for (int i = 0; i < numBlocks; i++) {
             int end = (i + 1) * 128;
             if (end > array.length - 1) {
                 end = array.length;
             }
           blocks[i] = Arrays.copyOfRange(array, i * 128, end);
        }
        
        for (int i = 0; i < blocks.length; i++) {
            System.out.println("About to encrypt block " + i);
        }
        StringBuffer result = new StringBuffer();
        try {
            for (int i = blocks.length - 1; i >= 0; i--) {
                byte[] currentBlock = blocks[i];
                int blockLength = currentBlock.length;

                // A short block is copied into a fresh 128-byte array and the rest is filled with
                // spaces, so every block passed to doFinal is exactly 128 bytes.
                if (blockLength < 128) {
                    currentBlock = new byte[128];
                    System.arraycopy(blocks[i], 0, currentBlock, 0,
                            blockLength);

                    for (int j = blockLength; j < 128; j++) {
                        currentBlock[j] = (byte) 0x20; // SPACE on the end of
                                                        // shortened block.
                    }
                }
				byte[] enc = cipher.doFinal(currentBlock);

                 StringBuffer bigNum = new StringBuffer();
                 for (int j=0; j < enc.length; j++) {
                     // Adding 0x100 forces three hex digits, and substring(1) drops the first one,
                     // which leaves two digits with a leading zero; for example byte 0x0a becomes
                     // 266, then "10a", then "0a".
                     String str = Integer.toString( ( (int) (enc[j]) & 0xff) + 0x100, 16).substring(1);
                     bigNum.append(str);
                 }
                 String bigNumStr = bigNum.toString();
                 result.append(bigNumStr).append(" ");
            }
        } catch (GeneralSecurityException e) {
            throw new RuntimeException("Encrypt error", e);
        }

        return result.toString();
    }
}
