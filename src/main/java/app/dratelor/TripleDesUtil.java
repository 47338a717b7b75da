/*
 * Encrypts and decrypts with Triple DES in CBC mode with PKCS5 padding. The key is the raw bytes
 * of a string, and the IV comes from CipherIvGenerator, built from the cipher and an IV string.
 * The Base64 variants wrap the byte methods for text, and every method swallows exceptions and
 * returns null on failure.
 */
package app.dratelor;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TripleDesUtil {

    public static String TRANSFORMATION = "DESede/CBC/PKCS5Padding";

    public static byte[] encrypt(String key, byte[] data, String iv) {
        byte[] result = null;
        try {
            // key.getBytes() uses the platform default charset. A key length the cipher rejects
            // makes init throw, and the method then returns null.
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final byte[] ivParams = CipherIvGenerator.generate(cipher, iv);

            IvParameterSpec ivParam = new IvParameterSpec(ivParams);
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParam);
            result = cipher.doFinal(data);
        } catch (Exception ignored) {

        }
        return result;
    }

    public static byte[] decrypt(String key, byte[] data, String iv) {
        byte[] result = null;
        try {
            SecretKeySpec keySpec = new SecretKeySpec(key.getBytes(), "DESede");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            final byte[] ivParams = CipherIvGenerator.generate(cipher, iv);

            IvParameterSpec ivParam = new IvParameterSpec(ivParams);
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParam);
            result = cipher.doFinal(data);
        } catch (Exception ignored) {

        }
        return result;
    }

    public static String encryptBase64(String key, String content, String iv) {
        String result = null;
        try {
            result = Base64Codec.encode(encrypt(key, content.getBytes(), iv));
        } catch (Exception ignored) {

        }
        return result;
    }

    public static String decryptBase64(String key, String content, String iv) {
        String result = null;
        try {
            byte[] re = decrypt(key, Base64Codec.decode(content), iv);
            // If decrypt failed and returned null, new String(null) throws, and the catch turns
            // that into a null result.
            result = new String(re);
        } catch (Exception ignored) {

        }
        return result;
    }
}
