/*
 * Turns a string into a versioned Base64 token and back using two layers of AES in CFB mode
 * without padding. encrypt picks a random 16-byte id, encrypts the text with the id as AES key and
 * its MD5 digest as IV, and prepends the id. It then encrypts id and ciphertext again with the
 * fixed key and iv and appends a version byte in the clear. decrypt undoes the layers in reverse,
 * and one Cipher instance is shared, locked around each init and doFinal pair.
 */
package meng.sdk;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Cryptor {
    /**
     * A 16-byte id gives an AES-128 key, and its MD5 digest gives a 16-byte IV matching the AES
     * block size.
     */
    public static final int ID_LEN = 16;
    public static final byte VERSION = 1;

    public final Charset UTF8 = Charset.forName("UTF-8");
    public final SecureRandom random;
    public final Cipher cipher;
    public final SecretKeySpec key;
    public final byte[] iv;

    private byte[] decrypt(SecretKeySpec secretKeySpec, byte[] iv, byte[] bytes, int offset, int length) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // init and doFinal must stay together on the shared Cipher; without the lock another
        // thread could re-init it between them.
        synchronized (this.cipher) {
            this.cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            return this.cipher.doFinal(bytes, offset, length);
        }
    }

    private void encrypt(SecretKeySpec secretKeySpec, byte[] iv, byte[] bytes, int length, byte[] result, int offset) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        synchronized (this.cipher) {
            this.cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
            this.cipher.doFinal(bytes, 0, length, result, offset);
        }
    }

    public Cryptor() {
        this.random = new SecureRandom();
        this.key = getSecretKey(Base64.decode("WvA/OVw6LtC9E6PDk3ILvjMiMH0UrO0PAybX+Sk2fBn=", Base64.DEFAULT));
        this.iv = Base64.decode("Qyg6IVNFJYnptA3w3TX8tA==", Base64.DEFAULT);
        try {
            this.cipher = Cipher.getInstance("AES/CFB/NoPadding");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private SecretKeySpec getSecretKey(byte[] keyBytes) {
        return new SecretKeySpec(keyBytes, "AES");
    }

    private byte[] md5(byte[] bytes) {
        try {
            return MessageDigest.getInstance("MD5").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public String decrypt(String text) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        byte[] bytes = Base64.decode(text.getBytes(UTF8), Base64.DEFAULT);
        // The version byte sits outside both cipher layers, so it is checked before any
        // decryption; an empty decoded array fails here with an index exception.
        if (bytes[bytes.length - 1] == VERSION) {
            bytes = decrypt(this.key, this.iv, bytes, 0, bytes.length - 1);
            byte[] keyBytes = Arrays.copyOfRange(bytes, 0, ID_LEN);
            bytes = decrypt(getSecretKey(keyBytes), md5(keyBytes), bytes, ID_LEN, bytes.length - ID_LEN);
            return new String(bytes, UTF8);
        } else {
            throw new IllegalArgumentException("Invalid version");
        }
    }

    public String encrypt(String text) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        byte[] bytes = text.getBytes(UTF8);
        byte[] id = new byte[ID_LEN];
        random.nextBytes(id);
        // CFB without padding keeps lengths unchanged, so the layout is id, ciphertext, version
        // byte: a 2-byte text gives 16 + 2 + 1 = 19 bytes, which Base64 turns into 28 characters
        // plus the line break DEFAULT adds.
        byte[] result = new byte[bytes.length + id.length + 1];
        result[result.length - 1] = VERSION;
        encrypt(getSecretKey(id), md5(id), bytes, bytes.length, result, id.length);
        System.arraycopy(id, 0, result, 0, id.length);
        // The outer layer encrypts the id and inner ciphertext in place, leaving the version byte
        // last and unencrypted.
        encrypt(key, iv, result, result.length - 1, result, 0);
        return Base64.encodeToString(result, Base64.DEFAULT);
    }
}
