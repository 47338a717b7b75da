/*
 * Encrypts a UTF-8 string with an RSA public key given as Base64 text. parsePublicKey decodes the
 * text into an X.509 key spec and builds the key. encryptByPublicKey then runs
 * RSA/ECB/PKCS1Padding over the plaintext in block-size chunks and joins the encrypted chunks in
 * order. Any failure is logged through ErrorLogger and yields null instead of throwing.
 */
package app.dratelor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaCrypto {

    /**
     * cipher names the key algorithm, and the encrypt path passes "RSA"; decode and key-spec
     * errors propagate to the caller.
     */
    public static PublicKey parsePublicKey(String cipher, String encodeKey) throws NoSuchAlgorithmException, Exception {
        byte[] keyBytes = Base64Codec.decode(encodeKey);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(
                keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(cipher);
        return keyFactory.generatePublic(keySpec);
    }

    /**
     * 使用公钥分段加密，失败时返回 null
     */
    public static byte[] encryptByPublicKey(String plainTextData, String encodePublicKey) {
        try {
            PublicKey pubKey = parsePublicKey("RSA", encodePublicKey);

            // 加密
            final Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // Chunking counts bytes, so a multibyte UTF-8 character uses several bytes of a chunk.
            byte[] plainText = plainTextData.getBytes("UTF-8");

            // Declared outside the try so the finally block can close it.
            ByteArrayOutputStream bout = null;
            int block_size = cipher.getBlockSize();
            byte[] output = null;
            try {
                bout = new ByteArrayOutputStream();
                // 按 block 大小分段加密
                for (int i = 0; i < plainText.length; i += block_size) {
                    byte[] doFinal;
                    if (plainText.length - i < block_size) {
                        doFinal = cipher.doFinal(plainText, i, plainText.length - i);
                    } else {
                        doFinal = cipher.doFinal(plainText, i, block_size);
                    }
                    bout.write(doFinal);
                }
                output = bout.toByteArray();
            } catch (Exception e) {
                ErrorLogger.log(e);
            } finally {
                if (bout != null) {
                    try {
                        bout.close();
                    } catch (IOException e) {
                        ErrorLogger.log(e);
                    }
                }
            }
            // Still null if the chunk loop failed, since output is only assigned after every chunk
            // succeeds.
            return output;
        } catch (Exception e) {
            ErrorLogger.log(e);
            // Also covers key parsing, cipher setup and encoding failures.
            return null;
        }
    }
}
