package com.ixnemex.util;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * AES/GCM encryption of remote events and stored secrets: random 12 byte IV prepended to the cipher text.
 * The key is product key material compiled into every program (APP, AGENT, COLLECTOR ...), so what one encrypts
 * another decrypts. decrypt returns null when the data can't be decrypted (EventEngine checks for null).
 */
public class CipherUtil {

    private static final Logger LOGGER = new Logger(CipherUtil.class, "util", "Cipher Util");

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final SecretKeySpec KEY = new SecretKeySpec(sha256("ixnemex.nexora.aiops.event.cipher.key.v1"), "AES");

    private static final SecureRandom RANDOM = new SecureRandom();

    public byte[] encrypt(final byte[] bytes) {

        try {

            final var iv = new byte[IV_LENGTH];

            RANDOM.nextBytes(iv);

            final var cipher = Cipher.getInstance(TRANSFORMATION);

            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));

            final var result = Arrays.copyOf(iv, IV_LENGTH + cipher.getOutputSize(bytes.length));

            cipher.doFinal(bytes, 0, bytes.length, result, IV_LENGTH);

            return result;

        } catch (final Exception exception) {

            LOGGER.error(exception);

            return null;
        }
    }

    public String encrypt(final String value) {

        final var bytes = encrypt(value.getBytes(StandardCharsets.UTF_8));

        return bytes != null ? Base64.getEncoder().encodeToString(bytes) : null;
    }

    public byte[] decrypt(final byte[] bytes) {

        try {

            final var cipher = Cipher.getInstance(TRANSFORMATION);

            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_LENGTH));

            return cipher.doFinal(bytes, IV_LENGTH, bytes.length - IV_LENGTH);

        } catch (final Exception exception) {

            LOGGER.error(exception);

            return null;
        }
    }

    public String decrypt(final String value) {

        try {

            final var bytes = decrypt(Base64.getMimeDecoder().decode(value));

            return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : null;

        } catch (final Exception exception) {

            LOGGER.error(exception);

            return null;
        }
    }

    private static byte[] sha256(final String value) {

        try {

            return MessageDigest.getInstance("SHA-256").digest(value.getBytes(StandardCharsets.UTF_8));

        } catch (final NoSuchAlgorithmException exception) {

            throw new IllegalStateException(exception);
        }
    }
}
