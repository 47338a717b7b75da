package app.dratelor;

import com.hp.hpl.sparta.Sparta;

import java.util.Hashtable;

/**
 * 字符串驻留器
 * 向 Sparta 提供字符串池。
 *
 * 实现 Sparta 的 Internment 接口，
 * 通过 Hashtable 缓存字符串，
 * 相同内容的字符串返回同一实例。
 */
public class StringInterner implements
        Sparta.Internment {

    /** 字符串池：键和值均为原始字符串，用于去重 */
    private final Hashtable pool = new Hashtable();

    /**
     * 通过 intern 操作共享同一内容的字符串实例。
     *
     * @param s 待驻留的字符串
     * @return 池中的字符串实例（首次调用时放入池并返回参数本身）
     */
    @Override
    public String intern(String s) {
        // The first instance stored for a given content is returned on every later call. The pool
        // is never cleared, and a null argument makes Hashtable throw NullPointerException.
        String pooled = (String) pool.get(s);
        if (pooled == null) {
            pool.put(s, s);
            pooled = s;
        }
        return pooled;
    }
}
