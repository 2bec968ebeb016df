/*
 * Part of the stand-in for the Cryptix JCE provider: the "RSA/ECB/PKCS#1" cipher, handed on to the
 * JDK's RSA/ECB/PKCS1Padding. Its block size is the key's modulus size in bytes, as the installer's
 * registry step expects when it splits the data into blocks of getBlockSize() - 11 bytes.
 */
package cryptix.jce.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

public final class RSACipher extends CipherSpi {
	private Cipher m_cipher;
	private int m_blockSize = 0;

	public RSACipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
		m_cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
	}

	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		if (!"ECB".equalsIgnoreCase(mode)) throw new NoSuchAlgorithmException(mode);
	}

	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		if (!"PKCS#1".equalsIgnoreCase(padding)) throw new NoSuchPaddingException(padding);
	}

	protected int engineGetBlockSize() {
		return m_blockSize;
	}

	protected int engineGetOutputSize(int inputLen) {
		return m_cipher.getOutputSize(inputLen);
	}

	protected byte[] engineGetIV() {
		return null;
	}

	protected AlgorithmParameters engineGetParameters() {
		return null;
	}

	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		if (!(key instanceof RSAKey)) throw new InvalidKeyException("RSA key expected");
		m_cipher.init(opmode, key, random);
		m_blockSize = (((RSAKey) key).getModulus().bitLength() + 7) / 8;
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException {
		engineInit(opmode, key, random);
	}

	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
		return m_cipher.update(input, inputOffset, inputLen);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		return m_cipher.update(input, inputOffset, inputLen, output, outputOffset);
	}

	protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {
		return m_cipher.doFinal(input, inputOffset, inputLen);
	}

	protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
		return m_cipher.doFinal(input, inputOffset, inputLen, output, outputOffset);
	}
}
