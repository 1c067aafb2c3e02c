package uk.co.evrirel.vision.encryption;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JCryptionUtilTest {

    @Test
    public void aCharacterAcrossTwoBlocksIsSentWhole() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Wide enough that any 128-byte block is below the modulus.
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        RSAPrivateKey key = (RSAPrivateKey) pair.getPrivate();
        // Reversed, the "é" takes the last byte of the first block and the first of the second.
        String clear = "é" + new String(new char[127]).replace('\0', 'a');

        // As the server reads it: last block first, each raw RSA, then the text reversed.
        String[] blocks = JCryptionUtil.encrypt(clear, pair.getPublic()).trim().split(" ");
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        for (int i = blocks.length - 1; i >= 0; i--) {
            byte[] m = new BigInteger(blocks[i], 16).modPow(key.getPrivateExponent(), key.getModulus()).toByteArray();
            plain.write(m, m.length - 128, 128);
        }
        String text = new String(plain.toByteArray(), StandardCharsets.UTF_8).trim();
        assertEquals(clear, new StringBuilder(text).reverse().toString());
    }
}
