package ai.pop.talk.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FileUtils;

/**
 * Encrypts attachment files for the bucket store and decrypts them after download. The secret is
 * the attachment id: its last 16 characters are both the AES-128 key and the CBC IV, as in
 * AesCipher (PKCS#5 padding is the same as PKCS#7 for AES's 16-byte blocks), so files encrypted
 * by either class decrypt with the other. Ids shorter than 16 characters are rejected.
 */
public final class AttachmentCipher {

    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private AttachmentCipher() {
    }

    public static byte[] encrypt(String attachmentId, File file) throws IOException, GeneralSecurityException {
        return cipher(Cipher.ENCRYPT_MODE, attachmentId).doFinal(FileUtils.readFileToByteArray(file));
    }

    public static byte[] decrypt(String attachmentId, byte[] encrypted) throws GeneralSecurityException {
        return cipher(Cipher.DECRYPT_MODE, attachmentId).doFinal(encrypted);
    }

    private static Cipher cipher(int mode, String attachmentId) throws GeneralSecurityException {
        if (attachmentId == null || attachmentId.length() < 16) {
            throw new GeneralSecurityException("Attachment id too short to key the cipher");
        }
        byte[] key = attachmentId.substring(attachmentId.length() - 16).getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(key));
        return cipher;
    }
}
