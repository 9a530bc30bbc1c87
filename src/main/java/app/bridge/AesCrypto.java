/*
 * Wraps a pair of ciphers for the caller-named algorithm, both built from one key. deriveKey turns
 * a string into a 16-byte key, the constructor initialises one decrypting and one encrypting
 * Cipher from that key, and encrypt and decrypt convert between UTF-8 text and Base64 ciphertext.
 * Both ciphers share the same key and IV, so bytes from encrypt, turned back into a String, can be
 * handed to decrypt on the same instance.
 */
package app.bridge;

import android.util.Base64;

import app.logging.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCrypto {

    public final Cipher encryptCipher;
    public final Cipher decryptCipher;

    // The key bytes also serve as the IV.
    public AesCrypto(String algorithm, String keyFactory, byte[] key) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher decrypt = Cipher.getInstance(algorithm);
        decrypt.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyFactory), new IvParameterSpec(key));
        this.decryptCipher = decrypt;
        Cipher encrypt = Cipher.getInstance(algorithm);
        encrypt.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, keyFactory), new IvParameterSpec(key));
        this.encryptCipher = encrypt;
    }

    // First 16 bytes of the SHA-256 hash of the input; zero bytes on failure.
    public static byte[] deriveKey(String input) {
        byte[] result;

        try {
            MessageDigest digest;

            try {
                digest = MessageDigest.getInstance("SHA-256");
                digest.reset();
            } catch (NoSuchAlgorithmException e) {
                LogUtil.logError("[Crypto] (getSha256Hash) failed to init digest, Exception: " + e);
                return Arrays.copyOfRange(new byte[0], 0, 16);
            }

            // SHA-256 always yields 32 bytes, so the copy below only trims. A null input throws
            // here and falls into the outer catch.
            result = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            LogUtil.logError("[Crypto] (getSha256Hash) Exception: " + e);
            result = new byte[0];
        }

        // Arrays.copyOfRange pads past the end of its source, so every path returns exactly 16
        // bytes.
        return Arrays.copyOfRange(result, 0, 16);
    }

    public String decrypt(String secret) throws Exception {
        if (decryptCipher != null) {
            // NO_WRAP matches the encoder in encrypt, which emits no line breaks. Malformed
            // Base64, or ciphertext that doesn't fit the cipher, throws out of this method.
            byte[] encrypted = Base64.decode(secret, Base64.NO_WRAP);
            // doFinal returns the cipher to its initialised state, so every call starts again from
            // the same key and IV.
            byte[] plain = decryptCipher.doFinal(encrypted);
            return new String(plain, StandardCharsets.UTF_8);
        } else {
            throw new Exception("Cipher is null");
        }
    }

    public byte[] encrypt(String plain) throws Exception {
        if (encryptCipher != null) {
            byte[] bytes = plain.getBytes(StandardCharsets.UTF_8);
            // Returns the Base64 text as ASCII bytes rather than a String; callers that need text
            // must build one from these bytes.
            return Base64.encode(this.encryptCipher.doFinal(bytes), Base64.NO_WRAP);
        } else {
            throw new Exception("Cipher is null");
        }
    }

}
