/*
 * decrypt reads a whole stream of Base64 text and decodes it. It then AES-CBC decrypts the bytes
 * with the given key and an IV string padded or cut to 16 characters. The plaintext comes back as
 * an in-memory stream. readFully supports decrypt, while toHexString and the SHA-1 hash are
 * independent helpers.
 */
package com.sdk.streamingvpn.core;

import android.util.Base64;

import com.sdk.streamingvpn.Configurator;
import com.sdk.streamingvpn.logger.LoggerFormatter;
import com.sdk.streamingvpn.logger.LoggerHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {

    private static final int IV_LEN = 16;
    /**
     * Messages are logged under the Configurator class's logger name.
     */
    private static final Logger log = LoggerHelper.getLogger(Configurator.class);
    private static final String cipherTransform = "AES/CBC/PKCS5Padding";

    public static InputStream decrypt(final InputStream is, String iv, byte[] keyBytes) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(keyBytes, "AES");
        // The IV bytes use the platform default charset, so non-ASCII characters yield more than
        // 16 bytes and cipher init rejects them.
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivNormalize(iv).getBytes());

        Cipher cipher = Cipher.getInstance(cipherTransform);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
        // The whole input is buffered in memory, and malformed Base64 throws
        // IllegalArgumentException.
        byte[] encrypted = Base64.decode(readFully(is), Base64.NO_WRAP);
        // A wrong key or IV usually shows up here as a padding failure.
        byte[] result = cipher.doFinal(encrypted);
        return new ByteArrayInputStream(result);
    }

    /**
     * For example, "abc" becomes "abc" followed by thirteen "0" characters, while a 20-character
     * IV keeps only its first 16.
     */
    private static String ivNormalize(String iv) {
        if (iv.length() < IV_LEN) {
            while (iv.length() < IV_LEN) {
                iv += "0";
            }
            return iv;
        } else {
            return iv.substring(0, IV_LEN);
        }

    }

    /**
     * Writes two uppercase hex digits per byte, so {0x0A, (byte) 0xFF} gives "0AFF" and empty
     * input gives an empty string.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder b = new StringBuilder();
        for (byte aByte : bytes) {
            b.append(String.format("%02X", aByte));
        }
        return b.toString();
    }

    public static byte[] hash(byte[] src) {
        try {
            return MessageDigest.getInstance("SHA1").digest(src);
        } catch (NoSuchAlgorithmException e) {
            //SHA1 is mandatory, impossible
            log.warning(LoggerFormatter.format(e).toString());

            // This fallback returns the input unhashed instead of a 20-byte digest.
            return src;
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1 and leaves the stream open.
     */
    public static byte[] readFully(InputStream inputStream) throws IOException {
        byte[] buffer = new byte[8192];
        int bytesRead;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
        return output.toByteArray();
    }
}
