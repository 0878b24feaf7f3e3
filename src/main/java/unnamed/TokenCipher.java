/*
 * Symmetric encryption of a token string. The AES key is the first 16 bytes of SHA-256 over a
 * format label and the device value. Encrypt always uses the current label, while decrypt picks
 * the label from newType. The IV travels in front of the ciphertext, so decrypt splits the decoded
 * bytes at 16.
 */
package unnamed;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the stored refresh token with a key derived from a device value (ANDROID_ID for the
 * current entry, the SIM subscriber id for the legacy one), so the stored text is useless on
 * another device. AES-CBC with a random IV; the result is Base64 of IV followed by ciphertext.
 */
public class TokenCipher {
    private static final int IV_LENGTH = 16;
    /**
     * One generator serves every call, and each encrypt draws a fresh IV, so the same text
     * encrypted twice gives different output.
     */
    private final SecureRandom random = new SecureRandom();

    /** Encrypts with the key of the current entry format. */
    public String encrypt(String deviceKey, String plain) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(deviceKey, true), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        byte[] all = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(encrypted, 0, all, iv.length, encrypted.length);
        return Base64.encodeToString(all, Base64.NO_WRAP);
    }

    /**
     * Decrypts a stored entry; newType tells the current format from the legacy one. A wrong key
     * or damaged data throws.
     */
    public String decrypt(String deviceKey, String data, boolean newType) throws GeneralSecurityException {
        byte[] all = Base64.decode(data, Base64.NO_WRAP);
        // Data of 16 bytes or fewer cannot hold an IV plus at least one padded block, so it is
        // rejected before the cipher is set up.
        if (all.length <= IV_LENGTH) {
            throw new GeneralSecurityException("stored token too short");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key(deviceKey, newType), new IvParameterSpec(Arrays.copyOf(all, IV_LENGTH)));
        byte[] plain = cipher.doFinal(all, IV_LENGTH, all.length - IV_LENGTH);
        return new String(plain, StandardCharsets.UTF_8);
    }

    private static SecretKeySpec key(String deviceKey, boolean newType) throws GeneralSecurityException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The label differs per format, so one device value yields two different keys, and an
        // entry reads back only with its own newType flag.
        digest.update((newType ? "token-v2:" : "token-v1:").getBytes(StandardCharsets.UTF_8));
        digest.update(String.valueOf(deviceKey).getBytes(StandardCharsets.UTF_8));
        // Truncating the 32-byte digest to 16 bytes gives an AES-128 key.
        return new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
    }
}
