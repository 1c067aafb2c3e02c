/*
 * Holds an RSA public key read from JSON, with the exponent and modulus as hex strings, and turns
 * it into a JDK PublicKey through RSAPublicKeySpec and an RSA KeyFactory.
 */
package uk.co.evrirel.vision.encryption;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import org.codehaus.jackson.annotate.JsonProperty;

public class JPublicKey {
    @JsonProperty("e")
	private String mExponent;
	
	@JsonProperty("n")
	private String mModulus;
	
	@JsonProperty("maxdigits")
	private String mMaxDigits;
	
	public JPublicKey() {
	}

	public PublicKey toPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Both values are parsed as base 16; a null field makes the BigInteger constructor throw,
		// and so does text that is not hex.
		BigInteger m = new BigInteger(mModulus, 16) ;
		BigInteger e = new BigInteger(mExponent, 16);
		
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(m, e);
        KeyFactory fact = KeyFactory.getInstance("RSA");
        return fact.generatePublic(keySpec);
	}
}
