package app.dratelor;

import android.text.TextUtils;

import java.security.SecureRandom;

import javax.crypto.Cipher;

public class CipherIvGenerator {
    public static byte[] generate(Cipher cipher, String text) {
        SecureRandom rnd = new SecureRandom();
        int blockSize = cipher.getBlockSize();
        if(TextUtils.isEmpty(text)) {
            text = String.valueOf(rnd.nextDouble());
        }
        byte[] temp = new byte[blockSize * 2];
        byte[] iv = new byte[blockSize];
        rnd.nextBytes(iv);
        for(int i=1;i<temp.length;i++) {
            temp[i] = (byte)((text.codePointAt(i % text.length()) & 0x7f));
            if(i >= iv.length) {
                temp[i] &= temp[0];
            }
        }
        // the second half of temp replaces the random bytes
        System.arraycopy(temp, iv.length, iv, 0, iv.length);
        return iv;
    }
}
