/*
 * Converts Chinese text to pinyin with pinyin4j, either as initials or as full syllables with tone
 * digits, and passes other characters through. Both converters share one lazily built output
 * format (lowercase, tone numbers, ü written as "u:"). They also share one 256-entry LRU cache
 * whose keys carry a "first:" or "spell:" prefix, so the two kinds of result never collide.
 */
package app.dratelor;

import android.util.LruCache;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public final class PinyinUtils {

    /**
     * volatile makes the double-checked lock in getPinyinFormat work: the format is fully
     * configured in a local before this field is written, so no thread sees a half-set format.
     */
    private static volatile HanyuPinyinOutputFormat pinyinFormat;

    public static HanyuPinyinOutputFormat getPinyinFormat() {
        if (pinyinFormat == null) {
            synchronized (PinyinUtils.class) {
                if (pinyinFormat == null) {
                    HanyuPinyinOutputFormat pinyinFormat = new HanyuPinyinOutputFormat();
                    pinyinFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
                    pinyinFormat.setToneType(HanyuPinyinToneType.WITH_TONE_NUMBER);
                    pinyinFormat.setVCharType(HanyuPinyinVCharType.WITH_U_AND_COLON);
                    PinyinUtils.pinyinFormat = pinyinFormat;
                }
            }
        }
        return pinyinFormat;
    }

    private static final LruCache<String, String> cache = new LruCache<>(256);

    /**
     * 获取汉字字符串的首字母，英文字符不变
     *
     * @param chinese 汉字字符串
     * @return 汉语拼音首字母
     */
    public static String getFirstLetters(String chinese) throws BadHanyuPinyinOutputFormatCombination {
        // Null or empty input returns "" without touching the cache.
        if (chinese == null || "".equals(chinese)) {
            return "";
        } else {
            String key = "first:" + chinese;
            String cached = cache.get(key);
            if (cached != null) {
                return cached;
            }
            StringBuilder pybf = new StringBuilder(chinese.length());
            char[] arr = chinese.toCharArray();

            for (int i = 0; i < arr.length; ++i) {
                // A polyphonic character uses only its first reading. Characters with no reading,
                // such as Latin letters, digits and punctuation, are copied unchanged, so "中a"
                // yields "za".
                String[] temp = PinyinHelper.toHanyuPinyinStringArray(arr[i], getPinyinFormat());
                if (temp != null) {
                    pybf.append(temp[0].charAt(0));
                } else {
                    pybf.append(arr[i]);
                }
            }

            String s = pybf.toString();
            cache.put(key, s);
            return s;
        }
    }

    /**
     * 获取汉字字符串的拼音，英文字符不变
     *
     * @param chinese 汉字字符串
     * @return 汉语拼音
     */
    public static String getPinyin(String chinese) throws BadHanyuPinyinOutputFormatCombination {
        if (chinese == null || chinese.isEmpty()) {
            return "";
        }

        String key = "spell:" + chinese;
        String cached = cache.get(key);
        if (cached != null) {
            return cached;
        }

        // Five chars per input char is a sizing guess for a syllable plus its tone digit; the
        // builder grows if the text needs more.
        StringBuilder pybf = new StringBuilder(chinese.length() * 5);
        for (char ch : chinese.toCharArray()) {
            // Only chars above 128 are looked up and ASCII is copied as is. A non-ASCII char with
            // no reading becomes a space, so "中a" yields "zhong1a".
            if (ch > 128) {
                String[] temp = PinyinHelper.toHanyuPinyinStringArray(ch, getPinyinFormat());
                if (temp != null && temp.length > 0) {
                    pybf.append(temp[0]);
                } else {
                    pybf.append(' ');
                }
            } else {
                pybf.append(ch);
            }
        }

        String s = pybf.toString();
        cache.put(key, s);
        return s;
    }
}
