/*
 * Stand-in for the Cryptix JCE provider (cryptix.jce.provider.CryptixCrypto), which no package
 * registry serves. The Torrivel installer loads it by name for its registry step and asks it for
 * the "RSA/ECB/PKCS#1" cipher; this stand-in hands that cipher on to the JDK's RSA/ECB/PKCS1Padding.
 */
package cryptix.jce.provider;

import java.security.Provider;

public final class CryptixCrypto extends Provider {

	public CryptixCrypto() {
		super("CryptixCrypto", 1.0, "Stand-in for the Cryptix JCE provider: RSA/ECB/PKCS#1 only");
		put("Cipher.RSA/ECB/PKCS#1", RSACipher.class.getName());
	}
}
